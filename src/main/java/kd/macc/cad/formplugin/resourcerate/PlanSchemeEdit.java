/*
 * Drives the plan scheme edit form, whose entry rows are period ranges with "enabled" and "close"
 * (lock) flags of "1" or "0". Lookups for cost account, calculation rule and start/end period are
 * narrowed by listeners added in registerListener. Toolbar operations reach beforeDoOperation,
 * which sends them to enable, disable, close or open. Each of these acts only on the first
 * selected grid row and flips its flag in the model; when the scheme already has an id,
 * showNotificationAfterSave saves it at once. Disabling is checked first in beforeItemClick, which
 * may ask for confirmation when plan bills exist, and enable/disable are followed by setEnable in
 * afterDoOperation, which locks fields of rows that are enabled or already used by plan bills.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *  计划方案编辑页
 *
 */
public class PlanSchemeEdit extends AbstractBillPlugIn {

    /**
     * Key of the period-range entry, used both for the grid control and for the model collection.
     * The selected grid row index is used directly as an index into the model collection, so the
     * two must list rows in the same order.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Registers clicks on the "advcontoolbarap" toolbar so beforeItemClick fires, and adds a
     * filter listener to each of the four lookup fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners("advcontoolbarap");

        BasedataEdit costaccountInput = this.getControl("costaccount");
        // The cost account lookup is limited to the header organization; conditions are added to
        // the lookup's own filter list obtained by getInputQFilters.
        costaccountInput.addBeforeF7SelectListener(evt -> {

            //当前单据的 核算组织
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");

            List<QFilter> qFilters = getInputQFilters(evt);
            // With no organization the list is restricted to id -1 instead of being left
            // unfiltered, and the enabled-account filter is not added.
            if (CadEmptyUtils.isEmpty(org)) {
                qFilters.add(new QFilter("id", "=", -1L));
                return;
            }

            //当前核算组织下已启用的成本账簿过滤条件
            QFilter enabledCostAccountIdsFilter =
                    StartCostHelper.getEnabledCostAccountIdsFilter(org.getLong("id"), this.getView().getFormShowParameter().getAppId());
            qFilters.add(enabledCostAccountIdsFilter);
        });

        BasedataEdit mulCalcRule = this.getControl("mulcalcrule");
        // Calculation rule lookup only shows rules whose bindbill is "B" and whose sourcebilll is
        // "cad_resourcplanrate".
        mulCalcRule.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = getInputQFilters(evt);
            qFilters.add(new QFilter("bindbill", "=", "B"));
            qFilters.add(new QFilter("sourcebilll", "=", "cad_resourcplanrate"));
        });

        BasedataEdit startPeriod = this.getControl("startperiod");
        // The start period lookup needs a cost account, because the period type and plan-period
        // filter are derived from it; without one the tip is shown and the lookup is cancelled.
        startPeriod.addBeforeF7SelectListener(evt -> {
            Long costaccount = this.getModel().getDataEntity().getLong("costaccount.id");
            if ( CadEmptyUtils.isEmpty(costaccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanSchemeEdit_0", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            List<QFilter> qFilters = getInputQFilters(evt);
            //期间类型
            DynamicObject periodType = PeriodHelper.getCurrentPeriodType(costaccount);
            // Only periods of the cost account's current period type, excluding adjustment
            // periods, and only those passing the plan period filter are listed.
            qFilters.add(new QFilter("periodtype.id", "=", periodType.getLong("id")));
            qFilters.add(new QFilter("isadjustperiod", "=", false));
            //计划期间过滤条件
            QFilter startPeriodFilter = StartCostHelper.getPlanPeriodFilter(costaccount);
            qFilters.add(startPeriodFilter);

        });

        BasedataEdit endPeriod = this.getControl("endperiod");
        // Applies exactly the same checks and filters as the start period lookup, so both ends of
        // a range come from the same period set; a change to one listener should be mirrored in
        // the other.
        endPeriod.addBeforeF7SelectListener(evt -> {
            Long costaccount = this.getModel().getDataEntity().getLong("costaccount.id");
            if ( CadEmptyUtils.isEmpty(costaccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanSchemeEdit_0", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            List<QFilter> qFilters = getInputQFilters(evt);
            //期间类型
            DynamicObject periodType = PeriodHelper.getCurrentPeriodType(costaccount);
            qFilters.add(new QFilter("periodtype.id", "=", periodType.getLong("id")));
            qFilters.add(new QFilter("isadjustperiod", "=", false));

            //计划期间过滤条件
            QFilter startPeriodFilter = StartCostHelper.getPlanPeriodFilter(costaccount);
            qFilters.add(startPeriodFilter);

        });

    }

    /**
     * Does nothing; defaults for a new scheme are filled later by initByListData during
     * afterBindData.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Makes the four custom status buttons visible on every bind.
        setVisible();
    }

    private void setVisible(){
        this.getView().setVisible(true,"enable_custom","disable_custom","close_custom","open_custom");
    }

    /**
     * Fills header values first and only then applies field locks, since setEnable reads the
     * header and returns early while the scheme has no id.
     */
    @Override
    public void afterBindData(EventObject e) {

        //获取参数
        this.initByListData(e);

        //视图控制
        this.setEnable();
    }

    /**
     * After enabling or disabling, the row field locks are recomputed, because setEnable uses the
     * enabled flag to decide editability; locking and unlocking do not change that outcome, so
     * they need no refresh.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey) {
            case "enable_custom":
            case "disable_custom":
                this.setEnable();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("disable_custom".equals(evt.getItemKey())) {
            if (checkSelectEntryEmpty()) {
                evt.setCancel(true);
                return;
            }
            EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryEntityGrid.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            // Only the first selected row is examined, matching the disable method, which changes
            // only that row.
            if (!CadEmptyUtils.isEmpty(entryEntity) && selectRows.length > 0) {
                int currentRowIndex = selectRows[0];
                DynamicObject current = entryEntity.get(currentRowIndex);
                String currentEnable = current.getString("enabled");
                if (currentEnable.equals("0")) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选行期间范围未启用。", "PlanSchemeEdit_6", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                //检查是否已存在计划单据, 如存在计划单据，则提示用户是否确定要反启用
                //根据核算组织+成本账簿+日期+计划方案 判断
                // 取页面已选择的核算组织
                Long org = ((DynamicObject)this.getModel().getValue("org")).getLong("id");
                // 取页面已选择的成本账簿
                Long costAccount = ((DynamicObject)this.getModel().getValue("costaccount")).getLong("id");
                // 当前计划方案
                Long planScheme = (Long)this.getModel().getValue("id");
                // Plan bills are matched by organization, cost account, plan scheme and any period
                // from the row's start to its end period.
                QFilter qFilter = new QFilter("org", "=", org);
                qFilter.and(new QFilter("costaccount", "=", costAccount));

                DynamicObject startPeriod = current.getDynamicObject("startperiod");
                DynamicObject endPeriod = current.getDynamicObject("endperiod");
                List<Object> periodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
                qFilter.and(new QFilter("period", "in", periodIds));

                qFilter.and(new QFilter("planscheme", "=", planScheme));
                // 取出各计划是否存在单据的情况
                boolean existPlanFee = QueryServiceHelper.exists("cad_planfeebill", qFilter.toArray());
                boolean existPlanResource = QueryServiceHelper.exists("cad_planresource", qFilter.toArray());
                boolean existPlanWork = QueryServiceHelper.exists("cad_planwork", qFilter.toArray());
                boolean existPlanCostDriver = QueryServiceHelper.exists("cad_plancostdriver", qFilter.toArray());
                if (existPlanFee || existPlanResource || existPlanWork || existPlanCostDriver){
                    String tipMsg = ResManager.loadKDString("是否反启用？期间内存在计划单据", "PlanSchemeEdit_1", "macc-cad-formplugin");
                    // The click is cancelled and the dialog's callback id "disable_confirm" leads
                    // to confirmCallBack; when no plan bill exists the click simply proceeds to
                    // the disable operation.
                    this.getView().showConfirm(tipMsg, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("disable_confirm", this));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // After a positive answer the disable operation is invoked again from code, which then
        // runs the checks in disable through beforeDoOperation.
        if ("disable_confirm".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            this.getView().invokeOperation("disable_custom");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        // Routes each operation key to its check method; those methods cancel the event to stop
        // the operation.
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        FormShowParameter fsp = this.getView().getFormShowParameter();

        switch (operateKey) {
            case "new":
                // Marks the show parameter with operate = "new" as a custom parameter, which
                // initByListData reads back.
                fsp.setCustomParam("operate", "new");
                break;
            case "enable_custom":
                enable(e);
                break;
            case "disable_custom":
                disable(e);
                break;
            case "close_custom":
                close(e);
                break;
            case "open_custom":
                open(e);
                break;
            case "deleteentry":
                deleteEntry(e);
                break;
            default:
                break;
        }
    }

    private void deleteEntry(BeforeDoOperationEventArgs e) {
        // Row indices from the grid are used against the model's entry list, so the grid and model
        // must hold the same rows.
        List<DynamicObject> entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryEntityGrid.getSelectRows();

        // Every selected row is checked, and an enabled row cannot be deleted.
        for (int rowIndex : selectRows) {
        // The first enabled row found cancels the whole delete, even when other selected rows are
        // not enabled.
        if (this.checkEnable(entryEntity, rowIndex)) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("计划期间已启用，不可删除。", "PlanSchemeEdit_2", "macc-cad-formplugin"));
            return;
        }
        }

    }

    private void enable(BeforeDoOperationEventArgs e) {
        // Besides no selection, this also stops when the first selected row lacks start period,
        // end period or execution method.
        if (checkSelectEntryEmpty()) {
            e.setCancel(true);
            return;
        }
        EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryEntityGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if (!CadEmptyUtils.isEmpty(entryEntity) && selectRows.length > 0) {
            int currentRowIndex = selectRows[0];
            DynamicObject current = entryEntity.get(currentRowIndex);
            String currentEnable = current.getString("enabled");
            String currentClose = current.getString("close");
            // Status check order: already enabled, then locked; each failure shows its own tip and
            // cancels.
            if (currentEnable.equals("1")) {
                this.getView().showTipNotification(ResManager.loadKDString("所选行期间范围已启用。", "PlanSchemeEdit_3", "macc-cad-formplugin"));
                e.setCancel(true);
                return;
            }

            if (currentClose.equals("1")) {
                this.getView().showTipNotification(ResManager.loadKDString("启用失败。所选行期间范围已锁定。", "PlanSchemeEdit_21", "macc-cad-formplugin"));
                e.setCancel(true);
                return;
            }
            //启用:启用期间存在计划期间已启用且未锁定
            //规则: 仅允许存在一个启用未锁定的期间范围
            String existEnableOpen = "0";
            // Scans every other row for one that is enabled and unlocked. Example: row 0 enabled
            // and unlocked, row 1 not enabled; enabling row 1 is refused until row 0 is locked,
            // after which it succeeds.
            for (int i = 0; i < entryEntity.size(); i++) {
                if (i != currentRowIndex) {
                    DynamicObject dynamicObject = entryEntity.get(i);
                    String enable = dynamicObject.getString("enabled");
                    String close = dynamicObject.getString("close");
                    if (enable.equals("1") && close.equals("0") && currentClose.equals("0")) {
                        existEnableOpen = "1";
                        break;
                    }
                }
            }
            if (existEnableOpen.equals("1")) {
                this.getView().showTipNotification(ResManager.loadKDString("启用失败。仅允许存在一个已启用未锁定的期间范围。",
                        "PlanSchemeEdit_4", "macc-cad-formplugin"));
                e.setCancel(true);
                return;
            }

            //当前行，启用状态改变为启用
            this.getModel().setValue("enabled", '1', currentRowIndex);

            Long id = (Long) this.getModel().getValue("id");
            // A positive id means the scheme was saved before, so the new status is saved
            // immediately; a new scheme only shows the tip and keeps the change in the model until
            // the user saves.
            if (id > 0) {
                showNotificationAfterSave(ResManager.loadKDString("启用成功。", "PlanSchemeEdit_5", "macc-cad-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "PlanSchemeEdit_5", "macc-cad-formplugin"));
            }
        }
    }

    private void disable(BeforeDoOperationEventArgs e) {
        // Disabling needs no single-range scan, since turning a row off can never add a second
        // enabled and unlocked range.
        if (checkSelectEntryEmpty()) {
            e.setCancel(true);
            return;
        }
        EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryEntityGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if (!CadEmptyUtils.isEmpty(entryEntity) && selectRows.length > 0) {
            int currentRowIndex = selectRows[0];
            DynamicObject current = entryEntity.get(currentRowIndex);
            String currentEnable = current.getString("enabled");
            String currentClose = current.getString("close");
            if (currentEnable.equals("0")) {
                this.getView().showTipNotification(ResManager.loadKDString("所选行期间范围未启用。", "PlanSchemeEdit_6", "macc-cad-formplugin"));
                e.setCancel(true);
                return;
            }

            // A locked row must be unlocked before it can be disabled, so under these rules every
            // locked row stays enabled.
            if (currentClose.equals("1")) {
                this.getView().showTipNotification(ResManager.loadKDString("反启用失败。所选行期间范围已锁定。", "PlanSchemeEdit_22", "macc-cad-formplugin"));
                e.setCancel(true);
                return;
            }

            //当前行，修改启用状态为反启用
            this.getModel().setValue("enabled", "0", currentRowIndex);

            Long id = (Long) this.getModel().getValue("id");
            if (id > 0) {
                showNotificationAfterSave(ResManager.loadKDString("反启用成功。", "PlanSchemeEdit_7", "macc-cad-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("反启用成功。", "PlanSchemeEdit_7", "macc-cad-formplugin"));
            }
        }
    }

    private void close(BeforeDoOperationEventArgs e) {
        if (checkSelectEntryEmpty()) {
            e.setCancel(true);
            return;
        }
        EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryEntityGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if (!CadEmptyUtils.isEmpty(entryEntity) && selectRows.length > 0) {
            int currentRowIndex = selectRows[0];
            DynamicObject current = entryEntity.get(currentRowIndex);
            String currentEnable = current.getString("enabled");
            String currentClose = current.getString("close");
            // The already-locked check comes first, then locking requires the row to be enabled.
            if (currentClose.equals("1")) {
                this.getView().showTipNotification(ResManager.loadKDString("所选行期间范围已锁定。", "PlanSchemeEdit_8", "macc-cad-formplugin"));
                e.setCancel(true);
                return;
            }
            if (currentEnable.equals("0")) {
                this.getView().showTipNotification(ResManager.loadKDString("锁定失败。所选行期间范围启用才能锁定。", "PlanSchemeEdit_9", "macc-cad-formplugin"));
                e.setCancel(true);
                return;
            }

            //当前行, 修改锁定状态为 已锁定
            this.getModel().setValue("close", "1", currentRowIndex);
            // Same save-or-tip branch as enable; for a new scheme the operation is also cancelled
            // after the tip, with the model change kept.
            Long id = (Long) this.getModel().getValue("id");
            if (id > 0) {
                showNotificationAfterSave(ResManager.loadKDString("锁定成功。", "PlanSchemeEdit_10", "macc-cad-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("锁定成功。", "PlanSchemeEdit_10", "macc-cad-formplugin"));
                e.setCancel(true);
            }
        }
    }

    private void open(BeforeDoOperationEventArgs e) {
        // Unlocking does not check the enabled flag, since close and disable together leave only
        // enabled rows locked.
        if (checkSelectEntryEmpty()) {
            e.setCancel(true);
            return;
        }
        EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryEntityGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if (!CadEmptyUtils.isEmpty(entryEntity) && selectRows.length > 0) {
            int currentRowIndex = selectRows[0];
            DynamicObject current = entryEntity.get(currentRowIndex);
            String currentClose = current.getString("close");
            if (currentClose.equals("0")) {
                this.getView().showTipNotification(ResManager.loadKDString("所选行期间范围未锁定。", "PlanSchemeEdit_11", "macc-cad-formplugin"));
                e.setCancel(true);
                return;
            }

            //其他行存在已启用未锁定的期间
            //规则：仅允许存在一个已启用未锁定的期间范围
            String existEnableOpen = "0";
            // Unlocking makes the row enabled and unlocked again, so it is refused when another
            // row already is. Example: row 0 locked, row 1 enabled and unlocked; unlocking row 0
            // fails.
            for (int i = 0; i < entryEntity.size(); i++) {
                if (i != currentRowIndex) {
                    DynamicObject dynamicObject = entryEntity.get(i);
                    String enable = dynamicObject.getString("enabled");
                    String close = dynamicObject.getString("close");

                    if (enable.equals("1") && close.equals("0")) {
                        existEnableOpen = "1";
                        break;
                    }
                }
            }

            if (existEnableOpen.equals("1")) {
                this.getView().showTipNotification(ResManager.loadKDString("取消锁定失败。仅允许存在一个已启用未锁定的期间范围。", "PlanSchemeEdit_12", "macc-cad-formplugin"));
                e.setCancel(true);
                return;
            }

            //当前行，修改锁定状态为未锁定
            this.getModel().setValue("close", "0", currentRowIndex);

            Long id = (Long) this.getModel().getValue("id");
            if (id > 0) {
                showNotificationAfterSave(ResManager.loadKDString("取消锁定成功。", "PlanSchemeEdit_13", "macc-cad-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("取消锁定成功。", "PlanSchemeEdit_13", "macc-cad-formplugin"));
                e.setCancel(true);
            }
        }
    }

    /**
     * Returns true when the caller must stop: no row selected, or the first selected row lacks a
     * required field; the tip is already shown in each case.
     */
    private boolean checkSelectEntryEmpty() {
        EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryEntityGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PlanSchemeEdit_14", "macc-cad-formplugin"));
            return true;
        }

        //校验所选期间范围，开始期间，结束期间，执行方式不能为空
        List<DynamicObject> entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Only the first selected row is validated; tips use a 1-based row number, so index 2 is
        // reported as row 3.
        int selectRow = selectRows[0];
        DynamicObject dynamicObject = entryEntity.get(selectRow);
        if (dynamicObject.getDynamicObject("startperiod") == null) {
            String tip = String.format(ResManager.loadKDString("请填写“单据体”第%s行：“开始期间”。", "PlanSchemeEdit_15",
                    "macc-cad-formplugin"), selectRow + 1);
            this.getView().showTipNotification(tip);
            return true;
        }
        if (dynamicObject.getDynamicObject("endperiod") == null) {
            String tip = String.format(ResManager.loadKDString("请填写“单据体”第%s行：“结束期间”。", "PlanSchemeEdit_16",
                    "macc-cad-formplugin"), selectRow + 1);
            this.getView().showTipNotification(tip);
            return true;
        }
        if (CadEmptyUtils.isEmpty(dynamicObject.getString("excutemethod"))) {
            String tip = String.format(ResManager.loadKDString("请填写“单据体”第%s行：“执行方式”。", "PlanSchemeEdit_20",
                    "macc-cad-formplugin"), selectRow + 1);
            this.getView().showTipNotification(tip);
            return true;
        }
        return false;
    }

    /**
     * Saves the whole scheme through its save operation so the row status change is
     * stored at once. On failure the operation result is shown instead of the success tip. The
     * change already made in the model stays either way.
     */
    private void showNotificationAfterSave(String successNotification) {
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                "cad_planscheme",
                new DynamicObject[]{this.getModel().getDataEntity()},
                OperateOption.create());

        // The success tip is shown only when the save succeeds; otherwise the operation result
        // with its messages is displayed.
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(successNotification);
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * Runs only for a saved scheme. It locks organization and cost account, gathers the periods of
     * all plan bills for this scheme, then allows edits to a saved row's periods and execution
     * method only when the row is not enabled and none of its periods holds a plan bill.
     */
    private void setEnable() {
        Long id = (Long) this.getModel().getValue("id");
        if (id == null || id == 0) {
            return;
        }
        this.getView().setEnable(false, "org", "costaccount");

        //根据核算组织+成本账簿+日期
        //取页面已选择的核算组织
        Long org = ((DynamicObject)this.getModel().getValue("org")).getLong("id");
        //取页面已选择的成本账簿
        Long costAccount = ((DynamicObject)this.getModel().getValue("costaccount")).getLong("id");
        //当前计划方案
        Long planScheme = (Long)this.getModel().getValue("id");

        List<DynamicObject> entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        //取期间范围的最小开始时间和最大结束时间
        DynamicObject minStartPeriod = entryEntity.stream().filter(e -> e.getLong("id") > 0)
                .map(e -> e.getDynamicObject("startperiod"))
                .min(Comparator.comparingLong(s -> s.getDate("begindate").getTime())).orElse(null);
        // Latest end date among rows that have both a start and an end period.
        DynamicObject maxEndPeriod = entryEntity.stream().filter(e -> e.getDynamicObject("startperiod") != null
                        && e.getDynamicObject("endperiod") != null)
                .map(e -> e.getDynamicObject("endperiod"))
                .max(Comparator.comparingLong(s -> s.getDate("enddate").getTime())).orElse(null);
        // 取上面时间范围内的所有符合条件的计划期间idSet
        Set<Long> periodIdSet = new HashSet<>(10);
        // When either end of the envelope is missing, periodIdSet stays empty and only the enabled
        // flag decides each row's lock.
        if (minStartPeriod != null && maxEndPeriod != null){
            QFilter qFilter = new QFilter("org", "=", org);
            qFilter.and(new QFilter("costaccount", "=", costAccount));
            List<Object> periodIds = PeriodHelper.getStart2EndAllPeriodIds(minStartPeriod, maxEndPeriod);
            qFilter.and(new QFilter("period", "in", periodIds));
            qFilter.and(new QFilter("planscheme", "=", planScheme));
            // 取出各计划是否存在单据的情况
            // 计划单据期间集合
            DynamicObjectCollection planFee =  QueryServiceHelper.query("cad_planfeebill", "id,period", qFilter.toArray());
            DynamicObjectCollection planResource =  QueryServiceHelper.query("cad_planresource", "id,period", qFilter.toArray());
            DynamicObjectCollection planWork =  QueryServiceHelper.query("cad_planwork", "id,period", qFilter.toArray());
            DynamicObjectCollection planCostDriver =  QueryServiceHelper.query("cad_plancostdriver", "id,period", qFilter.toArray());

            // All four bill types feed one set, so a period is treated as used if any type has a
            // bill in it.
            planFee.forEach(e -> periodIdSet.add(e.getLong("period")));
            planResource.forEach(e -> periodIdSet.add(e.getLong("period")));
            planWork.forEach(e -> periodIdSet.add(e.getLong("period")));
            planCostDriver.forEach(e -> periodIdSet.add(e.getLong("period")));
        }
        for (int i=0; i< entryEntity.size(); i++){
            DynamicObject current = entryEntity.get(i);
            DynamicObject startPeriod = current.getDynamicObject("startperiod");
            DynamicObject endPeriod = current.getDynamicObject("endperiod");
            boolean existData = false;
            // Rows without an id (not yet saved) are skipped and keep their current editability.
            if (current.getLong("id") > 0){
                List<Object> periodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
                for (Object periodId : periodIds){
                    // One matching period is enough; with rows January–March and July–September
                    // and a plan bill in August, only the second row is locked.
                    if (periodIdSet.contains(periodId)){
                        existData = true;
                        break;
                    }
                }
                if (!checkEnable(entryEntity, i) && !existData){
                    this.getView().setEnable(true, i, "startperiod","endperiod", "excutemethod");
                } else{
                    this.getView().setEnable(false, i, "startperiod","endperiod", "excutemethod");
                }
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        // 更改的当前单据数据实体
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 核算组织
        DynamicObject org = dataEntity.getDynamicObject("org");
        // 成本账簿
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        // 当前计划方案
        Long id = dataEntity.getLong("id");

        switch (proName) {
            case "org":
                // A new organization replaces the cost account with that organization's main cost
                // account, when one exists.
                if (org != null) {
                    this.setCostAccount(org.getLong("id"));
                }
                break;
            case "mulcalcrule":
                // The new value is the rule collection; the rule ids are read from its
                // fbasedataid_id field.
                DynamicObjectCollection newMulCalcRule = (DynamicObjectCollection)newValue;
                // 所选规则id
                List<Long> ruleIds =newMulCalcRule.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
                // 校验规则是否已分配给其他启用的方案
                QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
                qFilter.and(new QFilter("costaccount", "=", costAccount.getLong("id")));
                qFilter.and(new QFilter("enable", "=", true));
                qFilter.and(new QFilter("id", "!=", id));
                qFilter.and(new QFilter("mulcalcrule.fbasedataid", "in", ruleIds));
                // 取出核算组织+成本账簿下已分配本规则的方案
                DynamicObject existCalcRule = QueryServiceHelper.queryOne("cad_planscheme", "id,number,name,mulcalcrule.fbasedataid ruleid", qFilter.toArray());
                if (existCalcRule != null) {
                    String schemeNumber = existCalcRule.getString("number");
                    String schemeName = existCalcRule.getString("name");
                    // The whole rule field is cleared, not just the conflicting rule, and the
                    // data-changed flag is reset so the rejected edit does not leave the form
                    // marked as modified.
                    this.getModel().setValue("mulcalcrule", null);
                    this.getModel().setDataChanged(false);
                    //提示：【维护失败，该卷算取价规则已分配给此核算组织+成本账簿下的【编码】+【名称】了。】
                    String tip = String.format(ResManager.loadKDString("维护失败，该卷算取价规则已分配给此核算组织+成本账薄下的【%1$s】+【%2$s】了。", "PlanSchemeEdit_19", "macc-cad-formplugin"), schemeNumber, schemeName);
                    this.getView().showErrorNotification(tip);
                }
                break;
            case "startperiod":
            case "endperiod":
                List<DynamicObject> entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                EntryGrid entryEntityGrid = this.getControl(ENTRY_ENTITY);
                int[] selectRows = entryEntityGrid.getSelectRows();
                // The row whose period changed is taken from the change set.
                int rowIndex = changeSet[0].getRowIndex();
                // The three checks run one after another; a failing check clears the edited field,
                // and later checks then see it as null. Example: start period 5, end period 3
                // clears the end, so the overlap check only tests the start.
                if (!checkPeriodStartLessEnd(entryEntity, rowIndex)) {
                    this.getModel().setValue(proName, null, rowIndex);
                    this.getModel().setDataChanged(false);
                    this.getView().showTipNotification(ResManager.loadKDString("结束期间不能小于开始期间。", "PlanSchemeEdit_17", "macc-cad-formplugin"));
                }
                if (checkPeriodOverlap(entryEntity, rowIndex)) {
                    this.getModel().setValue(proName, null, rowIndex);
                    this.getModel().setDataChanged(false);
                    this.getView().showTipNotification(ResManager.loadKDString("计划期间范围不能存在重叠或交叉。",
                            "PlanSchemeEdit_18", "macc-cad-formplugin"));
                }
                // Both ends of a range must belong to the same period year.
                if (!checkPeriodInSameYear(entryEntity, rowIndex)) {
                    this.getModel().setValue(proName, null, rowIndex);
                    this.getModel().setDataChanged(false);
                    this.getView().showTipNotification(ResManager.loadKDString("计划期间范围不能跨年。",
                            "PlanSchemeEdit_23", "macc-cad-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    private boolean checkEnable(List<DynamicObject> entryEntity, int rowIndex) {
        // Only the value "1" counts as enabled; an empty list yields false. rowIndex must be a
        // valid index into the list.
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            DynamicObject changeEntry = entryEntity.get(rowIndex);
            String enable = changeEntry.getString("enabled");
            if (enable.equals("1")) {
                return true;
            }
        }
        return false;
    }

    private boolean checkPeriodStartLessEnd(List<DynamicObject> entryEntity, int rowIndex) {
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            DynamicObject changeData = entryEntity.get(rowIndex);
            DynamicObject startPeriod = changeData.getDynamicObject("startperiod");
            DynamicObject endPeriod = changeData.getDynamicObject("endperiod");
            if (startPeriod != null && endPeriod != null) {
                // compare2period above zero means the start lies after the end; a range with
                // either end missing passes this check.
                if (PeriodHelper.compare2period(startPeriod, endPeriod) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkPeriodInSameYear(List<DynamicObject> entryEntity, int rowIndex) {
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            DynamicObject changeData = entryEntity.get(rowIndex);
            DynamicObject startPeriod = changeData.getDynamicObject("startperiod");
            DynamicObject endPeriod = changeData.getDynamicObject("endperiod");
            if (startPeriod != null && endPeriod != null) {
                // Unequal period years mean the range crosses a year; a missing end passes.
                if (startPeriod.getLong("periodyear") != endPeriod.getLong("periodyear")){
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkPeriodOverlap(List<DynamicObject> entryEntity, int rowIndex) {
        // Compares the edited row with every other row that has both periods; rows with a missing
        // end are ignored.
        boolean flag = false;
        if (!CadEmptyUtils.isEmpty(entryEntity)) {
            DynamicObject changeData = entryEntity.get(rowIndex);
            DynamicObject startPeriod = changeData.getDynamicObject("startperiod");
            DynamicObject endPeriod = changeData.getDynamicObject("endperiod");
            for (int i=0; i<entryEntity.size(); i++){
                if (i != rowIndex){
                    DynamicObject dynamicObject = entryEntity.get(i);
                    DynamicObject start = dynamicObject.getDynamicObject("startperiod");
                    DynamicObject end = dynamicObject.getDynamicObject("endperiod");
                    if (start != null && end != null){
                        // Case one: the edited start falls within another range, bounds included,
                        // so ranges 1–3 and 3–5 overlap at period 3.
                        if (startPeriod != null && PeriodHelper.compare2period(startPeriod, start) >= 0
                                && PeriodHelper.compare2period(startPeriod, end) <= 0){
                            flag = true;
                            break;
                        }
                        // Case two: the edited end falls within another range, bounds included.
                        if (endPeriod != null && PeriodHelper.compare2period(endPeriod, start) >= 0
                                && PeriodHelper.compare2period(endPeriod, end) <= 0){
                            flag = true;
                            break;
                        }
                        // Case three: the edited range strictly encloses another, e.g. 1–6 around
                        // 2–4, where neither end lies inside the other range.
                        if (startPeriod != null && endPeriod != null && PeriodHelper.compare2period(startPeriod, start) < 0
                                && PeriodHelper.compare2period(endPeriod, end) > 0){
                            flag = true;
                            break;
                        }
                    }
                }
            }
        }
        return flag;
    }


    /**
     * 根据核算组织设置主成本账簿
     *
     * @param orgId 核算组织ID
     */
    private void setCostAccount(long orgId) {

        // The main cost account is looked up for the organization within the current app; when
        // none is returned, the cost account keeps its current value.
        Long mainCostAccountId = CostAccountHelper.getMainCostAccount(orgId,
                AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));

        if (!CadEmptyUtils.isEmpty(mainCostAccountId)) {
            this.getModel().setValue("costaccount", mainCostAccountId);
        }
    }

    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        // Listeners add their conditions to the list returned here, which belongs to the lookup's
        // own filter parameter.
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        return qFilters;
    }

    private void initByListData(EventObject e) {

        // Reads the operate custom parameter set by beforeDoOperation for the new operation.
        String operateKey = (String)this.getView().getFormShowParameter().getCustomParam("operate");
        // 从计划方案增加带过来的核算组织和成本账簿
        Long id = (Long) this.getModel().getValue("id");
        if (id == null || id == 0) {
            // The page cache flag makes the custom parameters apply only on the first bind of a
            // new scheme; later binds of the unsaved scheme re-derive the main cost account from
            // the organization instead.
            if (this.getPageCache().get("hasinitorg") == null) {

                IDataModel model = this.getModel();
                FormShowParameter fsp = this.getView().getFormShowParameter();
                String orgId = (String) fsp.getCustomParam("org");
                if (!CadEmptyUtils.isEmpty(orgId)) {
                    // Setting organization goes through propertyChanged, which may pick the main
                    // cost account; the cost account parameter is applied afterwards, so a passed
                    // cost account replaces that choice.
                    model.setValue("org", orgId);
                }

                // 成本账簿
                String costAccountId = (String) fsp.getCustomParam("costaccount");
                if (!CadEmptyUtils.isEmpty(costAccountId)) {
                    model.setValue("costaccount", costAccountId);
                }

                // Stored after both values are applied, so a repeated bind takes the else branch.
                this.getPageCache().put("hasinitorg", "1");
            }
            else {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org != null) {
                    this.setCostAccount(org.getLong("id"));
                }
            }
        }

    }

}
