package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Production orgs under an accounting org: the manuorg of the audited cad_centermanuorg bills of
 * the org, those the user holds permission on.
 */
public class ImportServiceHelper {
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        QFilter filter = new QFilter("org", "=", accOrgId);
        filter.and(new QFilter("billstatus", "=", "C"));
        Set<Long> manuOrgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "manuorg", new QFilter[]{filter})) {
            manuOrgIds.add(row.getLong("manuorg"));
        }
        long userId = RequestContext.get().getCurrUserId();
        List<Long> permOrgIds = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, VIEW_PERM_ITEM)
                .getHasPermOrgs();
        List<Long> result = new ArrayList<>();
        for (Long id : manuOrgIds) {
            if (permOrgIds.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /** The permitted production orgs as options ordered by number: value = id, caption = name. */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        List<ComboItem> items = new ArrayList<>();
        QFilter filter = new QFilter("id", "in", getUserHasPermProOrgsByAccOrg(accOrgId, entityId, appId));
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{filter}, "number")) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }
}
