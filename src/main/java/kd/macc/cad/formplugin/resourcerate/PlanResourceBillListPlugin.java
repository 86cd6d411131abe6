/*
 * Backs the list page of planning resource bills (entity cad_planresource). It passes the list's
 * accounting org, cost account, manufacturing org, cost center, period and plan scheme to any bill
 * form it opens. It also filters and sorts the list, blocks creation and import while no
 * accounting org is available, and routes toolbar clicks. System import checks the selections kept
 * in the page cache, works out the cost centers and manufacturing orgs, and checks rules and
 * collection configs. It then runs a business service under a progress dialog. The service's reply
 * is saved as JSON under the page cache key responseInfo, so closedCallBack and later
 * confirmCallBack can only act after importSysDataToBill has stored it.
 */
package kd.macc.cad.formplugin.resourcerate;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.macc.cad.formplugin.planfeealloc.PlanOrgAndCostAccountListPlugin;

/**
 * getSelectOrgId, ORG_FIELD, getORGComboItemList and getCostCenterComboItemListBy are used here
 * but not declared in this class, so they come from the parent list plugin.
 */
public class PlanResourceBillListPlugin extends PlanOrgAndCostAccountListPlugin {

    /**
     * Action id given to the import progress dialog's CloseCallBack; closedCallBack matches it to
     * know the dialog belongs to a system import.
     */
    private static final String IMPORT_RESULT = "importResult";
    /**
     * Serves both as the key read by getSelectOrgId and as the custom parameter name handed to the
     * opened bill form.
     */
    protected static final String MANUORG = "manuorg";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long orgId = getSelectOrgId(ORG_FIELD);
        // The manufacturing org is only read when the accounting org runs multiple factories;
        // otherwise it stays null and the bill form receives an empty string.
        Long manuorgId = null;
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
            manuorgId = getSelectOrgId(MANUORG);
        }
        Long costcenter = getSelectOrgId("costcenter");

        // Null org ids become empty strings so every key is always set, while costaccount, period
        // and planscheme are passed as the raw page cache strings.
        e.getParameter().setCustomParam("org", orgId == null ? "" : String.valueOf(orgId));
        e.getParameter().setCustomParam("costaccount", getPageCache().get("costaccount"));
        e.getParameter().setCustomParam(MANUORG, manuorgId == null ? "" : String.valueOf(manuorgId));
        e.getParameter().setCustomParam("costcenter", costcenter == null ? "" : String.valueOf(costcenter));
        e.getParameter().setCustomParam( "period", getPageCache().get("period"));
        e.getParameter().setCustomParam("planscheme", getPageCache().get("planscheme"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent filters are applied first; the manufacturing org filter and the date and bill
        // number ordering are only added once an accounting org is selected.
        super.setFilter(e);
        Long orgId = getSelectOrgId(ORG_FIELD);
        if (!CadEmptyUtils.isEmpty(orgId)) {
            QFilter manuOrgQFilter = getManuOrgQFilter();
            if (manuOrgQFilter != null) {
                // 设置生产组织过滤
                e.getQFilters().add(manuOrgQFilter);
            }
            // 按业务日期、单据号倒序排序
            e.setOrderBy("bizdate desc,billno desc");
        }
        // The app id filter is added whether or not an accounting org is selected.
        e.getQFilters().add(AppIdHelper.getAppIdFilter(getView()));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Only filled for the creation and import items below; any other key leaves it empty and
        // the click goes through.
        List<ComboItem> orgComboItemList = new ArrayList<>(16);

        // For new, data import and both system import items the click is cancelled when no
        // accounting org combo items exist, so itemClick never runs for these keys in that case.
        if ("tblnew".equals(key)
                || "importdata".equals(key)
                || "sysimport".equals(key)
                || "sysimportcover".equals(key)) {
            orgComboItemList = getORGComboItemList();
            if (CadEmptyUtils.isEmpty(orgComboItemList)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("不能新增。核算组织为空",
                        "PlanResourceBillListPlugin_0", "macc-cad-formplugin")));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        // The parent handles its own keys first; keys not listed in the switch fall through with
        // no action here.
        super.itemClick(e);
        String key = e.getItemKey();
        switch (key) {
            case "sysimport":
                importSysDataToBill();
                break;
            case "searchup":
                searchUpBill();
                break;
            case "colreport":
                viewColReport();
                break;
            case "searchconfig":
                searchConfig();
                break;
        }
    }

    private void searchConfig() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // With no row selected the lookup of import configs is skipped without any message.
        if(rows.size() == 0){
            return;
        }
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "cad_planresource", this.getView());
    }

    private void viewColReport() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);
        String acctOrgId = String.valueOf(getSelectOrgId(ORG_FIELD));

        // The collection report list gets the current app id, the selected accounting org and the
        // plan resource collect object, so it can show reports for this bill type.
        listShowParameter.setCustomParam("appnum", getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org", acctOrgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.PLAN_RESOURCE.getObj());
        listShowParameter.setCaption(ResManager.loadKDString("计划资源归集报告", "PlanResourceBillListPlugin_13", "macc-cad-formplugin"));
        getView().showForm(listShowParameter);
    }

    private void searchUpBill() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Nothing happens when no row is selected; otherwise the source bill ids of the selected
        // bills are grouped by source bill type.
        if (rows.size() > 0) {
            Object[] primaryKeys = rows.getPrimaryKeyValues();
            Map<String, List<Object>> probillEntryIdMap = getProbillEntryIds(primaryKeys);
            if (CadEmptyUtils.isEmpty(probillEntryIdMap)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选择的记录没有来源单据号。", "PlanResourceBillListPlugin_3", "macc-cad-formplugin"));
                return;
            }
            for (Map.Entry<String, List<Object>> probill : probillEntryIdMap.entrySet()) {
                String source = probill.getKey();
                switch (source) {
                    // Source type "0" is skipped; each other type opens its own source bill or
                    // list, one call per type, carrying that type's ids.
                    case "0":
                        break;
                    default:
                        SrcBillShowerUtils.showSearchUpBillOrList(this.getView(), source, probill.getValue(), null);
                        break;
                }
            }
        }
    }

    /**
     * Queries id, srcbillid and srcbilltype for the given ids and groups non-empty source bill ids
     * by source type. Example: rows with (srcbillid 100, type A), (101, A) and (200, B) give {A:
     * [100, 101], B: [200]}. Repeated source ids are kept, and an empty query returns an empty
     * map.
     */
    private static Map<String, List<Object>> getProbillEntryIds(Object[] objIds) {
        Map<String, List<Object>> probillEntryIdMap = new HashMap<>(10);
        QFilter filter = new QFilter("id", "in", objIds);
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_planresource", "id,srcbillid,srcbilltype", new QFilter[]{filter});
        if (CadEmptyUtils.isEmpty(rows)) {
            return probillEntryIdMap;
        }
        for (DynamicObject row : rows) {
            Long srcBillId = row.getLong("srcbillid");
            String srcBillType = row.getString("srcbilltype");
            if (CadEmptyUtils.isEmpty(srcBillId)) {
                continue;
            }

            // The list for a type is created on first use, so a type only appears in the map if at
            // least one of its rows has a source bill id.
            probillEntryIdMap.computeIfAbsent(srcBillType, p -> new ArrayList<>(10)).add(row.getLong("srcbillid"));
        }
        return probillEntryIdMap;
    }

    /**
     * Checks run in a fixed order: org, cost account, cost center resolution, plan scheme, plan
     * period state, object rules and then collection configs. The first failure shows a
     * notification and stops before any service call.
     */
    private void importSysDataToBill() {

        Long orgId = getSelectOrgId(ORG_FIELD);
        String costAccountId = getPageCache().get("costaccount");
        Long manuOrgId = getSelectOrgId(MANUORG);
        String costCenterId = getPageCache().get("costcenter");
        String planSchemeId = getPageCache().get("planscheme");
        List<Long> costCenters = new ArrayList<>(10);

        if (CadEmptyUtils.isEmpty(orgId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PlanResourceBillListPlugin_4", "macc-cad-formplugin"));
            return;
        }
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanResourceBillListPlugin_11", "macc-cad-formplugin"));
            return;
        }
        Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        List<Long> manuOrgs = new ArrayList<>(10);
        // Multi-factory with no manufacturing org chosen takes every production org the user has
        // permission for under the accounting org. Multi-factory with one chosen takes just that
        // one. A single-factory org leaves the list empty.
        if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(manuOrgId)) {
            List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, getBillEntityId(), getView().getFormShowParameter().getAppId());
            manuOrgs.addAll(userHasPermManuOrgs);
        }
        else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(manuOrgId)) {
            manuOrgs.add(manuOrgId);
        }
        String multiselectcostcenters = getPageCache().get("multiselectcostcenters");
        List<Long> costCenterMultiSelect = null;
        List<Long> costCenterSelect = null;
        // Both cost center cache values are JSON arrays and are only parsed when non-empty.
        if (!StringUtils.isEmpty(multiselectcostcenters)){
            costCenterMultiSelect = SerializationUtils.fromJsonString(multiselectcostcenters,List.class);
        }
        if (!StringUtils.isEmpty(costCenterId)){
            costCenterSelect = SerializationUtils.fromJsonString(costCenterId,List.class);
        }

        // The multi-select list wins only when it holds more than one entry. For example, multi
        // [5] with single [7] uses [7], while multi [5, 6] uses [5, 6]. With neither, every cost
        // center in the org's combo list is taken.
        if (costCenterMultiSelect != null && costCenterMultiSelect.size() > 1){
            costCenters.addAll(costCenterMultiSelect);
        } else if (!CadEmptyUtils.isEmpty(costCenterSelect)){
            costCenters.addAll(costCenterSelect);
        } else {
            List<ComboItem> comboItems = getCostCenterComboItemListBy(orgId + "");
            if(!CadEmptyUtils.isEmpty(comboItems)){
                comboItems.forEach(p -> costCenters.add(Long.parseLong(p.getValue())));
            }
            // This check only applies in the fallback branch: a multi-factory org with no cost
            // center combo items is an error, while a single-factory org goes on with an empty
            // cost center list.
            boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
            if(isEnableMultiFactory && CadEmptyUtils.isEmpty(comboItems)){
               getView().showErrorNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系!", "PlanResourceBillListPlugin_5", "macc-cad-formplugin"));
                return;
            }
        }
        if (CadEmptyUtils.isEmpty(planSchemeId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择计划方案。", "PlanResourceBillListPlugin_12", "macc-cad-formplugin"));
            return;
        }
        // Parsing happens after the empty check, so planSchemeId is known to be non-empty here;
        // any error text returned stops the import.
        String errorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(Long.parseLong(planSchemeId));
        if (!CadEmptyUtils.isEmpty(errorMsg)) {
            getView().showTipNotification(errorMsg);
            return;
        }
        // Sets.newHashSet drops duplicate cost centers before the user's data rules narrow them to
        // the ones allowed for this entity and app.
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(RequestContext.get().getCurrUserId(), Collections.singletonList(orgId), Sets.newHashSet(costCenters), "cad_planresource", getView().getFormShowParameter().getAppId());
        Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(orgId, enableCostCenters);  // 获取所有成本核算对象规则
        if (CadEmptyUtils.isEmpty(objRules)) {
            getView().showTipNotification(ResManager.loadKDString("没有可用的成本核算对象规则。", "PlanResourceBillListPlugin_6", "macc-cad-formplugin"));
            return;
        }

        // Collection configs are only checked when the collection config scheme is switched on;
        // the list is used purely as a gate and is not passed to the service.
        if (ImportServiceHelper.isStartCollConfigScheme()) {
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(orgId, enableCostCenters, objRules);  // 获取核算维度id
            List<DynamicObject> collConfigs = ImportServiceHelper.getCollConfigs(orgId, Long.parseLong(costAccountId), calDimensionIds, "cad_planresource", getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(collConfigs)) {
                getView().showTipNotification(ResManager.loadKDString("没有可用的计划资源归集方案。", "PlanResourceBillListPlugin_14", "macc-cad-formplugin"));
                return;
            }
        }

        // The same random id ties the progress dialog to the service call, so the service can
        // report progress and errors against it.
        String progressId = UUID.randomUUID().toString();
        ProgressHelper.excute(getView(), progressId, ResManager.loadKDString("引入数据", "PlanResourceBillListPlugin_8", "macc-cad-formplugin"), () -> {
            Map<String, String> responseInfo = new HashMap<>(2);
            try {
                // The reply map is read later by key: type, msg and colReportId.
                responseInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService(
                        "macc",
                        "cad",
                        "PlanResourceService",
                        "importPlanResource",
                        new Object[]{orgId, Long.parseLong(costAccountId), Long.parseLong(planSchemeId), enableCostCenters, manuOrgs, getView().getFormShowParameter().getAppId(), progressId}
                        );
            } catch (NumberFormatException e) {
                // Only NumberFormatException is caught here; its text is saved as an error entry
                // in the reply and shown on the progress dialog.
                MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("引入失败：%s", "PlanResourceBillListPlugin_9", "macc-cad-formplugin"), e.toString()), responseInfo);
                ProgressHelper.showError(progressId, e.getMessage());
            }

            // The reply is cached even when empty, because the task's result only reaches the page
            // through this page cache entry.
            String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
            this.getPageCache().put("responseInfo", responseInfoStr);
        }, new CloseCallBack(this.getClass().getName(), IMPORT_RESULT));
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The loading mask is hidden for every closed callback, before the action id is checked.
        this.getView().hideLoading();
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case IMPORT_RESULT:
                BillList billList = this.getControl("billlistap");
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // With no cached reply there is nothing to show, so the list is not refreshed
                // either.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                // A confirm-type reply refreshes the list and then asks OK/Cancel under callback
                // id showReport; any other reply is shown and the list refreshed by MsgUtils.
                if ("confirm".equals(responseInfo.get("type"))) {
                    billList.refresh();
                    getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showReport", this));
                } else {
                    MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes answer acts; the report id comes from the same cached reply the import
        // stored.
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case "showReport":
                    String responseInfoStr = this.getPageCache().get("responseInfo");
                    if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                        return;
                    }
                    Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                    showColReport(responseInfo.get("colReportId"));
                    break;
            }
        }
    }

    /**
     * Opens the single collection report bill for the given id in a new main tab, with the same
     * caption as the report list.
     */
    private void showColReport(String colReportId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("计划资源归集报告", "PlanResourceBillListPlugin_13", "macc-cad-formplugin"));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(billShowParameter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Set<String> hiddenKeys = new HashSet<>(3);
        List<IListColumn> listColumns = args.getListColumns();
        // Columns are matched by their toString value; cost center and manufacturing org number
        // and name, bill number and resource name stay fixed when the list scrolls sideways.
        for (IListColumn column : listColumns) {
            switch (column.toString()) {
                case "costcenter.number":
                    column.setFixed(true);
                break;
                case "costcenter.name":
                    column.setFixed(true);
                break;
                case "manuorg.number":
                    column.setFixed(true);
                break;
                case "manuorg.name":
                    column.setFixed(true);
                break;
                case "billno":
                    column.setFixed(true);
                break;
                case "resource.name":
                    column.setFixed(true);
                break;
            }
        }
        if (!CadEmptyUtils.isEmpty(hiddenKeys)) {
            ListViewUtils.hiddenListColumn(args, hiddenKeys);
        }
    }
}
