/*
 * Drives the list of plan custom cost-driver values (entity "cad_plancostdriver"), on top of a
 * parent list plugin that supplies the accounting-org and cost-account selection. It limits the
 * list to the current app, passes the selected filters into newly opened bills, and after binding
 * rewrites quantity cells as plain decimals. The in-system import resolves cost centers, object
 * rules, collection configs and factories, then runs in a progress task that stores a JSON result
 * in the page cache under "responseInfo". The "importResult" close callback reads that result to
 * show messages and refresh, and a confirmed force delete writes an operation log before deleting.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.cad.formplugin.planfeealloc.PlanOrgAndCostAccountListPlugin;
import kd.macc.cad.servicehelper.DiyCostDriverServiceHelper;

/**
 * 功能描述:计划自定义成本动因数值 列表插件
 */
public class PlanCostDriverListPlugin extends PlanOrgAndCostAccountListPlugin{

    private static final Log logger = LogFactory.getLog(PlanCostDriverListPlugin.class);

    /**
     * Log service passed to WriteLogUtils when a force delete is confirmed.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Action id that ties the import progress dialog's close back to closedCallBack.
     */
    private static final String closeBack_importResult = "importResult";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Adds the app-id filter for the current view to the parent's filters, so only records of
        // the running app are listed.
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
        List<QFilter> filters = e.getQFilters();
        // 应用id过滤
        filters.add(AppIdHelper.getAppIdFilter(this.getView()));

        // Newest period first, then bill number and cost center number ascending within a period.
        e.setOrderBy("period desc,billno ASC,costcenter.number ASC");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Every id is handed to the bill as a string, and a null id becomes "" so the bill never
        // receives the text "null".
        BillShowParameter bsp = (BillShowParameter)e.getParameter();
        // 核算组织
        Long orgId = this.getSelectOrgId(ORG_FIELD);
        // 工厂
        Long manuorgId = null;
        // The factory is read only when the org runs multiple factories; otherwise manuorgId stays
        // null and "" is sent.
        if (!CadEmptyUtils.isEmpty(orgId) && OrgHelper.isOrgEnableMultiFactory(orgId)){
            manuorgId = this.getSelectOrgId("manuorg");
        }
        // 成本中心
        Long costcenter = this.getSelectOrgId("costcenter");
        // Cost account, period and plan scheme are taken as the raw strings held in the page
        // cache.
        String costAccount = this.getPageCache().get("costaccount");
        bsp.setCustomParam(ORG_FIELD, orgId == null ? "" : String.valueOf(orgId));
        bsp.setCustomParam("costaccount", costAccount);
        bsp.setCustomParam("costcenter", costcenter == null ? "" : String.valueOf(costcenter));
        bsp.setCustomParam("period", this.getPageCache().get("period"));
        bsp.setCustomParam("manuorg", manuorgId == null ? "" : String.valueOf(manuorgId));
        // e.getParameter() is the same object as bsp, so the plan scheme lands on the bill's
        // parameter like the others.
        e.getParameter().setCustomParam("planscheme", this.getPageCache().get("planscheme"));
    }

    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case PlanCostDriverListPlugin.closeBack_importResult:
                BillList billList = getControl("billlistap");
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // If the import task left no result in the cache, nothing is shown and the list is
                // not refreshed here.
                if(CadEmptyUtils.isEmpty(responseInfoStr)) return;
                // The map holds message texts keyed by type, such as the "error" entries written
                // by the import task.
                Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                MsgUtils.showMsgAndRefresh(responseInfo, getView(), billList);
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateAccuracy();
    }

    /**
     * 功能描述: 更新精确度
     */
    private void updateAccuracy(){
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if(rows.size() < 1) return;
        // Loads the full objects for every row currently in the list, by header primary key, to
        // get the stored decimals.
        DynamicObject[] dataObjects = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("cad_plancostdriver"));
        // Header ids map to the header qty and entry ids map to the entry qty, both in this one
        // map.
        Map<Object, String> costObjectMap = new HashMap<>();
        if(dataObjects == null) return;
        for(DynamicObject item : dataObjects){
            BigDecimal qty = item.getBigDecimal("qty");
            if(!CadEmptyUtils.isEmpty(qty)){
                // Drops trailing zeros without switching to exponent form, e.g. 12.5000 becomes
                // "12.5" and 100.00 becomes "100" rather than "1E+2".
                String qtyStr = qty.stripTrailingZeros().toPlainString();
                costObjectMap.put(item.getPkValue(), qtyStr);
            }
            DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
            if(CadEmptyUtils.isEmpty(entryentity)) continue;
            for(DynamicObject entry : entryentity){
                BigDecimal entryQty = entry.getBigDecimal("entryqty");
                if(CadEmptyUtils.isEmpty(entryQty)) continue;
                String entryQtyStr = entryQty.stripTrailingZeros().toPlainString();
                costObjectMap.put(entry.get("id"), entryQtyStr);
            }
        }
        // i is the list row index; each row is one header-entry pair, so a header's qty is written
        // into every row of that header.
        int i = 0;
        for(ListSelectedRow row : rows){
            Object primaryKeyValue = row.getPrimaryKeyValue();
            String qtyStr = costObjectMap.get(primaryKeyValue);
            if(!CadEmptyUtils.isEmpty(qtyStr)){
                billList.setCellFieldValue("qty", i, qtyStr);
            }
            // Rows without an entry key only get the header qty; the entry key is expected to be a
            // Long.
            Long id = (Long)row.getEntryPrimaryKeyValue();
            if(CadEmptyUtils.isEmpty(id)) {
                // i must advance on every path, or later values would be written into the wrong
                // rows.
                i++;
                continue;
            }
            String entryQtys = costObjectMap.get(id);
            if (CadEmptyUtils.isEmpty(entryQtys)) {
                i++;
                continue;
            }
            billList.setCellFieldValue("entryqty", i, entryQtys);
            i++;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // Any successful operation reloads the list, so it shows the changed data.
        if(opResult !=null && opResult.isSuccess()){
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key){
            case "tblnew" :
                List<ComboItem> orgComboItemList = this.getORGComboItemList();
                // New is blocked when the parent yields no accounting-org options.
                if(CadEmptyUtils.isEmpty(orgComboItemList)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("不能新增。核算组织为空", "PlanCostDriverListPlugin_0","macc-cad-formplugin",new Object[0])));
                    evt.setCancel(true);
                }
                break;
            case "delete" :
                break;
            case "sysimport" :
                // The import starts before the item click goes on, and the click is not cancelled.
                this.inSysImport();
                break;
            default:
                break;
        }
    }

    /**
     * 功能描述: 从内部系统引入自定义成本动因数值
     */
    private void inSysImport(){
        try{
            // 引入
            Long acctOrg = this.getSelectOrgId(ORG_FIELD);
            // 核算组织必选
            if(CadEmptyUtils.isEmpty(acctOrg)) return;
            // Nothing is imported without an accounting org.
            long accountOrgId = acctOrg.longValue();
            String costAccount = this.getPageCache().get("costaccount");
            // A missing cost account is passed on as 0.
            long costAccountId =
                    (costAccount == null || CadEmptyUtils.isEmpty(costAccount)) ? 0l : Long.parseLong(costAccount);
            // 成本中心
            String costCenter = this.getPageCache().get("costcenter");
            List<Long> costCenters = new ArrayList(10);
            if(!CadEmptyUtils.isEmpty(costCenter)){
                // The cached cost center value is a JSON list; with one element it is added only
                // if its text is not empty.
                List<Object> costCenterMultiSelect = SerializationUtils.fromJsonString(costCenter, List.class);
                if(!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
                    // With more than one element every id is added, e.g. ["101","102"] gives [101,
                    // 102].
                    costCenterMultiSelect.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
                }else if(costCenterMultiSelect.size() == 1 && !CadEmptyUtils.isEmpty(String.valueOf(costCenterMultiSelect.get(0)))){
                    costCenters.add(Long.parseLong(String.valueOf(costCenterMultiSelect.get(0))));
                }
            }
            // 成本中心为空查询核算组织下所有成本中心
            if(CadEmptyUtils.isEmpty(costCenters)){
                List<QFilter> filters = new ArrayList<>();
                // With no cost center selected, the org's cost centers with status "C" and enabled
                // are used instead.
                filters.add(new QFilter("accountorg", "=", accountOrgId));
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("enable", "=", true));
                List<Object> costCentersByOrg = QueryServiceHelper.queryPrimaryKeys("bos_costcenter",
                        filters.toArray(new QFilter[0]), null, -1);
                costCentersByOrg.forEach(s -> costCenters.add(Long.parseLong(String.valueOf(s))));
            }
            Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(accountOrgId, costCenters);
            // Stops with a tip when the org and cost centers have no cost object rules.
            if(CadEmptyUtils.isEmpty(objRules)){
                this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有可用的成本核算对象规则。",
                        "PlanCostDriverListPlugin_5","macc-cad-formplugin",new Object[0]),"CostObjectListPlugin_6"));
                return;
            }
            // 计算维度; 上面是成本中心，这里是核算维度；一个是核算组织的数据来源，一个是生成单据行的维度信息
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(accountOrgId, costCenters, objRules);
            // 归集配置
            List<DynamicObject> collConfigs =
                    CommonCollConfigService.getCollConfigs(acctOrg, costAccountId, calDimensionIds,
                            "cad_plancostdriver", this.getView().getFormShowParameter().getAppId());
            // The collection configs are only checked for existence here and are not passed to the
            // import.
            if(CadEmptyUtils.isEmpty(collConfigs)){
                this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有可用的自定义成本动因数值归集方案。",
                        "PlanCostDriverListPlugin_6","macc-cad-formplugin",new Object[0]),"PlanCostDriverListPlugin_18"));
                return;
            }
            Boolean isOrgEnableMultiFactory =OrgHelper.isOrgEnableMultiFactory(accountOrgId);
            List<Long> manuOrgs = new ArrayList(10);
            Long manuorgId = this.getSelectOrgId("manuorg");
            // Multi-factory org with no factory chosen uses every factory the user may access for
            // this bill; with one chosen, only that one; otherwise the list stays empty.
            if(isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(manuorgId)){
                List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrgId,
                        this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                manuOrgs.addAll(userHasPermManuOrgs);
            }else if(isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(manuorgId)){
                manuOrgs.add(manuorgId);
            }

            String appNum = AppIdHelper.getCurAppNum(this.getView());
            // 开启进度条
            String progressId = UUID.randomUUID().toString();
            // The task runs the import under a new progress id; when the dialog closes,
            // closedCallBack receives "importResult".
            ProgressHelper.excute(this.getView(), progressId,
                    ResManager.loadKDString("引入数据", "PlanCostDriverListPlugin_7","macc-cad-formplugin",new Object[0]), () -> {
                        Map<String, String> responseInfo = new HashMap<>(2);
                        try {
                            responseInfo = DiyCostDriverServiceHelper.importDiyCostDriver(accountOrgId, costAccountId,
                                    costCenters, manuOrgs, appNum, progressId, "cad_plancostdriver");

                        } catch (Exception e) {
                            // On failure both the raw exception text and a localized message go
                            // under "error", and the progress bar shows the error.
                            MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
                            MsgUtils.putMsg2Map("error",
                                    String.format(ResManager.loadKDString("引入失败：%s", "PlanCostDriverListPlugin_8","macc-cad-formplugin",new Object[0]),e.toString()), responseInfo);
                            ProgressHelper.showError(progressId, e.getMessage());
                        }
                        // The result is always serialized, even after a failure, so the close
                        // callback has something to show.
                        String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                        this.getPageCache().put("responseInfo", responseInfoStr);
                    },
                    new CloseCallBack(this.getClass().getName(), closeBack_importResult));
            return;
        } catch(Exception ex){
            // Errors raised before the progress task starts are logged and then rethrown to the
            // caller.
            logger.error("从内部系统引入报错：", ex);
            throw ex;
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("searchconfig".equals(itemKey)){
            searchConfig();
        }
    }

    /**
     * 找配置
     */
    private void searchConfig(){
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // With no rows selected the config lookup is skipped.
        if(rows.size()==0){
            return;
        }
        // Looks up the collection configuration behind the selected bills and shows it in this
        // view.
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(),"cad_plancostdriver",getView());
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("forcedelete".equals(e.getCallBackId())
                && MessageBoxResult.Yes == e.getResult()) {
            // The ids to delete come as a JSON list from the page cache key "forcedelete".
            String forcedelete = this.getView().getPageCache().get("forcedelete");
            List<Object> deleteIds = SerializationUtils.fromJsonString(forcedelete, List.class);
            // Without ids nothing is deleted and only an error is logged.
            if (CadEmptyUtils.isEmpty(deleteIds)) {
                logger.error(
                        "sca_matallocstd强制删除异常,未获取到选中id");
                return;
            }
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", deleteIds)};
            // Bill numbers are read before deleting, because afterwards the rows are gone.
            DataSet rows = QueryServiceHelper.queryDataSet("forcedeleteQuery", "cad_plancostdriver",
                    "billno", qFilters, null);
            String opType = ResManager.loadKDString("强制删除操作",
                    "PlanCostDriverListPlugin_10","macc-cad-formplugin",new Object[0]);
            StringBuilder stringBuilder = new StringBuilder();
            while (rows.hasNext()) {
                // Numbers are joined with a full-width comma, e.g. "A001，A002，", and the text goes
                // into the log entry.
                stringBuilder.append(rows.next().getString("billno")).append("，");
            }
            rows.close();
            String checkType = String.format(ResManager.loadKDString("成功强制删除编码为%s 的自定义成本动因数据",
                    "PlanCostDriverListPlugin_11","macc-cad-formplugin",new Object[0]),
                    stringBuilder.toString());
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType,
                    checkType, "cad_plancostdriver", this.getView().getFormShowParameter().getAppId());
            // Deletes by the same id filter used for the log query, after the log has been
            // written.
            DeleteServiceHelper.delete("cad_plancostdriver", qFilters);
            // 重新刷新单据列表
            BillList list = getView().getControl("billlistap");
            if (list != null) {
                list.refresh();
            }
        }
        // A confirmed "tbleffect" prompt runs the "effect" operation.
        if ("tbleffect".equals(e.getCallBackId())
                && MessageBoxResult.Yes == e.getResult()) {
            this.getView().invokeOperation("effect");
        }
    }
}
