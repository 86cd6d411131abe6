/*
 * Drives the list page for cost BOM settings. Toolbar clicks are checked against permission items
 * and against the cost type id kept in the page cache under "costtype", and then open a follow-up
 * form. Forms opened with a close callback ("updateMatProp", "refreshBomSetting") hand their
 * return data to closedCallBack. That method either writes a material calculation property to the
 * selected rows or refreshes cost BOMs under a mutex keyed by the cost type id, and then reloads
 * the list. Quick update runs a chain of checks before it opens the apply form with the selected
 * ids: cost type, selection, status and enable flag, purchase prices, and tracking numbers. The
 * list's columns and data provider are also adjusted here.
 */
package kd.macc.cad.formplugin.bom;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.bom.BomSettingService;
import kd.macc.cad.common.helper.CostBomRouteRefreshHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.PermitItemEnum;
import kd.macc.cad.formplugin.common.Util;
import kd.macc.cad.formplugin.price.PriceCommon;

/**
 * 成本BOM设置
 */
public class CadBomSettingListPlugin extends CadSettingBaseListPlugin {

    private ILogService logService =(ILogService) ServiceFactory.getService(ILogService.class);
    private static final Log logger = LogFactory.getLog(CadBomSettingListPlugin.class);
    private static String[] leftStr = { "id", "material", "isenablematerialversion",
            "auditdate", "type", "version", "auxproperty", "configuredcode", "keycol" };

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds click listeners for these two toolbar items on top of the listeners the base class
        // registers.
        addItemClickListeners("syncosttype", "autoexecrule");
    }

    @Override
    protected Map<Object, String> getBizCtrl(ListSelectedRowCollection rows, String fields, String entity) {
        // Both arguments are replaced: the base query always reads the row id plus the material's
        // enableproduct and enablepur flags, aliased to plain names, from cad_bomsetting, whatever
        // the caller passed.
        fields = "id,material.enableproduct enableproduct,material.enablepur enablepur";
        return super.getBizCtrl(rows, fields, "cad_bomsetting");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        // Hides the auto-execution rule button on every app except sca; its click handler still
        // runs its own permission check.
        if (!"sca".equals(appId)) {
            this.getView().setVisible(false, new String[]{"autoexecrule"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "syncosttype": {
                // A permission branch returns silently when the current user lacks the item;
                // syncosttype, quickupdate and refreshbom share item 47156aff000000ac.
                if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_bomsetting", "47156aff000000ac")) {
                    return;
                }
                final BillList billList = this.getControl("billlistap");
                final ListSelectedRowCollection rows = billList.getSelectedRows();
                Util.openSyncCostTypeView(this.getView(), "cad_bomsetting", rows);
                break;
            }
            case "quickupdate": {
                if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_bomsetting", "47156aff000000ac")) {
                    return;
                }
                this.showQuickUpdateApply();
                break;
            }
            case "refreshbom": {
                if (!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_bomsetting", "47156aff000000ac")) {
                    return;
                }
                // The page cache holds the cost type id as a string; when none is cached, the
                // click does nothing and shows no message.
                final String costTypeId = this.getPageCache().get("costtype");
                if (costTypeId == null) {
                    return;
                }

                // getCostType falls back to "0" when the cost type can't be loaded, so only a
                // loaded cost type whose type is "1" gets past this check; anything else shows the
                // localized error CadBomSettingListPlugin_9.
                String costType = this.getCostType(costTypeId);
                if (!"1".equals(costType)) {
                    String lockErr = ResManager.loadKDString("\u5237\u65b0BOM\u5931\u8d25\uff0c\u5c5e\u6027\u4e3a\u975e\u6a21\u62df\u7c7b\u578b\u7684\u6210\u672c\u7c7b\u578b\u4e0d\u5141\u8bb8\u64cd\u4f5c\u5237\u65b0BOM\u3002", "CadBomSettingListPlugin_9", "macc-cad-formplugin", new Object[0]);
                    this.getView().showErrorNotification(lockErr);
                    return;
                }

                final FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("cad_refreshbomsetting");
                fsp.setCaption(ResManager.loadKDString("\u5237\u65b0BOM\u8bbe\u7f6e", "CadBomSettingListPlugin_10", "macc-cad-formplugin", new Object[0]));
                // The id was already parsed by Long.valueOf inside getCostType, so this parse gets
                // a numeric string; the dialog receives it as a Long.
                fsp.setCustomParam("costTypeId", Long.parseLong(costTypeId));
                fsp.setCustomParam("entity", "cad_bomsetting");
                // When the modal closes, closedCallBack receives actionId refreshBomSetting along
                // with the dialog's return data.
                fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "refreshBomSetting"));
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
                break;
            }
            case "batchupdate": {
                final String cacheCostType = this.getPageCache().get("costtype");
                if (cacheCostType == null) {
                    return;
                }
                // Without permission on every org, batch update goes on only if the user's
                // modify-permitted orgs overlap the orgs of the cached cost type. For example,
                // permitted orgs [1,2] and cost type orgs [2,3] leave [2] and the form opens,
                // while [1] and [3] leave nothing and the click is dropped silently.
                final HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()),
                        this.getView().getFormShowParameter().getAppId(),
                        this.getBillEntityId(), PermitItemEnum.ITEM_MODIFY.getKey());
                if (!rs.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = rs.getHasPermOrgs();
                    List<Long> costTypeOrgs = CostTypeHelper.getOrgByCostType(Long.parseLong(cacheCostType));
                    if (CadEmptyUtils.isEmpty(costTypeOrgs)) {
                        return;
                    }
                    // retainAll narrows the permitted-org list in place; only its emptiness is
                    // used afterwards.
                    hasPermOrgs.retainAll(costTypeOrgs);
                    if (CadEmptyUtils.isEmpty(hasPermOrgs)) {
                        return;
                    }
                }
                final BillList selectBillList = this.getControl("billlistap");
                // Only emptiness is checked here; closedCallBack reads the selection from the list
                // again when the dialog returns, and that second read supplies the ids that get
                // updated.
                ListSelectedRowCollection selectedRows = selectBillList.getSelectedRows()
                        .getBillListSelectedRowCollection();
                if (CadEmptyUtils.isEmpty(selectedRows)) {
                    return;
                }
                final FormShowParameter formShowParam = new FormShowParameter();
                formShowParam.setFormId("cad_matpropmodify");
                // The chosen property comes back under the key matprop in the return data for
                // updateMatProp.
                formShowParam.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "updateMatProp"));
                formShowParam.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParam);

                break;
            }
            case "autoexecrule": {
                // 操作权限控制
                if (!PriceCommon.isPermItemPermission(
                        RequestContext.get().getCurrUserId(),
                        "cad_bomsetting",
                        "4730fc9f000031ae")) {
                    return;
                }

                // Uses the same cost-type gate as refreshbom, but with its own permission item
                // 4730fc9f000031ae and error key CadBomSettingListPlugin_11.
                String costTypeId = this.getPageCache().get("costtype");
                if (costTypeId == null) {
                    return;
                }

                String costType = this.getCostType(costTypeId);
                if (!"1".equals(costType)) {
                    String lockErr = ResManager.loadKDString("\u64cd\u4f5c\u81ea\u52a8\u6267\u884c\u89c4\u5219\u8bbe\u7f6e\u5931\u8d25\uff0c\u5c5e\u6027\u4e3a\u975e\u6a21\u62df\u7c7b\u578b\u7684\u6210\u672c\u7c7b\u578b\u4e0d\u5141\u8bb8\u64cd\u4f5c\u81ea\u52a8\u6267\u884c\u89c4\u5219\u8bbe\u7f6e\u3002", "CadBomSettingListPlugin_11", "macc-cad-formplugin", new Object[0]);
                    this.getView().showErrorNotification(lockErr);
                    return;
                }

                // Opens the rule list in a new main tab with the cost type id as a Long custom
                // parameter; no close callback is set, so nothing comes back to this page.
                ListShowParameter autoExecRuleFsp = new ListShowParameter();
                autoExecRuleFsp.setBillFormId("cad_autoexecrulesetting");
                autoExecRuleFsp.setCustomParam("costTypeId", Long.parseLong(costTypeId));
                autoExecRuleFsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(autoExecRuleFsp);
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The list control is fetched once because both callback branches work on it, one to read
        // the selection and one to refresh it.
        final BillList billList = this.getControl("billlistap");
        switch (e.getActionId()) {
            case "updateMatProp": {
                // Null or empty return data means the dialog gave no choice, and nothing is
                // written.
                final HashMap<String, Object> returnDataMap = (HashMap<String, Object>) e.getReturnData();
                if (CadEmptyUtils.isEmpty(returnDataMap)) {
                    return;
                }
                final String matCalcProp = (String) returnDataMap.get("matprop");
                final ListSelectedRowCollection rows = billList.getSelectedRows();
                // Each selected row's primary key is cast to Long, so the keys must be Long
                // values.
                final List<Long> bomSettingIds = (List<Long>) rows.stream()
                        .map(row -> (Long) row.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                // Writes the one chosen property to every selected setting, then runs the refresh
                // operation so the list shows the new values.
                BomSettingService.updateMatCalcProp(bomSettingIds, matCalcProp);
                this.getView().showSuccessNotification(ResManager.loadKDString("\u6279\u91cf\u4fee\u6539\u7269\u6599\u5377\u7b97\u5c5e\u6027\u6210\u529f\u3002", "CadBomSettingListPlugin_8", "macc-cad-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
            case "refreshBomSetting": {

                HashMap<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
                if (returnData == null) {
                    return;
                }
                String materialStr = (String) returnData.get("material_tag");
                Long manuorgId = (Long) returnData.get("manuorgId");
                Long calorg = (Long) returnData.get("calorgId");
                final Boolean isRefreshNewMat = (Boolean) returnData.get("refreshNewMat");
                final Boolean refreshMatAttr = (Boolean) returnData.get("refreshMatAttr");
                String costTypeId = this.getPageCache().get("costtype");

                // Without a calculation org or a cached cost type, this branch does nothing and
                // shows no message.
                if (calorg != null && costTypeId != null) {
                    try {
                        // The mutex is taken and the refresh is run only when enableReentrant
                        // reports true for this entity, cost type id and operation key; otherwise
                        // the busy message CadBomSettingListPlugin_1 is shown.
                        boolean isSuccess = MutexHelper.enableReentrant("cad_bomsetting", costTypeId, "refreshbom");
                        if (isSuccess) {
                            // 登记互斥
                            MutexHelper.require("cad_bomsetting", costTypeId, "refreshbom", true, new StringBuilder());
                            Set<Long> materialIds = CostBomRouteRefreshHelper.getMaterialIds(calorg, materialStr, "cad_costbom");
                            AtomicInteger size = new AtomicInteger();
                            // Material ids are refreshed in chunks of at most 100000. For example,
                            // 250000 ids give three calls of 100000, 100000 and 50000, and the
                            // counts they return are summed in size; an AtomicInteger is used
                            // because a lambda can't assign a local int.
                            List<List<Long>> partition = Lists.partition(new ArrayList<>(materialIds), 100000);
                            partition.forEach(materialIdList -> {
                                size.addAndGet(CostBomRouteRefreshHelper.refreshBom(calorg, manuorgId, Long.parseLong(costTypeId), new HashSet<>(materialIdList), isRefreshNewMat, refreshMatAttr));
                            });

                            // 解锁互斥
                            MutexHelper.release("cad_bomsetting", "refreshbom", costTypeId);
                            // The list reloads only when the summed count is above zero, but the
                            // success message is shown either way.
                            if (size.get() > 0) {
                                billList.refresh();
                            }
                            this.getView().showSuccessNotification(ResManager.loadKDString("\u6210\u672cBOM\u5237\u65b0\u6210\u529f\u3002", "CadBomSettingListPlugin_2", "macc-cad-formplugin", new Object[0]));
                        } else {
                            String lockErr = ResManager.loadKDString("\u8be5\u6210\u672c\u7c7b\u578b\u6b63\u5728\u8fdb\u884c\u5237\u65b0\u6210\u672cBOM\uff0c\u8bf7\u7a0d\u540e\u6267\u884c\u3002", "CadBomSettingListPlugin_1", "macc-cad-formplugin", new Object[0]);
                            this.getView().showErrorNotification(lockErr);
                            return;
                        }
                    } catch (Exception ex) {
                        // A failure is logged, then shown with the exception text formatted into
                        // message CadBomSettingListPlugin_3, and the refreshbom lock for this cost
                        // type id is released.
                        logger.error("\u5237\u65b0BOM\u62a5\u9519\u3002\u9519\u8bef\u4fe1\u606f\uff1a", ex);
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u5237\u65b0BOM\u62a5\u9519\uff1a%s\u3002", "CadBomSettingListPlugin_3", "macc-cad-formplugin", new Object[0]), ex.toString()));
                        // 解锁互斥
                        MutexHelper.release("cad_bomsetting", "refreshbom", costTypeId);
                    }
                }
            }
            default:
                break;
        }
    }

    protected String getBillEntityId() {
        // The entity id comes from the list model's data entity type, so it follows whatever bill
        // this list shows rather than a fixed name; batchupdate uses it for the permission lookup.
        final IListView listView = (IListView) this.getView();
        final String billEntityId = listView.getListModel().getDataEntityType().getName();
        return billEntityId;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        final List<IListColumn> listColumns = args.getListColumns();
        // Pins the cost type name, number, material number and material name columns; each column
        // is matched by its toString value, and all other columns are left as they are.
        for (IListColumn column : listColumns) {
            switch (column.toString()) {
                case "costtype.name":
                    column.setFixed(true);
                    break;
                case "number":
                    column.setFixed(true);
                    break;
                case "material.number":
                    column.setFixed(true);
                    break;
                case "material.name":
                    column.setFixed(true);
                    break;
                default:
            }
        }
    }

    // 成本类型 type：0 核算成本，1 模拟成本
    private void showQuickUpdateApply() {
        final String cacheCostType = this.getPageCache().get("costtype");
        if (cacheCostType == null) {
            return;
        }
        Long costtypeId = Long.parseLong(cacheCostType);
        final DynamicObject costType = CostTypeHelper.getCostType(costtypeId, "type");
        // Only type "0" or a missing cost type is refused here; every other value goes on. The
        // page cache must hold a numeric cost type id, or parseLong throws.
        if(costType == null || "0".equals(costType.getString("type"))){
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u6210\u672c\u7c7b\u578b\u4e3a\u6838\u7b97\u6210\u672c\uff0c\u4e0d\u80fd\u8fdb\u884c\u5feb\u901f\u66f4\u65b0\u3002", "CadBomSettingListPlugin_4", "macc-cad-formplugin", new Object[0]));
            return;
        }
        // An empty selection stops here with the tip CadBomSettingListPlugin_14.
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows == null || rows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u540c\u6b65\u6210\u672c\u7c7b\u578b\u7684\u6570\u636e\u3002", "CadBomSettingListPlugin_14", "macc-cad-formplugin", new Object[0]));
            return;
        }
        List<Object> ids = new ArrayList<>();
        for(ListSelectedRow row : rows){
            ids.add(row.getPrimaryKeyValue());
        }
        List<QFilter> statusEnableQf = new ArrayList<>(16);
        statusEnableQf.add(new QFilter("id","in",ids));
        // The combined filter matches any selected row whose status is not C or whose enable flag
        // is 0, so a single such row blocks the whole update with the tip
        // CadBomSettingListPlugin_6.
        statusEnableQf.add(new QFilter("status","!=","C").or(new QFilter("enable", "=", "0")));
        boolean checkStatusAndEnable = QueryServiceHelper.exists("cad_bomsetting",statusEnableQf.toArray(new QFilter[0]));
        if(checkStatusAndEnable){
            this.getView().showTipNotification(ResManager.loadKDString("\u5feb\u901f\u66f4\u65b0\u5931\u8d25\uff0c\u5b58\u5728\u672a\u5ba1\u6838\u6216\u7981\u7528\u7684\u6210\u672cBOM\u8bbe\u7f6e\u3002", "CadBomSettingListPlugin_6", "macc-cad-formplugin", new Object[0]));
            return;
        }
        // isAllowUpdate returns true only after it has shown a tip about settings without purchase
        // prices, so true means stop here.
        if(isAllowUpdate(costtypeId,ids)){
            return;
        }
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("id", "in", ids);
        // Reads each selected setting's tracking number; rows where it is empty are not counted.
        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting","tracknumber",filters);
        List<Long> trackIds = new ArrayList<>(bomSettings.size());
        for(DynamicObject bomSetting : bomSettings){
            Long trackId = bomSetting.getLong("tracknumber");
            if(!CadEmptyUtils.isEmpty(trackId)){
                trackIds.add(trackId);
            }
        }
        // Mixed selections are refused. With 3 selected rows, 0 or 3 tracked rows pass, while 1 or
        // 2 tracked rows show the tip CadBomSettingListPlugin_12.
        if(!CadEmptyUtils.isEmpty(trackIds) && trackIds.size() != ids.size()){
            this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u652f\u6301\u65e2\u5305\u542b\u6709\u8ddf\u8e2a\u53f7\u7684\u7269\u6599\uff0c\u53c8\u5305\u542b\u65e0\u8ddf\u8e2a\u53f7\u7684\u7269\u6599\u8fdb\u884c\u5feb\u901f\u66f4\u65b0\u3002", "CadBomSettingListPlugin_12", "macc-cad-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cad_quickapplyupdate");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The cost type id is passed as a string here, unlike the Long passed to the other forms
        // this page opens; ids is the raw primary key list.
        formShowParameter.setCustomParam("costtype",costtypeId.toString());
        formShowParameter.setCustomParam("sourcePage","bomSetting");
        formShowParameter.setCustomParam("ids",ids);
        formShowParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // EntityName is written to the page cache before the base class handles the click, so it
        // is set for every toolbar item.
        getPageCache().put("EntityName", "cad_bomsetting");
        super.beforeItemClick(evt);
    }

    private String getCostType(String costTypeId) {
        // Long.valueOf throws on a non-numeric id; a cost type that can't be found reads as type
        // "0", which the callers refuse.
        final DynamicObject type = CostTypeHelper.getCostType(Long.valueOf(costTypeId), "type");
        if (type == null) {
            return "0";
        }
        return type.getString("type");
    }

    /**
     * Returns true only after showing a tip, and false means the update may go on. Only selected
     * settings that are not down-calculated, are audited (status C) and are enabled are checked;
     * when none match, it returns false without querying prices.
     */
    private boolean isAllowUpdate(Long costTypeId,List<Object> bomSettingIds){
        //校验成本BOM设置的物料是否存在已审核的外购价
        String selectedFields = "number,material.id material";
        QFilter[] filters = new QFilter[4];
        filters[0] = new QFilter("id", "in", bomSettingIds);
        filters[1] = new QFilter("isdowncalc", "=", Boolean.FALSE);
        filters[2] = new QFilter("status", "=","C");
        filters[3] = new QFilter("enable", "=", Boolean.TRUE);
        DynamicObjectCollection bomSetting = QueryServiceHelper.query("cad_bomsetting",selectedFields,filters);
        if(CadEmptyUtils.isEmpty(bomSetting)){
            return false;
        }
        Set<Long> matIds = new HashSet<>(16);
        // Collects the materials of those settings, then reuses the same set, after clearing it,
        // for the materials that have an audited purchase price under this cost type.
        bomSetting.forEach(p -> matIds.add(p.getLong("material")));
        filters = new QFilter[3];
        filters[0] = new QFilter("costtype","=",costTypeId);
        filters[1] = new QFilter("material","in",matIds);
        filters[2] = new QFilter("billstatus","=","C");
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices","material.id material",filters);
        matIds.clear();
        purPrices.forEach(p -> matIds.add(p.getLong("material")));
        StringBuilder sb = new StringBuilder();
        // Each setting whose material has no audited price adds a separator and its number. For
        // example, settings A01 and A03 without prices build separator, A01, separator, A03, and
        // substring(1) drops the leading separator before the text is formatted into the tip
        // CadBomSettingListPlugin_7.
        for (DynamicObject bomSet: bomSetting){
            if(matIds.contains(bomSet.getLong("material"))){
                continue;
            }
            sb.append("\u3001");
            sb.append(bomSet.getString("number"));
        }
        if(sb.length() == 0){
            return false;
        }
        this.getView().showTipNotification(String.format(ResManager.loadKDString("\u6210\u672cBOM\u8bbe\u7f6e\u5355\u636e\u201c%s\u201d\u6ca1\u6709\u5916\u8d2d\u4ef7\uff0c\u4e0d\u5141\u8bb8\u66f4\u65b0\u3002", "CadBomSettingListPlugin_7", "macc-cad-formplugin", new Object[0]),sb.substring(1)));
        return true;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the list's data provider with one whose isOnlyPK4SelectedAllRows returns true,
        // before the base class handles the event.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            protected boolean isOnlyPK4SelectedAllRows() {
                return true;
            }
        });
        super.beforeCreateListDataProvider(args);
    }
}
