package kd.macc.cad.formplugin.base;

import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the list plug-ins that work per accounting org: the list's entity and the page-cache key
 * under which a subclass keeps the chosen org.
 */
public abstract class PermissionListPlugin extends AbstractListPlugin {

    protected String getBillEntityId() {
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    public String getOrgCacheKey() {
        return "org";
    }
}
