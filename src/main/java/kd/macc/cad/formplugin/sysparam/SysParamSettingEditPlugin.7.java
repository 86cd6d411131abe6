package kd.macc.cad.formplugin.sysparam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 系统参数设置-编辑界面
 *
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * 日志服务
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * 记录是否支持全量更新的日志
     *
     * @param dbAccountParams   数据库数据
     * @param viewAccountParams 界面数据
     */
    private void logIsAllUpdate(DynamicObject[] dbAccountParams, DynamicObjectCollection viewAccountParams) {
        Map<String, String> detailInfos = new HashMap<>(16);
        Map<String, Boolean> dbParams = new HashMap<>(16);
        for (DynamicObject dbAccountParam : dbAccountParams) {
            // Records are matched by org id plus cost account id, joined with "@".
            String key = dbAccountParam.get("org.id") + "@" + dbAccountParam.get("costaccount.id");
            detailInfos.put(key, getDetailTip(dbAccountParam));
            dbParams.put(key, dbAccountParam.getBoolean("isallupdate"));
        }

        Map<String, Boolean> viewParams = new HashMap<>(16);
        for (DynamicObject viewAccountParam : viewAccountParams) {
            String key = viewAccountParam.get("org.id") + "@" + viewAccountParam.get("costaccount.id");
            // When a key is on both sides, the tip built from the screen row replaces the one
            // built from the database row.
            detailInfos.put(key, getDetailTip(viewAccountParam));
            viewParams.put(key, viewAccountParam.getBoolean("isallupdate"));
        }
        // A set, so identical messages are written only once.
        Set<String> descriptions = new HashSet<>(16);

        Set<String> viewKeys = viewParams.keySet();

        String startOp = ResManager.loadKDString("【开启】", "SysParamSettingEditPlugin_26", "macc-cad-formplugin");
        String closeOp = ResManager.loadKDString("【关闭】", "SysParamSettingEditPlugin_27", "macc-cad-formplugin");

        for (Map.Entry<String, Boolean> dbParam : dbParams.entrySet()) {
            // Logged only when the key is on both sides and the flag differs.
            if (viewKeys.contains(dbParam.getKey()) && !dbParam.getValue().equals(viewParams.get(dbParam.getKey()))) {
                String description = String.format(ResManager.loadKDString("%1$s的“支持全量更新”状态 由%2$s修改为%3$s。", "SysParamSettingEditPlugin_51", "macc-cad-formplugin"),
                        detailInfos.get(dbParam.getKey()), Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp, Boolean.TRUE.equals(viewParams.get(dbParam.getKey())) ? startOp : closeOp);
                descriptions.add(description);
            }
            // A database key with no matching screen row is logged as deleted, together with its
            // old state.
            if (!viewKeys.contains(dbParam.getKey())) {
                String description = String.format(ResManager.loadKDString("%1$s的“支持全量更新”的状态=%2$s被删除。", "SysParamSettingEditPlugin_52", "macc-cad-formplugin"),
                        detailInfos.get(dbParam.getKey()), Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }

        Set<String> dbKeys = dbParams.keySet();
        for (Map.Entry<String, Boolean> viewParam : viewParams.entrySet()) {
            // A screen key with no matching database row is logged as added, together with its new
            // state.
            if (!dbKeys.contains(viewParam.getKey())) {
                String description = String.format(ResManager.loadKDString("%1$s的“支持全量更新”的状态=%2$s新增。", "SysParamSettingEditPlugin_53", "macc-cad-formplugin"),
                        detailInfos.get(viewParam.getKey()), Boolean.TRUE.equals(viewParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }
        // Nothing is written when no flag was added, removed or changed.
        if (descriptions.isEmpty()) {
            return;
        }

        String opType = ResManager.loadKDString("保存修改", "SysParamSettingEditPlugin_14", "macc-cad-formplugin");
        WriteLogUtils.addBatchLog(logService, RequestContext.get(), "0DDNKGUZRMR8", opType, descriptions, "cad_sysparamsetting");
    }

    /**
     * 返回日志的描述信息
     *
     * @param sysParams 核算组织、成本账簿
     * @return 描述
     */
    private String getDetailTip(DynamicObject sysParams) {
        // Org and cost account tips are joined with no separator, each showing number/name.
        StringBuilder sg = new StringBuilder();
        String orgTip = String.format(ResManager.loadKDString("核算组织【%1$s/%2$s】", "SysParamSettingEditPlugin_32", "macc-cad-formplugin"),
                sysParams.getString("org.number"), sysParams.getString("org.name"));
        sg.append(orgTip);
        String accountTip = String.format(ResManager.loadKDString("成本账簿【%1$s/%2$s】", "SysParamSettingEditPlugin_33", "macc-cad-formplugin"),
                sysParams.getString("costaccount.number"), sysParams.getString("costaccount.name"));
        sg.append(accountTip);
        return sg.toString();
    }

    /**
     * 保存累计系统参数设置
     */
    private void saveAccumulParams() {
        // Each save queries the database on its own, deletes the affected orgs and inserts the
        // rows on screen.
        saveTimeParams();
        saveBizParams();
    }

    /**
     * 保存时间累计系统参数设置
     */
    private void saveTimeParams() {
        List<DynamicObject> list = new ArrayList<>();
        // 获取分录信息
        DynamicObjectCollection collParamRows = getModel().getEntryEntity("timelist");
        //查询原数据
        DynamicObject[] actParams = queryTimeAccumulParams(getView().getFormShowParameter().getAppId());

        Set<String> dbTimeAccumulParams = new HashSet<>(10);
        Set<String> curTimeAccumulParams = new HashSet<>(10);
        //原数据
        for (DynamicObject actParam : actParams) {
            String orgIdStr = actParam.getString("actorg.id");
            dbTimeAccumulParams.add(orgIdStr);
        }
        //最新数据
        for (DynamicObject collParamRow : collParamRows) {
            String orgIdStr = collParamRow.getString("actorg.id");
            curTimeAccumulParams.add(orgIdStr);
        }

        //求要删除的数据：缓存的所有数据-当前最新的数据+缓存（新增后缓存）的所有重复的最新数据
        Set<String> delTimeAccumulParams = new HashSet<>(10);
        //缓存中上次保存最新数据
        if (getPageCache().get("PreTimeAccumulParams") != null) {
            // The cache holds the org ids of the previous save as one comma-joined string. Empty
            // pieces, such as those from a trailing comma, are skipped, and every other piece must
            // parse as a long at 175 or the save throws.
            String[] preTimeAccumulParams = getPageCache().get("PreTimeAccumulParams").split(",");
            for (String preTimeAccumulParam : preTimeAccumulParams) {
                if (CadEmptyUtils.isEmpty(preTimeAccumulParam)) {
                    continue;
                }
                if (!curTimeAccumulParams.contains(preTimeAccumulParam)) {
                    delTimeAccumulParams.add(preTimeAccumulParam);
                }
            }
        }
        // 加上新增编辑后在缓存中但实际数据库也有的数据
        for (String curAccumulParam : curTimeAccumulParams) {
            // Current rows that already exist in the database are also deleted, so the loop below
            // recreates them instead of adding duplicates. Example: cache "1,2,", rows {2,3},
            // database {2,4} gives delete {1,2}, then records for 2 and 3 are inserted, and 4 is
            // left alone.
            if (dbTimeAccumulParams.contains(curAccumulParam)) {
                delTimeAccumulParams.add(curAccumulParam);
            }
        }
        List<Long> orgIds = new ArrayList<>(10);
        for (String delTimeAccumulParam : delTimeAccumulParams) {
            orgIds.add(Long.valueOf(delTimeAccumulParam));
        }
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            QFilter filter = new QFilter("tab", "=", "costaccumultabpage");
            filter.and("appnum", "=", getView().getFormShowParameter().getAppId());
            // Only records whose actorg is in the delete set are removed, limited to this tab and
            // app.
            filter.and("actorg", "in", orgIds);
            DeleteServiceHelper.delete("cad_sysparam", new QFilter[] {
                    filter
            });
        }

        if (!CadEmptyUtils.isEmpty(collParamRows)) {
            for (DynamicObject row : collParamRows) {
                DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                sysParam.set("tab", "costaccumultabpage");
                sysParam.set("actorg", row.getLong("actorg.id"));
                // 可导入累计周期范围
                String importScopePeriodStr = row.getString("importperiodscope");
                // A row with an empty import scope produces no record. If its org is in the delete
                // set, its old record is removed and not replaced.
                if (CadEmptyUtils.isEmpty(importScopePeriodStr)) {
                    continue;
                }
                // Blank entries are dropped and repeats merged, so "1,,2,1" is stored as "1" and
                // "2" joined by a comma. The order is not kept, because the pieces pass through a
                // set.
                String[] importScopes = importScopePeriodStr.split(",");
                //去空值
                Set<String> importScopeSet = Arrays.stream(importScopes).filter(item -> !item.isEmpty()).collect(Collectors.toSet());
                String selectedImportPeriodScope = StringUtils.join(importScopeSet, ",");
                sysParam.set("importperiodscope", selectedImportPeriodScope);
                sysParam.set("num", row.get("nnum"));
                sysParam.set("ispreviousoneton", row.getString("ispreviousoneton"));
                // Fails if the user id in the request context is not numeric.
                sysParam.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                sysParam.set("modifydate", new Date());
                sysParam.set("appnum", getView().getFormShowParameter().getAppId());
                list.add(sysParam);
            }
        }
        // Nothing is saved when no row produced a record.
        if (CadEmptyUtils.isEmpty(list) || list.size() <= 0) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_sysparam");
        SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
    }

    /**
     * 保存业务累计系统参数设置
     */
    private void saveBizParams() {
        List<DynamicObject> list = new ArrayList<>();
        // 获取分录信息
        DynamicObjectCollection collParamRows = getModel().getEntryEntity("paramlist");
        //查询原数据
        DynamicObject[] accountParams = queryCostAccumulParams(getView().getFormShowParameter().getAppId());

        Set<String> dbAccumulParams = new HashSet<>(10);
        Set<String> curAccumulParams = new HashSet<>(10);
        //原数据
        for (DynamicObject accountParam : accountParams) {
            String orgIdStr = accountParam.getString("accountorg.id");
            dbAccumulParams.add(orgIdStr);
        }
        //最新数据
        for (DynamicObject collParamRow : collParamRows) {
            String orgIdStr = collParamRow.getString("accountorg.id");
            curAccumulParams.add(orgIdStr);
        }

        //求要删除的数据：缓存的所有数据-当前最新的数据+缓存（新增后缓存）的所有重复的最新数据
        Set<String> delAccumulParams = new HashSet<>(10);
        //缓存中上次保存最新数据
        if (getPageCache().get("PreAccumulParams") != null) {
            // Same scheme as the time list: cached ids are split on commas and blank pieces
            // skipped.
            String[] preAccumulParams = getPageCache().get("PreAccumulParams").split(",");
            for (String preAccumulParam : preAccumulParams) {
                if (CadEmptyUtils.isEmpty(preAccumulParam)) {
                    continue;
                }
                if (!curAccumulParams.contains(preAccumulParam)) {
                    delAccumulParams.add(preAccumulParam);
                }
            }
        }
        // 加上新增编辑后在缓存中但实际数据库也有的数据
        for (String curAccumulParam : curAccumulParams) {
            // Rows already in the database are deleted and then saved again below, which makes the
            // save a replace for each org.
            if (dbAccumulParams.contains(curAccumulParam)) {
                delAccumulParams.add(curAccumulParam);
            }
        }
        List<Long> orgIds = new ArrayList<>(10);
        for (String delAccumulParam : delAccumulParams) {
            orgIds.add(Long.valueOf(delAccumulParam));
        }
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            QFilter filter = new QFilter("tab", "=", "costaccumultabpage");
            filter.and("appnum", "=", getView().getFormShowParameter().getAppId());
            // The delete is keyed on accountorg, so it only reaches records whose accountorg is in
            // the set, within this tab and app.
            filter.and("accountorg", "in", orgIds);
            DeleteServiceHelper.delete("cad_sysparam", new QFilter[] {
                    filter
            });
        }

        if (!CadEmptyUtils.isEmpty(collParamRows)) {
            for (DynamicObject row : collParamRows) {
                DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                sysParam.set("tab", "costaccumultabpage");
                sysParam.set("accountorg", row.getLong("accountorg.id"));
                sysParam.set("costcenter", row.getLong("costcenter.id"));
                // The multi-select transaction types are copied onto the new record as a whole
                // collection.
                DynamicObjectCollection transactionTypes = row.getDynamicObjectCollection("transactiontype");
                sysParam.set("transactiontype", transactionTypes);
                sysParam.set("plancollecttype", row.getString("plancollecttype"));
                sysParam.set("plancollectrange", row.getString("plancollectrange"));
                sysParam.set("completetype", row.getString("completetype"));
                sysParam.set("billrange", row.getString("billrange"));
                sysParam.set("resourceusetype", row.getString("resourceusetype"));
                sysParam.set("mfgfeebilltype", row.getString("mfgfeebilltype"));
                sysParam.set("matcollectway", row.getString("matcollectway"));
                sysParam.set("matcollectrange", row.getString("matcollectrange"));
                sysParam.set("isautoupdate", row.getBoolean("isautoupdate"));
                sysParam.set("resourcerange", row.getString("resourcerange"));
                sysParam.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                sysParam.set("modifydate", new Date());
                sysParam.set("appnum", getView().getFormShowParameter().getAppId());
                sysParam.set("warehousepoint", row.getBoolean("warehousepoint"));
                list.add(sysParam);
            }
        }
        // Nothing is saved when the list has no rows.
        if (CadEmptyUtils.isEmpty(list) || list.size() <= 0) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_sysparam");
        SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
    }

    /***
     * 有权限核算组织
     */
    private List<Long> getHasPermAccountOrgs() {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // A super user gets every org returned for code "10". Other users get only their permitted
        // orgs, filtered by the same code.
        boolean isSuperuser = PermissionServiceHelper.isSuperUser(userId);
        if (isSuperuser) {
            return OrgUnitServiceHelper.getAllOrg("10");
        }
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(userId).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
        return orgIds;
    }

    /**
     * 把多选字段获取出来
     */
    private static List<Long> getBaseDataIdList(DynamicObjectCollection mulBaseData) {
        List<Long> bastdataidList = new ArrayList<>();
        // A null or empty collection yields an empty list, never null.
        if (mulBaseData != null && mulBaseData.size() > 0) {
            for (DynamicObject baseDataRow : mulBaseData) {
                // Each entry of the multi-select is read through its fbasedataid reference.
                bastdataidList.add(baseDataRow.getLong("fbasedataid.id"));
            }
        }
        return bastdataidList;
    }

    /**
     * 交易类型过滤
     */
    private Set<Long> getTransTypeFilter(DynamicObject paramlist) {
        Set<Long> transSet = new HashSet<>(16);
        // A missing row or org yields an empty set rather than null.
        if (CadEmptyUtils.isEmpty(paramlist)) {
            return transSet;
        }
        Long orgId = paramlist.getLong("accountorg.id");
        if (CadEmptyUtils.isEmpty(orgId)) {
            return transSet;
        }

        // The org's own visible transaction products count only when it passes the "04" function
        // check.
        if (OrgUnitServiceHelper.checkOrgFunction(orgId, "04")) {
            toTransaIdSet(transSet, BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", orgId));
        }

        // Products visible to each org returned for the "10"/"04" relation are added as well.
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, false);
        for (Long productOrg : productOrgs) {
            toTransaIdSet(transSet, BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", productOrg));
        }

        return transSet;
    }

    private void toTransaIdSet(Set<Long> transaIds, QFilter filter) {
        // Adds into the caller's set, so ids seen through several orgs are kept once.
        DynamicObjectCollection transactions = QueryServiceHelper.query("mpdm_transactproduct", "id", new QFilter[] {
                filter
        });
        for (DynamicObject transaction : transactions) {
            transaIds.add(transaction.getLong("id"));
        }
    }

    /**
     * 查询成本核算页签的系统参数-根据有权限的核算组织过滤
     *
     * @param appNum appNumber
     */
    private DynamicObject[] queryCostAccountParams(String appNum) {
        List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
        QFilter acctOrgFilter = null;

        // An empty permission list becomes an equality on -1 rather than an empty in-list, so the
        // query is still valid.
        if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
            acctOrgFilter = new QFilter("org", "=", -1L);
        } else {
            acctOrgFilter = new QFilter("org", "in", hasPermAccountOrgs);
        }

        acctOrgFilter.and("tab", "=", "costaccounttabpage");
        acctOrgFilter.and("appnum", "=", appNum);
        DynamicObject[] costAccountParams = BusinessDataServiceHelper.load("cad_sysparam",
                "id,org,costaccount,isupdatebyperiod,isallupdate,ismergebill,reductstrategy,outsourceprice,restoredimension,assistant,restorecalcrange,restoregetdatarange,calckeyfield,reductcalckeycol,matlevelcalckey,reductrestorekeycol",
                new QFilter[] {
                        acctOrgFilter
                });
        // A null load result is turned into an empty array so callers can always iterate.
        return costAccountParams == null ? new DynamicObject[0] : costAccountParams;
    }

    /**
     * 查询时间累计的系统参数-根据有权限的核算组织过滤
     *
     * @param appNum appNumber
     */
    private DynamicObject[] queryTimeAccumulParams(String appNum) {
        List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
        QFilter acctOrgFilter = null;

        // With no permitted orgs, the filter uses -1 instead of an empty in-list.
        if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
            acctOrgFilter = new QFilter("actorg", "=", -1L);
        } else {
            acctOrgFilter = new QFilter("actorg", "in", hasPermAccountOrgs);
        }

        acctOrgFilter.and("tab", "=", "costaccumultabpage");
        acctOrgFilter.and("appnum", "=", appNum);
        DynamicObject[] costAccumulParams = BusinessDataServiceHelper.load("cad_sysparam",
                "id,actorg,importperiodscope,num,ispreviousoneton",
                new QFilter[] {
                        acctOrgFilter
                });
        return costAccumulParams == null ? new DynamicObject[0] : costAccumulParams;
    }

    /**
     * 查询业务累计的系统参数-根据有权限的核算组织过滤
     *
     * @param appNum appNumber
     */
    private DynamicObject[] queryCostAccumulParams(String appNum) {
        List<Long> hasPermAccountOrgs = getHasPermAccountOrgs();
        QFilter acctOrgFilter = null;

        // With no permitted orgs, the filter uses -1 instead of an empty in-list.
        if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
            acctOrgFilter = new QFilter("accountorg", "=", -1L);
        } else {
            acctOrgFilter = new QFilter("accountorg", "in", hasPermAccountOrgs);
        }

        acctOrgFilter.and("tab", "=", "costaccumultabpage");
        acctOrgFilter.and("appnum", "=", appNum);
        DynamicObject[] costAccumulParams = BusinessDataServiceHelper.load("cad_sysparam",
                "id,accountorg,costcenter,transactiontype,isautoupdate,completetype,resourceusetype,mfgfeebilltype,billrange,fbasedataid,matcollectway,matcollectrange,resourcerange,warehousepoint,plancollecttype,plancollectrange",
                new QFilter[] {
                        acctOrgFilter
                });
        return costAccumulParams == null ? new DynamicObject[0] : costAccumulParams;
    }
}
