package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Accounting orgs (org function "10") the current user may use on a form, and their
 * multi-factory setting.
 */
public class OrgHelper {
    /** Permission item for viewing a form. */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> permOrgIds = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, VIEW_PERM_ITEM)
                .getHasPermOrgs();
        return OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
    }

    public static List<Long> getCurrAccountOrg(String entityId, String appId) {
        return getHasPermAccountOrgIds(entityId, appId);
    }

    /** The permitted accounting orgs as options ordered by number: value = id, caption = name. */
    public static List<ComboItem> getOrgComboItems(String entityId, String appId) {
        List<ComboItem> items = new ArrayList<>();
        QFilter filter = new QFilter("id", "in", getHasPermAccountOrgIds(entityId, appId));
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{filter}, "number");
        for (DynamicObject org : orgs) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    public static List<ComboItem> getMultiOrgComboItems(String entityId, String appId) {
        return getOrgComboItems(entityId, appId);
    }

    /** An org runs multi-factory when one of its enabled cost accounts has multi-factory on. */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        filter.and(new QFilter("enablemulfactory", "=", Boolean.TRUE));
        return QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[]{filter});
    }
}
