/*
 * Drives the edit form of a planned-fee collection bill. It narrows each base-data picker (cost
 * center, cost account, production org, expense item, period, plan scheme) by values already on
 * the bill. It cascades dependent fields when one changes, fills defaults from parameters passed
 * by the opening list, and locks fields once a source bill id is set or allocation bills point
 * back to this bill. Changes flow through propertyChanged, which clears or refills downstream
 * fields. afterBindData runs on each load and calls setBillEnable, which beforeDoOperation also
 * calls for new and copy after storing the custom parameter "operate".
 */
package kd.macc.cad.formplugin.resourcerate;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Description 计划费用归集单插件
 * 
 */
public class PlanFeeBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Written to only once, in initByListData, to log the cost account id passed in by the list.
     */
    private Log logger = LogFactory.getLog(PlanFeeBillEditPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // Picker listeners are attached here, once per registration. Each lambda reads the model
        // when its picker opens, not when it is registered, so it always sees the current org,
        // cost account, allocation type and plan scheme.
        initFilter();
    }

    /**
     * 删除分录时触发
     *
     * @param evt
     */
    public void afterDeleteEntry(AfterDeleteEntryEventArgs evt) {}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The switch runs for every operation key, but only save changes the toolbar.
        super.afterDoOperation(afterDoOperationEventArgs);
        // 操作key
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        switch (operationKey) {
            // Before saving, the bill id is 0, and afterBindData hides bar_new in that case. After
            // save the new and upstream-search buttons are shown again.
            case "save":
                getView().setVisible(true, new String[]{"bar_new", "searchup"});
                break;
            default:
                break;
        }
    }

    // 初始化字段值过滤方案
    private void initFilter() {
        // Every condition below is appended in place to the list's own filter list, returned by
        // getInputQFilters, so it is combined with any filter the list already has.
        BasedataEdit costCenterInput = ((BasedataEdit)this.getControl("costcenter"));
        costCenterInput.addBeforeF7SelectListener(evt -> {
                    // 核算组织
                    DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
                    List<QFilter> qFilters = getInputQFilters(evt);
                    // 1、成本中心：根据当前单据的组织（核算组织）
                    if (CadEmptyUtils.isEmpty(org)) {
                        qFilters.add(new QFilter("id", "=", -1L));
                        return;
                    }
                    Long orgId = org.getLong("id");
                    // Multi-factory orgs reach cost centers through the chosen production org.
                    // Other orgs match cost centers directly on their accountorg.
                    if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
                        // 生产组织（用于过滤成本中心）
                        Long manuorg = getModel().getDataEntity().getLong("manuorg.id");
                        // Cancelling the event keeps the picker closed until a production org is
                        // entered on the bill.
                        if (CadEmptyUtils.isEmpty(manuorg)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先填充生产组织",
                                    "PlanFeeBillEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                        // 根据下层组织查对应成本中心
                        List<Long> manuOrgs = new ArrayList<>();
                        manuOrgs.add(manuorg);
                        // Only the single production org on the bill is passed, together with the
                        // form's app id.
                        Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuOrgs,getView().getFormShowParameter().getAppId());
                        // An empty set becomes id = -1 instead of an IN over no values.
                        if (centerIds.isEmpty()) {
                            qFilters.add(new QFilter("id", "=", -1));
                        } else {
                            qFilters.add(new QFilter("id","in",centerIds));
                        }
                    }else {

                        QFilter orgQf = new QFilter("accountorg", "=", org.getLong("id"));

                        qFilters.add(orgQf);

                    }
                    // These three conditions are added in both org branches. getAllocMoldQF may
                    // also show a tip when no allocation type is set.
                    qFilters.add(new QFilter("status", "=", "C"));
                    qFilters.add(new QFilter("enable","=",Boolean.TRUE));
                    // 按分配类型过滤成本中心
                    qFilters.add(getAllocMoldQF());
                });

        BasedataEdit costaccountInput = ((BasedataEdit)this.getControl("costaccount"));

        costaccountInput.addBeforeF7SelectListener(evt -> {

                    // 核算组织
                    DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
                    List<QFilter> qFilters = getInputQFilters(evt);
                    if (CadEmptyUtils.isEmpty(org)) {

                        qFilters.add(new QFilter("id", "=", -1L));
                        return;

                    }
                    // 成本账簿字段的值过滤：按核算组织取已启用的成本账簿
                    QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(org.getLong("id"),getView().getFormShowParameter().getAppId());
                    qFilters.add(enabledCostAccountIdsFilter);


                });

        BasedataEdit manuOrg = ((BasedataEdit)this.getControl("manuorg"));

        manuOrg.addBeforeF7SelectListener(evt -> {

            // Unlike the other pickers, this one reads the filter list directly rather than
            // through getInputQFilters. It ends up with the same list.
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();

            List<QFilter> filters = param.getListFilterParameter().getQFilters();

            Long org = getModel().getDataEntity().getLong("org.id");

            // A production org can only be chosen after an accounting org, because the permission
            // lookup below is keyed by it.
            if(CadEmptyUtils.isEmpty(org)){

                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PlanFeeBillEditPlugin_1", "macc-cad-formplugin", new Object[0]));

                evt.setCancel(true);

                return;

            }
            // The lookup takes the org id, the bill entity name from getBillEntityId and the
            // current app number. The result limits the picker to the production orgs the user
            // holds permission for.
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org,getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));

            // 只显示有权限的生产组织
            filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType) );

        });

        BasedataEdit expenseItem = ((BasedataEdit)this.getControl("expenseitem"));
        expenseItem.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = getInputQFilters(evt);
            // Only leaf expense items are selectable.
            qFilters.add(new QFilter("isleaf", "=", true));
        });
        // 期间：取计划方案期间范围内所有期间
        BasedataEdit period = ((BasedataEdit)this.getControl("period"));
        period.addBeforeF7SelectListener(evt -> {
            // 计划方案
            Long schemeId = getModel().getDataEntity().getLong("planscheme.id");
            // The period picker depends on the plan scheme, so it stays closed until a scheme is
            // chosen.
            if (CadEmptyUtils.isEmpty(schemeId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择计划方案。", "PlanFeeBillEditPlugin_8",
                                "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The same helper feeds setPeriod, which defaults the period to the first id in this
            // list.
            List<Long> periodIds = PlanFeeAllocHelper.getPlanStartPeriods(schemeId);
            List<QFilter> qFilters = getInputQFilters(evt);
            qFilters.add(new QFilter("id", "in", periodIds));
        });
        // 计划方案
        BasedataEdit planScheme = ((BasedataEdit)this.getControl("planscheme"));
        planScheme.addBeforeF7SelectListener(evt -> {
            // 成本账簿
            Long costaccount = getModel().getDataEntity().getLong("costaccount.id");
            // The plan scheme picker depends on the cost account, so it stays closed until a cost
            // account is chosen.
            if (CadEmptyUtils.isEmpty(costaccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "PlanFeeBillEditPlugin_7", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            List<QFilter> qFilters = getInputQFilters(evt);
            // Plan schemes are matched on the cost account id. This is why a cost account change
            // clears the plan scheme in propertyChanged.
            qFilters.add(new QFilter("costaccount", "=", costaccount));
        });

    }

    protected String getBillEntityId() {

        // Returns the name of the model's entity type. It serves as the bill identifier in the
        // production-org permission lookup.
        return getView().getModel().getDataEntityType().getName();

    }


    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        // The cast assumes the picker opens a list form; any other show parameter type would throw
        // ClassCastException. The returned list is live, so callers change the picker's filter by
        // adding to it.
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        return qFilters;
    }

    @Override
    public void afterBindData(EventObject e) {
        // 设置成本中心是否必录
        this.setMustInputCostCenter();
        this.setManuOrg();
        Long id = (Long) getModel().getValue("id");
        // An id of 0 means the bill is not yet saved, as after new or copy.
        if (id.longValue() == 0l) {
            // 隐藏新增按钮
            this.getView().setVisible(false, new String[]{"bar_new"});
            // 根据来源列表数据设置默认值
            initByListData();
        }
        // 设置单据值不可编辑
        setBillEnable();
        // Clears the changed flag after all the setValue calls made during binding, so the bound
        // bill starts out unmodified.
        getModel().setDataChanged(false);
    }

    /** 设置单据值不可编辑 */
    private void setBillEnable() {
        // The bill number can only be edited while the form is in ADDNEW status.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            getView().setEnable(Boolean.valueOf(true), new String[]{"billno"});
        } else {
            getView().setEnable(Boolean.valueOf(false), new String[]{"billno"});
        }
        Object operate = getView().getFormShowParameter().getCustomParam("operate");
        // beforeDoOperation stores "new" or "copy" under "operate". In that case every editable
        // field is unlocked and the reference queries below are skipped.
        if (StringUtils.isNotBlank(operate)
                && (StringUtils.equals("new", operate.toString()) || StringUtils
                .equals("copy", operate.toString()))) {
            setEnable(true);
            return;
        }
        String srcSys = getModel().getDataEntity().getString("srcbillid");
        // initByListData writes a single space to srcbillid. isNotBlank treats " " as blank, so a
        // new bill counts as having no source and goes on to the query branch.
        if (StringUtils.isNotBlank(srcSys)) {
            setEnable(false);
        } else {
            // Each of the three plan allocation entities is checked for an entry of type A whose
            // srcbill is this bill's id. A match in any one of them locks the fields.
            QFilter filter = new QFilter("srcbillentry.srcbill", "=", getModel().getDataEntity().getLong("id"));
            filter.and("srcbillentry.type", "=", "A");
            boolean nonExists = QueryServiceHelper.exists("cad_plannonprodalloc", filter.toArray());
            boolean auxExists = QueryServiceHelper.exists("cad_planauxprodalloc", filter.toArray());
            boolean basicExists = QueryServiceHelper.exists("cad_planbasicalloc", filter.toArray());

            QFilter centerFilter = new QFilter("srcexpentry.expbillid", "=", getModel().getDataEntity().getLong("id"));
            centerFilter.and("srcexpentry.srctype", "=", "A");
            boolean flag = true;
            if (nonExists || auxExists || basicExists) {
                flag = false;
            }
            setEnable(flag);
        }
    }

    private void setEnable(boolean flag) {
        // Org and currency are always disabled whatever the flag. The currency is filled from the
        // cost account in setCurrency. All other listed fields follow the flag.
        getView().setEnable(Boolean.valueOf(false), new String[] {"org"});//组织不可编辑
        getView().setEnable(Boolean.valueOf(flag), new String[] {"costaccount"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"manuorg"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"period"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"allocmold"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"costcenter"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"costcentertype"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"expenseitem"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"totalamount"});
        getView().setEnable(Boolean.valueOf(false), new String[] {"currency"});
        getView().setEnable(Boolean.valueOf(flag), new String[] {"bizdate"});
    }

    /**
     * 新增或复制时，根据来源列表传入的参数设置默认值
     */
    private void initByListData() {
        // 数据模型
        IDataModel model = getModel();
        // 手工录入 为了避免复制后保存的单据来源要置为手工录入
        model.setValue("sourcetype", "NEW");
        //总计划费用
        model.setValue("totalamount", null);
        // 来源单据编号
        model.setValue("srcbillnum", " ");
        // 归集配置
        model.setValue("collconfig", null);
        // 来源单据ID(确保引入来源单据后保存的单据来源单据ID 为空)
        model.setValue("srcbillid", " ");
        // The source fields above are reset for both new and copy. A copy keeps the rest of its
        // copied values and returns here, with the data marked as changed.
        boolean isCopy = false;
        if (this.getView().getFormShowParameter().getCustomParam("iscopy") != null) {
            isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        }
        if (isCopy) {
            getModel().setDataChanged(true);
            return;
        }
        // 来源于列表的组织、成本中心、成本账簿、生产组织、计划方案、期间
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 核算组织
        String orgId = (String) fsp.getCustomParam("org");
        if (!CadEmptyUtils.isEmpty(orgId)) {
            // 设置组织
            model.setValue("org", orgId);
        } else {
            // 核算组织
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            orgId = String.valueOf(org.getLong("id"));
        }
        // 成本账簿
        String costAccountId = (String) fsp.getCustomParam("costaccount");
        logger.info("initByListData costAccountId ==>{}",costAccountId);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            // Set before the plan scheme, because a cost account change clears the plan scheme in
            // propertyChanged.
            model.setValue("costaccount", costAccountId);
        }
        model.setValue("appnum",getView().getFormShowParameter().getAppId());


        // 核算组织是否启用多工厂
        boolean enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(Long.parseLong(orgId), "sca");


        // 设置生产组织
        String manuOrg = (String) fsp.getCustomParam("manuorg");
        // A passed production org is applied only when multi-factory is on. Otherwise the field is
        // cleared and its visibility follows the flag, so it is shown when multi-factory is on but
        // no value was passed.
        if (!CadEmptyUtils.isEmpty(manuOrg)&&enableMulFactory) {
            model.setValue("manuorg", manuOrg);
        } else {
            model.setValue("manuorg", null);
            this.getView().setVisible(enableMulFactory, new String[] {"manuorg"});
        }
        // 成本中心ID: set after manuorg, whose change clears the cost center.
        String costCenterId = (String) fsp.getCustomParam("costcenter");
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            // 设置成本中心
            model.setValue("costcenter", costCenterId);
            // 初始化分配类型
            initAllocMold(costCenterId);
        }

        // 设置计划方案
        String planSchemeId = (String) fsp.getCustomParam("planscheme");
        if (!CadEmptyUtils.isEmpty(planSchemeId)) {
            // Set before the period, because a plan scheme change clears the period in
            // propertyChanged.
            model.setValue("planscheme", planSchemeId);
        }
        // 设置期间
        String periodId = (String) fsp.getCustomParam("period");
        if (!CadEmptyUtils.isEmpty(periodId)) {
            model.setValue("period", periodId);
            Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(Long.valueOf(periodId));
            // The business date takes element 1 of the pair returned by getPeriodStartAndEndTime.
            // It is left unchanged when the helper returns null.
            if (periodDate != null) {
                model.setValue("bizdate", periodDate[1]);
            }
        }
    }

    /**
     * 根据成本中心的组织职能设置分配类型
     *
     * @param costCenterId
     */
    private void initAllocMold(String costCenterId) {

        // 成本中心
        DynamicObject costCenter = this.getModel().getDataEntity().getDynamicObject("costcenter");

        // Maps the cost center's org duty number to an allocation type using the same pairs as
        // getAllocMoldQF: "4" gives C, "5" gives B, and anything else gives A. For example, duty
        // "5" yields B, whose picker filter is orgduty.number = "5", so the current center still
        // passes.
        if (CadEmptyUtils.isEmpty(costCenterId)) {
            return;
        }
        // 根据成本中心设置 分配类型
        String orgduty = costCenter.getString("orgduty.number");
        String allocMold = "";
        if ("4".equals(orgduty)) {
            allocMold = "C";
        } else if ("5".equals(orgduty)) {
            allocMold = "B";
        } else {
            allocMold = "A";
        }
        // Changing allocmold clears the cost center in propertyChanged, so the center id is
        // written back on the next line.
        getModel().setValue("allocmold", allocMold);
        // 重新设置成本中心值
        getModel().setValue("costcenter", costCenterId);
    }

    /**
     * beforePropertyChanged 属性更改之前事件
     *
     * @param e
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Each case clears or refills the fields whose picker filters or defaults depend on the
        // changed field.
        String proName = e.getProperty().getName();
        switch (proName) {
            case "org":// 核算组织

                DynamicObject dataEntity = getModel().getDataEntity();

                DynamicObject org = dataEntity.getDynamicObject("org");

                // An org is cleared when it becomes null, and then no cost account is looked up.
                // setPeriod still runs and uses whatever plan scheme is on the bill.
                if(org != null) {

                    setCostAccount(org.getLong("id"));

                }

                setPeriod();

                break;
            case "costaccount":// 成本账簿
                // Currency comes from the new cost account. The plan scheme is cleared because
                // schemes are filtered by cost account. setPeriod then finds no scheme and leaves
                // the period as it is.
                setCurrency();


                getModel().setValue("planscheme",null);
                setPeriod();
                setManuOrg();
                break;
            case "allocmold":// 分配类型
                // The cost center filter depends on the allocation type, so the old center is
                // dropped and the must-input flag is recomputed.
                getModel().setValue("costcenter", null);
                setMustInputCostCenter();
                break;
            case "manuorg":// 生产组织
                // Cost centers are filtered through the production org under multi-factory, so a
                // new production org drops the chosen center.
                getModel().setValue("costcenter", null);
                break;

            case "planscheme":// 计划方案

                // Periods are limited to the scheme's start periods, so the old period is dropped.
                getModel().setValue("period",null);
                break;

            default:
                break;
        }
    }

    public void setManuOrg(){

        // Required, enabled and visible all follow the multi-factory flag of the bill's org under
        // app "sca". The method is called on load and on each cost account change.
        long orgId = getModel().getDataEntity().getLong("org.id");

        boolean enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(orgId, "sca");

        BasedataEdit basedataEdit = ((BasedataEdit)this.getControl("manuorg"));

        basedataEdit.setMustInput(enableMulFactory);

        getView().setEnable(Boolean.valueOf(enableMulFactory),new String[]{"manuorg"});

        getView().setVisible(enableMulFactory, new String[] { "manuorg" });

    }

    private void setPeriod() {

        getModel().getDataEntity();

        // Does nothing when no plan scheme is set, or when the helper returns a null or empty
        // list. Otherwise the period is defaulted to the first id.
        Long schemeId = getModel().getDataEntity().getLong("planscheme.id");

        if(CadEmptyUtils.isEmpty(schemeId)){

            return;

        }

        List<Long> periodIds = PlanFeeAllocHelper.getPlanStartPeriods(schemeId);

        if(periodIds != null && !periodIds.isEmpty()){

            Long firstPeriodId = periodIds.get(0);

            getModel().setValue("period",firstPeriodId);

        }

    }
    // 初始化成本账簿
    private void setCostAccount(long orgId) {

        // The cost account is filled only when exactly one account matches. With zero or several
        // matches the field is left for the user to choose.
        DynamicObjectCollection costaccounts = getCostaccount(orgId);

        if (costaccounts == null || costaccounts.size() == 0) {
            return;
        }

        if (costaccounts.size() > 1) {
            return;
        }

        DynamicObject costaccount = costaccounts.get(0);

        getModel().setValue("costaccount", costaccount.getLong("id"));

    }
    /**
     * 查询核算组织下启用标准成本的成本账簿
     */
    private DynamicObjectCollection getCostaccount(Long orgId) {
        // Accounts are matched on calorg and limited to those with enablestandardcost true. With
        // that filter, the order clause leaves them sorted by number.
        QFilter accountOrgQF = new QFilter("calorg", "=",orgId);
        QFilter enableStdtQF = new QFilter("enablestandardcost", "=", Boolean.TRUE);
        String orderby = "enablestandardcost DESC, number ASC";
        return QueryServiceHelper.query("cal_bd_costaccount","id, name",
                new QFilter[]{accountOrgQF, enableStdtQF}, orderby);
    }

    private void setCurrency() {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        // With no cost account the currency keeps its current value. Otherwise it is read from the
        // account's calculation policy.
        if (costAccount == null) {
            return;
        }

        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency AS currency",
                new QFilter[] { new QFilter("id", "=", costAccount.get("id")) });

        Long currency = result.getLong("currency");
        getModel().setValue("currency", currency);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        super.beforeDoOperation(e);

        FormOperate operate = (FormOperate) e.getSource();

        // Runs before the operation, so save can still be cancelled here.
        String operateKey = operate.getOperateKey();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        switch(operateKey){
            case "searchup":// 上游单据

                searchUpOriginalBill();

                break;
            case "new":
                // The marker stays in the custom parameters, so setBillEnable unlocks the fields
                // both now and on the next afterBindData.
                fsp.setCustomParam("operate","new");
                this.setBillEnable();
                break;
            case "copy":
                fsp.setCustomParam("operate","copy");
                this.setBillEnable();
                break;
            case "save":
                // Enforces the same rule that setManuOrg marks as must-input: under multi-factory
                // the save is cancelled while the production org id is 0.
                boolean enableMulFactory = CostAccountHelper.isOrgEnableMulFactory(getModel().getDataEntity().getLong("org.id"),"sca");
                if(enableMulFactory){

                    long manuorgId = getModel().getDataEntity().getLong("manuorg.id");

                    if(StringUtils.isBlank(manuorgId) || manuorgId == 0){

                        e.setCancel(true);

                        this.getView().showTipNotification(ResManager.loadKDString("多工厂已启用，生产组织必录！", "PlanFeeBillEditPlugin_2",
                                "macc-cad-formplugin", new Object[0]));


                    }

                }
                break;
            default:
                break;
        }

    }

    private void searchUpOriginalBill() {

        String srcBill = this.getModel().getDataEntity().getString("srcbillid");
        // The first check uses the value in the model. The source fields are then read again from
        // the stored bill row, grouped by bill type.
        if (CadEmptyUtils.isEmpty(srcBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("该计划费用归集没有来源单据。",
                    "PlanFeeBillEditPlugin_3", "macc-cad-formplugin", new Object[0]));

            return;
        }
        //来源单据
        QFilter idFilter = new QFilter("id", "=", getModel().getDataEntity().getLong("id"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_planfeebill", "srcbilltype,srcbillid", new QFilter[]{idFilter});
        Map<String, Set<String>> billTypeIdsMap = new HashMap(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String billId = dynamicObject.getString("srcbillid");
            String billType = dynamicObject.getString("srcbilltype");
            if (billId != null && !"".equals(billId)) {
                billTypeIdsMap.computeIfAbsent(billType, s -> new HashSet(16)).add(billId);
            }
        }
        // The stored row can have no source even when the model shows one, for example before the
        // bill is saved, so the grouped result is checked again.
        if(CadEmptyUtils.isEmpty(billTypeIdsMap)){

            this.getView().showTipNotification(ResManager.loadKDString("该计划费用归集没有来源单据。","PlanFeeBillEditPlugin_3",
                    "macc-cad-formplugin", new Object[0]));

            return;

        }

        // 每种来源单据类型打开一个列表页面
        if (!CadEmptyUtils.isEmpty(billTypeIdsMap)) {

            // One new main tab opens per source bill type. Its filters are hidden and it is
            // limited to the linked ids.
            for(Map.Entry<String, Set<String>> billTypeEntry:billTypeIdsMap.entrySet()){
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId(billTypeEntry.getKey());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                for(String srcBillId:billTypeEntry.getValue()) {
                    // 来源单据ID以@分隔
                    String[] pkIdArr = srcBillId.split("@");
                    for (int i = 0; i < pkIdArr.length; i++) {
                        showParameter.addLinkQueryPkId(Long.parseLong(pkIdArr[i]));
                    }
                }
                this.getView().showForm(showParameter);
            }
        }
    }


    /**
     * 对话框事件（删除反审核）
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only the "delete" callback id is handled. Answering Yes runs the unaudit operation on
        // this bill.
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "delete":// 删除反审核
                // 是
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    unaudit();
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("afterconfirm", "true");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 反审核
     */
    private void unaudit() {
        // id
        Long billId = (Long) getModel().getValue("id");
        // On success the status is set to "A" in the model and the view is refreshed. On failure
        // the operation result is shown to the user.
        OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", "cad_planfeebill",
                new Object[] {billId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            // 更新单据状态
            getModel().setValue("billstatus", "A");
            getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。",
                    "PlanFeeBillEditPlugin_5", "macc-cad-formplugin", new Object[0]));

        } else {
            getView().showOperationResult(operationResult);
        }

    }

    /**
     * 获取成本中心过滤方案
     *
     * @return 按分配类型过滤成本中心的条件
     */
    private QFilter getAllocMoldQF() {

        // Type A excludes duty numbers "4" and "5", B allows only "5", and C allows only "4". With
        // an empty type a tip is shown first, and both the empty and any unknown type get the
        // condition orgduty.number = "-1".
        String allocMold = getModel().getDataEntity().getString("allocmold");

        if (StringUtils.isEmpty(allocMold)) {

            this.getView().showTipNotification(ResManager.loadKDString("请先选择分配类型", "PlanFeeBillEditPlugin_6",
                    "macc-cad-formplugin", new Object[0]));

            return new QFilter("orgduty.number", "=", "-1");

        }

        switch (allocMold) {
            case "A":
                return new QFilter("orgduty.number", "not in", new String[] {"4", "5"});
            case "B":
                return new QFilter("orgduty.number", "=", "5");
            case "C":
                return new QFilter("orgduty.number", "=", "4");
            default:
                return new QFilter("orgduty.number", "=", "-1");
        }

    }

    /**
     * 设置成本中心是否必录
     *
     */
    private void setMustInputCostCenter() {

        // Types B and C make the cost center required and A makes it optional. An empty or unknown
        // type leaves the current setting unchanged.
        String allocMold = getModel().getDataEntity().getString("allocmold");
        if (StringUtils.isEmpty(allocMold)) {
            return;
        }

        BasedataEdit costCenter = ((BasedataEdit)this.getControl("costcenter"));
        switch (allocMold) {
            case "A":
                costCenter.setMustInput(false);
                break;
            case "B":
            case "C":
                costCenter.setMustInput(true);
                break;
            default:
                break;
        }

    }


    /**
     * 点击基础资料F7按钮，弹出列表前触发
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {}

    @Override
    public void beforeBindData(EventObject e) {}

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // Imported rows get the same source type "NEW" that initByListData writes for new bills,
        // plus the current app number.
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("sourcetype", "NEW");
        sourceData.put("appnum",AppIdHelper.getCurAppNum(getView()));
    }
}
