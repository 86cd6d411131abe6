/*
 * Runs the list page of plan fee collection bills (cad_planfeebill). It hands the selected
 * organisation, cost center, manufacturing org, period and plan scheme to opened bills, and limits
 * the list by the period type of the cached cost account and by the user's permitted manufacturing
 * orgs. Deletion is guarded: bills outside the scheme's start periods are blocked, and bills
 * already used by allocation bills need a confirm. System import caches the cost center ids
 * ("costCenterIdList") and the center-to-manufacturing-org map before the import opens. The import
 * runs as a progress task that stores its result under "responseInfo" for the close callback to
 * show.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.dto.PlanFeeImportReport;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.PlanfeeBillImportHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.planfeealloc.PlanOrgAndCostAccountListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 计划费用归集单-列表
 */
public class PlanFeeBillListPlugin extends PlanOrgAndCostAccountListPlugin {

    /**
     * log
     */
    private Log logger = LogFactory.getLog(PlanFeeBillListPlugin.class);

    /**
     * Operation key used to reload the list after an import or a delete.
     */
    private static final String KEY_REFRESH = "refresh";

    /**
     * Serves both as the delete operation key and as the confirm-box callback id, so
     * confirmCallBack can match the answer to the delete prompt.
     */
    private static final String KEY_DELETE = "delete";

    /**
     * Action id of the close callback attached to the import progress task, matched in
     * closedCallBack.
     */
    private static final String closeBack_importResult = "importResult";

    /**
     * Passes the list's current context to the bill form as custom parameters. Missing ids become
     * empty strings, while costaccount, period and planscheme are copied from the page cache as
     * they stand.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long orgId = getSelectOrgId(ORG_FIELD);
        Long manuorgId = null;
        // The manufacturing org is only read when the accounting org runs in multi-factory mode;
        // otherwise "manuorg" is sent as an empty string.
        if(OrgHelper.isOrgEnableMultiFactory(orgId)) {
            manuorgId = getSelectOrgId("manuorg");
        }

        e.getParameter().setCustomParam("org", orgId == null ? "" : String.valueOf(orgId));


        Long costcenter = getSelectOrgId("costcenter");
        e.getParameter().setCustomParam("costaccount", this.getPageCache().get("costaccount"));
        e.getParameter().setCustomParam("costcenter", costcenter == null ? "" : String.valueOf(costcenter));

        e.getParameter().setCustomParam("manuorg", manuorgId == null ? "" : String.valueOf(manuorgId));
        e.getParameter().setCustomParam("period", this.getPageCache().get("period"));
        e.getParameter().setCustomParam("planscheme", this.getPageCache().get("planscheme"));

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e){
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        // Operations not listed here fall through to the default case and are left to the parent
        // plugin.
        switch (operate.getOperateKey()) {
            case "new":
                checkAddWay(e, "new");
                break;
            case "sysimport":
                checkAddWay(e, "sysimport");
                break;
            case "searchup"://查看源单新增
                ListSelectedRowCollection selectedRows = e.getListSelectedData();
                searchUpOriginalBillNew(selectedRows);
                break;
            case KEY_DELETE:
                deleteTips(e);
                break;
            default:
                break;
        }
    }

    /**
     * Collects every selected bill id and the bill numbers of those already used by an allocation
     * bill. The period check runs first and can cancel the whole delete; only after it passes does
     * the allocation confirm apply. When no selected bill has allocations, the standard delete
     * goes ahead unchanged.
     */
    private void deleteTips(BeforeDoOperationEventArgs e) {
        List<String> pkValues = new ArrayList<>();
        List<String> billNumbers = new ArrayList<>();
        ListSelectedRowCollection selectedRows = e.getListSelectedData();
        for (ListSelectedRow listSelectedRow : selectedRows.getBillListSelectedRowCollection()) {
            String pkValue = listSelectedRow.getPrimaryKeyValue().toString();
            pkValues.add(pkValue);
            boolean b = checkBillExist(pkValue);
            if (b) {
                billNumbers.add(listSelectedRow.getBillNo());
            }
        }

        String schemeId = getPageCache().get("planscheme");
        // Without a cached plan scheme the period check is skipped entirely.
        if (!CadEmptyUtils.isEmpty(schemeId)) {
            List<Long> startPeriodIds = PlanFeeAllocHelper.getPlanStartPeriods(Long.valueOf(schemeId));
            QFilter idQFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            DataSet queryMfg = QueryServiceHelper.queryDataSet("queryMfg", "cad_planfeebill", "id,period", idQFilter.toArray(), null);
            for (Row row : queryMfg) {
                // A single selected bill whose period is not a start period of the scheme blocks
                // the delete of all selected bills; the DataSet is closed before the early return
                // as well as after the loop.
                if (!startPeriodIds.contains(row.getLong("period"))) {
                    e.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("不能删除非启用期间的计划费用归集单", "PlanFeeBillListPlugin_7", "macc-cad-formplugin", new Object[0]));
                    queryMfg.close();
                    return;
                }
            }
            queryMfg.close();
        }

        // Cancels the standard delete and lets the confirm callback do it instead. The ids of all
        // selected bills are cached, not only those with allocations, so a Yes deletes the full
        // selection.
        if (billNumbers.size() > 0) {
            e.setCancel(true);
            //确认框
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_DELETE, this);
            String confirmTip = String.format(ResManager.loadKDString("归集单%s已经生成了分配单，删除需要重新进行费用分配，确认删除？", "PlanFeeBillListPlugin_1", "macc-cad-formplugin", new Object[0]), StringUtils.join(billNumbers, ","));
            getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            this.getPageCache().put("deleteId", SerializationUtils.toJsonString(pkValues));
        }
    }

    /**
     * 判断单据是否已生成分配单
     *
     * @param pkValue
     * @return
     */
    private boolean checkBillExist(String pkValue) {
        // A bill counts as used if any of the three allocation entities lists it as a source bill
        // in srcbillentry. All three exists-queries run even when the first one already matches.
        QFilter filter = new QFilter("srcbillentry.srcbill", "=", Long.parseLong(pkValue));
        boolean auxExists = QueryServiceHelper.exists("cad_planauxprodalloc", filter.toArray());
        boolean nonProExists = QueryServiceHelper.exists("cad_plannonprodalloc", filter.toArray());
        boolean basicExists = QueryServiceHelper.exists("cad_planbasicalloc", filter.toArray());
        return auxExists || nonProExists || basicExists;
    }


    /**
     * 查看源单(新)
     */
    private void searchUpOriginalBillNew(ListSelectedRowCollection selectedRows){
        // Opens one list tab per source bill type, each filtered by link query to the source ids
        // gathered from the selected bills.
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_planfeebill", "srcbilltype,srcbillid", new QFilter[]{idFilter});

        Map<String, Set<String>> billTypeIdsMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects){
            String billId = dynamicObject.getString("srcbillid");
            String billType = dynamicObject.getString("srcbilltype");
            // Bills with a null or empty source id are skipped, so the map stays empty when none
            // of the selection has a source.
            if (!(billId == null || "".equals(billId))){
                // Groups source ids by source bill type; the HashSet removes repeated source ids
                // shared by several selected bills.
                Set<String> billIds = billTypeIdsMap.computeIfAbsent(billType, k -> new HashSet<>(16));
                billIds.add(billId);
            }
        }
        if (CadEmptyUtils.isEmpty(billTypeIdsMap)){
            getView().showTipNotification(ResManager.loadKDString("该计划费用归集没有来源单据。","PlanFeeBillListPlugin_2", "macc-cad-formplugin", new Object[0]));
            return;
        }
        if (!CadEmptyUtils.isEmpty(billTypeIdsMap)){
            Iterator<Map.Entry<String, Set<String>>> iterator = billTypeIdsMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, Set<String>> billTypeEntry = iterator.next();

                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId(billTypeEntry.getKey());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);

                for (String srcBillId : billTypeEntry.getValue()){
                    // One source id field can hold several ids joined by "@", e.g. "101@102" adds
                    // link pk ids 101 and 102 to the same tab.
                    String[] pkIdArr = srcBillId.split("@");
                    for (String pkId : pkIdArr){
                        showParameter.addLinkQueryPkId(Long.parseLong(pkId));
                    }
                }
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * 确认框回调方法
     *
     * @param e 事件参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Handles only the delete prompt and only a Yes answer. It deletes the cached ids through
        // DeleteServiceHelper directly, because the standard operation was cancelled in
        // deleteTips. It then refreshes the list and drops the cache entry. On No the entry stays
        // in place until the next deleteTips overwrites it.
        super.confirmCallBack(e);

        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case KEY_DELETE:
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    String deleteId = this.getPageCache().get("deleteId");
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(deleteId)) {
                        List<String> idList = (List) SerializationUtils.fromJsonString(deleteId, List.class);
                        if (!CollectionUtils.isEmpty(idList)) {
                            MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_planfeebill");
                            DeleteServiceHelper.delete(dt, idList.toArray());
                            OperateOption operateOption = OperateOption.create();
                            this.getView().invokeOperation("refresh", operateOption);
                            this.getPageCache().remove("deleteId");
                        }
                    }
                }
         }
    }

    /**
     * Pins the bill number column; the loop stops at the first column whose toString equals
     * "billno".
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        super.beforeCreateListColumns(e);
        List<IListColumn> listColumns = e.getListColumns();
        Iterator columnIterator = listColumns.iterator();
        while(columnIterator.hasNext()) {
            IListColumn column = (IListColumn) columnIterator.next();
            if (column.toString().equals("billno")) {
                column.setFixed(true);
                break;
            }
        }
    }


    /**
     * Adds conditions only when an accounting org is selected. With a cached cost account, bills
     * are limited to the period type of that account's current period; if no current period type
     * is found, no period condition is added.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Long orgId = getSelectOrgId(ORG_FIELD);
        if (orgId != null) {

            String costAccountId = this.getPageCache().get("costaccount");
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(costAccountId)) {
                DynamicObject currentPeriodType = PeriodHelper.getCurrentPeriodType(Long.parseLong(costAccountId));
                if (currentPeriodType != null) {
                    PeriodHelper.getPeriodItems(Long.parseLong(currentPeriodType.getPkValue().toString()));
                    QFilter periodFilter = new QFilter("period.periodtype", "=", currentPeriodType.getPkValue());
                    e.getQFilters().add(periodFilter);
                }
            } else {
                // No cost account cached: the list is limited to id -1, so only a bill with that
                // id could appear.
                e.getQFilters().add(new QFilter("id", "in", -1));
            }

            // Null means no manufacturing-org condition applies for the current selection.
            QFilter manuOrgQFilter = getManuOrgQFilter();
            if (null != manuOrgQFilter) {
                e.getQFilters().add(manuOrgQFilter);
            }

            //编号倒序排列
            e.setOrderBy("billno desc");
        }
    }

    /**
     * 生成方式校验
     *
     * @param e
     * @param opr
     */
    private void checkAddWay(BeforeDoOperationEventArgs e, String opr) {

        // Only "sysimport" does work here. It fills "costCenterIdList" in the page cache before
        // openImportWin, because importPlanFeeBillBySys later reads that entry. Priority: several
        // multi-selected cost centers, then, when no single cost center is chosen, centers derived
        // from the org setup, and finally the one selected cost center.
        Long orgId = getSelectOrgId(ORG_FIELD);

        Long costCenterId = getSelectOrgId("costcenter");
        String appNum = this.getView().getFormShowParameter().getAppId();

        // 手工新增不做校验
        if ("new".equals(opr)) {

        } else if ("sysimport".equals(opr)) {
            List<Object> costCenterIdList = new ArrayList<>();

            List<Long> costCenters = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get("multiselectcostcenters"), List.class);
            // A multi-selection of one cost center does not take this branch and is handled by the
            // single costcenter path below.
            if (!CadEmptyUtils.isEmpty(costCenters) && costCenters.size() > 1) {
                String costCenterString = SerializationUtils.toJsonString(costCenters);
                this.getPageCache().put("costCenterIdList",costCenterString);
                openImportWin();
                return;
            }

            if (CadEmptyUtils.isEmpty(costCenterId)){
                boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                // In multi-factory mode the cost centers come from their mapping to manufacturing
                // orgs: the chosen org, or all orgs the user may access for this bill and app.
                if (enableMultiFactory){
                    Long manuOrgId = getSelectOrgId("manuorg");
                    List<Long> manuList = new ArrayList<>();
                    if (CadEmptyUtils.isEmpty(manuOrgId)){
                        manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                    } else {
                        manuList.add(manuOrgId);
                    }
                    Set<Long> centerIds = new HashSet<>(16);
                    DynamicObjectCollection dynamicObjects = OrgHelper.getCenterManyByManuOrgIds(orgId, manuList, appNum);
                    if (!dynamicObjects.isEmpty()){
                        Map<Long,Long> centerManuMap = new HashMap<>();
                        for (DynamicObject dynamicObject : dynamicObjects){
                            long centerId = dynamicObject.getLong("costcenterid");
                            centerIds.add(centerId);
                            // 成本中心和生产组织对应关系
                            centerManuMap.put(centerId,dynamicObject.getLong("manuorg"));
                        }
                        // Stored in Map.toString form, e.g. {5=9, 6=9}, which mapStringToMap
                        // parses back inside importPlanFeeBillBySys.
                        this.getPageCache().put("centerManuMap",centerManuMap.toString());
                    }
                    // With no mapped cost center, the import window is not opened at all.
                    if (CadEmptyUtils.isEmpty(centerIds)){
                        getView().showTipNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系!", "PlanFeeBillListPlugin_3", "macc-cad-formplugin", new Object[0]));
                        return;
                    }
                    List<Object> costCenterIds = new ArrayList<>(centerIds);
                    this.getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIds));
                } else {
                    //循环所有成本中心
                    List<QFilter> filters = new ArrayList<>();
                    // Without multi-factory mode, every cost center of the accounting org with
                    // status "C" that is enabled is taken.
                    filters.add(new QFilter("accountorg", "=", orgId));
                    filters.add(new QFilter("status", "=", "C"));
                    filters.add(new QFilter("enable", "=", true));
                    costCenterIdList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filters.toArray(new QFilter[0]), null, -1);
                    // 加一个0空值
                    costCenterIdList.add(0L);
                    this.getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIdList));
                }
                openImportWin();
                return;
            }
            costCenterIdList.add(costCenterId);
            this.getPageCache().put("costCenterIdList", SerializationUtils.toJsonString(costCenterIdList));
            openImportWin();
        }
    }

    /**
     * 打开导入页面
     */
    private void openImportWin() {

        // With no cost account for the org nothing happens. With exactly one, the dialog is
        // skipped and the rows are built from the start-standard-cost setup. With more than one,
        // the user picks in the sca_matallocimport modal, and closedCallBack (action "form")
        // imports the returned rows.
        Long orgId = getSelectOrgId(ORG_FIELD);
        String appNum = this.getView().getFormShowParameter().getAppId();
        DynamicObjectCollection costAccounts = StartCostHelper.getCostAccounts(orgId, true, appNum);
        if (costAccounts == null || costAccounts.isEmpty()) {
            return;
        }
        if (costAccounts.size() == 1) {
            QFilter orgFilter = new QFilter("org", "=", orgId);
            //是否启用
            QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", true);
            //是否期初
            QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
            //entryentity.costaccount.enable
            QFilter enable = new QFilter("entryentity.costaccount.enable", "=", true);
            QFilter enable2 = new QFilter("entryentity.isenabled", "=", true);
            QFilter enable3 = new QFilter("entryentity.isinit", "=", true);
            enable.and(enable2);
            enable.and(enable3);
            QFilter appNumQf = new QFilter("appnum", "=", appNum);
            QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQf};
            DynamicObject[] startStdCosts = BusinessDataServiceHelper.load("sca_startstdcost", "org,entryentity.costaccount,entryentity.isenabled,entryentity.isinit,entryentity.currentperiod", filters);
            // Zero or several matching setup records both end the import silently.
            if (startStdCosts == null || startStdCosts.length != 1) {
                return;
            }
            List<DynamicObject> selectData = new ArrayList<>();
            DynamicObject startStdCost = startStdCosts[0];
            DynamicObject org = startStdCost.getDynamicObject("org");

            DynamicObjectCollection entryEntity = startStdCost.getDynamicObjectCollection("entryentity");
            if (!CadEmptyUtils.isEmpty(entryEntity)) {

                for (DynamicObject entity : entryEntity) {
                    boolean isInit = entity.getBoolean("isinit");
                    boolean isEnabled = entity.getBoolean("isenabled");
                    // Only entries that are both enabled and initial become rows. Each row is
                    // built inside a new sca_matallocimport object, so it has the same
                    // costaccount/currentperiod/org fields as the rows the dialog returns.
                    if (isEnabled && isInit) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sca_matallocimport");
                        DynamicObjectCollection costaccountlist = dynamicObject.getDynamicObjectCollection("costaccountlist");
                        DynamicObject entry = costaccountlist.addNew();
                        DynamicObject costaccount = entity.getDynamicObject("costaccount");
                        DynamicObject currentPeriod = costaccount == null ? null : PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
                        if (CadEmptyUtils.isEmpty(currentPeriod) || CadEmptyUtils.isEmpty(costaccount)) {
                            continue;
                        }
                        entry.set("costaccount", costaccount);
                        entry.set("currentperiod", PeriodHelper.getCurrentPeriod(costaccount.getLong("id")));
                        entry.set("org", org);
                        selectData.add(entry);

                    }
                }
                if (!selectData.isEmpty()) {
                    importPlanFeeBillBySys(selectData);
                }
            }
        } else {
            // The manufacturing org passed to the dialog is taken from the page cache as a string;
            // the org goes in as a one-element list.
            String manuorgId = this.getPageCache().get("manuorg");
            List<Object> orgIdList = new ArrayList<>(10);
            orgIdList.add(orgId);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("sca_matallocimport");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("org", orgIdList);
            fsp.setCustomParam("manuorg",manuorgId);

            fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "form"));
            this.getView().showForm(fsp);
        }

    }

    /**
     * 弹窗回调
     *
     * @param e 事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Hides the loading mask before handling either callback.
        super.closedCallBack(e);
        this.getView().hideLoading();
        String actionId = e.getActionId();
        switch (actionId) {
            case "form":
                List<DynamicObject> selectData = (List<DynamicObject>) e.getReturnData();
                // The dialog closed without a selection, so no import is started.
                if (selectData == null || selectData.size() == 0) {
                    return;
                }
                importPlanFeeBillBySys(selectData);
                this.getView().invokeOperation("refresh");
                break;
            case closeBack_importResult:
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // Nothing to report when the progress task stored no result.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                ExecuteResult executeResult = (ExecuteResult) SerializationUtils.fromJsonString(responseInfoStr, ExecuteResult.class);
                String submitTip = executeResult.getSubmitTip();
                String aduitTip = executeResult.getAduitTip();
                // Without submit or audit tips the result's own notification is shown and the list
                // refreshes only on success. Otherwise the success text, a line break and both
                // tips are shown in one message, and the list refreshes in either case.
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(submitTip) && kd.bos.dataentity.utils.StringUtils.isEmpty(aduitTip)) {
                    executeResult.showNotificationSample(this.getView());
                    if (executeResult.isSuccess()) {
                        this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                    }
                } else {
                    StringBuilder tip = new StringBuilder();
                    String successTip = (String) executeResult.getSuccessInfo().get("Success");
                    tip.append(successTip).append("\r\n").append(submitTip).append(aduitTip);
                    this.getView().showMessage(tip.toString());
                    this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                }
                break;
        }
    }

    /**
     * 引入计划费用归集单
     *
     * @param selectData
     */
    private void importPlanFeeBillBySys(List<DynamicObject> selectData) {
        // Builds the import parameters. Each cost account id maps as a string to its current
        // period id, or 0 when missing; e.g. account 1001 with period 2002 gives "1001"→2002. The
        // org comes from the first row, so callers must pass a non-empty list; both callers check
        // this.
        Map<String, Object> paramMap = new HashMap<>(16);
        Set<Long> costAccountSet = new HashSet<>(16);
        for (DynamicObject selectRow : selectData) {
            DynamicObject costaccount = selectRow.getDynamicObject("costaccount");
            costAccountSet.add(costaccount.getLong("id"));
            paramMap.put(String.valueOf(costaccount.getLong("id")), selectRow.getDynamicObject("currentperiod") == null ? 0L : selectRow.getDynamicObject("currentperiod").getLong("id"));
        }

        DynamicObject selectRow = selectData.get(0);
        Long orgId = selectRow.getDynamicObject("org").getLong("id");
        Long manuorgId = getSelectOrgId("manuorg");
        // A missing manufacturing org is passed as 0.
        if (CadEmptyUtils.isEmpty(manuorgId)){
            manuorgId = 0L;
        }
        paramMap.put("manuorg",manuorgId);

        String costCenterIdListStr = this.getPageCache().get("costCenterIdList");
        List<Object> costCenterIdList = (List<Object>) SerializationUtils.fromJsonString(costCenterIdListStr, List.class);
        IFormView view = this.getView();
        // 当前核算组织下规则下成本中心ids
        Set<Long> dyDataRuleCostCenterIds = ImportServiceHelper.getDyDataRuleCostCenter(RequestContext.get().getCurrUserId(), view.getFormShowParameter().getAppId(), "cad_planfeebill", "4730fc9f000003ae", Collections.singletonList(orgId));
        // When the data rule yields cost centers, ids outside it are removed from the cached list.
        // For example, [11, 12, 0] with rule {11} becomes [11]. An empty rule result leaves the
        // list as is.
        if (!CadEmptyUtils.isEmpty(dyDataRuleCostCenterIds)) {
            List<Object> notInDataRules = new ArrayList<>(10);
            costCenterIdList.forEach(costCenterItem -> {
                if (!dyDataRuleCostCenterIds.contains(Long.parseLong(costCenterItem.toString()))) {
                    notInDataRules.add(costCenterItem);
                }
            });
            if (!CadEmptyUtils.isEmpty(costCenterIdList)) {
                costCenterIdList.removeAll(notInDataRules);
            }
        }
        paramMap.put("appnum", view.getFormShowParameter().getAppId());
        PlanFeeImportReport report = initializeReport(orgId, view.getFormShowParameter().getAppId());
        String centerManuMapString = this.getPageCache().get("centerManuMap");
        // The map is only present when checkAddWay ran the multi-factory branch.
        if (centerManuMapString != null){
            Map<Long, Long> centerManuMap = mapStringToMap(centerManuMapString);
            paramMap.put("centerManuMap",centerManuMap);
        }
        paramMap.put("report", report);
        // A fresh id per run keeps this import's progress parameters apart; they are cleared in
        // the finally block whether or not the import threw.
        String progressId = UUID.randomUUID().toString();

        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "PlanFeeBillListPlugin_6", "macc-cad-formplugin", new Object[0]), () -> {
            ExecuteResult executeResult = new ExecuteResult();
            try {
                // On an exception the error goes to the progress display and the default
                // ExecuteResult is stored, which closedCallBack then reads from "responseInfo".
                executeResult = PlanfeeBillImportHelper.importPlanFeeBillBySys(orgId, costAccountSet, costCenterIdList, paramMap, progressId);
            } catch (Exception e) {
                ProgressHelper.showError(progressId, e.getMessage());
            } finally {
                ProgressHelper.clearProgressParam(progressId);
            }
            String responseInfoStr = SerializationUtils.toJsonString(executeResult);
            this.getPageCache().put("responseInfo", responseInfoStr);
        }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
        // Refreshes right after the task is started; closedCallBack refreshes again once the
        // import result arrives.
        view.invokeOperation(KEY_REFRESH);


    }

    /**
     * @param periodComboItems
     * @param caption
     * @param period
     * @description 添加期间下拉项
     */
    private void addItem(List<ComboItem> periodComboItems, String caption, DynamicObject period) {
        // Adds a period option whose value is the period id as a string; a null period or an empty
        // caption adds nothing.
        if (null == period || kd.bos.util.StringUtils.isEmpty(caption)) {
            return;
        }

        ComboItem item = new ComboItem();
        String periodId = period.getString("id");
        item.setCaption(new LocaleString(caption));
        item.setValue(periodId);
        periodComboItems.add(item);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Maps each bd_period id to its end date formatted as yyyy-MM-dd. Returns null, not an empty
     * map, when no period exists.
     */
    public Map<Long, String> getPeriodLastDate() {
        Map<Long, String> date = new HashMap<>(100);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,enddate", new QFilter[0]);
        if (periods.size() == 0) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Iterator periodIterator = periods.iterator();

        while (periodIterator.hasNext()) {
            DynamicObject period = (DynamicObject) periodIterator.next();
            Date endDate = period.getDate("enddate");
            String format = formatter.format(endDate);
            date.put(period.getLong("id"), format);
        }
        return date;
    }

    /**
     * Applies only when no manufacturing org is cached and the selected org is in multi-factory
     * mode. In every other case it returns null and adds no condition.
     */
    @Override
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;

        String manuOrgId = this.getPageCache().get("manuorg");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(manuOrgId)) {
            Long orgId = getSelectOrgId(ORG_FIELD);
            boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
            if (enableMultiFactory && !CadEmptyUtils.isEmpty(orgId)) {
                List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                    // Adding 0 keeps bills without a manufacturing org visible next to those of
                    // the permitted orgs.
                    userHasPermProOrgsByAccOrg.add(0L);
                    manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                } else {
                    // 补空字段
                    manuOrgQf = new QFilter("manuorg", "=", 0L);
                }
            }
        }
        return manuOrgQf;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * 初始化报告对象
     *
     * @param orgId
     * @return
     */
    private PlanFeeImportReport initializeReport(Long orgId, String appNum) {
        // Creates the import report with the current user, the current server time, a generated
        // numeric id and a generated string bill number.
        PlanFeeImportReport report = new PlanFeeImportReport();
        report.setCreator(RequestContext.get().getCurrUserId());
        report.setCreateTime(TimeServiceHelper.now());
        report.setId(ID.genLongId());
        report.setBillNo(ID.genStringId());
        report.setOrgId(orgId);
        report.setAppNum(appNum);
        return report;
    }


    /**
     * Only the "colreport" toolbar item is handled here; other keys are left to the parent.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "colreport":
                viewColReport();
                break;
        }
    }


    private void viewColReport() {
    }

    /**
     * Parses the Map.toString form written in checkAddWay. It strips the braces, splits on commas
     * and then on "=", and trims both sides. For example, "{5=9, 6=9}" gives {5→9, 6→9}. The
     * cached string always comes from a non-empty map.
     */
    public Map<Long,Long> mapStringToMap(String str){
        str = str.substring(1,str.length() - 1);
        String[] strs = str.split(",");
        Map<Long, Long> map = new HashMap<>(16);
        for (String string : strs){
            String key = string.split("=")[0];
            String value = string.split("=")[1];

            String key1 = key.trim();
            String value1 = value.trim();
            map.put(Long.parseLong(key1), Long.parseLong(value1));
        }
        return map;
    }

}
