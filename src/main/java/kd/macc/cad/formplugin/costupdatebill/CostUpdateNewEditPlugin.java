/*
 * Drives the edit form of a cost update bill. It narrows each base-data picker (F7) to values that
 * fit what is already entered, and keeps the header switches for all-material update,
 * specified-material update and current-level-only update consistent as they change. It also
 * checks the bill on save and submit, and follows up after audit. Pickers depend on earlier
 * choices: the source cost type must be set before target cost types, material groups or entry
 * rows, and the target cost type decides whether the period field shows and is required. In each
 * entry row, a material and a material group exclude each other, enforced both when a picker opens
 * and by enabling or disabling the other cell.
 */
package kd.macc.cad.formplugin.costupdatebill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Form plugin that is also the before-F7 listener for every picker it registers, so all picker
 * filtering goes through beforeF7Select.
 */
public class CostUpdateNewEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the entry toolbar reach itemClick, where adding a row is blocked until a
        // source cost type exists.
        this.addItemClickListeners(new String[]{"entrytoolbarap"});
        // Each picker below routes to beforeF7Select, which switches on the field name; a field
        // registered here without a matching case there opens with no extra filter.
        BasedataEdit srcCostType = this.getControl("srccosttype");
        srcCostType.addBeforeF7SelectListener(this);
        BasedataEdit targetCostType = this.getControl("targetcosttype");
        targetCostType.addBeforeF7SelectListener(this);
        MulBasedataEdit attachTargetCostType = this.getControl("attachtargetcosttype");
        attachTargetCostType.addBeforeF7SelectListener(this);
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);
        BasedataEdit matVersion = this.getControl("matversion");
        matVersion.addBeforeF7SelectListener(this);
        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(this);
        BasedataEdit matGrp = this.getControl("matgrp");
        matGrp.addBeforeF7SelectListener(this);
        BasedataEdit matGrpStd = this.getControl("matgrpstd");
        matGrpStd.addBeforeF7SelectListener(this);
        BasedataEdit configuredcode = this.getControl("configuredcode");
        //产品配置号
        configuredcode.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The field name selects the case; filters are appended to the list parameter's existing
        // filters, except for material, whose filter list is replaced.
        String keyname = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        QFilter costTypeAldStageF7Filter;
        switch (keyname) {
            case "srccosttype":// 标准成本类型
                // The source picker offers only cost types whose type is "1", further limited to
                // those the current user may use.
                costTypeAldStageF7Filter = new QFilter("type", "=", "1");
                listFilterParameter.getQFilters().add(costTypeAldStageF7Filter);

                listFilterParameter.getQFilters().add(CostTypeHelper.getCurrUserUsableCostTypeFilter());

                break;
            case "targetcosttype":// 成本类型
                // Target cost types need the source first; without it the picker is cancelled with
                // a tip.
                DynamicObject srcCostType = (DynamicObject) getModel().getValue("srccosttype");
                if (srcCostType == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择源成本类型。",
                                    "CostUpdateNewEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // The target must share the source's currency and cannot be the source itself. For
                // example, a source with id 10 in currency 1 lists only other currency-1 types.
                QFilter currencyFilter = new QFilter("currency", "=", srcCostType.get("currency.id"));
                QFilter idFilter = new QFilter("id", "!=", srcCostType.get("id"));

                listFilterParameter.getQFilters().add(CostTypeHelper.getCurrUserUsableCostTypeFilter());

                listFilterParameter.getQFilters().add(currencyFilter);
                listFilterParameter.getQFilters().add(idFilter);
                break;
            case "attachtargetcosttype":
                DynamicObject srcCostTypeNew = (DynamicObject) getModel().getValue("srccosttype");
                if (srcCostTypeNew == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择源成本类型。",
                            "CostUpdateNewEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                QFilter currencyFilterNew = new QFilter("currency", "=", srcCostTypeNew.get("currency.id"));
                listFilterParameter.getQFilters().add(CostTypeHelper.getCurrUserUsableCostTypeFilter());
                listFilterParameter.getQFilters().add(currencyFilterNew);
                // Cost types that the source lists in its cost type entries with the calculating
                // attribute are collected and excluded. The same currency is still required, but
                // unlike the target picker, the source itself is not excluded here.
                DynamicObjectCollection costTypeEntrys = srcCostTypeNew.getDynamicObjectCollection("costtypeentry");
                List<Long> ids = new ArrayList(1);
                for (DynamicObject costTypeEntry : costTypeEntrys) {
                    if (CostTypePtyEnum.CALCULATING.getValue().equals(costTypeEntry.getString("costtypeattr"))) {
                        ids.add(costTypeEntry.getLong("costtype.id"));
                    }
                }
                // The not-in filter is added only when at least one id was found, so an empty list
                // adds no condition.
                if (!CadEmptyUtils.isEmpty(ids)) {
                    listFilterParameter.getQFilters().add(new QFilter("id", "not in", ids));
                }
                break;
            case "period":
                // Period choices come from the target cost type; with none chosen, the picker
                // cancels without a tip.
                DynamicObject targgetCostType = (DynamicObject) getModel().getValue("targetcosttype");
                if (targgetCostType == null) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                listFilterParameter.getQFilters().add(this.getPeriodQFilter(targgetCostType.getLong("id")));
                break;
            case "matgrpstd":
                // 物料分类标准
                DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                List<Long> matGrpIds = new ArrayList(entrys.size());
                for (DynamicObject entry : entrys) {
                    Long matGrpId = entry.getLong("matgrp.id");
                    if (!CadEmptyUtils.isEmpty(matGrpId)) {
                        matGrpIds.add(matGrpId);
                        break;
                    }
                }

                if (!CadEmptyUtils.isEmpty(matGrpIds)) {
                    this.getView().showMessage(ResManager.loadKDString("请清空“物料分类编码”后再选择“物料分类标准”",
                            "CostUpdateNewEditPlugin_11", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            case "material":
                // 物料编码
                DynamicObject matGrp = (DynamicObject) this.getModel().getValue("matgrp");
                if (matGrp != null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("已存在物料分类，请勿重复选择。",
                                    "CostUpdateNewEditPlugin_8", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    DynamicObject srccosttype = (DynamicObject) getModel().getValue("srccosttype");
                    Boolean isspecifymaterial = (Boolean) getModel().getValue("isspecifymaterial");
                    // Materials are offered only when a source cost type is set and
                    // specify-material is on. The list is limited to audited, enabled records and
                    // shown across all organizations.
                    if (srccosttype != null && isspecifymaterial) {
                        List<QFilter> filters = new ArrayList(10);
                        filters.add(new QFilter("status", "=", "C"));//已审核
                        filters.add(new QFilter("enable", "=", Boolean.TRUE));//有效

                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        showParameter.setCustomParam("isShowAllNoOrg", "true");

                        // setQFilters replaces the list, so any filters already on the parameter
                        // are dropped for this picker.
                        showParameter.getListFilterParameter().setQFilters(filters);
                    } else {
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    break;
                }
            case "matversion":
                // 物料版本号
                DynamicObject srccosttypeNew = (DynamicObject) getModel().getValue("srccosttype");
                Boolean isspecifymaterialNew = (Boolean) getModel().getValue("isspecifymaterial");
                if (srccosttypeNew != null && isspecifymaterialNew) {
                    // The version list follows the material on the row being edited; a row without
                    // a material cancels the picker.
                    int currentRowIndex = beforeF7SelectEvent.getRow();
                    DynamicObject material = (DynamicObject) getModel().getValue("material", currentRowIndex);
                    if (material != null) {
                        listFilterParameter.getQFilters().add(new QFilter("material", "=", material.get("id")));
                    } else {
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                } else {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                break;
            case "matgrp":
                // 物料分类编码
                DynamicObject mat = (DynamicObject)getModel().getValue("material");
                if (mat != null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("已存在物料，请勿重复选择。",
                                    "CostUpdateNewEditPlugin_9", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                DynamicObject matGrpStd = (DynamicObject) this.getModel().getValue("matgrpstd");
                if (matGrpStd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。",
                            "CostUpdateNewEditPlugin_6", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 满足现有物料分组过滤方式的数据构造
                DynamicObject costType = getModel().getDataEntity().getDynamicObject("srccosttype");
                if (costType == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择源成本类型。",
                            "CostUpdateNewEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                List<Long> createOrgIds = new ArrayList(1);
                // The source cost type's creating organization is the single org passed to the
                // master data service, which returns the group filter for that org and the chosen
                // standard.
                createOrgIds.add(costType.getLong("createorg.id"));
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, matGrpStd.getPkValue(), true});

                ListShowParameter paramShowPar = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = paramShowPar.getListFilterParameter().getQFilters();
                qFilters.add(serviceResponse);

                // 基础资料F7参数传递
                Map<String, Object> params = new HashMap(2);
                params.put("useOrgs", createOrgIds);
                paramShowPar.setCustomParams(params);
                paramShowPar.setCustomParam("groupStandard", matGrpStd.getPkValue());
                paramShowPar.setF7ClickByFilter(false);

                break;
            case "configuredcode":
                // Config codes are narrowed to those of the current row's material; with no
                // material, or no ids found, the picker opens without this filter.
                int index = getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject matObj = (DynamicObject) getModel().getValue("material", index);
                if (matObj != null) {
                    List<QFilter> qList = listFilterParameter.getQFilters();  
                    List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(matObj.getLong("id")));
                    if (!CadEmptyUtils.isEmpty(configCodeIds)) {
                        qList.add(new QFilter("id", "in", configCodeIds));
                    }
                }
                break;
        }
    }

    /**
     * Reacts to field edits. Several cases call setValue, which can start further property-changed
     * events, so each case keeps the switches consistent with one another.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read, so this handler expects at least one entry in the change
        // set; rowIndex is used by the configuredcode case.
        int rowIndex = changeSet[0].getRowIndex();
        switch (property) {

            case "material": // 按物料编码进行单键更新时
                DynamicObject material = (DynamicObject) e.getChangeSet()[0].getNewValue();
                int index = e.getChangeSet()[0].getRowIndex();
                // A chosen material enables the version cell only if the material has versions
                // enabled, and enables the auxiliary property cell according to the helper's rule
                // for that material.
                if (material != null) {
                    // 【 更新物料版本号】
                    this.getView().setEnable(material.getBoolean("isenablematerialversion"), index,
                            new String[]{"matversion"});
                    // 启用辅助属性不计算实际成本
                    boolean enableAuxprop = BomRouterHelper.enableAuxNotEffCost(material);
                    this.getView().setEnable(enableAuxprop, index, new String[]{"auxprop"});
                } else { //物料清空时 同步清空配置号
                    // Clearing the material also clears the row's config code and track number.
                    getModel().setValue("configuredcode", null, index);
                    getModel().setValue("tracknumber", null, index);
                }
                // The material group cell is editable only while the material is empty, mirroring
                // the matgrp case below.
                this.getView().setEnable(material == null, index, new String[]{"matgrp"});
                break;
            case "srccosttype": // 按源成本类型进行更新时
                // A new source cost type resets rows and target. Existing rows are deleted, one
                // blank row is added back through the newentry operation, and the target is
                // cleared, since its currency filter depends on the source.
                if (!this.getModel().getEntryEntity("entryentity").isEmpty()) {
                    this.getModel().deleteEntryData("entryentity");
                    this.getView().invokeOperation("newentry");
                }
                this.getModel().setValue("targetcosttype", null);
                break;
            case "targetcosttype": // 按成本类型进行更新时
                // A target change recomputes period visibility and the all-update switch from the
                // target's settings.
                initPeriod();
                visibleAllUpdate();
                break;
            case "isspecifymaterial":// 按指定物料进行更新时
                boolean isspecifymaterial = (boolean) this.getModel().getValue("isspecifymaterial");
                // Turning specify-material off drops all rows, forces all-update on and forces
                // current-level-only off; turning it on forces all-update off.
                if (!isspecifymaterial) {
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().setValue("iscalccurlevel", Boolean.FALSE);
                    this.getModel().setValue("isallupdate", Boolean.TRUE);
                } else {
                    this.getModel().setValue("isallupdate", Boolean.FALSE);
                }
                // The classification standard shows, and is required, only while specifying
                // materials.
                this.getView().setVisible(isspecifymaterial, new String[]{"matgrpstd"});
                BasedataEdit matGrpStd = this.getControl("matgrpstd");
                matGrpStd.setMustInput(isspecifymaterial);
                DynamicObject srccosttype = (DynamicObject) this.getModel().getValue("srccosttype");
                // Without a source cost type, current-level-only is forced off and the handler
                // returns before the entry step.
                if (srccosttype == null) {
                    this.getModel().setValue("iscalccurlevel", Boolean.valueOf(false));
                    return;
                } else {
                    this.autoFillEntry(srccosttype.getLong("id"), "full");
                    break;
                }
            case "iscalccurlevel":// 仅更新本层时
                boolean iscalccurlevel = (boolean) this.getModel().getValue("iscalccurlevel");
                boolean isSpecifyMaterial = (boolean) this.getModel().getValue("isspecifymaterial");
                // Current-level-only needs specify-material; otherwise a tip shows and the flag is
                // set back to false. That setValue re-enters this case with false, which passes
                // both checks without effect.
                if (iscalccurlevel && !isSpecifyMaterial) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅当勾选指定物料更新时，才能勾选仅更新本层。",
                            "CostUpdateNewEditPlugin_2", "macc-cad-formplugin", new Object[0]));
                    this.getModel().setValue("iscalccurlevel", Boolean.valueOf(false));
                    return;
                }
                // Turning it on clears rows first; a missing source cost type then resets the flag
                // with a tip.
                if (iscalccurlevel) {
                    this.getModel().deleteEntryData("entryentity");
                    DynamicObject srccosttypepart = (DynamicObject) this.getModel().getValue("srccosttype");
                    if (srccosttypepart == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请填写源成本类型。", "CostUpdateNewEditPlugin_1",
                                        "macc-cad-formplugin", new Object[0]));
                        this.getModel().setValue("iscalccurlevel", Boolean.valueOf(false));
                        return;
                    }
                    this.autoFillEntry(srccosttypepart.getLong("id"), "part");
                }
                break;
            case "isallupdate":// 全部更新
                boolean isAllUpdate = (boolean) this.getModel().getValue("isallupdate");
                // All-update and specify-material are kept opposite; turning all-update on also
                // clears rows and current-level-only.
                if (Boolean.TRUE.equals(isAllUpdate)) {
                    this.getModel().setValue("isspecifymaterial", Boolean.FALSE);
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().setValue("iscalccurlevel", Boolean.FALSE);
                } else {
                    this.getModel().setValue("isspecifymaterial", Boolean.TRUE);
                }
                break;
            case "matgrp":
                // 物料分类代码
                DynamicObject matgrp = (DynamicObject) e.getChangeSet()[0].getNewValue();
                int indexMat = e.getChangeSet()[0].getRowIndex();
                // The material cell is enabled only while the row's group is empty, the other half
                // of the material/group exclusion.
                this.getView().setEnable(matgrp == null, indexMat, new String[]{"material"});
                break;
            case "configuredcode":
                // The row index from the first change tells which row's config code was set.
                setMaterialByConfigCode(rowIndex);
                break;
        }
    }

    /**
     * 根据产品配置号设置物料
     */
    private void setMaterialByConfigCode(int rowIndex) {
        // Fills the material from a newly chosen config code; a cleared code, or a row that
        // already has a material, is left as is.
        DynamicObject configuRedcode = (DynamicObject) getModel().getValue("configuredcode", rowIndex);
        if (configuRedcode == null) { // 清空配置号 不处理
            return;
        }
        DynamicObject mat = (DynamicObject)getModel().getValue("material", rowIndex);
        if (mat != null){ // 已录入物料编码
            return;
        }
        // The material is set from the config code's material, then the code id is written back.
        // That second setValue re-enters this method, which now returns early because the row has
        // a material.
        Long material = configuRedcode.getLong("material.id");
        getModel().setValue("material", material, rowIndex);
        getModel().setValue("configuredcode", configuRedcode.getLong("id"), rowIndex);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Adding a row without a source cost type shows an error and deletes every row of the
        // entry, not only the new one.
        if ("addentry".equals(evt.getItemKey())) {

            if (this.getModel().getValue("srccosttype") == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("指定物料前请先选择“源成本类型”。",
                                "CostUpdateNewEditPlugin_3", "macc-cad-formplugin", new Object[0]));
                this.getModel().deleteEntryData("entryentity");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 审核，打开批量更新向导 ,当单据设置为审核就更新时。
        if ("audit".equals(operateKey)) {
            OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
            if ((opResult != null) && (opResult.isSuccess())) {
                boolean is2UpdatePage = CostUpdateHelper.isAuditToUpdateConfirmPage();
                if (is2UpdatePage) {
                    // The wizard gets the bill's primary key as a one-element list, quick update
                    // off, and the current-level-only flag.
                    Object pkValue = this.getModel().getDataEntity().getPkValue();
                    boolean iscalccurlevel = (Boolean)getModel().getValue("iscalccurlevel");
                    Map<String, Object> params = new HashMap();
                    params.put("costUpdatePrimaryKey", Lists.newArrayList(new Object[]{pkValue}));
                    params.put("quickUpdateFlag", false);
                    params.put("iscalccurlevel", iscalccurlevel);
                    CostUpdateHelper.showUpdateWizard(this.getView(), params, pkValue);
                    //审核立即计算时，需要同步单据的pkid
                    CostUpdateEstablishedHelper.doWipCalc(Long.valueOf(pkValue.toString()), Boolean.TRUE);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        // Only save, submit and submit-and-new are checked; other operations pass untouched.
        if ((!"save".equals(source.getOperateKey())) && (!"submit".equals(source.getOperateKey()))
            && (!"submitandnew".equals(source.getOperateKey()))) {
            return;
        }
        boolean iscalccurlevel = (boolean) this.getModel().getValue("iscalccurlevel");
        if (iscalccurlevel) {
            // With current-level-only on, at least one row must have a material or a material
            // group, and the loop stops at the first such row. For example, rows [empty, material
            // M] collect M and the save proceeds; a list of only empty rows collects nothing.
            DynamicObjectCollection matentry = this.getModel().getEntryEntity("entryentity");
            List<String> matIds = new ArrayList(5);
            for (DynamicObject matdetai : matentry) {
                if (matdetai.getString("material") != null) {
                    matIds.add(matdetai.getString("material"));
                    break;
                }
                if (matdetai.get("matgrp") != null) {
                    matIds.add(matdetai.getString("matgrp.id"));
                    break;
                }
            }
            // When nothing is found, the flag is turned off, a tip is shown and the operation is
            // cancelled.
            if (matIds.size() < 1) {
                this.getModel().setValue("iscalccurlevel", Boolean.valueOf(false));
                this.getView().showTipNotification(ResManager.loadKDString("保存失败，仅更新本层，需要指定相应物料。",
                        "CostUpdateNewEditPlugin_5", "macc-cad-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // On load, period visibility follows the saved period, and the all-update switch follows
        // the target cost type.
        visiblePeriod();
        visibleAllUpdate();
        // Quick-update bills lock the three update switches and the content panel; the null check
        // avoids unboxing a missing value.
        if ((this.getModel().getValue("isquickupdate") != null)
                && ((boolean) this.getModel().getValue("isquickupdate"))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"isspecifymaterial"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"iscalccurlevel"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"isallupdate"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"contentpanelflex"});
        }
        // The setValue calls in visibleAllUpdate mark the form as changed; resetting here keeps a
        // freshly loaded bill unchanged.
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    private void autoFillEntry(long costtypeid, String type) {
    }

    private void initPeriod() {
        // The helper returns "true", "false" or another string; any other string is shown as a tip
        // and treated as false. No target also gives false.
        DynamicObject targetCostType = (DynamicObject) this.getModel().getValue("targetcosttype");
        Boolean isUpdateByPeriod = Boolean.FALSE;
        if (targetCostType != null) {
            String status = CostUpdateHelper.getIsUpdateByPeriod(targetCostType.getLong("id"));
            if (Boolean.TRUE.toString().equals(status)) {
                isUpdateByPeriod = Boolean.TRUE;
            } else if (Boolean.FALSE.toString().equals(status)) {
                isUpdateByPeriod = Boolean.FALSE;
            } else {
                isUpdateByPeriod = Boolean.FALSE;
                this.getView().showTipNotification(status);
            }
        }
        // The period is visible and required exactly when updating by period, and specify-material
        // and current-level-only are set to the same value. For example, status "true" shows a
        // required period and turns both on.
        this.getView().setVisible(isUpdateByPeriod, new String[]{"period"});
        BasedataEdit period = this.getControl("period");
        period.setMustInput(isUpdateByPeriod.booleanValue());
        this.getView().setVisible(Boolean.TRUE, new String[]{"iscalccurlevel"});
        this.getModel().setValue("isspecifymaterial", isUpdateByPeriod);
        this.getModel().setValue("iscalccurlevel", isUpdateByPeriod);
    }

    private QFilter getPeriodQFilter(Long costTypeId) {
        // With no period ids for the cost type, the filter asks for id -1 instead of using an
        // empty in-list.
        List<Long> ids = CostUpdateHelper.getPeriodIds(costTypeId);
        if (ids.isEmpty()) {
            return new QFilter("id", "=", Long.valueOf(-1L));
        }
        return new QFilter("id", "in", ids);
    }

    private void visiblePeriod() {
        Object period = this.getModel().getValue("period");
        // The period shows only when one is set with a positive id; current-level-only is made
        // visible in every case.
        Boolean isVisible = Boolean.valueOf((period != null) && (((DynamicObject) period).getLong("id") > 0));
        this.getView().setVisible(isVisible, new String[]{"period"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"iscalccurlevel"});
    }

    private void visibleAllUpdate() {
        // All-update is offered only when the helper setting for the target allows it; with no
        // target, it stays hidden.
        Boolean isAllUpdate = Boolean.FALSE;
        DynamicObject targetCostType = (DynamicObject) this.getModel().getValue("targetcosttype");
        if (targetCostType != null) {
            isAllUpdate = CostUpdateHelper.getIsAllUpdate(targetCostType.getLong("id"));
        }
        this.getView().setVisible(isAllUpdate, new String[]{"isallupdate"});
        // When all-update is not allowed, it is cleared, and specify-material is forced on and
        // locked so the user cannot switch it off.
        if (Boolean.FALSE.equals(isAllUpdate)) {
            this.getModel().setValue("isallupdate", Boolean.FALSE);
            this.getModel().setValue("isspecifymaterial", Boolean.TRUE);
            this.getView().setEnable(Boolean.FALSE, new String[]{"isspecifymaterial"});
        }
    }
}
