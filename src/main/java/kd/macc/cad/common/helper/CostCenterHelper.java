package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost-center filters for an accounting org and its production orgs.
 */
public class CostCenterHelper {

    /**
     * For an org without multi-factory: its cost centers (accountorg). With multi-factory: the
     * cost centers that the audited cad_centermanuorg bills of the org give the production orgs
     * (all the user may use when none is named).
     */
    public static QFilter getCostCenterByMultFactoryForList(Long orgId, List<Long> manuOrgIds, String appId,
                                                            String entityId) {
        if (!OrgHelper.isOrgEnableMultiFactory(orgId)) {
            return new QFilter("accountorg", "=", orgId);
        }
        List<Long> manuOrgs = manuOrgIds == null || manuOrgIds.isEmpty()
                ? ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId, appId) : manuOrgIds;
        List<Long> costCenterIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter costcenter",
                new QFilter[]{OrgHelper.centerManuOrgFilter(orgId, manuOrgs)})) {
            costCenterIds.add(row.getLong("costcenter"));
        }
        return new QFilter("id", "in", costCenterIds);
    }

    /** The enabled cost centers of the accounting orgs the user may use on the form. */
    public static List<Long> getCostCenterByUser(String entityId, String appId) {
        QFilter filter = new QFilter("accountorg", "in", OrgHelper.getHasPermAccountOrgIds(entityId, appId));
        filter.and(new QFilter("enable", "=", "1"));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{filter})) {
            ids.add(costCenter.getLong("id"));
        }
        return ids;
    }

    /** The cost-center filter of getCostCenterByMultFactoryForList, for a bill form; production org 0 names none. */
    public static QFilter getCostCenterByMultFactory(Long orgId, List<Long> manuOrgIds, String appId) {
        List<Long> named = manuOrgIds == null ? new ArrayList<>() : new ArrayList<>(manuOrgIds);
        named.removeIf(id -> id == null || id == 0L);
        return getCostCenterByMultFactoryForList(orgId, named, appId, null);
    }
}
