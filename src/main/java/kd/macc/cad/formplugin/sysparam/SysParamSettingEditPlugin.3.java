package kd.macc.cad.formplugin.sysparam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.AssistantEnum;
import kd.macc.cad.common.enums.SysParamEnum;

import org.apache.commons.lang.StringUtils;

public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener {


    /***
     *
     * 功能描述: 采购还原范围变化时，计算组织下成本账簿范围需唯一
     */
    private void changeRestoreGetDataRange(DynamicObjectCollection oldRestoreRangeDyns,
                                           DynamicObjectCollection restoreRangeDyns, int rowIndex) {
        DynamicObject accountDyn = (DynamicObject) getModel().getValue("costaccount", rowIndex);
        if (restoreRangeDyns != null && accountDyn != null) {
            Long accountId = accountDyn.getLong("id");
            Map<Long, DynamicObject> orgCostaccountMap = new HashMap<Long, DynamicObject>();
            boolean isHasSameOrg = false;
            for (DynamicObject dyn : restoreRangeDyns) {
                Long calorgId = dyn.getLong("fbasedataid.calorg.id");
                if (orgCostaccountMap.containsKey(calorgId)) {
                    isHasSameOrg = true;
                } else {
                    orgCostaccountMap.put(calorgId, dyn);
                }
            }
            if (isHasSameOrg) {
                // Empties the row's collection in place and refills it with the previous
                // selection, so the model keeps its own collection. Each calculation organization
                // may appear only once in a row's purchase-in retrieval range.
                while (restoreRangeDyns.size() > 0) {
                    restoreRangeDyns.remove(0);
                }
                restoreRangeDyns.addAll(oldRestoreRangeDyns);
                getView().updateView("restoregetdatarange", rowIndex);
                getView().showTipNotification(ResManager.loadKDString("采购入库取数范围不能选择相同核算组织下的成本账簿。",
                        "SysParamSettingEditPlugin_5", "macc-cad-formplugin"));
                return;
            }
            //找出新增行
            List<Long> addDatas = getAddData(oldRestoreRangeDyns, restoreRangeDyns);
            Set<Long> addDataRanges = null;
            // Each newly added account also brings in every account from its own row's range. For
            // example, if row 1 adds account 2 and row 2 already holds {3}, the set becomes {3}
            // plus this row's ids, minus account 1.
            if (!CollectionUtils.isEmpty(addDatas)) {
                addDataRanges = getAddDataRange(addDatas);
                if (addDataRanges.size() > 0) {
                    List<Long> restoreRange = getBaseDataIdList(restoreRangeDyns);
                    addDataRanges.addAll(restoreRange);
                    // A row's range never lists the row's own cost account.
                    addDataRanges.remove(accountId);
                    // Re-checks organization uniqueness over the merged set. isHasSameOrg is still
                    // false here, because a duplicate in the first pass has already returned.
                    orgCostaccountMap.clear();
                    Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
                            addDataRanges.toArray(), "cal_bd_costaccount");
                    for (DynamicObject dyn : map.values()) {
                        Long calorgId = dyn.getLong("calorg.id");
                        if (orgCostaccountMap.containsKey(calorgId)) {
                            isHasSameOrg = true;
                        } else {
                            orgCostaccountMap.put(calorgId, dyn);
                        }
                    }
                    if (isHasSameOrg) {
                        while (restoreRangeDyns.size() > 0) {
                            restoreRangeDyns.remove(0);
                        }
                        restoreRangeDyns.addAll(oldRestoreRangeDyns);
                        getView().updateView("restoregetdatarange", rowIndex);
                        getView().showTipNotification(ResManager.loadKDString("采购入库取数范围不能选择相同核算组织下的成本账簿。",
                                "SysParamSettingEditPlugin_5", "macc-cad-formplugin"));
                        return;
                    } else {
                        DynamicObjectCollection objList = getModel().getEntryEntity("accountparamlist");
                        for (DynamicObject dynObj : objList) {
                            Long curAccountId = dynObj.getLong("costaccount.id");
                            if (accountId.equals(curAccountId)) {
                                // Clears the field, then fills the collection read back from it
                                // with the loaded accounts. That collection becomes the row's only
                                // content.
                                dynObj.set("restoregetdatarange", null);
                                restoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
                                for (DynamicObject accObj : map.values()) {
                                    DynamicObject obj = restoreRangeDyns.addNew();
                                    obj.set("fbasedataid", accObj);
                                }
                                getView().updateView("restoregetdatarange", rowIndex);
                            }
                        }

                    }
                }
            }

            // Read again from the model, because the local collection may have been replaced by
            // the rebuild above.
            restoreRangeDyns = (DynamicObjectCollection) getModel().getValue("restoregetdatarange", rowIndex);
            List<Long> restoreRange = getBaseDataIdList(restoreRangeDyns);
            DynamicObjectCollection objList = getModel().getEntryEntity("accountparamlist");
            for (DynamicObject dynObj : objList) {
                Long curAccountId = dynObj.getLong("costaccount.id");
                DynamicObjectCollection curRestoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
                List<Long> curRestoreRange = getBaseDataIdList(curRestoreRangeDyns);
                if (accountId.equals(curAccountId)) {
                    continue;
                } else {
                    if (restoreRange.contains(curAccountId)) {
                        // The other row already mirrors this range, with the same size and
                        // pointing back to this account, so it needs no change.
                        if (restoreRange.size() == curRestoreRange.size() && curRestoreRange.contains(accountId)) {
                            continue;
                        } else {
                            // The other row gets this range with itself swapped for this account.
                            // For example, if account 1 selects {2,3}, row 2 becomes {3,1}.
                            List<Long> destList = new ArrayList<Long>();
                            destList.addAll(restoreRange);
                            destList.remove(curAccountId);
                            destList.add(accountId);
                            dynObj.set("restoregetdatarange", null);
                            curRestoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
                            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
                                    destList.toArray(), "cal_bd_costaccount");
                            for (DynamicObject accObj : map.values()) {
                                DynamicObject obj = curRestoreRangeDyns.addNew();
                                obj.set("fbasedataid", accObj);
                            }
                        }
                    } else {
                        // A row outside the new range drops this account. If nothing remains, the
                        // field is left cleared.
                        if (curRestoreRange.contains(accountId)) {
                            curRestoreRange.remove(accountId);
                            dynObj.set("restoregetdatarange", null);
                            if (curRestoreRange.size() > 0) {
                                curRestoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
                                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
                                        curRestoreRange.toArray(), "cal_bd_costaccount");
                                for (DynamicObject accObj : map.values()) {
                                    DynamicObject obj = curRestoreRangeDyns.addNew();
                                    obj.set("fbasedataid", accObj);
                                }
                            }
                        }
                    }
                }
            }
            getView().updateView("accountparamlist");
        }
    }


    private List<Long> getAddData(DynamicObjectCollection oldRestoreRangeDyns, DynamicObjectCollection restoreRangeDyns) {
        List<Long> oldRestoreRange = getBaseDataIdList(oldRestoreRangeDyns);
        List<Long> newRestoreRange = getBaseDataIdList(restoreRangeDyns);
        // Returns null when the new selection is empty; the caller treats null as nothing added.
        // Otherwise it returns the ids present in the new list but not in the old.
        if (newRestoreRange.size() == 0) {
            return null;
        }
        newRestoreRange.removeAll(oldRestoreRange);
        return newRestoreRange;
    }

    /**
     * Union of the retrieval ranges of the rows whose cost account is in addDatas.
     */
    private Set<Long> getAddDataRange(List<Long> addDatas) {
        Set<Long> sets = new HashSet<Long>();
        DynamicObjectCollection objList = getModel().getEntryEntity("accountparamlist");
        for (DynamicObject dynObj : objList) {
            Long curAccountId = dynObj.getLong("costaccount.id");
            if (!addDatas.contains(curAccountId)) {
                continue;
            } else {
                DynamicObjectCollection curRestoreRangeDyns = dynObj.getDynamicObjectCollection("restoregetdatarange");
                List<Long> curRestoreRange = getBaseDataIdList(curRestoreRangeDyns);
                sets.addAll(curRestoreRange);
            }
        }
        return sets;
    }

    /***
     *
     * 功能描述: 实际成本还原计算范围变化时
     */
    private void changeRestoreCalcRange(String restoredimension, String restoreCalcRange, int rowIndex) {
        // restoreCalcRange is a comma-separated value list. Presence is tested by contains on the
        // whole string.
        String[] selItems = restoreCalcRange.split(",");
        boolean isContainsPurbill = restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
        BasedataEdit restoreGetDataRange = getControl("restoregetdatarange");
        // The retrieval-range column is editable only while purchase-in bills are in the
        // calculation range. Otherwise it is cleared.
        restoreGetDataRange.setEnable("", isContainsPurbill, rowIndex);
        if (!isContainsPurbill) {
            getModel().setValue("restoregetdatarange", null, rowIndex);
        }
        boolean isRemoveTransdirBill = false;
        boolean isAddWipCom = false;
        // With organization as the restore dimension, transfer bills are taken out of the range.
        if (SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(restoredimension)
                && restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
            isRemoveTransdirBill = true;
        }
        // WIP completion is always forced into the range and placed first.
        if (!restoreCalcRange.contains(SysParamEnum.RESTORECALCRANGE_WIPCOM.getValue())) {
            isAddWipCom = true;
        }
        if (isRemoveTransdirBill || isAddWipCom) {
            StringBuilder sb = new StringBuilder();
            if (isAddWipCom) {
                sb.append(SysParamEnum.RESTORECALCRANGE_WIPCOM.getValue());
                sb.append(",");
            }
            for (String item : selItems) {
                if (!StringUtils.isEmpty(item)) {
                    if (!SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue().equals(item) || !isRemoveTransdirBill) {
                        sb.append(item);
                        sb.append(",");
                    }
                }
            }
            // Drops the trailing comma. For example, with organization dimension, "A,T" (T being
            // transfer) becomes "W,A", where W is WIP completion.
            getModel().setValue("restorecalcrange", sb.toString().substring(0, sb.length() - 1), rowIndex);
        }
    }

    /**
     * 是否变更了还原计算范围
     */
    private boolean isChangeRestoreCalcRange(String oldVal, String newVal) {
        //采购入库单
        boolean ov1 = oldVal.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
        boolean nv1 = newVal.contains(SysParamEnum.RESTORECALCRANGE_PURINBILL.getValue());
        //调拨单
        boolean ov2 = oldVal.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue());
        boolean nv2 = newVal.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue());
        if (ov1 != nv1) {
            return true;
        }
        if (ov2 != nv2) {
            return true;
        }
        return false;
    }


    /**
     * 是否变更了还原取数范围
     */
    private boolean isChangeRestoreGetDataRange(List<Long> oldRange, List<Long> newRange) {
        if (oldRange.size() != newRange.size()) {
            return true;
        } else {
            // retainAll mutates oldRange, so callers pass freshly built lists. For example, old
            // [1,2] and new [1,3] leave [1], whose size 1 differs from 2, so the range counts as
            // changed.
            oldRange.retainAll(newRange);
            if (oldRange.size() != newRange.size()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取辅助分配方法名称
     */
    private String getAssistantName(String assistantValue) {
        // null maps to an empty name. Any value other than mutual or algebra is named as direct
        // allocation.
        if (assistantValue == null) return "";
        switch (assistantValue) {
            case "mutual":
                return AssistantEnum.getName(AssistantEnum.DIVIDE_MUTUAL.getValue());

            case "algebra":
                return AssistantEnum.getName(AssistantEnum.DIVIDE_ALGEBRA.getValue());
            default:
                return AssistantEnum.getName(AssistantEnum.DIVIDE_DIRECT.getValue());
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("confirmChange".equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            // The flag lets the re-invoked save skip the confirmation in beforeDoOperation.
            getPageCache().put("AConfrim", "yes");
            getView().invokeOperation("op_save");

        }
        if ("confirmClose".equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            getView().invokeOperation("close");
        }
        // Reset after every dialog close, so any later save asks again.
        getPageCache().put("AConfrim", "no");


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("op_save".equals(operateKey)) {
            DynamicObject[] accountParams = queryCostAccountParams(getView().getFormShowParameter().getAppId());
            DynamicObjectCollection newData = getModel().getEntryEntity("accountparamlist");
            // With no saved parameters or no entry rows, the save proceeds without a change
            // prompt.
            if (accountParams == null || newData == null) {
                return;
            }
            // Set only by a confirmed dialog, so that save is not asked about twice.
            if ("yes".equals(getPageCache().get("AConfrim"))) {
                return;
            }
            HashMap<String, String> flagSameMap = new HashMap<>(newData.size());
            //判断是否有重复的核算单元
            for (DynamicObject newDatum : newData) {
                DynamicObject neworg = newDatum.getDynamicObject("org");
                DynamicObject newcostaccount = newDatum.getDynamicObject("costaccount");
                // A row without an organization or cost account, or a repeated organization plus
                // cost account pair, ends the check without a prompt. The save then goes ahead
                // unprompted.
                if (neworg == null || newcostaccount == null) {
                    return;
                }
                Long neworgPkValue = (Long) neworg.getPkValue();
                Long newcostaccountPkValue = (Long) newcostaccount.getPkValue();
                // The key joins the two ids with no separator.
                String concat = neworgPkValue.toString().concat(newcostaccountPkValue.toString());
                String flag = flagSameMap.get(concat);
                if (flag == null) {
                    flagSameMap.put(concat, "Y");
                } else {
                    return;
                }
            }
            StringBuilder tipString = new StringBuilder();
            StringBuilder tipLogString = new StringBuilder();
            int tipHand = 0;
            for (int i = 0; i < accountParams.length; i++) {
                DynamicObject oldDatum = accountParams[i];
                DynamicObject oldorg = oldDatum.getDynamicObject("org");
                DynamicObject oldcostaccount = oldDatum.getDynamicObject("costaccount");
                if (oldorg == null || oldcostaccount == null) {
                    continue;
                }
                String oldValue = oldDatum.getString("assistant");
                String restoreCalcRange = oldDatum.getString("restorecalcrange");
                DynamicObjectCollection restoreGetDataRange = oldDatum.getDynamicObjectCollection("restoregetdatarange");
                // tipHand becomes the 1-based position of the matching entry row. It is restarted
                // for each saved record.
                tipHand = 0;
                for (DynamicObject newDatum : newData) {
                    tipHand++;
                    DynamicObject neworg = newDatum.getDynamicObject("org");
                    DynamicObject newcostaccount = newDatum.getDynamicObject("costaccount");
                    //判断是不是同一核算单元
                    Long oldorgPkValue = (Long) oldorg.getPkValue();
                    Long oldcostaccountPkValue = (Long) oldcostaccount.getPkValue();
                    // Non-null here, because the loop above returned on any row missing org or
                    // costaccount.
                    Long neworgPkValue = (Long) neworg.getPkValue();
                    Long newcostaccountPkValue = (Long) newcostaccount.getPkValue();
                    if (oldorgPkValue.compareTo(neworgPkValue) == 0 && oldcostaccountPkValue.compareTo(newcostaccountPkValue) == 0) {
                        String tipHeadStr = ResManager.loadKDString("第%1$s行“%2$s”成本账簿%3$s",
                                "SysParamSettingEditPlugin_36", "macc-cad-formplugin");
                        tipHeadStr = String.format(tipHeadStr, tipHand, newDatum.getString("costaccount.name"), "，");
                        StringBuilder tipStr = new StringBuilder();
                        StringBuilder tipLogStr = new StringBuilder();
                        String newValue = newDatum.getString("assistant");
                        // An empty saved value is treated as direct allocation before comparing.
                        if (StringUtils.isEmpty(oldValue)) {
                            oldValue = AssistantEnum.DIVIDE_DIRECT.getValue();
                        }
                        //检测辅助分配方法
                        if (!oldValue.equals(newValue)) {
                            // The row heading is written once, before the first change found for
                            // that row.
                            if (tipStr.length() == 0) {
                                tipStr.append(tipHeadStr);
                                tipLogStr.append(tipHeadStr);
                            }
                            tipStr.append(String.format(ResManager.loadKDString(
                                    "辅助分配方法由“%1$s”修改为“%2$s %3$s”。",
                                    "SysParamSettingEditPlugin_37", "macc-cad-formplugin"), getAssistantName(oldValue),
                                    getAssistantName(newValue), "，"));
                            //日志需体现如下信息：
                            tipLogStr.append(String.format(ResManager.loadKDString(
                                    "【%1$s】的【%2$s】的辅助分配方法，由%3$s 修改为 %4$s %5$s",
                                    "SysParamSettingEditPlugin_38", "macc-cad-formplugin"),
                                    newDatum.getString("org.name"), newDatum.getString("costaccount.name"),
                                    getAssistantName(oldValue), getAssistantName(newValue), "，"));
                        }
                        //检测还原计算范围
                        String newRestoreCalcRange = newDatum.getString("restorecalcrange");
                        if (isChangeRestoreCalcRange(restoreCalcRange, newRestoreCalcRange)) {
                            if (tipStr.length() == 0) {
                                tipStr.append(tipHeadStr);
                                tipLogStr.append(tipHeadStr);
                            }
                            String tipResMsg = ResManager.loadKDString("实际成本还原计算范围已修改。",
                                    "SysParamSettingEditPlugin_9", "macc-cad-formplugin");
                            tipStr.append(tipResMsg).append("，");
                            tipLogStr.append(tipResMsg).append("，");

                        }
                        //采购入库单还原取数范围
                        DynamicObjectCollection newRestoreGetDataRange = newDatum.getDynamicObjectCollection("restoregetdatarange");
                        if (isChangeRestoreGetDataRange(getBaseDataIdList(restoreGetDataRange),
                                getBaseDataIdList(newRestoreGetDataRange))) {
                            if (tipStr.length() == 0) {
                                tipStr.append(tipHeadStr);
                                tipLogStr.append(tipHeadStr);
                            }
                            String tipResMsg = ResManager.loadKDString("修改了采购入库单取数范围",
                                    "SysParamSettingEditPlugin_10", "macc-cad-formplugin");
                            tipStr.append(tipResMsg).append("，");
                            tipLogStr.append(tipResMsg).append("，");

                        }
                        // Each row's parts end with "，". That last one is replaced by "；" to
                        // separate rows.
                        if (tipStr.length() > 0) {
                            tipString.append(tipStr.toString().substring(0, tipStr.length() - 1)).append("；");
                            tipLogString.append(tipLogStr.toString().substring(0, tipLogStr.length() - 1)).append("；");
                        }
                    }
                }
            }
            if (tipString.toString().length() > 0) {
                // The final "；" becomes "。".
                String tip = tipString.substring(0, tipString.length() - 1) + "。";
                getView().showConfirm(String.format(ResManager.loadKDString("%s 请确认",
                        "SysParamSettingEditPlugin_11", "macc-cad-formplugin"), tip),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmChange", this));
                // The log text is kept in the page cache for use after the confirmed save.
                getPageCache().put("tipLogStr", tipLogString.toString());
                // The save is cancelled until the user confirms. Confirming re-invokes op_save
                // through confirmCallBack.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A missing operation result is treated as success.
        boolean isSuccess = Optional.ofNullable(e.getOperationResult()).map(s -> s.isSuccess()).orElse(true);
        if ("op_save".equals(e.getOperateKey()) && isSuccess) {
            getPageCache().put("isDataChange", "false");
            save();
        }
    }

}
