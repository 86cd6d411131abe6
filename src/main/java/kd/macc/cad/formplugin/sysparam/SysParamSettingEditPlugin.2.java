package kd.macc.cad.formplugin.sysparam;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Module           :成本核算-基础数据
 * Description      :系统参数设置编辑插件
 *
 */
public class SysParamSettingEditPlugin extends AbstractFormPlugin implements RowClickEventListener {
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first of the added rows is set up here; when several rows are added in one
        // call, the rest keep their defaults.
        RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
        // This is the type name of the row's data entity, not the entry key. So the
        // accountparamlist branch below matches on a different name than the entry-key checks
        // above it.
        String entityName = rowDataEntity.getDataEntity().getDataEntityType().getName();
        int rowIndex = rowDataEntity.getRowIndex();
        if ("settingparmlist".equals(e.getEntryProp().getName())) {
            return;
        }
        if ("timelist".equals(e.getEntryProp().getName())) {
            String periodStr = (String) getModel().getValue("importperiodscope", rowIndex);// 最小核算期间范围
            DynamicObject actOrg = (DynamicObject) getModel().getValue("actorg", rowIndex);// 核算组织
            // With no accounting org on the row, 0 is passed as its id.
            getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, actOrg == null ? 0L : actOrg.getLong("id"),AppIdHelper.getCurAppNum(getView())), rowIndex);
            getView().updateView("timeshow", rowIndex);
            return;
        }
        if ("accountparamlist".equals(entityName)) {
            //组织类型为“财务组织”
            long acctOrg = RequestContext.getOrCreate().getOrgId();
            // Org is filled in only when the current org passes this function check; otherwise the
            // row's org stays empty.
            boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(acctOrg, "10");
            if (isaccount)
                getModel().setValue("org", acctOrg, rowIndex);
            //“账簿交换原始数据的取的时间范围”置灰
            BasedataEdit restoreGetDataRange = (BasedataEdit) getControl("restoregetdatarange");
            restoreGetDataRange.setEnable("", false, rowIndex);
            return;
        }
        String appNum=AppIdHelper.getCurAppNum(getView());
        
        // For the aca app, both fields are forced and locked before they are read back below. The
        // range checks that follow therefore see the forced values, not the row defaults. Keep
        // this block ahead of those reads.
        if("aca".equalsIgnoreCase(appNum)){
        	getModel().setValue("matcollectway", "INNERSYSIMPORT", rowIndex);// 按期间倒扎加领料成本和工序流转成本，取自组织内其它系统
			getModel().setValue("completetype", SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue(), rowIndex);// 完工计价类型
			getView().setEnable(false, rowIndex, "matcollectway");
			getView().setEnable(false, rowIndex, "completetype");
        }
        String matCollectWay = (String) getModel().getValue("matcollectway", rowIndex);// 按期间倒扎加领料成本和工序流转成本
        String completeType = (String) getModel().getValue("completetype", rowIndex);// 完工计价类型
        String resourceUseType = (String) getModel().getValue("resourceusetype", rowIndex);// 资源使用报告产生方式
        String planCollectType = (String) getModel().getValue("plancollecttype", rowIndex);// 按期间倒扎加领料成本和工序流转成本
        //按期间倒扎加领料成本和工序流转成本，取自组织内其它系统
        if (!"INNERSYSIMPORT".equals(matCollectWay)) {
        	  getModel().setValue("matcollectrange", null, rowIndex);// 领料类，采集范围
            getView().setEnable(false, rowIndex, "matcollectrange");
          
        }
        //完工计价类型
        if (!"OBJECTRULE".equals(completeType)) {// 按单据行指定的计价类型(预设为按采集对象）
            getModel().setValue("billrange", null, rowIndex);
            getView().setEnable(false, rowIndex, "billrange");
        }

        //按单据行指定的计价类型（预设为按采集对象）
        if (!"OBJECTRULE".equals(resourceUseType)) {
            getModel().setValue("resourcerange", null, rowIndex);
            getView().setEnable(false, rowIndex, "resourcerange");
        }
        if (!"OBJECTRULE".equals(planCollectType)) {
            getModel().setValue("plancollectrange", null, rowIndex);
            getView().setEnable(false, rowIndex, "plancollectrange");
        }

    }




    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (evt.getItemKey().equals("bar_close")) {
            // Closing is intercepted only when the dirty flag is "true". Cancel stops the close
            // here, and the user's answer comes back to this plugin under "confirmClose".
            String isDataChange = (String) this.getPageCache().get("isDataChange");
            if (StringUtils.equals("true", isDataChange)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmClose", this);
                String confirmTip = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "SysParamSettingEditPlugin_4", "macc-cad-formplugin");
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any property change marks the page dirty, and nothing here clears the flag. After one
        // edit, closing always asks for confirmation.
        this.getPageCache().put("isDataChange", "true");
        // Only the first entry of the change set is looked at. Old value, new value and row all
        // come from it.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        ComboEdit planCollectRange = (ComboEdit) getControl("plancollectrange");// 按期间倒扎加领料成本和工序流转成本
        ComboEdit billRange = (ComboEdit) getControl("billrange");// 按单据行指定的计价类型(预设为按采集对象）
        ComboEdit matCollectRange = (ComboEdit) getControl("matcollectrange");// 领料类，采集范围
        ComboEdit resourcerange = (ComboEdit) getControl("resourcerange");
        // These row values are read once, before the switch. Each case works on this snapshot even
        // if it sets other fields of the row.
        DynamicObject costcenter = (DynamicObject) getModel().getValue("costcenter", rowIndex);// 成本中心
        DynamicObject accountOrg = (DynamicObject) getModel().getValue("accountorg", rowIndex);
        DynamicObject actOrg = (DynamicObject) getModel().getValue("actorg", rowIndex);// 核算组织
        String periodStr = (String) getModel().getValue("importperiodscope", rowIndex);// 最小核算期间范围
        switch (e.getProperty().getName()) {
            case "costcenter": {
                if (newValue == null) {
                    return;
                }
                DynamicObject centerOrg = ((DynamicObject) newValue).getDynamicObject("accountorg");
                // 根据成本中心带出核算组织
                if (centerOrg == null) {
                    return;
                }
                getModel().setValue("accountorg", centerOrg.getPkValue(), rowIndex);
                // The calculation method is looked up from the center's own accounting org and the
                // center id. The accounting org set on the line above is not re-read for this.
                String costCalMethod = CostObjectHelper.getCostCalMethod(Long.parseLong(centerOrg.getPkValue().toString()), Long.parseLong(((DynamicObject) newValue).getPkValue().toString()));
                if (!CadEmptyUtils.isEmpty(costCalMethod)) {
                    resetComBoEditValByCostCalMethod(costCalMethod, rowIndex, "", true);
                    this.refresh(rowIndex);
                }
                // This also runs when no method is found. Every active range then gets the
                // non-SO/FL default.
                reSetRangeValue(costCalMethod, rowIndex);
                break;
            }
            case "accountorg": {
                // 切换组织
                if (newValue == null) {
                    return;
                }
                // When no cost center is chosen, 0 is passed as its id.
                String costCalMethod = CostObjectHelper.getCostCalMethod(Long.parseLong(((DynamicObject) newValue).getPkValue().toString()), costcenter == null ? 0L : costcenter.getLong("id"));
                if (!CadEmptyUtils.isEmpty(costCalMethod)) {
                    resetComBoEditValByCostCalMethod(costCalMethod, rowIndex, "", true);
                    this.refresh(rowIndex);
                }
                reSetRangeValue(costCalMethod, rowIndex);
                break;
            }
            case "plancollecttype": {
                if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(newValue.toString())) {// 按单据行指定的计价类型(预设为按采集对象）
                    getModel().setValue("plancollectrange", null, rowIndex);
                    planCollectRange.setEnable("", false, rowIndex);
                } else {
                    // 切换有值
                    planCollectRange.setEnable("", true, rowIndex);
                    String costCalMethod = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    // "SO" and "FL" get the finished-goods default and every other method, empty
                    // included, gets the production-order one. These literals must match
                    // CostObjectEnum BIZTYPE_SO/FL in reSetRangeValue, or the two paths will pick
                    // different defaults.
                    if ("SO".equals(costCalMethod) || "FL".equals(costCalMethod)) {
                        // Multi-select values are stored with a leading and a trailing comma. For
                        // example, three items are stored as
                        // ",PROCESSREPORT,PROCESSADJUST,MFTORDERREPORT,".
                        getModel().setValue("plancollectrange", ",WGRK,", rowIndex);
                    } else {
                        getModel().setValue("plancollectrange", ",SCGD,", rowIndex);
                    }
                }
                break;
            }
            case "completetype": {
                if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(newValue.toString())) {// 按单据行指定的计价类型(预设为按采集对象）
                    getModel().setValue("billrange", null, rowIndex);
                    billRange.setEnable("", false, rowIndex);
                } else {
                    billRange.setEnable("", true, rowIndex);
                    String costCalMethod = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    if ("SO".equals(costCalMethod) || "FL".equals(costCalMethod)) {
                        getModel().setValue("billrange", ",PRODUCTCOMPELETE,", rowIndex);
                    } else {
                        getModel().setValue("billrange", ",WIPCOMPELETE,", rowIndex);
                    }
                }
                break;
            }

            case "matcollectway": {
                if (!SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(newValue.toString())) {// 按期间倒扎加领料成本和工序流转成本，取系统内其它系统
                    getModel().setValue("matcollectrange", null, rowIndex);
                    matCollectRange.setEnable("", false, rowIndex);
                } else {
                    // 切换有值
                    matCollectRange.setEnable("", true, rowIndex);
                    String costCalMethod = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    if ("SO".equals(costCalMethod) || "FL".equals(costCalMethod)) {
                        getModel().setValue("matcollectrange", ",GET_OUTSTORAGE,", rowIndex);
                    } else {
                        getModel().setValue("matcollectrange", ",PRO_GET,", rowIndex);
                    }
                }
                break;
            }
            case "resourceusetype": {
                // Leaving the object-rule type also unticks and locks warehousepoint. Choosing it
                // again unlocks warehousepoint but leaves it unticked.
                if (!SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(newValue.toString())) {
                    getModel().setValue("resourcerange", null, rowIndex);
                    resourcerange.setEnable("", false, rowIndex);
                    getModel().setValue("warehousepoint", false, rowIndex);
                    getView().setEnable(false, rowIndex, new String[]{"warehousepoint"});//成品入库时获取标准资源单耗置灰
                } else {
                    // 切换有值
                    resourcerange.setEnable("", true, rowIndex);
                    getView().setEnable(true, rowIndex, new String[]{"warehousepoint"});//成品入库时获取标准资源单耗
                    String costCalMethod = CostObjectHelper.getCostCalMethod(accountOrg == null ? 0L : accountOrg.getLong("id"), costcenter == null ? 0L : costcenter.getLong("id"));
                    // For SO/FL the range is unlocked but left empty, so the user must fill it.
                    if ("SO".equals(costCalMethod) || "FL".equals(costCalMethod)) {
                        getModel().setValue("resourcerange", null, rowIndex);
                    } else {
                        getModel().setValue("resourcerange", ",PROCESSREPORT,PROCESSADJUST,MFTORDERREPORT,", rowIndex);
                    }
                }
                break;
            }
            case "importperiodscope": {
                // A null new value returns early, so clearing the field below leaves nothing to
                // recompute.
                if (newValue == null) {
                    return;
                }
                // A period scope cannot be kept without an accounting org. The user is warned and
                // the scope is removed.
                if (actOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "SysParamSettingEditPlugin_12", "macc-cad-formplugin"));
                    getModel().setValue("importperiodscope", null, rowIndex);
                    getView().updateView("importperiodscope", rowIndex);
                    return;
                }
                getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, actOrg == null ? 0L : actOrg.getLong("id"),AppIdHelper.getCurAppNum(getView())), rowIndex);
                // ispreviousoneton is redrawn together with timeshow after a scope change.
                getView().updateView("ispreviousoneton", rowIndex);
                getView().updateView("timeshow", rowIndex);
                break;
            }
            case "restoredimension": {// 账套交换数据还原维度
                String restoreCalcRange=(String) getModel().getValue("restorecalcrange", rowIndex);
                changeRestoreCalcRange(newValue.toString(),restoreCalcRange, rowIndex);
                // Any dimension change empties the get-data range, even when only the calc range
                // is recomputed.
                getModel().setValue("restoregetdatarange", null, rowIndex);//数据取数维度需要清空
                break;
            }
            case "restorecalcrange": {// 账套交换数据重算范围
                String restoredimension=(String) getModel().getValue("restoredimension", rowIndex);
                // A cleared calc range is passed on as an empty string, not as null.
                changeRestoreCalcRange(restoredimension,newValue == null ? "" : newValue.toString(), rowIndex);
                break;
            }
            case "restoregetdatarange": {// 账套交换数据取数维度改变
                DynamicObjectCollection newRestoreRangeDyns = (DynamicObjectCollection) newValue;
                DynamicObjectCollection oldRestoreRangeDyns = (DynamicObjectCollection) oldValue;
                // Both old and new collections go through, so the handler can compare the two
                // selections.
                changeRestoreGetDataRange(oldRestoreRangeDyns, newRestoreRangeDyns, rowIndex);
                break;
            }
            case "reductstrategy": { // 倒冲出库策略
                // This is read without a row index, so it is the header value. The flag is true
                // only when the strategy matches ITEMIZED_REDUCT ignoring case; a null strategy
                // gives false.
                Boolean isUpdateByPeriod = SysParamEnum.ITEMIZED_REDUCT.getValue().equalsIgnoreCase((String) getModel().getValue("reductstrategy"));
                getModel().setValue("isupdatebyperiod", isUpdateByPeriod);
                break;
            }
            case "actorg": {
                // A cleared org recomputes timeshow with id 0 instead of emptying it.
                getModel().setValue("timeshow", SysParamHelper.getTimeStrByImportPeriodScope(periodStr, actOrg == null ? 0L : actOrg.getLong("id"),AppIdHelper.getCurAppNum(getView())), rowIndex);
                getView().updateView("timeshow", rowIndex);
                break;
            }
            default:
                break;
        }
    }



    /**
     * Rewrites each range only when its type currently uses that range. Ranges of inactive types
     * were already emptied and are left alone.
     */
    private void reSetRangeValue(String costCalMethod, Integer rowIndex) {
        String planCollectType = (String) getModel().getValue("plancollecttype", rowIndex.intValue());// 按期间倒扎加领料成本和工序流转成本
        String completeType = (String) getModel().getValue("completetype", rowIndex.intValue());// 完工计价类型
        String resourceuseType = (String) getModel().getValue("resourceusetype", rowIndex.intValue());// 资源使用报告产生方式
        String matcollectWay = (String) getModel().getValue("matcollectway", rowIndex.intValue());//  按期间倒扎加领料成本和工序流转成本，取自来源。
        // 切换有值
        if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(planCollectType)) {
            if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
                getModel().setValue("plancollectrange", ",WGRK,", rowIndex.intValue());
            } else {
                getModel().setValue("plancollectrange", ",SCGD,", rowIndex.intValue());
            }
        }
        if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(completeType)) {
            if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
                getModel().setValue("billrange", ",PRODUCTCOMPELETE,", rowIndex.intValue());
            } else {
                getModel().setValue("billrange", ",WIPCOMPELETE,", rowIndex.intValue());
            }
        }
        if (SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue().equals(resourceuseType)) {
            if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
                // 资源使用报告产生方式修改为按人工填写
                getModel().setValue("resourceusetype", "MANUAL",rowIndex.intValue());
                getModel().setValue("resourcerange", null,rowIndex.intValue());
            } else {
                getModel().setValue("resourcerange", ",PROCESSREPORT,PROCESSADJUST,MFTORDERREPORT,", rowIndex.intValue());
            }
        }

        if (SysParamEnum.COMPTYPE_SYS_INNERSYSIMPORT.getValue().equals(matcollectWay)) {
            if (CostObjectEnum.BIZTYPE_SO.getValue().equals(costCalMethod) || CostObjectEnum.BIZTYPE_FL.getValue().equals(costCalMethod)) {
                getModel().setValue("matcollectrange", ",GET_OUTSTORAGE,", rowIndex.intValue());
            } else {
                getModel().setValue("matcollectrange", ",PRO_GET,", rowIndex.intValue());
            }
        }
    }

}
