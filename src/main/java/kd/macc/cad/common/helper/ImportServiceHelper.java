package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;

/**
 * Production orgs under an accounting org: the orgs related to it as production orgs ("04"), those
 * the user holds permission on.
 */
public class ImportServiceHelper {

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        List<Long> ids = OrgUnitServiceHelper.getAllToOrg("10", "04", accOrgId, false);
        ids.retainAll(OrgHelper.getHasPermOrgIds(entityId, OrgHelper.VIEW_PERM_ITEM, appId));
        return ids;
    }

    /** The permitted production orgs as options ordered by number: value = id, caption = name. */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        return OrgHelper.orgComboItems(getUserHasPermProOrgsByAccOrg(accOrgId, entityId, appId));
    }

    /** The orgs of the view type (org function, e.g. "10" accounting) the user holds permissions on. */
    public static List<Long> getHasPermOrgIdsByOrgViewType(String viewType) {
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
        return kd.bos.servicehelper.org.OrgUnitServiceHelper.filterOrgDuty(permOrgIds, viewType);
    }

    /** The orgs of the view type (e.g. "04" production) related to the accounting org that the user holds permissions on. */
    public static List<Long> getUserHasPermOrgs(Long orgId, String viewType) {
        List<Long> ids = OrgUnitServiceHelper.getAllToOrg("10", viewType, orgId, false);
        ids.retainAll(PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs());
        return ids;
    }

    /** The tenant still keeps business ranges: some accounting org has a business-range parameter. */
    public static boolean isOldUserForSysParamBizRange() {
        QFilter filter = new QFilter("tab", "=", "costaccumultabpage");
        filter.and(new QFilter("accountorg", ">", 0L));
        return QueryServiceHelper.exists("cad_sysparam", new QFilter[]{filter});
    }

    /** Those of the cost centers that belong to the orgs and that the user may use on the form. */
    public static List<Long> getCostCenterByDataRule(Long userId, List<Long> orgIds, Set<Long> costCenterIds,
                                                     String entityId, String appId) {
        QFilter filter = new QFilter("id", "in", costCenterIds).and(new QFilter("accountorg", "in", orgIds));
        return new ArrayList<>(permittedCostCenters(filter, entityId, appId));
    }

    /** Opens the collection configurations (collconfig) that made the rows. */
    public static void seachConfig(Object[] pks, String entityId, IFormView view) {
        Set<Object> configIds = new LinkedHashSet<>();
        QFilter filter = new QFilter("id", "in", pks).and(new QFilter("collconfig", ">", 0L));
        for (DynamicObject row : QueryServiceHelper.query(entityId, "collconfig", new QFilter[]{filter})) {
            configIds.add(row.get("collconfig"));
        }
        if (configIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("The selected rows were not made by a collection configuration.",
                    "ImportServiceHelper_0", "macc-cad-common"));
            return;
        }
        SrcBillShowerUtils.showSearchUpBillOrList(view, "cad_costcollectconfig", new ArrayList<>(configIds), null);
    }

    /** The cost centers of the orgs that the user's data permission lets him use. */
    public static Set<Long> getDyDataRuleCostCenter(Long userId, String appId, String entityId, String permItem,
                                                    List<Long> orgIds) {
        return permittedCostCenters(new QFilter("accountorg", "in", orgIds), entityId, appId);
    }

    /** The cost centers (bos_costcenter) of the filter that the user may use on the form. */
    private static Set<Long> permittedCostCenters(QFilter filter, String entityId, String appId) {
        List<Long> permitted = CostCenterHelper.getCostCenterByUser(entityId, appId);
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{filter})) {
            if (permitted.contains(costCenter.getLong("id"))) {
                ids.add(costCenter.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The collection configuration plans (cad_costconfigplan) in force for the org in the app: its
     * own plans, and the root org's plans for each cost bill, calculation method and dimension it
     * has no own plan for. The other arguments narrow nothing.
     */
    public static Set<Long> getConfigPlanIds(long orgId, Object costBill, Object calMethod, String appId, Object dimension) {
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        QFilter filter = new QFilter("org", "in", Arrays.asList(orgId, rootOrgId)).and(new QFilter("appnum", "=", appId));
        Set<String> ownKeys = new HashSet<>();
        Set<Long> ids = new LinkedHashSet<>();
        List<DynamicObject> rootPlans = new ArrayList<>();
        for (DynamicObject plan : QueryServiceHelper.query("cad_costconfigplan", "id,org,costbill,calmethod,costcalcdimension",
                new QFilter[]{filter}, "number")) {
            if (plan.getLong("org") == orgId) {
                ids.add(plan.getLong("id"));
                ownKeys.add(planKey(plan));
            } else {
                rootPlans.add(plan);
            }
        }
        for (DynamicObject plan : rootPlans) {
            if (!ownKeys.contains(planKey(plan))) {
                ids.add(plan.getLong("id"));
            }
        }
        return ids;
    }

    private static String planKey(DynamicObject plan) {
        return plan.getString("costbill") + "|" + plan.getString("calmethod") + "|" + plan.getString("costcalcdimension");
    }

    /** The collection configurations of the org that fill the entity for those dimensions. */
    public static List<DynamicObject> getCollConfigs(Long orgId, long costAccountId, Set<Long> calDimensionIds, String entityId,
                                                     String appId) {
        return kd.macc.cad.business.config.service.CommonCollConfigService.getCollConfigs(orgId, costAccountId, calDimensionIds, entityId, appId);
    }

    /** Whether collecting needs a collection configuration (background parameter isStartCollConfigScheme "1"). */
    public static boolean isStartCollConfigScheme() {
        return "1".equals(CadBgParamUtils.getCadBgParamForString("isStartCollConfigScheme", "0"));
    }
}
