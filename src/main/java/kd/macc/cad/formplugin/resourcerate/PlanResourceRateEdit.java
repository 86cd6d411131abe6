/*
 * Drives the edit form of a rate bill. On opening, a new bill takes its accounting org, cost
 * centre, cost book, app number and manufacturing org from custom parameters passed in by the
 * list. The org and cost book are then locked, and the bill number is locked outside new mode. The
 * manufacturing org field is shown and enabled only when the accounting org runs multiple
 * factories. Changing the org can auto-fill the cost book, and changing the cost book fills the
 * currency and re-checks the manufacturing org. Lookup listeners registered at setup narrow the
 * cost centre, cost book, manufacturing org and expense item selectors.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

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
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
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
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PlanResourceRateEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private Log logger = LogFactory.getLog(PlanResourceRateEdit.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the lookup filters here puts them in place before the user can open any of
        // these selectors.
        initFilter();
    }

    @Override
    public void beforeBindData(EventObject e) {

    }

    @Override
    public void afterBindData(EventObject e) {
        Long id = (Long) this.getModel().getValue("id");

        // Runs before the new-bill branch, so a new bill first checks multi-factory against
        // whatever org the model already holds. initByListData may then replace that org and set
        // visibility again.
        this.setManuOrg();

        logger.info("MfgfeeBillEditPlugin afterBindData id=>{}", id);
        boolean flag = false;
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        // Only a new bill copies its header values from the parameters the list passed in; edit
        // and view keep the stored values.
        if (OperationStatus.ADDNEW.equals(operationStatus))
            this.initByListData();

        // Clears the dirty flag after the setValue calls above, so values filled in during binding
        // are not treated as user edits.
        this.getModel().setDataChanged(false);

        /* #region 锁定属性 */

        // 核算组织、成本账簿
        this.getView().setEnable(false, "org");
        this.getView().setEnable(false, "costaccount");

        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(status)) {
            // 编辑/查看页面，方案编号不能修改
            getView().setEnable(false, "billno");
        }
        /* #endregion */
    }

    /**
     * Re-enables the header group only when the operate parameter is new or copy. A blank or any
     * other value leaves the current enablement untouched.
     */
    private void setBillEnable() {
        Object operate = this.getView().getFormShowParameter().getCustomParam("operate");

        if (StringUtils.isNotBlank(operate) && (StringUtils.equals("new", operate.toString()) || StringUtils.equals("copy", operate.toString()))) {
            setEnable(true);
        } else {
            return;
        }
    }

    /**
     * Switches these six header fields together; org and billno are locked separately in
     * afterBindData and are not part of this group.
     */
    private void setEnable(boolean flag) {
        this.getView().setEnable(flag, "costaccount");
        this.getView().setEnable(flag, "manuorg");
        this.getView().setEnable(flag, "period");
        this.getView().setEnable(flag, "costcenter");
        this.getView().setEnable(flag, "expenseitem");
        this.getView().setEnable(flag, "currency");
    }

    /**
     * 从单据列表带入数据
     */
    private void initByListData() {
        IDataModel model = this.getModel();
        FormShowParameter fsp = getView().getFormShowParameter();
        // 核算组织
        String orgId = (String) fsp.getCustomParam("accountorgId");
        // Precondition: when accountorgId is empty, the model must already hold an org, because
        // its id is read directly for the multi-factory check below.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            model.setValue("org", orgId);
        } else {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            orgId = String.valueOf(org.getLong("id"));
        }

        // 成本中心
        String costCenterId = (String) fsp.getCustomParam("costCenterId");
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            model.setValue("costcenter", costCenterId);
        }
        // 成本账簿
        String costAccountId = (String) fsp.getCustomParam("costaccountId");
        logger.info("initByListData costAccountId ==>{}", costAccountId);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            model.setValue("costaccount", costAccountId);
        }

        // 制造组织
        model.setValue("appnum",getView().getFormShowParameter().getAppId());
        // orgId must parse as a long. The resulting flag decides both whether the passed manuorg
        // is accepted and whether the field is visible.
        boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));

        String manuOrg = (String) fsp.getCustomParam("manuorg");
        // A passed manuorg is kept only for a multi-factory org; otherwise the field is cleared so
        // that a hidden field holds no value. For example, manuorg "100" with multi-factory off
        // ends with manuorg null and the field hidden.
        if (!CadEmptyUtils.isEmpty(manuOrg) && enableMultiFactory) {
            model.setValue("manuorg", manuOrg);
        } else {
            model.setValue("manuorg", null);
        }
        this.getView().setVisible(enableMultiFactory, "manuorg");

    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only org and costaccount changes are handled here; changes to any other field fall
        // through the switch.
        switch (proName) {
            case "org":
                DynamicObject dataEntity = getModel().getDataEntity();
                DynamicObject org = dataEntity.getDynamicObject("org");
                if (org != null) {
                    // Clearing the org leaves the cost book as it was. Choosing an org may set
                    // costaccount through the model, which raises that field's own change and
                    // reaches the costaccount case below.
                    setCostAccount(org.getLong("id"));
                }
                break;
            case "costaccount":
                // 设置核算币别
                setCurrency();
                this.setManuOrg();
                break;
        }
    }

    /**
     * Enable and visible both follow the same multi-factory flag, whereas initByListData sets only
     * visibility.
     */
    public void setManuOrg() {
        // 按核算组织是否启用多工厂控制制造组织的可用与可见
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        this.getView().setEnable(enableMulFactory, "manuorg");
        this.getView().setVisible(enableMulFactory,"manuorg");
    }

    /**
     * 设置成本账簿（仅有一个时自动带出）
     * @param orgId 核算组织
     */
    private void setCostAccount(long orgId) {
        DynamicObjectCollection costaccounts = this.getCostaccount(orgId);
        // Auto-fill happens only when there is exactly one match. Zero or several books leave the
        // choice to the user; for example, two standard-cost books give a size of 2 and nothing is
        // set.
        if (costaccounts == null || costaccounts.size() == 0 || costaccounts.size() > 1) {
            return;
        }

        DynamicObject costaccount = (DynamicObject) costaccounts.get(0);
        this.getModel().setValue("costaccount", costaccount.getLong("id"));
    }

    /**
     * 获取启用标准成本的成本账簿，按编码排序
     * @param orgId 核算组织
     * @return 成本账簿
     */
    private DynamicObjectCollection getCostaccount(Long orgId) {
        // 核算组织
        QFilter accountOrgQF = new QFilter("calorg", "=", orgId);
        // 启用标准成本
        QFilter enableStdtQF = new QFilter("enablestandardcost", "=", Boolean.TRUE);
        // 排序规则
        String orderby = "enablestandardcost DESC, number ASC";

        // The two filters are combined, so only this org's books with standard cost enabled are
        // returned, ordered by the standard-cost flag and then by number in ascending order.
        return QueryServiceHelper.query(
                "cal_bd_costaccount",
                "id, name",
                new QFilter[]{accountOrgQF, enableStdtQF},
                orderby
        );
    }

    /**
     * 设置核算币别
     */
    private void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null)
            return;

        // Reads the currency through the book's calculation policy using a dotted path. It is
        // aliased as currency so it can be read back by that name.
        DynamicObject result = QueryServiceHelper.queryOne(
                "cal_bd_costaccount",
                "calpolicy.currency AS currency",
                new QFilter[]{new QFilter("id", "=", costAccount.get("id"))});
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);

        //设置默认值
        Map<String, Object> sourceData = e.getSourceData();
        // Imported rows are stamped with source type IMP and the current app number, so they carry
        // an appnum just as bills created on screen do in initByListData.
        sourceData.put("sourcetype", "IMP");
        sourceData.put("appnum", AppIdHelper.getCurAppNum(this.getView()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();

        FormShowParameter fsp = this.getView().getFormShowParameter();
        // new and copy write their key into the operate parameter before calling setBillEnable,
        // which reads that parameter back. Reversing the order would leave the header fields
        // disabled. searchup and save need no preparation.
        switch (operateKey) {
            case "new":
                fsp.setCustomParam("operate", "new");
                this.setBillEnable();
                break;
            case "copy":
                fsp.setCustomParam("operate", "copy");
                this.setBillEnable();
                break;
            case "searchup":
                break;
            case "save":
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "delete":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("afterconfirm", "true");
                }
                break;
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {

    }

    /**
     * Uses the entity type name of the bound model as the bill key when asking which manufacturing
     * orgs the user has permission for.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * Each listener adds QFilters to the lookup's own filter list, so they combine with any
     * filters already configured on that list.
     */
    private void initFilter() {
        BasedataEdit costCenterInput = (BasedataEdit) this.getControl("costcenter");
        costCenterInput.addBeforeF7SelectListener(evt -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            List<QFilter> qFilters = this.getInputQFilters(evt);
            if (CadEmptyUtils.isEmpty(org)) {
                // Without an org, the cost centre list is restricted to id -1 instead of by
                // accounting org, and the listener stops there.
                qFilters.add(new QFilter("id", "=", Long.valueOf(-1L)));
                return;
            }
            // 成本中心的核算组织=当前核算组织
            QFilter orgQf = new QFilter("accountorg", "=", org.getLong("id"));
            qFilters.add(orgQf);
        });

        BasedataEdit costaccountInput = (BasedataEdit) this.getControl("costaccount");
        costaccountInput.addBeforeF7SelectListener(evt -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            List<QFilter> qFilters = this.getInputQFilters(evt);
            if (CadEmptyUtils.isEmpty(org)) {
                qFilters.add(new QFilter("id", "=", Long.valueOf(-1L)));
                return;
            }
            // Unlike getCostaccount, this lookup relies on StartCostHelper to decide which books
            // count as enabled for this org and the form's app id.
            QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(org.getLong("id"), this.getView().getFormShowParameter().getAppId());
            qFilters.add(enabledCostAccountIdsFilter);
        });

        BasedataEdit manuOrg = (BasedataEdit) this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            Long org = this.getModel().getDataEntity().getLong("org.id");
            // Unlike the other lookups, a missing org here cancels opening with a tip instead of
            // narrowing the list.
            if (CadEmptyUtils.isEmpty(org)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。","PlanResourceRateEdit_1","macc-cad-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Offers only the orgs the helper reports as permitted for this user, under the
            // accounting org, this bill's entity name and the current app number.
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
            filters.add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        });

        BasedataEdit expenseItem = (BasedataEdit) this.getControl("expenseitem");
        expenseItem.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = this.getInputQFilters(evt);
            // Expense items are limited to leaf nodes whatever org is selected.
            qFilters.add(new QFilter("isleaf", "=", Boolean.TRUE));
        });
    }

    /**
     * Assumes the event's show parameter is a ListShowParameter; callers add to the returned list
     * to narrow the lookup.
     */
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        return qFilters;
    }
}
