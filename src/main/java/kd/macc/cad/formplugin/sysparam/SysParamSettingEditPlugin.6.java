package kd.macc.cad.formplugin.sysparam;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Form plugin for the cost system parameter page. It saves the settings tab per accounting org,
 * and the cost account tab per org and cost account, into cad_sysparam.
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(SysParamSettingEditPlugin.class);

    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

    /**
     * 保存核算配置参数，参数如下：
     * 组织：有效期控制+工时费用维度
     *
     * @param orgIdToControl 最新的有权限的核算组织Id+有效期控制
     */
    private void saveSettingParams(Map<Long, String> orgIdToControl) {
        String appId = this.getView().getFormShowParameter().getAppId();
        // An empty map clears the setting-tab rows of every org the user may access. With no such
        // org, -1 is used so the in clause never gets an empty list.
        if (orgIdToControl.size() == 0) {
            List<Long> hasPermAccountOrgs = this.getHasPermAccountOrgs();
            QFilter acctOrgFilter = null;
            if (CollectionUtils.isEmpty(hasPermAccountOrgs)) {
                acctOrgFilter = new QFilter("actorg", "=", -1L);
            } else {
                acctOrgFilter = new QFilter("actorg", "in", hasPermAccountOrgs);
            }
            acctOrgFilter.and("tab", "=", "settingtabpage");
            acctOrgFilter.and("appnum", "=", appId);
            DeleteServiceHelper.delete("cad_sysparam", new QFilter[] {acctOrgFilter});
        } else {
            DynamicObject[] actParams = this.querySettingParams(appId);// 已保存的核算配置参数
            HashSet<Long> deleteIdSet = new HashSet(actParams.length);
            ArrayList<DynamicObject> saveDataList = new ArrayList();
            ArrayList<DynamicObject> modifyDataList = new ArrayList();
            // 1.当前原有成本核算参数，在界面上参数更新
            for (DynamicObject actParam : actParams) {
                Long orgId = actParam.getLong("actorg.id");
                // The value has the form effectcontrol@hourexpense@startbomrouterule, e.g.
                // "A@B@true"; only the first part is required.
                String control = orgIdToControl.get(orgId);// 从orgIdToControl中获取已经变更的 有效期控制×工时费用维度参数
                // A saved row whose org is absent from the map is deleted.
                if (control == null) {
                    deleteIdSet.add(actParam.getLong("id"));
                } else {
                    String[] values = control.split("@");
                    // split drops trailing empty parts, so a value made only of '@' gives length
                    // 0. That org is then not removed from the map, and step 2 logs and skips it.
                    if (values.length != 0) {
                        Boolean isModify = Boolean.FALSE;
                        if (!values[0].equals(actParam.getString("effectcontrol"))) {
                            actParam.set("effectcontrol", values[0]);
                            isModify = Boolean.TRUE;
                        }
                        if (values.length >= 2) {
                            if (!values[1].equals(actParam.getString("hourexpense"))) {
                                actParam.set("hourexpense", values[1]);
                                isModify = Boolean.TRUE;
                            }
                        }
                        // Anything but the exact text "true" becomes false. With fewer than three
                        // parts the stored flag is kept as it is.
                        Boolean startBomRouteRule =
                            values.length == 3 && "true".equals(values[2]) ? Boolean.TRUE : Boolean.FALSE;
                        // 更新委外提交工序，是否按bom工艺路线顺序
                        if (values.length == 3
                                && !startBomRouteRule.equals(actParam.getBoolean("startbomrouterule"))) {
                            actParam.set("startbomrouterule", startBomRouteRule);
                            isModify = Boolean.TRUE;
                        }
                        // 保存所有修改过的参数
                        if (Boolean.TRUE.equals(isModify)) {
                            modifyDataList.add(actParam);
                        }
                        // Removing the matched org from the caller's map leaves only orgs without
                        // a saved row for step 2.
                        orgIdToControl.remove(orgId);
                    }
                }
            }

            // 2.额外增加的核算组织，增加核算组织参数
            for (Entry<Long, String> entry : orgIdToControl.entrySet()) {
                DynamicObject addData = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                addData.set("actorg", entry.getKey());
                String[] values = entry.getValue().split("@");
                // New rows accept one to three parts; zero or more than three parts is only
                // logged.
                if (values.length == 1) {
                    addData.set("effectcontrol", values[0]);
                } else if (values.length == 2) {
                    addData.set("effectcontrol", values[0]);
                    addData.set("hourexpense", values[1]);
                } else if (values.length == 3) {
                    Boolean startBomRouteRule =
                        "true".equals(values[2]) ? Boolean.TRUE : Boolean.FALSE;
                    addData.set("effectcontrol", values[0]);
                    addData.set("hourexpense", values[1]);
                    addData.set("startbomrouterule", startBomRouteRule);
                } else {
                    logger.info("成本配置参数中，有效期控制与工时费用维度：" + entry.getValue());
                    continue;
                }
                addData.set("tab", "settingtabpage");
                addData.set("appnum", appId);
                saveDataList.add(addData);
            }

            // New and changed rows are saved before stale rows are deleted; the three steps are
            // separate calls.
            if (saveDataList.size() > 0) {
                SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[0]));
            }

            if (modifyDataList.size() > 0) {
                SaveServiceHelper.save(modifyDataList.toArray(new DynamicObject[0]));
            }

            if (deleteIdSet.size() > 0) {
                DeleteServiceHelper.delete("cad_sysparam",
                    new QFilter[] {new QFilter("id", "in", deleteIdSet)});
            }
        }
    }

    /**
     * Returns an empty string when the change is allowed. Otherwise it returns a message naming
     * each cost account that has already run cost recovery and whose restore dimension in the grid
     * differs from the stored one.
     */
    private String changeRecoveryParam() {
        String restoreCheckResStr = "";
        StringBuilder res = new StringBuilder();
        Map<DynamicObject, String> accountParam = new HashMap(16);
        Map<Long, String> accountParamF7 = new HashMap(16);
        Set<Long> accountDoCalc = new HashSet(16);
        DynamicObjectCollection accountSets = this.getModel().getEntryEntity("accountparamlist");

        for (DynamicObject p : accountSets) {
            accountParam.put(p.getDynamicObject("costaccount"), p.getString("restoredimension"));
        }

        // param.sca_costrecovry 是否已做过成本还原
        DataSet recoverResult = QueryServiceHelper.queryDataSet("param", "sca_costrecovry",
            "costaccount", null, null);
        // groupBy reduces the result to one row per cost account that has a recovery record.
        recoverResult = recoverResult.groupBy(new String[] {"costaccount"}).finish();

        while (recoverResult.hasNext()) {
            Row row = recoverResult.next();
            accountDoCalc.add(row.getLong("costaccount"));
        }

        // No filter: if a cost account has several rows, the last one read wins.
        DataSet paramF7 = QueryServiceHelper.queryDataSet("param", "cad_sysparam",
            "costaccount,restoredimension", null, null);

        while (paramF7.hasNext()) {
            Row row = paramF7.next();
            accountParamF7.put(row.getLong("costaccount"), row.getString("restoredimension"));
        }

        for (Entry<DynamicObject, String> entry : accountParam.entrySet()) {
            DynamicObject accountDO = entry.getKey();
            if (accountDoCalc.contains(accountDO.getLong("id"))) {
                // A recovered account with no stored dimension also counts as changed, since the
                // lookup gives null.
                if (!entry.getValue().equals(accountParamF7.get(accountDO.getLong("id")))) {
                    res.append("[");
                    res.append(accountDO.getString("name"));
                    res.append("]");
                }
            }
        }

        if (!CadEmptyUtils.isEmpty(res.toString())) {
            restoreCheckResStr = String.format(ResManager.loadKDString(
                "成本账簿%s已进行成本还原计算，不能变更还原计算维度。", "SysParamSettingEditPlugin_20",
                "macc-cad-formplugin", new Object[0]), new Object[] {res.toString()});
        }

        return restoreCheckResStr;
    }

    /**
     * Returns an empty string when the business range grid and the time range grid list the same
     * orgs with no org repeated in the time grid; otherwise returns the message to show.
     */
    private String doCheck() {
        Set<DynamicObject> bizs = new HashSet(10);
        Set<DynamicObject> times = new HashSet(10);
        Set<DynamicObject> coms = new HashSet(10);
        Set<DynamicObject> reOrgs = new HashSet(10);

        DynamicObjectCollection bizParams = this.getModel().getEntryEntity("paramlist");
        bizParams.forEach(bizParam -> bizs.add(bizParam.getDynamicObject("accountorg")));

        DynamicObjectCollection timeParams = this.getModel().getEntryEntity("timelist");

        // An org entered twice in the time grid returns the duplicate message at once and skips
        // the range comparison.
        for (DynamicObject p : timeParams) {
            if (times.contains(p.getDynamicObject("actorg"))) {
                reOrgs.add(p.getDynamicObject("actorg"));
            }

            times.add(p.getDynamicObject("actorg"));
        }

        StringBuilder reOrgstr = new StringBuilder();
        if (!CadEmptyUtils.isEmpty(reOrgs)) {
            for (DynamicObject reOrg : reOrgs) {
                reOrgstr.append("【");
                reOrgstr.append(reOrg.getString("name"));
                reOrgstr.append("】");
            }
        }

        if (!CadEmptyUtils.isEmpty(reOrgstr.toString())) {
            return String.format(ResManager.loadKDString("核算组织%s已维护了时间范围，不需再维护。",
                "SysParamSettingEditPlugin_21", "macc-cad-formplugin", new Object[0]),
                new Object[] {reOrgstr.toString()});
        } else {
            // After the intersection is removed, times holds orgs with a time range but no
            // business range, and bizs the reverse. bizstr is built from times and timstr from
            // bizs.
            coms.addAll(bizs);
            coms.retainAll(times);
            bizs.removeAll(coms);
            times.removeAll(coms);
            StringBuilder bizstr = new StringBuilder();
            if (!CadEmptyUtils.isEmpty(times)) {
                for (DynamicObject time : times) {
                    bizstr.append("【");
                    bizstr.append(time.getString("name"));
                    bizstr.append("】");
                }
            }

            StringBuilder timstr = new StringBuilder();
            if (!CadEmptyUtils.isEmpty(bizs)) {
                for (DynamicObject biz : bizs) {
                    timstr.append("【");
                    timstr.append(biz.getString("name"));
                    timstr.append("】");
                }
            }

            String res = "";
            if (CadEmptyUtils.isEmpty(bizstr.toString())
                    && CadEmptyUtils.isEmpty(timstr.toString())) {
                return res;
            } else if (ImportServiceHelper.isOldUserForSysParamBizRange()
                    && !"eca".equals(AppIdHelper.getCurAppNum(this.getView()))
                    && !CadEmptyUtils.isEmpty(bizstr.toString())) {
                res = String.format(ResManager.loadKDString("核算组织%s需要维护业务范围。",
                    "SysParamSettingEditPlugin_22", "macc-cad-formplugin", new Object[0]),
                    new Object[] {bizstr.toString()});
            }

            if (!CadEmptyUtils.isEmpty(timstr.toString())) {
                // Both messages are joined with a full-width comma.
                if (StringUtils.isNotBlank(res)) {
                    res = res + "，";
                }

                res = res + String.format(ResManager.loadKDString("请填写核算组织%s的时间范围。",
                    "SysParamSettingEditPlugin_23", "macc-cad-formplugin", new Object[0]),
                    new Object[] {timstr.toString()});
            }

            return res;
        }
    }

    private void saveAccountParams() {
        List<DynamicObject> list = new ArrayList(10);
        DynamicObjectCollection accountParamRows = this.getModel().getEntryEntity("accountparamlist");
        // Read before the delete below, so the two log methods compare the grid against the values
        // as they were before this save.
        DynamicObject[] accountParams =
            this.queryCostAccountParams(this.getView().getFormShowParameter().getAppId());
        Set<String> dbAccountParams = new HashSet(10);
        Set<String> curAccountParams = new HashSet(10);

        String key;
        for (DynamicObject accountParam : accountParams) {
            // Key is orgId@costAccountId, e.g. 100@200; the cache and the log methods use the same
            // shape.
            key = accountParam.get("org.id") + "@" + accountParam.get("costaccount.id");
            dbAccountParams.add(key);
        }

        for (DynamicObject accountParamRow : accountParamRows) {
            key = accountParamRow.get("org.id") + "@" + accountParamRow.get("costaccount.id");
            curAccountParams.add(key);
        }

        Set<String> delAccountParams = new HashSet(10);
        // PreAccountParams holds comma-separated org@account keys seen earlier on this page; those
        // no longer in the grid are deleted. Stored keys absent from both the cache and the grid
        // are left untouched.
        if (this.getPageCache().get("PreAccountParams") != null) {
            String[] preAccountParams = this.getPageCache().get("PreAccountParams").split(",");

            for (String preAccountParam : preAccountParams) {
                if (!CadEmptyUtils.isEmpty(preAccountParam)) {
                    if (!curAccountParams.contains(preAccountParam)) {
                        delAccountParams.add(preAccountParam);
                    }
                }
            }
        }

        for (String curAccountParam : curAccountParams) {
            // Keys already in the database are deleted as well and then re-inserted from the grid
            // below, so saving replaces those rows instead of updating them.
            if (dbAccountParams.contains(curAccountParam)) {
                delAccountParams.add(curAccountParam);
            }
        }

        List<Long> orgIds = new ArrayList(10);
        List<Long> costAccountIds = new ArrayList(10);

        for (String delAccountParam : delAccountParams) {
            String[] param = delAccountParam.split("@");
            orgIds.add(Long.valueOf(param[0]));
            costAccountIds.add(Long.valueOf(param[1]));
        }

        // Org ids and account ids are matched as two separate lists, so every stored row whose org
        // and account both appear is removed. For example, keys 1@10 and 2@20 also remove a stored
        // 1@20 or 2@10.
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            QFilter filter = new QFilter("tab", "=", "costaccounttabpage");
            filter.and("appnum", "=", this.getView().getFormShowParameter().getAppId());
            filter.and("org", "in", orgIds);
            filter.and("costaccount", "in", costAccountIds);
            DeleteServiceHelper.delete("cad_sysparam", new QFilter[] {filter});
        }

        this.logIsUpdateByPeriod(accountParams, accountParamRows);
        this.logIsAllUpdate(accountParams, accountParamRows);
        if (!CadEmptyUtils.isEmpty(accountParamRows)) {

            for (DynamicObject row : accountParamRows) {
                // Each grid row becomes a new record; modifier and modifydate are set to the
                // current user and time.
                DynamicObject sysParam = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
                sysParam.set("tab", "costaccounttabpage");
                sysParam.set("org", row.getLong("org.id"));
                sysParam.set("costaccount", row.getLong("costaccount.id"));
                sysParam.set("isupdatebyperiod", row.getBoolean("isupdatebyperiod"));
                sysParam.set("isallupdate", row.getBoolean("isallupdate"));
                sysParam.set("isMergeBill", row.getBoolean("isMergeBill"));
                sysParam.set("reductstrategy", row.getString("reductstrategy"));
                sysParam.set("outsourceprice", row.getString("outsourceprice"));
                sysParam.set("restoredimension", row.getString("restoredimension"));
                sysParam.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                sysParam.set("modifydate", new Date());
                sysParam.set("appnum", this.getView().getFormShowParameter().getAppId());
                sysParam.set("assistant", row.getString("assistant"));
                sysParam.set("restorecalcrange", row.getString("restorecalcrange"));
                sysParam.set("calckeyfield", row.getString("calckeyfield"));
                sysParam.set("reductcalckeycol", row.getString("reductcalckeycol"));
                sysParam.set("matlevelcalckey", row.getString("matlevelcalckey"));
                sysParam.set("reductrestorekeycol", row.getString("reductrestorekeycol"));
                DynamicObjectCollection restoreGetDataRangeDynCols =
                    sysParam.getDynamicObjectCollection("restoregetdatarange");

                // The multi-select data range is copied by base data id only.
                for (DynamicObject dyn : row.getDynamicObjectCollection("restoregetdatarange")) {
                    restoreGetDataRangeDynCols.addNew().set("fbasedataid_id",
                        dyn.getLong("fbasedataid.id"));
                }

                list.add(sysParam);
            }
        }

        if (CadEmptyUtils.isEmpty(list)) {
            return;
        } else {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_sysparam");
            SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));

        }
    }

    /**
     * Writes one log line for each isupdatebyperiod flag that was changed, removed or added,
     * comparing stored rows with grid rows by org@account key.
     */
    private void logIsUpdateByPeriod(DynamicObject[] dbAccountParams,
        DynamicObjectCollection viewAccountParams) {
        // <成本账簿，账簿描述>
        Map<String, String> detailInfos = new HashMap(16);
        // <成本账簿，按期进行成本更新>
        Map<String, Boolean> dbParams = new HashMap(16);
        for (DynamicObject dbAccountParam : dbAccountParams) {
            String key = dbAccountParam.get("org.id") + "@" + dbAccountParam.get("costaccount.id");
            detailInfos.put(key, getDetailTip(dbAccountParam));
            dbParams.put(key, dbAccountParam.getBoolean("isupdatebyperiod"));
        }

        Map<String, Boolean> viewParams = new HashMap(16);
        for (DynamicObject viewAccountParam : viewAccountParams) {
            String key =
                viewAccountParam.get("org.id") + "@" + viewAccountParam.get("costaccount.id");
            // The grid description overwrites the stored one for keys present in both.
            detailInfos.put(key, getDetailTip(viewAccountParam));
            viewParams.put(key, viewAccountParam.getBoolean("isupdatebyperiod"));
        }

        // 日志描述
        Set<String> descriptions = new HashSet(16);
        Set<String> viewKeys = viewParams.keySet();
        String startOp =
            ResManager.loadKDString("【开启】", "SysParamSettingEditPlugin_26", "macc-cad-formplugin", new Object[0]);
        String closeOp =
            ResManager.loadKDString("【关闭】", "SysParamSettingEditPlugin_27", "macc-cad-formplugin", new Object[0]);
        for (Entry<String, Boolean> dbParam : dbParams.entrySet()) {
            String description;
            // 修改
            if (viewKeys.contains(dbParam.getKey())) {
                Boolean dbIsUpdateByPeriod = dbParam.getValue();
                if (!dbIsUpdateByPeriod.equals(viewParams.get(dbParam.getKey()))) {
                    description = String.format(ResManager.loadKDString(
                        "%1$s的“按期进行成本更新”状态由%2$s修改为%3$s。",
                        "SysParamSettingEditPlugin_45", "macc-cad-formplugin", new Object[0]),
                        detailInfos.get(dbParam.getKey()),
                        Boolean.TRUE.equals(dbIsUpdateByPeriod) ? startOp : closeOp,
                        Boolean.TRUE.equals(viewParams.get(dbParam.getKey())) ? startOp : closeOp);
                    descriptions.add(description);
                }
            }
            // 删除
            if (!viewKeys.contains(dbParam.getKey())) {
                description = String.format(ResManager.loadKDString(
                    "%1$s的“按期进行成本更新”的状态=%2$s被删除。",
                    "SysParamSettingEditPlugin_46", "macc-cad-formplugin", new Object[0]),
                    detailInfos.get(dbParam.getKey()),
                    Boolean.TRUE.equals(dbParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }
        // 新增
        Set<String> dbKeys = dbParams.keySet();
        for (Entry<String, Boolean> viewParam : viewParams.entrySet()) {
            if (!dbKeys.contains(viewParam.getKey())) {
                String description;
                description = String.format(ResManager.loadKDString(
                    "%1$s的“按期进行成本更新”的状态=%2$s新增。",
                    "SysParamSettingEditPlugin_47", "macc-cad-formplugin", new Object[0]),
                    detailInfos.get(viewParam.getKey()),
                    Boolean.TRUE.equals(viewParam.getValue()) ? startOp : closeOp);
                descriptions.add(description);
            }
        }
        // Nothing is written when no flag changed.
        if (descriptions.isEmpty()) {
            return;
        }
        String opType = ResManager.loadKDString("保存修改", "SysParamSettingEditPlugin_14",
            "macc-cad-formplugin", new Object[0]);
        WriteLogUtils.addBatchLog(logService, RequestContext.get(), "0DDNKGUZRMR8", opType,
            descriptions, "cad_sysparamsetting");
    }

}
