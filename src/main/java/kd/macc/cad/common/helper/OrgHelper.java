package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
    static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /** Orgs on which the current user holds the permission item of the form. */
    static List<Long> getHasPermOrgIds(String entityId, String permItem, String appId) {
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItem).getHasPermOrgs();
    }

    public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
        return OrgUnitServiceHelper.filterOrgDuty(getHasPermOrgIds(entityId, VIEW_PERM_ITEM, appId), "10");
    }

    /** Accounting orgs the user holds permissions on. */
    public static List<Long> getHasPermAccountOrgIds(Long userId) {
        return OrgUnitServiceHelper.filterOrgDuty(PermissionServiceHelper.getUserHasPermOrgs(userId).getHasPermOrgs(), "10");
    }

    public static List<Long> getCurrAccountOrg(String entityId, String appId) {
        return getHasPermAccountOrgIds(entityId, appId);
    }

    /** The permitted accounting orgs as options ordered by number: value = id, caption = name. */
    public static List<ComboItem> getOrgComboItems(String entityId, String appId) {
        return getOrgComboItems(entityId, VIEW_PERM_ITEM, appId);
    }

    /** The orgs as options ordered by number: value = id, caption = name. */
    static List<ComboItem> orgComboItems(List<Long> orgIds) {
        return DynamicObjectHelper.toComboItem(QueryServiceHelper.query("bos_org", "id,name",
                new QFilter[]{new QFilter("id", "in", orgIds)}, "number"));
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

    public static List<Long> getOrgOrderByNumber(List<Long> orgIds) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("id", "in", orgIds)}, "number")) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    /** The org's enabled main cost account (ismainaccount); null when it has none. */
    public static Long getCostAccountByOrg(Long orgId, String appId) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        filter.and(new QFilter("ismainaccount", "=", Boolean.TRUE));
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "id", new QFilter[]{filter});
        return account == null ? null : account.getLong("id");
    }

    /** Cost centers of the audited cad_centermanuorg bills that tie the production orgs to the accounting org. */
    public static Set<Long> getCenterIdsByManuOrgIds(Long accOrgId, List<Long> manuOrgIds, String appId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter",
                new QFilter[]{centerManuOrgFilter(accOrgId, manuOrgIds)})) {
            if (row.getLong("entryentity.costcenter") != 0L) {
                ids.add(row.getLong("entryentity.costcenter"));
            }
        }
        return ids;
    }

    /** Accounting orgs on which the user holds the permission item, as options ordered by number. */
    public static List<ComboItem> getOrgComboItems(String entityId, String permItem, String appId) {
        return orgComboItems(OrgUnitServiceHelper.filterOrgDuty(getHasPermOrgIds(entityId, permItem, appId), "10"));
    }

    public static List<ComboItem> getAccountOrg(String entityId, String appNum) {
        return getOrgComboItems(entityId, appNum);
    }

    /** Enabled cost centers of the accounting org as options ordered by number. */
    public static List<ComboItem> getCostCenterByAccoutOrg(String orgId) {
        QFilter filter = new QFilter("accountorg", "=", Long.valueOf(orgId)).and(new QFilter("enable", "=", Boolean.TRUE));
        return costCenterItems(filter);
    }

    public static List<ComboItem> getCentersByManuOrgIds(Long accOrgId, List<Long> manuOrgIds, String appId) {
        return costCenterItems(new QFilter("id", "in", getCenterIdsByManuOrgIds(accOrgId, manuOrgIds, appId)));
    }

    /** Rows (costcenterid, manuorg) of the audited cad_centermanuorg bills of the production orgs. */
    public static DynamicObjectCollection getCenterManyByManuOrgIds(Long accOrgId, List<Long> manuOrgIds, String appId) {
        return QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter costcenterid,manuorg",
                new QFilter[]{centerManuOrgFilter(accOrgId, manuOrgIds)});
    }

    /** The audited cad_centermanuorg bills that tie the production orgs to the accounting org. */
    static QFilter centerManuOrgFilter(Long accOrgId, List<Long> manuOrgIds) {
        QFilter filter = new QFilter("org", "=", accOrgId);
        filter.and(new QFilter("manuorg", "in", manuOrgIds));
        filter.and(new QFilter("billstatus", "=", "C"));
        return filter;
    }

    private static List<ComboItem> costCenterItems(QFilter filter) {
        return DynamicObjectHelper.toComboItem(QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{filter}, "number"));
    }
}
