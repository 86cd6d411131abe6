/*
 * Drives the list of cost update request bills (cad_costupdatenew): toolbar clicks, the audit and
 * unaudit operations, the filter panel and the list columns. A click first passes through
 * beforeItemClick, which checks permission, selection and update status, or turns a full update
 * into a confirm box whose callback carries on in confirmCallBack. itemClick then opens the update
 * wizard, a result report or a helper form. After a successful audit, a setting can open the
 * wizard directly, and before unaudit the cost types of the selected bills are locked through a
 * calc mutex. Each event reads the list's selected rows afresh; apart from the log service, no
 * field carries state between events.
 */
package kd.macc.cad.formplugin.costupdatebill;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.business.update.CostUpdateEstablishedHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.cad.formplugin.price.PriceCommon;

public class CostUpdateNewListPlugin extends AbstractListPlugin {

    /**
     * Platform log service passed to WriteLogUtils when a user without update permission clicks
     * the update button.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    private static final Log logger = LogFactory.getLog(CostUpdateNewListPlugin.class);
    /**
     * Toolbar key of the update button, shared by beforeItemClick and itemClick.
     */
    private static final String TBLUPDATE = "tblupdate";
    /**
     * 列表面板
     */
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes the list to clicks on these four toolbar keys so that beforeItemClick and
        // itemClick receive them.
        this.addItemClickListeners(new String[]{"tblupdate", "tblcheck", "audittoconfirm", "autoendperiodcal"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        BillList billlist = this.getControl(BILLLISTAP);
        // Primary keys of the checked rows; the code below only reads the first one, after
        // confirming that exactly one is selected.
        Object[] selectedRowsPK = billlist.getSelectedRows().getPrimaryKeyValues();
        switch (evt.getItemKey()) {
            case TBLUPDATE: {
                //判断是否有更新权限
                boolean flag = CostUpdateHelper.hasUpdatePerm("cad_costupdatenew");
                // Without permission the click is cancelled and also written to the operation log
                // with a localized operation name and message, before any selection check runs.
                if(!flag){
                    this.getView().showErrorNotification(ResManager.loadKDString("无“更新申请单”的“更新”权限，请联系管理员。", "CostUpdateNewListPlugin_16",
                            "macc-cad-formplugin"));
                    evt.setCancel(Boolean.TRUE);
                    String opType = ResManager.loadKDString("更新", "CostUpdateNewListPlugin_17",
                            "macc-cad-formplugin");
                    String checkType = ResManager.loadKDString("无申请单的“更新”权限，请联系管理员。",
                            "CostUpdateNewListPlugin_18", "macc-cad-formplugin");
                    WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_costupdatenew", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                    return;
                }

                // Zero and several selections both fail here, which is what lets itemClick take
                // selectedRowsPK[0] without a length check.
                if (selectedRowsPK.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一张更新申请单执行更新。", "CostUpdateNewListPlugin_0", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(Boolean.TRUE);
                    return;
                }
                QFilter[] filters = new QFilter[]{
                        new QFilter("id", "=", Long.valueOf(selectedRowsPK[0].toString())),
                        new QFilter("updatestatus", "=", 'Y')
                };
                // A bill whose updatestatus is already 'Y' has been applied, so a second update is
                // refused.
                if (QueryServiceHelper.exists("cad_costupdatenew", filters)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前确认单对应的申请单已经更新成本完成，请检查。", "CostUpdateNewListPlugin_8", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(Boolean.TRUE);
                    return;
                }
                DynamicObject updateBill = BusinessDataServiceHelper.loadSingle(
                        Long.valueOf(selectedRowsPK[0].toString()), "cad_costupdatenew");
                // For a full update the code asks first and cancels this click; the "allUpdate"
                // callback repeats the itemClick steps if the user accepts. The message names the
                // target and then the source cost type as number/name pairs, e.g. target T01/Std
                // and source S01/Plan fill %1$s to %4$s as T01, Std, S01, Plan.
                if (updateBill.getBoolean("isallupdate")) {
                    DynamicObject srcCostType = updateBill.getDynamicObject("srccosttype");
                    DynamicObject tarCostType = updateBill.getDynamicObject("targetcosttype");
                    String tip = String.format(ResManager.loadKDString("当前更新选择了全量更新，全量更新会导致 %1$s/%2$s的现有物料成本信息全部失效，从%3$s/%4$s重新获取物料成本信息，请确认是否继续。点击确认，则继续进行更新的其他判断；点击取消，则不进行更新。", "CostUpdateNewListPlugin_9", "macc-cad-formplugin", new Object[0]),
                            tarCostType.getString("number"), tarCostType.getString("name"),
                            srcCostType.getString("number"), srcCostType.getString("name"));
                    this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("allUpdate"));
                    evt.setCancel(true);
                    return;
                }
                //检测目标成本类型账套是否存在该物料，若不存在，记录提示信息
                String noExistsMatCostInfo = existsCostMatInfo(updateBill.getLong("targetcosttype.id"));
                if(StringUtils.isNotEmpty(noExistsMatCostInfo)){
                    logger.info(noExistsMatCostInfo);
                }
                break;
            }
            // The three report buttons share one check.
            case "tblcostinforpt":
            case "tblstorageinforpt":
            case "tblproductinforpt":
                if (selectedRowsPK.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一张更新申请单进行更新结果查询。", "CostUpdateNewListPlugin_10", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(Boolean.TRUE);
                    return;
                }
                // The reverse of the update check: a bill that has not been updated has no results
                // to show.
                QFilter[] filters = new QFilter[]{
                        new QFilter("id", "=", Long.valueOf(selectedRowsPK[0].toString())),
                        new QFilter("updatestatus", "!=", 'Y')
                };
                if (QueryServiceHelper.exists("cad_costupdatenew", filters)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的更新申请单未进行成本更新，不能进行结果查询。", "CostUpdateNewListPlugin_11", "macc-cad-formplugin", new Object[0]));
                    evt.setCancel(Boolean.TRUE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList billlist = this.getControl(BILLLISTAP);
        Object[] selectedRowsPK = billlist.getSelectedRows().getPrimaryKeyValues();
        String pageId = this.getView().getPageId();
        switch (evt.getItemKey()) {
            case TBLUPDATE:
                Object primaryKeyValue = selectedRowsPK[0];

                // Re-reads the bill instead of relying on the list row; only billstatus and
                // updatestatus are used below.
                DynamicObject updateBill = QueryServiceHelper.queryOne("cad_costupdatenew", "billstatus,updatestatus,iscalccurlevel,sourcepage,resbynoref,resmatbyuseauxpt",
                        new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
                // Only audited bills (status "C") can be updated. When the bill is still unapplied
                // ("N") and the auto end-period calc setting is on, the WIP calculation runs
                // before the wizard opens.
                if("C".equals(updateBill.get("billstatus"))){
                       if("N".equals(updateBill.getString("updatestatus")) && CostUpdateHelper.isAutoEndPeriodCalPage()){
                           CostUpdateEstablishedHelper.doWipCalc(Long.valueOf(primaryKeyValue.toString()), Boolean.TRUE);
                       }
                    this.showUpdateWizard(pageId, primaryKeyValue);
                } else{
                    this.getView().showTipNotification(ResManager.loadKDString("所选单据未完成审核，不能执行更新。", "CostUpdateNewListPlugin_2", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                break;
            case "tblcostinforpt":
            case "tblstorageinforpt":
            case "tblproductinforpt":
                Long updateBillId = Long.valueOf(selectedRowsPK[0].toString());
                // Strips "tbl" to get the report key, e.g. "tblcostinforpt" becomes "costinforpt".
                // A null parameter from the helper means no report is opened.
                String key = evt.getItemKey().replace("tbl", "");
                ReportShowParameter parameter = CostUpdateHelper.getReportShowParameter(key, updateBillId);
                if (parameter != null) {
                    this.getView().showForm(parameter);
                }
                break;
            case "tblcheck":
                boolean is2ConfirmPage = CostUpdateHelper.isAuditToUpdateConfirmPage();
                // This only shows a notification and does not cancel anything. With several rows
                // the WIP calc below is skipped, because it requires exactly one row.
                if(is2ConfirmPage && selectedRowsPK.length > 1){
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一条更新单，审核后将自动进入更新向导。", "CostUpdateNewListPlugin_12", "macc-cad-formplugin", new Object[0]));
                }
                //是否自动在制期末计算，为否时，不执行
                boolean isAutoEndPeriodCal = CostUpdateHelper.isAutoEndPeriodCalPage();
                // Needs both settings on and a single selected bill.
                if (is2ConfirmPage && isAutoEndPeriodCal && selectedRowsPK.length == 1) {
                    CostUpdateEstablishedHelper.doWipCalc(Long.valueOf(selectedRowsPK[0].toString()), Boolean.TRUE);
                }
                break;
            //审核后进入更新向导
            case "audittoconfirm":
                this.showUpdatetoConfirm();
                break;
            case "autoendperiodcal":
                this.showAutoEndPeriodCalForm();
                break;
            case "dealmatcostinfo":
                this.showMatCostUpdateForm();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if("allUpdate".equals(e.getCallBackId())){
           if(MessageBoxResult.Yes.equals(e.getResult())){
               BillList billlist = this.getControl(BILLLISTAP);
               Object[] selectedRowsPK = billlist.getSelectedRows().getPrimaryKeyValues();
               String pageId = this.getView().getPageId();
               Object primaryKeyValue = selectedRowsPK[0];
               DynamicObject updateBill = QueryServiceHelper.queryOne("cad_costupdatenew", "billstatus,updatestatus,iscalccurlevel,sourcepage,resbynoref,resmatbyuseauxpt",
                       new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
               if("C".equals(updateBill.get("billstatus"))){
                   if("N".equals(updateBill.getString("updatestatus")) && CostUpdateHelper.isAutoEndPeriodCalPage()){
                       CostUpdateEstablishedHelper.doWipCalc(Long.valueOf(primaryKeyValue.toString()), Boolean.TRUE);
                   }
                   this.showUpdateWizard(pageId, primaryKeyValue);
               } else{
                   this.getView().showTipNotification(ResManager.loadKDString("所选单据未完成审核，不能执行更新。", "CostUpdateNewListPlugin_2", "macc-cad-formplugin", new Object[0]));
               }
           }
        }
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("audit".equals(args.getOperateKey())) {
            OperationResult opResult = args.getOperationResult();
            if (opResult != null && opResult.isSuccess()) {
                BillList billlist = this.getControl(BILLLISTAP);
                ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                boolean is2ConfirmPage = CostUpdateHelper.isAuditToUpdateConfirmPage();
                //是否审核后进入更新确认单
                if(is2ConfirmPage && selectedRows.size() == 1){
                    ListSelectedRow listSelectedRow = selectedRows.get(0);
                    Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                    DynamicObject costUpdate = QueryServiceHelper.queryOne("cad_costupdatenew", "billstatus",
                            new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
                    // The bill is re-read so that the wizard opens only if the audit actually left
                    // it at status "C".
                    if (!"C".equals(costUpdate.get("billstatus"))) {
                        return;
                    }
                    Map<String,Object> params = new HashMap<>();
                    // Unlike the private showUpdateWizard, this goes through the shared helper,
                    // passing the key as a one-element list together with quickUpdateFlag=false.
                    params.put("costUpdatePrimaryKey", Lists.newArrayList(primaryKeyValue));
                    params.put("quickUpdateFlag", false);
                    CostUpdateHelper.showUpdateWizard(this.getView(), params, primaryKeyValue);
                }

            }
        }


    }

    private void showUpdatetoConfirm(){
        // Opens cad_costupdatetoconfirm as a modal dialog; it does not depend on the selected
        // rows.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_costupdatetoconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("审核后自动进入更新向导", "CostUpdateNewListPlugin_13", "macc-cad-formplugin", new Object[0]));
        this.getView().showForm(parameter);
    }

    private void showUpdateWizard(String pageId, Object costUpdateId) {
        // Opens cad_updatewizard in a new main tab in edit status. It passes the bill id and
        // quickUpdateFlag=false as custom parameters and sets this list as the parent page.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cad_updatewizard");
        formShowParameter.setCustomParam("costupdateid", costUpdateId);
        formShowParameter.setCustomParam("quickUpdateFlag", Boolean.FALSE);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setParentPageId(pageId);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            if (fieldName.contains("srccosttype")) {
                List<ComboItem> costTypeComboItemList = PriceCommon.getCostTypeComboItemList(this.getView().getFormShowParameter().getAppId());
                ((CommonFilterColumn) filterColumn).setComboItems(costTypeComboItemList);
            } else if (fieldName.contains("targetcosttype")) {
                DynamicObject[] costTypes = CostTypeHelper.getCostType(-1);
                List<ComboItem> items = new ArrayList<>();
                for (DynamicObject costType : costTypes) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(costType.getString("name")));
                    item.setValue(costType.getString("id"));
                    //去重
                    if (!items.contains(item)) {
                        items.add(item);
                    }
                }
                ((CommonFilterColumn) filterColumn).setComboItems(items);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String fieldName = e.getFieldName();
        List<QFilter> qFilters = e.getQfilters();
        if (fieldName.contains("srccosttype")) {
            qFilters.add(getCommonFilter());
            // In the app numbered "aca" only type "1" is offered; in every other app, types "0"
            // and "1" are.
            if ("aca".equals(AppIdHelper.getCurAppNum(this.getView())))
                qFilters.add(new QFilter("type", "=", "1"));
            else {
                qFilters.add(new QFilter("type", "in", new String[]{"0", "1"}));
            }
        } else if (fieldName.contains("targetcosttype")) {
            qFilters.add(getCommonFilter());
        }
    }

    /**
     * Builds the shared cost type filter from the helper's base filter, AND-ed with enabled and
     * status "C". The base data control filter is added only when the helper returns one; a null
     * control filter adds nothing.
     */
    private QFilter getCommonFilter() {
        QFilter qFilter = CostTypeHelper.getScaCostType();
        qFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        qFilter.and(new QFilter("status", "=", "C"));
        QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
        if (baseDataFilter != null) {
            qFilter.and(baseDataFilter);
        }
        return qFilter;
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if ("unaudit".equals(source.getOperateKey())) {
            Set<Long> lockCostType = getSelectedCostTypeIds();
            if (CadEmptyUtils.isEmpty(lockCostType)) {
                return;
            }
            String lockErr = CalcMutexHelper.enableReentrant("update", lockCostType);
            if (StringUtils.isNotEmpty(lockErr)) {
                this.getView().showErrorNotification(lockErr);
                args.setCancel(true);
            }


        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        List<IListColumn> listColumns = o.getListColumns();
        for (IListColumn column : listColumns) {
            switch (column.toString()){
                case "billno":
                    //更新申请单单号-固定列
                    column.setFixed(true);
                    break;
                case "srccosttype.currency.name":
                    //源成本类型-币别
                    column.setVisible(0);
                    break;
                case "creator.name":
                    //创建人
                    column.setVisible(0);
                    break;
                case "createtime":
                    //创建时间
                    column.setVisible(0);
                    break;
                case "auditor.name":
                    //审核人
                    column.setVisible(0);
                    break;
                case "auditdate":
                    //审核日期
                    column.setVisible(0);
                    break;
                default:
                    break;

            }
        }
    }

    private Set<Long> getSelectedCostTypeIds(){
        // Collects the source and target cost type ids of all selected bills in one query; the set
        // removes repeats, e.g. bills with (10,20) and (10,30) give {10,20,30}. An empty selection
        // returns an empty set without querying.
        Set<Long> costTypeIds = new HashSet<>(10);
        BillList billlist = this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if(CadEmptyUtils.isEmpty(ids)){
            return costTypeIds;
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", ids)
        };
        DynamicObjectCollection costUpdate = QueryServiceHelper.query("cad_costupdatenew", "srccosttype.id srccosttype,targetcosttype.id targetcosttype",
                filters);
        for(DynamicObject cost:costUpdate){
            costTypeIds.add(cost.getLong("srccosttype"));
            costTypeIds.add(cost.getLong("targetcosttype"));
        }
        return costTypeIds;
    }

    //生成在制差异
    private void showAutoEndPeriodCalForm() {
        // Opens cad_autoendperiodcal as a modal dialog; no selection is needed.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_autoendperiodcal");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("生成在制更新差异", "CostUpdateNewListPlugin_14", "macc-cad-formplugin", new Object[0]));
        this.getView().showForm(parameter);
    }

    //物料成本信息关联升级
    private void showMatCostUpdateForm() {
        // Opens cad_matcostupdate in a new main tab, independent of the selected rows.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cad_matcostupdate");
        parameter.setCaption(ResManager.loadKDString("物料成本信息关联升级", "CostUpdateNewListPlugin_7", "macc-cad-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    //检测目标成本类型账套是否存在该物料
    private String existsCostMatInfo(Long tarCostTypeId){
        // Reads the material lines from the model's costupdateentry and asks fi/cal
        // CalCostUpdateService.getMaterialQty about the target cost type and those materials. It
        // returns a message naming the reported materials, or null. Every empty step returns null,
        // and a service exception is logged and then treated as a null result.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("costupdateentry");
        if(CadEmptyUtils.isEmpty(entrys)){
            return null;
        }
        Set<Long> matIds = new HashSet<>(10);
        entrys.forEach(p ->{
            matIds.add(p.getLong("material.id"));
        });
        if(CadEmptyUtils.isEmpty(matIds)){
            return null;
        }
        Object[] params = new Object[] {tarCostTypeId, matIds};
        Object result = null;
        try{
            result = DispatchServiceHelper.invokeBizService(
                    "fi", "cal", "CalCostUpdateService", "getMaterialQty", params);
        }catch (Exception ex){
            logger.error(ex);
        }
        if(result == null){
            logger.info("获取getMaterialQty返回值为空");
            return null;
        }
        // The reply is read as a map whose "resultset" holds a set of rows, each carrying a
        // "materialid".
        Map<String,Object> resultMap = (Map)result;
        if(resultMap.isEmpty()) {
            logger.error("获取存货服务getMaterialQty异常。");
            return null;
        }

        Set<Map<String,Object>> matQtyInfoMap = (HashSet) resultMap.get("resultset");
        if(CadEmptyUtils.isEmpty(matQtyInfoMap)){
            return null;
        }
        // Sums newprice per material id string, e.g. two lines for material 100 priced 5 and 3
        // give "100" → 8; only the keys are used below.
        Map<String,BigDecimal> costInfoMap = new HashMap<>(16);
        String matKey;
        BigDecimal price;
        for(DynamicObject entry : entrys){
            matKey = entry.getString("material.id");
            price = entry.getBigDecimal("newprice");
            if(costInfoMap.containsKey(matKey)){
                costInfoMap.put(matKey,price.add(costInfoMap.get(matKey)));
            }else{
                costInfoMap.put(matKey,price);
            }
        }
        // matIds is reused: it is cleared, then refilled with each reported material whose id is
        // not a key of costInfoMap.
        matIds.clear();
        for(Map<String,Object> matQtyInfo: matQtyInfoMap){
            String matId = matQtyInfo.get("materialid").toString();
            if(!costInfoMap.containsKey(matId)){
                matIds.add(Long.parseLong(matId));
            }
        }
        if(CadEmptyUtils.isEmpty(matIds)){
            return null;
        }

        QFilter[] filters = new QFilter[]{
                new QFilter("id", "=", matIds)
        };
        // Looks up the number and name of those materials for the message.
        DynamicObjectCollection mats = QueryServiceHelper.query("bd_material", "number,name", filters);
        if(mats.isEmpty()) return null;
        String tip = ResManager.loadKDString("检测到%s存在库存数量，但是在源成本类型没有对应的物料信息，继续更新会导致新单据无法获取到标准成本，是否继续更新？", "CostUpdateNewListPlugin_15", "macc-cad-formplugin", new Object[0]);
        StringBuilder sg = new StringBuilder();
        for(DynamicObject mat:mats){
            sg.append('、');
            sg.append(mat.getString("number"));
            sg.append('/');
            sg.append(mat.getString("name"));
        }
        // Each entry is prefixed with '、' and substring(1) drops the leading one, e.g. A/a and B/b
        // give "A/a、B/b". sg is empty only when no material row came back.
        if(sg.length() > 0){
            return String.format(tip, sg.substring(1));
        }else{
            return null;
        }
    }

}
