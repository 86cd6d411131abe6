/*
 * Drives the edit form of a plan cost-driver bill. It narrows each lookup (F7) list from other
 * header values, fills defaults from the show parameters on first bind, and keeps derived fields
 * (cost account, base unit, total quantity, business date) in step with edits. Changing the cost
 * center or cost driver while entry rows exist opens a Yes/No dialog; confirmCallBack then either
 * clears the rows or puts the old value back. Copying passes the root source id from
 * beforeItemClick to itemClick through the page cache, and a "hasinit" cache flag makes the
 * show-parameter defaults apply only once per page.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Form hooks for the bill; the platform calls the overridden methods, and the private helpers
 * share state only through the model, the view and the page cache.
 */
public class PlanCostDriverEditPlugin extends AbstractBillPlugIn {
    private static final String BOS_COSTCENTER = "bos_costcenter";

    private static final String COSTCENTER = "COSTCENTER";

    private static final String COSTOBJECT = "COSTOBJECT";

    /**
     * Callback ids for the confirm dialogs; confirmCallBack matches each one to the header field
     * whose old value is restored when the user answers No.
     */
    private final static String MANU_ORG_CONFIRM = "manuOrgConfirm";
    private final static String COST_CENTER_CONFIRM = "costcenterconfirm";
    private final static String COST_DRIVER_CONFIRM = "costdriverconfirm";
    /**
     * Period field key, shared by the period lookup filter, propertyChanged and the show-parameter
     * initialisation.
     */
    private static final String PERIOD = "period";

    /**
     * Toolbar item keys compared in beforeItemClick and itemClick.
     */
    private static final String KEY_BARITEM_NEW = "bar_new";
    private static final String KEY_BARITEM_SAVE = "bar_save";
    private static final String KEY_BARITEM_COPY = "bar_copy";

    /**
     * Adds a before-F7-select listener for six base-data fields; each one appends QFilters to the
     * list about to be shown, or shows a tip and cancels when a header field it depends on is
     * still empty.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit manuorg = this.getControl("manuorg");
        // Manufacturing org lookup: with no accounting org, it shows a tip, cancels, adds an id =
        // 0 filter and returns.
        manuorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (this.getModel().getValue("org") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织", "PlanCostDriverEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
            QFilter orgfilter = new QFilter("id", "=", 0L);
            if (accountorg == null) {
                formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
                return;
            }
            // Otherwise the list is limited to the production orgs the user has permission on for
            // this accounting org, bill entity and current app.
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            orgfilter = new QFilter("id", "in", manuorgList);
            formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
        });
        BasedataEdit costcent = this.getControl("costcenter");
        costcent.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
            // With no accounting org, the list falls back to the ids from getCostCenterByUser,
            // which covers the user's accounting orgs.
            if (CadEmptyUtils.isEmpty(accountorg)) {
                List<Long> ids = getCostCenterByUser();
                QFilter costcenterFilter = new QFilter("id", "in", ids);
                qList.add(costcenterFilter);
            } else {
                // With an accounting org, CostCenterHelper builds the filter from the org, a
                // one-element list holding the selected manufacturing org id, and the form's app
                // id.
                Long manuorgId = getModel().getDataEntity().getLong("manuorg.id");
                List<Long> manuOrgList = new ArrayList<>();
                manuOrgList.add(manuorgId);
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(accountorg.getLong("id"), manuOrgList, getView().getFormShowParameter().getAppId());
                qList.add(costCenterIdFilter);
            }
        });
        BasedataEdit costdriver = this.getControl("costdriver");
        // Cost driver lookup: only enabled, non-system drivers that are not work-related,
        // resource-linked or complex, whose allocation class is COSTCENTER and whose app number
        // matches the form's app.
        costdriver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("enable", "=", '1'));
            qList.add(new QFilter("issys", "=", Boolean.FALSE));
            qList.add(new QFilter("isrelatedwork", "=", Boolean.FALSE));
            qList.add(new QFilter("islinkresource", "=", Boolean.FALSE));
            qList.add(new QFilter("iscomplexcd", "=", Boolean.FALSE));
            qList.add(new QFilter("allocclass", "=", "COSTCENTER"));
            String appnum = this.getView().getFormShowParameter().getAppId();
            qList.add(new QFilter("appnum", "=", appnum));
        });
        BasedataEdit benefcostcenter = this.getControl("benefcostcenter");
        // Beneficiary cost center lookup: the filter depends on the allocation class of the header
        // cost driver, and the lookup is cancelled when no driver is chosen.
        benefcostcenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
            DynamicObject costdriverObject = (DynamicObject) this.getModel().getValue("costdriver");
            if (!CadEmptyUtils.isEmpty(costdriverObject)) {
                String allocClass = costdriverObject.getString("allocclass");
                // COSTCENTER class excludes centers already used as beneficiaries in any row, so
                // each center appears at most once per bill; for example, rows with centers 11 and
                // 12 give "id not in {11, 12}", and with no rows the set is empty.
                if ("COSTCENTER".equals(allocClass)) {
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                    Set<Object> costcenterId = new HashSet<>();
                    if (!CadEmptyUtils.isEmpty(entryEntity)) {
                        for (DynamicObject dynamicObject : entryEntity) {
                            DynamicObject benefCostcenter = dynamicObject.getDynamicObject("benefcostcenter");
                            if (!CadEmptyUtils.isEmpty(benefCostcenter)) {
                                costcenterId.add(benefCostcenter.getLong("id"));
                            }
                        }
                    }
                    qList.add(new QFilter("id", "not in", costcenterId));
                } else if ("COSTOBJECT".equals(allocClass)) {
                    if (this.getModel().getValue("costcenter") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择成本中心", "PlanCostDriverEditPlugin_1", "macc-cad-formplugin", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                    } else {
                        DynamicObject costCenter = (DynamicObject) this.getModel().getValue("costcenter");
                        qList.add(new QFilter("id", "=", Long.valueOf(costCenter.getLong("id"))));
                    }
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本动因", "PlanCostDriverEditPlugin_2", "macc-cad-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
            // After either branch, the list is also scoped by organisation: the header accounting
            // org's centers, or the user's centers when the org is empty.
            List<Long> ids = new ArrayList<>();
            if (CadEmptyUtils.isEmpty(accountorg)) {
                ids = this.getCostCenterByUser();
                QFilter costcenterFilter = new QFilter("id", "in", ids);
                qList.add(costcenterFilter);
            } else {
                qList.add(new QFilter("accountorg", "=", Long.valueOf(accountorg.getLong("id"))));
            }
        });

        BasedataEdit period = this.getControl("period");
        // Period lookup needs a plan scheme and offers only that scheme's start periods from
        // PlanFeeAllocHelper; propertyChanged clears the period whenever the scheme changes.
        period.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            Long schemeId = getModel().getDataEntity().getLong("planscheme.id");
            if (CadEmptyUtils.isEmpty(schemeId)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先选择计划方案。", "PlanCostDriverEditPlugin_11",
                        "macc-cad-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> periodIds = PlanFeeAllocHelper.getPlanStartPeriods(schemeId);
            qList.add(new QFilter("id", "in", periodIds));
        });

        BasedataEdit planScheme = this.getControl("planscheme");
        // Plan scheme lookup needs a cost account and offers only schemes of that account.
        planScheme.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            Long costaccount = getModel().getDataEntity().getLong("costaccount.id");
            if (CadEmptyUtils.isEmpty(costaccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "PlanCostDriverEditPlugin_10", "macc-cad-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            qList.add(new QFilter("costaccount", "=", costaccount));
        });

    }

    /**
     * The order matters: initOrgAndCostcenter fills org and the other header fields first, so
     * setManuOrg and changManuorgStatus read the filled-in org, and changManuorgStatus runs last
     * so its visibility setting for manuorg is the one that stands.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        // sourcetype is set to NEW only for new bills.
        if (OperationStatus.ADDNEW.equals(os)) {
            this.getModel().setValue("sourcetype", "NEW");
        }
        this.initOrgAndCostcenter(os);
        this.setVisibleByAllocClass();
        this.setColumn();
        this.setManuOrg();
        this.changManuorgStatus();
        // Org and cost account come from the show parameters or from the org, and qty is the sum
        // of the rows (setQty), so all three stay read-only.
        this.getView().setEnable(false, new String[]{"org", "costaccount", "qty"});

        AppIdHelper.setAppIdWhenAddNew(getView(), getModel());
        //加载完数据界面的dataChanged状态设置为false
        this.getModel().setDataChanged(false);
    }

    /**
     * Before a copy, caches the root source id, meaning the bill's own sourceid when set,
     * otherwise its own id. A bill 200 whose sourceid is 100 caches 100, so copies of copies still
     * point to the first bill.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (KEY_BARITEM_COPY.equals(evt.getItemKey())) {
            long sourceId = (long) this.getModel().getValue("sourceid");
            long recordSourceId = CadEmptyUtils.isEmpty(sourceId) ? (long) this.getModel().getValue("id") : sourceId;
            this.getView().getPageCache().put("sourceId", String.valueOf(recordSourceId));
            this.getView().getPageCache().put("copyFlag", "Y");
        }
    }

    /**
     * Runs after beforeItemClick. New unlocks the cost center and cost driver; copy locks org,
     * driver and center, and writes the cached source id into sourceid, which needs the cache
     * entry set in beforeItemClick.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case KEY_BARITEM_NEW:
                this.getView().setVisible(true, new String[]{KEY_BARITEM_SAVE});
                this.getView().setEnable(true, new String[]{"costcenter", "costdriver"});
                this.setEnable(true);
                break;
            case KEY_BARITEM_COPY:
                this.getView().setVisible(true, new String[]{KEY_BARITEM_SAVE});
                this.getView().setEnable(false, new String[]{"org", "costdriver", "costcenter"});
                String recordSourceId = this.getView().getPageCache().get("sourceId");
                this.getModel().setValue("sourceid", Long.parseLong(recordSourceId));
                this.setEnable(true);
                break;
            default:
        }
    }

    /**
     * For bills that are not new, stores in the page cache whether the model had unsaved changes
     * before the operation ran.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        if (!OperationStatus.ADDNEW.equals(operationStatus)) {
            boolean dataChanged = this.getModel().getDataChanged();
            this.getPageCache().put("dataChanged", String.valueOf(dataChanged));
        }
    }

    /**
     * Acts only on successful operations; after a save it refreshes the must-input flags and marks
     * the model unchanged so the saved state counts as clean.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        if (opResult == null || !opResult.isSuccess()) {
            return;
        }
        String operationKey = args.getOperateKey();
        if ("save".equals(operationKey)) {
            this.setVisibleByAllocClass();
            this.getModel().setDataChanged(Boolean.FALSE);
        }
    }

    /**
     * Freezes the beneficiary center, duty name and quantity columns of the entry grid.
     */
    private void setColumn(){
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.setColumnProperty("benefcostcenter","isFixed",true);
        entryGrid.setColumnProperty("orgdutyname","isFixed",true);
        entryGrid.setColumnProperty("entryqty","isFixed",true);
    }

    /**
     * 设置成本账簿
     */
    private void setCostAccount(long orgId) {
        // Looks up the org's main cost account for the current app; when none is found, the field
        // keeps its current value.
        Long mainCostAccountId = CostAccountHelper.getMainCostAccount(orgId, AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        if (!CadEmptyUtils.isEmpty(mainCostAccountId)) {
            this.getModel().setValue("costaccount", mainCostAccountId);
        }
    }

    /**
     * Dispatches on the changed field. Each branch keeps dependent fields consistent, such as cost
     * account with org, costcenter with manuorg and period with plan scheme.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject dataEntity = this.getModel().getDataEntity();
        switch (name) {
            // A new org sets its main cost account, clears the manufacturing org it may no longer
            // own, then recomputes whether manuorg is required and shown.
            case "org":
                DynamicObject org = dataEntity.getDynamicObject("org");
                if (org != null) {
                    setCostAccount(org.getLong("id"));
                }
                this.getModel().setValue("manuorg", null);
                this.setManuOrg();
                this.changManuorgStatus();
                break;
            case "costcenter":
                this.changeCostCenter(e);
                break;
            // A new cost driver refreshes the must-input flags and base unit first, then may ask
            // whether to clear the rows that were built for the old driver.
            case "costdriver":
                this.setVisibleByAllocClass();
                this.setBaseUnit();
                this.setManuOrg();
                this.changManuorgStatus();
                this.changeCostDriver(e);
                break;
            // Any row quantity change recomputes the header total.
            case "entryqty":
                this.setQty();
                break;
            case "manuorg":
                // The cost center list depends on the manufacturing org, so a manuorg change
                // clears the cost center.
                getModel().setValue("costcenter",null);
                break;
            // The business date becomes the period's end date, which is element 1 of the start/end
            // array; it stays unchanged if the period is cleared or no dates are found.
            case PERIOD:
                DynamicObject periodDyn = getModel().getDataEntity().getDynamicObject(PERIOD);
                if (periodDyn != null) {
                    Date[] periodEndDateArr = PeriodHelper.getPeriodStartAndEndTime(periodDyn.getLong("id"));
                    if (periodEndDateArr != null) {
                        this.getModel().setValue("bizdate", periodEndDateArr[1]);
                    }
                }
                break;
            // The period list is tied to the plan scheme, so a scheme change clears the period.
            case "planscheme":
                getModel().setValue(PERIOD, null);
                break;
            default:
        }
    }

    /**
     * Imported bills get the same NEW source type that afterBindData gives new bills, plus the
     * current app number.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);

        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("sourcetype", "NEW");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(getView()));
    }

    /**
     * Asks for confirmation only when rows exist and there was a previous driver, so a first
     * selection never prompts. The old id travels as the dialog's custom value; for example,
     * changing driver 5 to 7 with two rows sends "5", and answering No restores 5.
     */
    private void changeCostDriver(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        String oldId = "";
        if (oldValue != null) {
            oldId = String.valueOf(((DynamicObject) oldValue).getLong("id"));
        }
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
        if (dynamicObjects.size() > 0 && !CadEmptyUtils.isEmpty(oldId)) {
            this.getView().showConfirm(ResManager.loadKDString("切换成本动因将清空明细信息，是否确认清空", "PlanCostDriverEditPlugin_7", "macc-cad-formplugin", new Object[]{}), "",
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(COST_DRIVER_CONFIRM), null, oldId);
        }
    }

    /**
     * Same flow as changeCostDriver, but for the header cost center, with its own callback id.
     */
    private void changeCostCenter(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        String oldId = "";
        if (oldValue != null) {
            oldId = String.valueOf(((DynamicObject) oldValue).getLong("id"));
        }
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
        if (dynamicObjects.size() > 0 && !CadEmptyUtils.isEmpty(oldId)) {
            this.getView().showConfirm(ResManager.loadKDString("切换成本中心将清空明细信息，是否确认清空", "PlanCostDriverEditPlugin_8", "macc-cad-formplugin", new Object[]{}), "",
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(COST_CENTER_CONFIRM), null, oldId);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MANU_ORG_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent, "manuorg");
        }
        if (COST_CENTER_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent, "costcenter");
        }
        if (COST_DRIVER_CONFIRM.equals(callBackId)) {
            this.confirmOrNot(messageBoxClosedEvent, "costdriver");
        }
    }

    /**
     * Yes deletes every entry row and keeps the new value. Any other answer writes the old id back
     * between beginInit and endInit, so it is applied as initialisation rather than as an edit,
     * then refreshes the field in the view.
     */
    private void confirmOrNot(MessageBoxClosedEvent messageBoxClosedEvent, String field) {
        String oldValue = messageBoxClosedEvent.getCustomVaule();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            this.getModel().deleteEntryData("entryentity");
        } else {
            this.getModel().beginInit();
            this.getModel().setValue(field, StringUtils.isEmpty(oldValue) ? null : Long.valueOf(oldValue));
            this.getModel().endInit();
            this.getView().updateView(field);
            // propertyChanged already set the base unit from the new driver, so restoring the old
            // driver has to set it again.
            if ("costdriver".equals(field)) {
                this.setBaseUnit();
            }
        }
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    /**
     * Copies the driver's unit id into costbaseunit, or clears the base unit when no driver is
     * set.
     */
    private void setBaseUnit() {
        DynamicObject costdriver = (DynamicObject) this.getModel().getValue("costdriver");
        if (CadEmptyUtils.isEmpty(costdriver)) {
            this.getModel().setValue("costbaseunit", null);
            return;
        }
        this.getModel().setValue("costbaseunit", costdriver.getLong("unit.id"));
    }

    /**
     * Writes the sum of the row quantities into the header qty; for example, rows of 2.5 and 3
     * give 5.5. With no rows, qty is left unchanged.
     */
    private void setQty() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CadEmptyUtils.isEmpty(entryEntity)) {
            return;
        }
        BigDecimal sum = new BigDecimal(0);
        for (DynamicObject dynamicObject : entryEntity) {
            BigDecimal entryQty = dynamicObject.getBigDecimal("entryqty");
            sum = sum.add(entryQty);
        }
        this.getModel().setValue("qty", sum);
    }

    /**
     * Uses the "sca" app's multi-factory setting of the header org to make manuorg required,
     * enabled and visible together, or none of these.
     */
    public void setManuOrg() {
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        boolean enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(orgId, "sca");

        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("manuorg");
        basedataEdit.setMustInput(enableMulFactory);
        this.getView().setEnable(enableMulFactory, new String[]{"manuorg"});
        this.getView().setVisible(enableMulFactory, new String[]{"manuorg"});
    }

    /**
     * Sets only must-input flags, not visibility: the cost center and beneficiary cost center are
     * required whenever any cost driver is selected, and optional otherwise.
     */
    private void setVisibleByAllocClass() {
        DynamicObject costdriver = (DynamicObject) this.getModel().getValue("costdriver");
        Boolean isCostObject;
        if (CadEmptyUtils.isEmpty(costdriver)) {
            isCostObject = Boolean.FALSE;
        } else {
            isCostObject = Boolean.TRUE;
        }
        BasedataEdit costcenter = (BasedataEdit) this.getView().getControl("costcenter");
        costcenter.setMustInput(isCostObject);


        BasedataEdit benefCostCenter = (BasedataEdit) this.getView().getControl("benefcostcenter");
        benefCostCenter.setMustInput(isCostObject);
    }

    /**
     * Acts only on new bills. On the first bind it copies show parameters into the model and sets
     * "hasinit"; on later binds of the same page it only re-derives the cost account from the
     * current org.
     */
    private void initOrgAndCostcenter(OperationStatus os) {
        if (OperationStatus.ADDNEW.equals(os)) {
            if (this.getPageCache().get("hasinit") == null) {
                FormShowParameter fsp = this.getView().getFormShowParameter();
                String orgId = (String) fsp.getCustomParam("org");
                if (StringUtils.isNotBlank(orgId)) {
                    this.getModel().setValue("org", Long.parseLong(orgId));
                }
                // The costaccount parameter is written after org, so when present it wins over any
                // value derived from the org.
                String costAccountId = (String) fsp.getCustomParam("costaccount");
                if (StringUtils.isNotBlank(costAccountId)) {
                    this.getModel().setValue("costaccount", Long.parseLong(costAccountId));
                }
                Object costcenter = fsp.getCustomParam("costcenter");
                String manuorg = (String) fsp.getCustomParam("manuorg");
                // The manufacturing org is set before the cost center because changing manuorg
                // clears the cost center.
                if (StringUtils.isNotBlank(manuorg)) {
                    this.getModel().setValue("manuorg", Long.parseLong(manuorg));
                }
                if (costcenter != null && !"".equals(costcenter.toString())) {
                    this.getModel().setValue("costcenter", costcenter);
                }
                String planSchemeId = (String) fsp.getCustomParam("planscheme");
                if (!CadEmptyUtils.isEmpty(planSchemeId)) {
                    this.getModel().setValue("planscheme", planSchemeId);
                }
                String period = (String) fsp.getCustomParam(PERIOD);
                if (period != null && !"".equals(period)) {
                    this.getModel().setValue(PERIOD, period);
                }
                // When both are given, periodId is applied after the period parameter and
                // overrides it, and it also sets the business date to the period's end date.
                String periodId = (String) fsp.getCustomParam("periodId");
                if (!CadEmptyUtils.isEmpty(periodId)) {
                    this.getModel().setValue(PERIOD, periodId);
                    Date[] periodEndDateArr = PeriodHelper.getPeriodStartAndEndTime(Long.parseLong(periodId));
                    if (periodEndDateArr != null) {
                        this.getModel().setValue("bizdate", periodEndDateArr[1]);
                    }
                }

                this.getPageCache().put("hasinit", "1");
            } else {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org != null) {
                    setCostAccount(org.getLong("id"));
                }
            }
        }
    }

    /**
     * Toggles editing of the bill number, manuorg, remark, the entry grid and its row toolbar
     * buttons as one group.
     */
    private void setEnable(Boolean enable) {
        this.getView().setEnable(enable, new String[]{"billno", "manuorg", "remark", "entryentity", "bar_newentry", "bar_deleteentry", "bar_configure"});
    }

    /**
     * The model's entity name serves as the bill key in the permission and org lookups.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Collects the accounting orgs offered to the user for this bill and app, then loads audited
     * (status C) enabled cost centers in those orgs. The org filter is left out when the user has
     * no orgs. The result is null when nothing loads, otherwise distinct ids in load order.
     */
    private List<Long> getCostCenterByUser() {
        List<ComboItem> accountOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        List<Long> ids = new ArrayList<>(accountOrgs.size());
        for (ComboItem accountOrg : accountOrgs) {
            ids.add(Long.valueOf(accountOrg.getValue()));
        }
        List<QFilter> filters = new ArrayList<>();
        if (!accountOrgs.isEmpty()) {
            filters.add(new QFilter("accountorg", "in", ids));
        }
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter", "id,name", filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(costCenter)) {
            return null;
        }
        List<Long> centerIds = new ArrayList<>();
        for (DynamicObject center : costCenter) {
            Long id = center.getLong("id");
            if (!centerIds.contains(id)) {
                centerIds.add(id);
            }
        }
        return centerIds;
    }

    /**
     * Decides manuorg visibility only, from OrgHelper's multi-factory check, and hides it when no
     * org is set; callers run it after setManuOrg, so this visibility setting replaces the one
     * setManuOrg made.
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }

}
