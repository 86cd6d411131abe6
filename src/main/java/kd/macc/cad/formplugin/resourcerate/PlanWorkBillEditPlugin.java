/*
 * Drives the edit form of a plan work collection bill: it narrows lookups, fills in header values
 * and keeps dependent fields in step. When listeners are registered, F7 filters are attached to
 * the production org, cost center, beneficiary cost center, work activity, period and plan scheme
 * lookups, each built from header values that are already filled. A new bill is prefilled from the
 * custom parameters of its show parameter. Property changes clear fields whose valid choices
 * depend on the changed field, and derive the cost driver, base unit, business date and total
 * quantity. A period can only be picked after a plan scheme, and a plan scheme only after a cost
 * account.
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
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划作业归集单编辑
 */
public class PlanWorkBillEditPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(PlanWorkBillEditPlugin.class);
    /**
     * Entity name of the cost driver base data; the work activity lookup queries it to find which
     * activities are allowed.
     */
    private static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";
    private static final String baseproduction = "4";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Filters are attached here so they are already in place the first time any lookup opens. The
     * toolbar item listener is what lets itemClick see the deleteentry operation.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initFilter();
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * Name of the current bill's data entity, passed as the permission scope when the allowed
     * production orgs are looked up.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    private void initFilter() {

        BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
        // Limits the production org lookup to the orgs the current user may use under the selected
        // accounting org, in the current application.
        manuorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(accountorg.getLong("id")), this.getBillEntityId(), AppIdHelper.getCurAppNum(this.getView()));
            QFilter orgfilter = new QFilter("id", "in", manuorgList);
            formShowParameter.getListFilterParameter().getQFilters().add(orgfilter);
        });

        //成本中心过滤条件
        BasedataEdit costcenterInput = (BasedataEdit) this.getControl("costcenter");
        costcenterInput.addBeforeF7SelectListener(evt -> {
            DynamicObject accountorg = this.getModel().getDataEntity().getDynamicObject("org");
            List<QFilter> qFilters = getInputQFilters(evt);
            // With no accounting org, every filter on the list is removed and id = -1 is added, so
            // no cost center is expected to match.
            if (accountorg == null) {
                qFilters.clear();
                qFilters.add(new QFilter("id", "=", -1L));
                return;
            }
            // Cost centers are limited by an orgduty value of 5 and by the filter CostCenterHelper
            // builds from the accounting org and the selected production org.
            qFilters.add(new QFilter("orgduty", "=", 5));


            Long manuorgId = getModel().getDataEntity().getLong("manuorg.id");
            List<Long> manuOrgList = new ArrayList<>();
            manuOrgList.add(manuorgId);
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(accountorg.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId());

            qFilters.add(costCenterIdFilter);
        });
        BasedataEdit benefcostcenterInput = (BasedataEdit) this.getControl("benefcostcenter");
        benefcostcenterInput.addBeforeF7SelectListener(evt -> {
            DynamicObject accountorg = this.getModel().getDataEntity().getDynamicObject("org");
            List<QFilter> qFilters = getInputQFilters(evt);
            if (accountorg == null) {
                qFilters.clear();
                qFilters.add(new QFilter("id", "=", -1L));
                return;
            }
            // Beneficiary cost centers must belong to the selected accounting org.
            qFilters.add(new QFilter("accountorg", "=", accountorg.getLong("id")));
            //受益成本中心需避免重复
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Every beneficiary already used in any row is excluded, including the current row's
            // own value. For example, rows holding 101 and 102 add "id not in {101, 102}". The
            // exclusion filter is only added when the collected set is non-empty.
            Set<Long> costCenterSet = new HashSet<>();
            entryEntity.forEach(o -> costCenterSet.add(o.getLong("benefcostcenter.id")));
            if (!CadEmptyUtils.isEmpty(costCenterSet)) {
                qFilters.add(new QFilter("id", "not in", costCenterSet));
            }
        });
        BasedataEdit workActivityInput = (BasedataEdit) this.getControl("workactivity");
        workActivityInput.addBeforeF7SelectListener(evt -> {
            List<QFilter> qf = getInputQFilters(evt);
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            //只显示成本中心级且关联作业的成本动因所对应的作业活动
            if (org == null) {
                qf.add(new QFilter("createorg", "=", -1L));
                return;
            }
            QFilter orgQf = BaseDataServiceHelper.getBaseDataFilter(ENTITY_CAD_COSTDRIVER, org.getLong("id"));
            QFilter allocClassQf = new QFilter("allocclass", "=", "COSTCENTER");
            QFilter isrelatedworkQf = new QFilter("isrelatedwork", "=", Boolean.TRUE);
            // 成本动因适用应用过滤
            QFilter appQf = AppIdHelper.getAppIdFilter(this.getView());
            // Matching cost drivers must be visible to the org, allocated at cost center level,
            // related to work, and valid for the current application. The ids of their work
            // activities become the only choices, so an empty result leaves the "in" filter with
            // an empty set.
            DynamicObjectCollection costDrivers = QueryServiceHelper.query(ENTITY_CAD_COSTDRIVER, "id, workactivity", new QFilter[]{allocClassQf, isrelatedworkQf, orgQf, appQf});
            Set<Long> workActivityIdsForCostCenterLv = new HashSet<>(16);
            costDrivers.forEach(e -> workActivityIdsForCostCenterLv.add(e.getLong("workactivity")));
            qf.add(new QFilter("id", "in", workActivityIdsForCostCenterLv));
        });
        BasedataEdit period = (BasedataEdit) this.getControl("period");
        period.addBeforeF7SelectListener(evt -> {
            // The period lookup is cancelled with a tip until a plan scheme is chosen; after that,
            // only the scheme's plan start periods are offered.
            Long schemeId = this.getModel().getDataEntity().getLong("planscheme.id");
            if(CadEmptyUtils.isEmpty(schemeId)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择计划方案。", "PlanWorkBillEditPlugin_2", "macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            List<Long> periodIds = PlanFeeAllocHelper.getPlanStartPeriods(schemeId);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", "in", periodIds));
        });

        //计划方案过滤条件
        BasedataEdit planScheme = (BasedataEdit) this.getControl("planscheme");
        planScheme.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            // Plan schemes are offered only for the selected cost account; without one, the lookup
            // is cancelled with a tip.
            Long costaccount = this.getModel().getDataEntity().getLong("costaccount.id");
            if (CadEmptyUtils.isEmpty(costaccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanWorkBillEditPlugin_1", "macc-cad-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            qList.add(new QFilter("costaccount", "=", costaccount));
        });
    }

    /**
     * Returns the live filter list of the lookup's show parameter, so anything the callers add to
     * it changes what the lookup lists.
     */
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        return filterParameter.getQFilters();
    }

    /**
     * For a new bill, the header is prefilled, the app id is set and sourcetype is set to NEW. The
     * data is then marked unchanged, so these defaults do not count as user edits. In every
     * status, org, cost account and source type are locked, and the production org's mandatory
     * flag and visibility are refreshed.
     */
    @Override
    public void afterBindData(EventObject e) {
        logger.info("计划作业归集afterBindData开始");
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            this.initByListData();
            AppIdHelper.setAppIdWhenAddNew(this.getView(), this.getModel());
            this.getModel().setValue("sourcetype", "NEW");
            this.getModel().setDataChanged(false);
        }
        this.getView().setEnable(false, new String[]{"org", "costaccount", "sourcetype"});
        setManuorgMustInput();
        this.changManuorgStatus();

    }

    /**
     * The production org becomes mandatory when the accounting org has multi-factory enabled for
     * "sca". With no accounting org, the current setting is left as it is.
     */
    private void setManuorgMustInput() {
        DynamicObject accountorg = (DynamicObject) getModel().getValue("org");
        if(accountorg == null)return ;
        BasedataEdit manuorgInput = (BasedataEdit) this.getControl("manuorg");
        manuorgInput.setMustInput(CostAccountHelper.isOrgEnableMulFactory(accountorg.getLong("id"), "sca"));
    }

    /**
     * Each custom parameter carries an id as a string and is applied only when not empty. The
     * exception is appnum, which is written even when it is null.
     */
    private void initByListData() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String orgId = (String) fsp.getCustomParam("org");
        if (!CadEmptyUtils.isEmpty(orgId)) {
            getModel().setValue("org", orgId);
        }
        String costcenterId = (String) fsp.getCustomParam("costcenter");
        if (costcenterId != null && !"".equals(costcenterId)) {
            getModel().setValue("costcenter", costcenterId);
        }
        String costAccountId = (String) fsp.getCustomParam("costaccount");
        logger.info("initByListData costAccountId ==>{}", costAccountId);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            getModel().setValue("costaccount", costAccountId);
        }
        String manuorgId = (String) fsp.getCustomParam("manuorg");
        if(!StringUtils.isBlank(manuorgId))
            getModel().setValue("manuorg", manuorgId);
        //计划方案
        String planSchemeId = (String) fsp.getCustomParam("planscheme");
        if (!CadEmptyUtils.isEmpty(planSchemeId)) {
            getModel().setValue("planscheme", planSchemeId);
        }
        //期间
        String periodId = (String) fsp.getCustomParam("period");
        if (!CadEmptyUtils.isEmpty(periodId)) {
            getModel().setValue("period", periodId);
            // The second element of the returned date array becomes the business date, the same
            // rule the period change handler uses.
            Date[] periodEndDateArr = PeriodHelper.getPeriodStartAndEndTime(Long.parseLong(periodId));
            if (periodEndDateArr != null) {
                this.getModel().setValue("bizdate", periodEndDateArr[1]);
            }

        }
        String appnum = (String) fsp.getCustomParam("appnum");
        getModel().setValue("appnum", appnum);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if("deleteentry".equals(evt.getOperationKey())){
            countQty();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String proName = e.getProperty().getName();
        switch (proName) {
            case "org":
                // The production org is cleared because it belonged to the previous accounting
                // org. Its mandatory flag and visibility are then re-evaluated for the new org.
                this.getModel().setValue("manuorg", null);
                setManuorgMustInput();
                this.changManuorgStatus();
                break;
            case "workactivity":
                // Only the first entry of the change set is read; a null new value takes the
                // clearing paths in both helpers.
                DynamicObject workactivity = (DynamicObject) changeSet[0].getNewValue();
                setCostDriver(workactivity);
                setBaseUnit(workactivity);
                break;
            case "entryqty":
                countQty();
                break;
            case "period":
                DynamicObject periodDyn = this.getModel().getDataEntity().getDynamicObject("period");
                if (periodDyn != null) {
                    // The business date follows the chosen period and takes its second date.
                    Date[] periodEndDateArr = PeriodHelper.getPeriodStartAndEndTime(periodDyn.getLong("id"));
                    if (periodEndDateArr != null) {
                        this.getModel().setValue("bizdate", periodEndDateArr[1]);
                    }
                }
                break;
            case "planscheme":
                // The valid periods depend on the plan scheme, so any earlier period is cleared.
                this.getModel().setValue("period", null);
                break;
            case "manuorg":
                // The cost center lookup is filtered by production org, so an earlier cost center
                // is cleared.
                this.getModel().setValue("costcenter", null);
                break;
            default:
                break;
        }
    }

    // 作业设置成本动因
    private void setCostDriver(DynamicObject workactivity) {
        if (null == workactivity) {
            getModel().setValue("costdriver", null);
            return;
        }
        QFilter workactivityQF = new QFilter("workactivity","=",workactivity.getLong("id"));
        QFilter[] qf = new QFilter[]{workactivityQF, AppIdHelper.getAppIdFilter(this.getView())};
        qf = this.addCommonQF(qf);
        DynamicObject costdriver = QueryServiceHelper.queryOne("cad_costdriver", "id", qf);
        if(null == costdriver){
            this.getView().showTipNotification(ResManager.loadKDString("请先维护作业活动对应的成本动因。", "PlanWorkBillEditPlugin_0", "macc-cad-formplugin"));
            this.getModel().setValue("workactivity",null);
            this.getModel().setValue("costdriver",null);
            return;
        }
        getModel().setValue("costdriver", costdriver.getLong("id"));
    }

    /**
     * 统计计划量
     */
    private void countQty(){
        // Sums entryqty over every grid row into the header qty. For example, rows holding 2.5 and
        // 4 give a qty of 6.5.
        EntryGrid entrygrid = this.getControl("entryentity");
        BigDecimal qty = entrygrid.getSum("entryqty");
        getModel().setValue("qty", qty);
    }

    /**
     * Copies the activity's unit id into baseunit, or clears baseunit when the activity is null.
     */
    private void setBaseUnit(DynamicObject workactivity) {
        if (null == workactivity) {
            getModel().setValue("baseunit", null);
            return;
        }
        Object baseunitId = workactivity.get("unit.id");
        getModel().setValue("baseunit", baseunitId);
    }


    /**
     * Returns a new array holding the given filters plus status = "C" and enable = true. Two
     * filters in give four out, and the input array is left untouched.
     */
    private QFilter[] addCommonQF(QFilter[] qf) {
        List<QFilter> qfList = new ArrayList(10);
        for (QFilter q : qf) qfList.add(q);
        qfList.add(new QFilter("status", "=", "C"));
        qfList.add(new QFilter("enable", "=", true));
        return qfList.toArray(new QFilter[0]);
    }

    /**
     * Each imported bill gets source type NEW and the current application number, the same values
     * a bill created on the form receives.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        sourceData.put("sourcetype", "NEW");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
    }

    // 改变生产组织状态
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }
}
