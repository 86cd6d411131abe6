/*
 * Narrows the settlement item list by the opening app: aca hides sca items, sca hides aca items
 * and four fixed CH_ITEM numbers, and any other app gets no extra filter.
 */
package kd.macc.cad.formplugin.settle;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class SettleItemListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        IFormView view = this.getView();
        String appId = view.getFormShowParameter().getAppId();
        List<QFilter> qFilters = e.getQFilters();
        // Filters are appended to the event's list, so they combine with filters already present.
        if ("aca".equals(appId)){
            qFilters.add(new QFilter("appnum", "!=", "sca"));
        }else if ("sca".equals(appId)){
            qFilters.add(new QFilter("appnum", "!=", "aca"));
            qFilters.add(new QFilter("number", "not in", new String[]{"CH_ITEM_004","CH_ITEM_005","CH_ITEM_006","CH_ITEM_007"}));
        }
    }

}
