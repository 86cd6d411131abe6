/*
 * Drives the edit form for a route selection rule (cad_routerulesetting). It restricts the cost
 * type selector, fills the data-range filter grid from the metadata of the chosen source route
 * entity, and lets the user pick source fields from a modal column tree into the entry rows.
 * Changing the source route shows or hides the route prioritisation field and clears the stored
 * filter and entry rows, since both refer to the old source entity. Saving may run in two passes
 * through beforeDoOperation, confirmCallBack and afterDoOperation, which share the page-cache keys
 * confirmCopy and invalid, so that confirming a new default clears the default flag on the rule
 * that held it for the same cost type.
 */
package kd.macc.cad.formplugin.bom;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.business.strategy.FilterStrategy;
import kd.macc.cad.business.strategy.IColsSelectStrategy;
import kd.macc.cad.business.strategy.MetaHelper;
import kd.macc.cad.business.strategy.SelectParams;
import kd.macc.cad.business.strategy.TypeSelectStrategy;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 工艺路线选择规则标识
 */
public class RouteRuleSettingEdit extends AbstractBillPlugIn {

    /**
     * Serialized FilterCondition loaded into the filter grid when a new rule is created; it holds
     * two AND-joined rows, one on the status field and one on processseqtype, each comparing
     * against the value C.
     */
    private static final String filterStr = "{\"filterRow\":[{\"id\":\"40EC9+93BMJN\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"status\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"40EC9+93DQ/O\",\"value\":\"C\"}],\"baseDataIds\":[]},{\"id\":\"40EC9+93BMJO\",\"leftBracket\":\"\",\"compareType\":\"106\",\"fieldName\":\"processseqtype\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"40EC9+93DQ/P\",\"value\":\"C\"}],\"baseDataIds\":[]}],\"forList\":false}";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on srcfieldname are handled in click, which opens the column tree page.
        this.addClickListeners("srcfieldname");
        // The F7 listener has to be attached while listeners are registered, before the user can
        // open the cost type selector.
        initF7Filter();
    }

    /**
     * 初始化成本类型F7过滤
     */
    private void initF7Filter() {
        BasedataEdit costTypeInput = (BasedataEdit) this.getControl("costtype");
        // Each time the selector opens, the allowed cost type ids are recomputed from
        // CostTypeHelper.getCostType(1) and added as an id-in filter. If that call returns
        // nothing, no filter is added and the selector shows its unfiltered list.
        costTypeInput.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = showParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject[] costTypes = CostTypeHelper.getCostType(1);
            List<Long> ids = new ArrayList<>(16);
            for (DynamicObject costType:costTypes) {
                ids.add(costType.getLong("id"));
            }
            if (!ids.isEmpty()) {
                qFilters.add(new QFilter("id", "in", ids));
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // filter_tag holds the JSON that dataRangeSave writes from the grid, so a saved rule
        // reopens with its data range restored.
        String filter = (String) this.getModel().getDataEntity().get("filter_tag");
        if (StringUtils.isNotBlank(filter)) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
        }
        // 新增时数据范围默认有值
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // For a new record the default range replaces anything restored above, and one empty entry
        // row is created if none exists so the user can start mapping fields.
        if (OperationStatus.ADDNEW.equals(status)) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
            DynamicObjectCollection entryentity = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            if (entryentity.size() == 0){
                getModel().createNewEntryRow("entryentity");
            }
        }
        Object srcroute = this.getModel().getValue("srcroute");
        // Mirrors the srcroute branch in propertyChanged, without resetting the prioritisation
        // value, so the field's visibility and mandatory flag match the loaded data.
        if ("cad_router".equals(srcroute)) {
            getModel().setValue("routeprioritisation", "");
            FieldEdit bomPrioritisation = (FieldEdit)this.getView().getControl("routeprioritisation");
            bomPrioritisation.setMustInput(Boolean.FALSE);
            this.getView().setVisible(false, new String[]{"routeprioritisation"});
        } else {
            FieldEdit bomPrioritisation = (FieldEdit)this.getView().getControl("routeprioritisation");
            bomPrioritisation.setMustInput(Boolean.TRUE);
            this.getView().setVisible(true, new String[]{"routeprioritisation"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        // The parent view's page cache can carry the cost type chosen there; it is parsed as a
        // long id and applied only when the record has no cost type yet, so an existing value is
        // never overwritten.
        if (parentView != null) {
            // 从父页面缓存中获取成本类型
            String costType = parentView.getPageCache().get("costtype");
            if (!CadEmptyUtils.isEmpty(costType) && this.getModel().getValue("costtype") == null) {
                this.getModel().setValue("costtype", Long.parseLong(costType));
            }
        }
        // 数据范围
        filterDataRange();
    }

    /**
     * Configures the filter grid for the entity named by srcroute. The grid is enabled first and
     * disabled again when srcroute is empty, so it ends up enabled only when a source entity is
     * chosen. Otherwise the grid's entity number and columns are taken from that entity's metadata
     * through EntityTypeUtil.getFilterColumns.
     */
    protected void filterDataRange() {
        String srcroute = this.getModel().getDataEntity().getString("srcroute");
        MainEntityType srcMainType;
        if (CadEmptyUtils.isEmpty(srcroute)) {
            srcMainType = null;
        } else {
            srcMainType = EntityMetadataCache.getDataEntityType(srcroute);
        }
        // 生成数据范围行
        this.getView().setEnable(Boolean.TRUE, new String[]{"filtergrid"});
        if (srcMainType == null) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"filtergrid"});
        } else {
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(srcMainType);
            FilterGrid filtergrid = (FilterGrid) this.getView().getControl("filtergrid");
            filtergrid.setEntityNumber(srcMainType.getName());
            filtergrid.setFilterColumns(cols);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change-set entry is read, so for an entry field only the first changed
        // row's value is seen.
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        switch (proName){
            case "srcroute":
                FieldEdit bomPrioritisation = (FieldEdit)this.getView().getControl("routeprioritisation");
                // When the cost router entity is chosen, route prioritisation is cleared, hidden
                // and made optional; for any other source it is set to 4, made mandatory and
                // shown.
                if ("cad_router".equals(newValueObj)) {
                    getModel().setValue("routeprioritisation","");
                    this.getView().setVisible(false, new String[]{"routeprioritisation"});
                    bomPrioritisation.setMustInput(Boolean.FALSE);
                } else {
                    getModel().setValue("routeprioritisation","4");
                    bomPrioritisation.setMustInput(Boolean.TRUE);
                    this.getView().setVisible(true, new String[]{"routeprioritisation"});
                }
                // The filter, its JSON and the field-mapping rows all refer to fields of the
                // previous source entity, so they are cleared before the view is refreshed.
                clearFieldInfo();
                this.getView().updateView();
                break;
            case "productroute":
                // 此属性改变主路线也改变
                changeMainRouteInfo();
                break;
            case "mainroute":
                // 此属性改变产品路线也改变
                changeProdRouteInfo();
                break;
            default:
                break;
        }
    }

    /**
     * 勾选产品路线时取消主路线
     */
    private void changeMainRouteInfo() {
        // The value is unboxed in the if, so a null checkbox value would throw here.
        Boolean productroute = (Boolean)getModel().getValue("productroute");
        if (productroute) {
            getModel().setValue("productroute", productroute);
            getModel().setValue("mainroute",Boolean.FALSE);
        }
    }

    /**
     * 勾选主路线时取消产品路线
     */
    private void changeProdRouteInfo() {
        Boolean mainroute = (Boolean)getModel().getValue("mainroute");
        if (mainroute) {
            getModel().setValue("mainroute", mainroute);
            getModel().setValue("productroute",Boolean.FALSE);
        }
    }

    private void clearFieldInfo() {
        // Clears both the grid's JSON and the filter field and removes every entry row; used only
        // when the source route changes.
        this.getModel().getDataEntity().set("filter_tag", null);
        this.getModel().getDataEntity().set("filter", null);
        getModel().deleteEntryData("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = ((AbstractOperate)e.getSource()).getOperateKey();
        if ("save".equals(opKey)){
            // Reads the id through the costtype reference; this id drives both the default-rule
            // check and the search for a competing default.
            long costType = getModel().getDataEntity().getLong("costtype.id");
            // First gate: save is refused when checkData finds no default rule for this cost type
            // other than this one and this one is not marked default either.
            if (!checkData(costType)){
                String errorMsg = ResManager.loadKDString("当前成本类型下没有默认方案，需要勾选默认值。","RouteRuleSettingEdit_6",
                        "macc-cad-formplugin");
                this.getView().showTipNotification(errorMsg);
                e.setCancel(true);
                return;
            }
            // confirmCopy is absent on the first save attempt and present on the repeat save
            // started by confirmCallBack after the user answers Yes, so the duplicate-default
            // question is asked only once.
            if(getPageCache().get("confirmCopy") == null) {
                boolean flag = getModel().getDataEntity().getBoolean("default");
                if (flag) {
                    QFilter filter = new QFilter("costtype", "=", costType);
                    filter.and("default", "=", true);
                    // The current record's own id is excluded so that re-saving an existing
                    // default rule does not count as a conflict.
                    filter.and("id", "!=", getModel().getDataEntity().getLong("id"));
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_routerulesetting", "id,name,number", new QFilter[]{filter});
                    if (dynamicObject != null) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmCopy", this);
                        String confirmTip = ResManager.loadKDString("当前成本类型下已经有默认方案，是否将当前选中方案设为默认方案？",
                                "RouteRuleSettingEdit_0", "macc-cad-formplugin");
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        // The save is cancelled while the dialog is open. The competing rule's id
                        // is stored under invalid so afterDoOperation can clear its default flag
                        // once the repeated save succeeds.
                        e.setCancel(true);
                        getPageCache().put("confirmCopy","true");
                        getPageCache().put("invalid",dynamicObject.getString("id"));
                        return;
                    }
                }
            }
            // Writes the grid state to filter_tag just before the save proceeds, then drops
            // confirmCopy so the next save asks again.
            dataRangeSave();
            getPageCache().remove("confirmCopy");
        }
    }

    /**
     * Saving is allowed when another default rule already exists for the cost type (this record
     * excluded) or when this record is marked default. Every cost type therefore keeps
     * at least one default once a rule is saved.
     */
    private Boolean checkData(long costType) {
        // Checks for a default rule of the same cost type other than this record; example: cost
        // type 100 with another default rule passes even if this record is not default.
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and("default", "=", true);
        filter.and("id", "!=", getModel().getDataEntity().getLong("id"));
        boolean exists = QueryServiceHelper.exists("cad_routerulesetting", new QFilter[]{filter});
        if (exists) {
            return Boolean.TRUE;
        }
        boolean flag = getModel().getDataEntity().getBoolean("default");
        if (flag) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Serializes the filter grid's current condition to JSON and stores it in filter_tag;
     * afterBindData reads it back with SerializationUtils.fromJsonString.
     */
    protected void dataRangeSave() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        this.getModel().getDataEntity().set("filter_tag", filterString);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "confirmCopy": {
                // Yes re-runs save, which now skips the question because confirmCopy is still
                // cached. No removes both cache keys, leaving the earlier save cancelled and no
                // rule's default flag changed.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    this.getView().invokeOperation("save", OperateOption.create());
                } else {
                    getPageCache().remove("confirmCopy");
                    getPageCache().remove("invalid");
                }
                break;
            }
            default: break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey)) {
            if (e.getOperationResult().isSuccess()) {
                // invalid is set only when the user confirmed replacing another default. That rule
                // is reloaded by id and saved with default false, so only the rule just saved
                // stays default for the cost type.
                String invalid = getPageCache().get("invalid");
                if (invalid != null) {
                    MainEntityType rulePlan = EntityMetadataCache.getDataEntityType("cad_routerulesetting");
                    DynamicObject rulePlanObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(invalid), rulePlan);
                    if (rulePlanObj != null) {
                        rulePlanObj.set("default", false);
                        SaveServiceHelper.update(rulePlanObj);
                    }
                }
            }
            // Removed after every save, whether it succeeded or not, so a stale id cannot clear a
            // default on a later save.
            getPageCache().remove("invalid");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("srcfieldname".equals(key)) {
            clickCostBillField();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        IDataModel model = this.getModel();
        // The row index is read before the return data is parsed, so the chosen field goes into
        // the entry row that was current when the tree page closed. The writes happen between
        // beginInit and endInit.
        model.beginInit();
        String closeKey = e.getActionId();
        int fieldMapIndex = model.getEntryCurrentRowIndex("entryentity");
        JSONArray data = parseReturnData(e);
        // Only the first selected node is used: its text becomes srcfieldname and its id becomes
        // srcfield. A null or empty result changes nothing.
        if (data != null && data.size() > 0) {
            JSONObject info = data.getJSONObject(0);
            if (!data.isEmpty()) {
                if ("srcFieldNameCol".equals(closeKey)) {
                    model.setValue("srcfieldname", info.getString("text"), fieldMapIndex);
                    model.setValue("srcfield", info.getString("id"), fieldMapIndex);
                    this.getView().updateView("srcfieldname", fieldMapIndex);
                    this.getView().updateView("srcfield", fieldMapIndex);
                }
            }
        }
        model.endInit();
    }

    /**
     * The tree page returns its selection as a JSON array string. A parse failure is rethrown as
     * KDBizException whose message includes the parser message and the raw returned data.
     */
    private JSONArray parseReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();
        try {
            return JSON.parseArray((String)data);
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("参数“%2$s”返回的数据解析失败：%1$s。", "RouteRuleSettingEdit_7", "macc-cad-formplugin"), ex.getMessage(), data));
        }
    }

    private void clickCostBillField() {
        // 弹出树形列表页面，供用户选择成本工艺路线、制造工艺路线字段
        IDataModel model = this.getModel();
        // Without a source route there is no entity to list fields from, so only a tip is shown.
        String srcroute = (String) model.getValue("srcroute");
        if (srcroute == null) {
            String tips = ResManager.loadKDString("BOM来源为空，请先选择BOM来源。", "RouteRuleSettingEdit_2", "macc-cad-formplugin");
            this.getView().showTipNotification(tips);
        } else {
            // The caption names the kind of route being mapped: cost route for cad_router and
            // manufacturing route for any other source.
            String name = "cad_router".equals(srcroute) ? ResManager.loadKDString("成本工艺路线", "RouteRuleSettingEdit_8", "macc-cad-formplugin") : ResManager.loadKDString("制造工艺路线", "RouteRuleSettingEdit_9", "macc-cad-formplugin");
            String caption = String.format(ResManager.loadKDString("请选择“%s”字段。", "RouteRuleSettingEdit_5", "macc-cad-formplugin"), name);
            // The close callback id srcFieldNameCol is the key closedCallBack checks to write the
            // chosen field back.
            this.showColsTreePage(this.getView(), srcroute, this.buildTargetObjSelectStrategy("srcfield", "entryentity"), new CloseCallBack(this, "srcFieldNameCol"), caption);
        }
    }

    private void showColsTreePage(IFormView view, String entityNumber, IColsSelectStrategy strategy, CloseCallBack closeBack, String caption) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // A field is offered in the tree only when both the TypeSelectStrategy built from the
        // entity's createtime property and the caller's strategy accept it.
        IDataEntityProperty property = dataEntityType.findProperty("createtime");
        TypeSelectStrategy typeSelectStrategy = new TypeSelectStrategy(property);
        SelectParams params = new SelectParams();
        MetaHelper metaHelper = new MetaHelper(p -> typeSelectStrategy.accept(p) && strategy.accept(p), entityNumber);
        // The field tree is built from the entity's metadata and handed to the selection page as
        // JSON inside the SelectParams custom parameters.
        String jsonTree = metaHelper.buildTree2JSON();
        params.setJsonTree(jsonTree);
        FormShowParameter fp = this.readyColsTreePage(params, closeBack);
        if (StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }
        view.showForm(fp);
    }

    /**
     * Opens cad_colstree_select modally, so the close callback fires only after the user finishes
     * on that page.
     */
    private FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cad_colstree_select");
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    private IColsSelectStrategy buildTargetObjSelectStrategy(String field, String entity) {
        // Gathers the field values already mapped in the entry rows and passes them to the
        // FilterStrategy used by the tree page.
        List<String> existCols = new ArrayList<>(16);
        DynamicObjectCollection fieldMap = this.getModel().getEntryEntity(entity);
        Iterator iterator = fieldMap.iterator();

        while(iterator.hasNext()) {
            DynamicObject colMap = (DynamicObject)iterator.next();
            String selectField = colMap.getString(field);
            if (StringUtils.isNotEmpty(selectField)) {
                // 树形菜单选择的字段带有路径，通过“.”分割，只取最后一级值
                String[] splitKey = selectField.split("\\.");
                if (splitKey.length > 1) {
                    selectField = splitKey[splitKey.length-1];
                }
                existCols.add(selectField);
            }
        }
        return new FilterStrategy(existCols);
    }
}
