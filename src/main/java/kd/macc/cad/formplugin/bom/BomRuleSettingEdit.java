/*
 * Drives the edit form for a BOM expansion rule plan. It restricts the cost type picker, sets up
 * the data-range filter grid from the chosen BOM source entity, and keeps the priority field and
 * the field-mapping entry in step with that source. Saving serialises the grid condition into
 * filter_tag, and afterBindData reads it back into the grid. A save that marks the plan default,
 * while another plan of the same cost type is already default, is cancelled for a confirmation; on
 * Yes the save is reissued and afterDoOperation clears the other plan's flag, with the page-cache
 * keys confirmCopy and invalid carrying state across these calls.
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
 * 展开规则方案单据表单插件处理类
 */
public class BomRuleSettingEdit extends AbstractBillPlugIn {

    /**
     * Serialized FilterCondition with one row on the status field. afterBindData loads it into the
     * filter grid whenever the form opens in ADDNEW status, replacing any condition restored from
     * filter_tag just before.
     */
    private static final String filterStr = "{\"filterRow\":[{\"id\":\"34/CE+GWYAVX\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"status\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"34/CE+GWYA6N\",\"value\":\"C\"}],\"baseDataIds\":[]}],\"forList\":false}";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the srcfieldname cell reach click(), which opens the column tree.
        this.addClickListeners("srcfieldname");
        // The F7 listener is attached here so it is in place before the user can open the cost
        // type list.
        initF7Filter();
    }

    /**
     * 成本类型F7按CostTypeHelper.getCostType(1)返回的成本类型过滤
     */
    private void initF7Filter() {
        BasedataEdit costTypeInput = this.getControl("costtype");
        // Runs each time the cost type list opens and adds to the filters the list already
        // carries.
        costTypeInput.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = showParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject[] costTypes = CostTypeHelper.getCostType(1);
            List<Long> ids = new ArrayList<>(16);
            for (DynamicObject costType : costTypes) {
                ids.add(costType.getLong("id"));
            }
            // When getCostType(1) returns nothing, no id filter is added, so the list keeps only
            // its other filters rather than showing no rows.
            if (!ids.isEmpty()) {
                qFilters.add(new QFilter("id", "in", ids));
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 从父页面缓存带入成本类型默认值
        IFormView parentView = this.getView().getParentView();
        // The parent page cache holds a cost type id as text. It is applied only while the field
        // is still empty, so a bill opened with its own cost type keeps it. A non-numeric cached
        // value would make Long.parseLong throw.
        if (parentView != null) {
            String costType = parentView.getPageCache().get("costtype");
            if(!CadEmptyUtils.isEmpty(costType) && this.getModel().getValue("costtype") == null) {
                this.getModel().setValue("costtype", Long.parseLong(costType));
            }
        }
        // Done before binding so the grid already knows its entity and columns when afterBindData
        // sets its condition.
        this.filterDataRange();
    }

    /**
     * 根据BOM来源过滤数据范围过滤列表数据范围
     */
    protected void filterDataRange() {
        // srcbom holds an entity number such as cad_costbom, and that entity's metadata supplies
        // the columns the filter grid offers.
        String srcbom = this.getModel().getDataEntity().getString("srcbom");
        MainEntityType srcMainType;
        if(CadEmptyUtils.isEmpty(srcbom)) {
            srcMainType = null;
        } else {
            srcMainType = EntityMetadataCache.getDataEntityType(srcbom);
        }
        // The grid is enabled first and disabled only when no source entity resolves, so its state
        // is reset on every call.
        this.getView().setEnable(Boolean.TRUE, new String[] {"filtergrid"});
        if(srcMainType == null) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"filtergrid"});
        }
        else {
            EntityTypeUtil helper = new EntityTypeUtil();
            // Filter columns come from the source entity's metadata, and the grid is pointed at
            // that entity so stored conditions refer to its fields.
            List<Map<String, Object>> cols = helper.getFilterColumns(srcMainType);

            FilterGrid filtergrid = this.getView().getControl("filtergrid");
            filtergrid.setEntityNumber(srcMainType.getName());
            filtergrid.setFilterColumns(cols);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change-set entry is read, so the handling below uses the new value of
        // that row.
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        switch (proName) {
            case "srcbom":
                FieldEdit bomPrioritisation = this.getView().getControl("bomprioritisation");
                // A cost BOM source has no prioritisation, so the field is emptied, hidden and
                // made optional. Any other source resets it to 4 and makes it visible and
                // required.
                if ("cad_costbom".equals(newValueObj)) {
                    this.getModel().setValue("bomprioritisation", "");
                    this.getView().setVisible(false, "bomprioritisation");
                    bomPrioritisation.setMustInput(false);
                } else {
                    this.getModel().setValue("bomprioritisation", "4");
                    bomPrioritisation.setMustInput(true);
                    this.getView().setVisible(true, "bomprioritisation");
                }
                // The range filter and the field mappings were built against the previous source
                // entity's fields, so they are discarded when the source changes.
                clearFieldInfo();
                //刷新界面
                this.getView().updateView();
                break;
            case "byproductpricerule":
                // A by-product price rule of 1 sets ispurprices to true. Every other value,
                // including null, sets it to false.
                if ("1".equals(newValueObj))
                    this.getModel().setValue("ispurprices", true);
                else
                    this.getModel().setValue("ispurprices", false);
                break;
        }
    }

    /**
     * 清除相关字段的值
     */
    private void clearFieldInfo(){
        // 数据范围清空
        this.getModel().getDataEntity().set("filter_tag", null);
        // Both the serialized condition and the filter field are nulled, and every mapping row is
        // removed.
        this.getModel().getDataEntity().set("filter", null);
        this.getModel().deleteEntryData("entryentity");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // filter_tag holds the JSON written by dataRangeSave. A blank value leaves the grid as it
        // is.
        String filter = (String) this.getModel().getDataEntity().get("filter_tag");
        if (StringUtils.isNotBlank(filter)) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);
            FilterGrid filterGrid = this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // For a new bill the preset condition replaces whatever the grid holds. One blank mapping
        // row is added when the entry has none, so the user can start mapping at once.
        if(OperationStatus.ADDNEW.equals(status)) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            FilterGrid filterGrid = this.getView().getControl("filtergrid");
            filterGrid.SetValue(filterCondition);
            //新增时若字段映射单据体为空则初始化一行
            DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            if (entryentity.size() == 0){
                this.getModel().createNewEntryRow("entryentity");
            }
        }

        Object srcbom = this.getModel().getValue("srcbom");
        // Mirrors the srcbom branch of propertyChanged, so a loaded bill shows the prioritisation
        // field in the same state as after an edit.
        if ("cad_costbom".equals(srcbom)) {
            this.getModel().setValue("bomprioritisation", "");
            FieldEdit bomPrioritisation = this.getView().getControl("bomprioritisation");
            bomPrioritisation.setMustInput(false);
            this.getView().setVisible(false, "bomprioritisation");
        } else {
            FieldEdit bomPrioritisation = this.getView().getControl("bomprioritisation");
            bomPrioritisation.setMustInput(true);
            this.getView().setVisible(true, "bomprioritisation");
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("save".equals(opKey)) {
            // The id of the cost type reference is used by both the default check and the
            // duplicate-default query.
            long costType = this.getModel().getDataEntity().getLong("costtype.id");
            // 校验同一成本类型中有且仅有一个默认方案
            if (!checkData(costType)) {
                String errorMsg = ResManager.loadKDString("当前成本类型下没有默认方案，需要勾选默认值。", "BomRuleSettingEdit_6", "macc-cad-formplugin", new Object[0]);
                this.getView().showTipNotification(errorMsg);
                e.setCancel(true);
                return;
            }

            // confirmCopy is present only on the save reissued after the user answered Yes. That
            // save skips the duplicate-default query and goes straight to storing the range.
            if ( this.getPageCache().get("confirmCopy") == null ) {
                boolean flag = this.getModel().getDataEntity().getBoolean("default");
                if (flag) {
                    QFilter filter = new QFilter("costtype", "=", costType);
                    filter.and("default", "=", true);
                    // Excluding the plan's own id keeps an already saved default plan from
                    // counting against itself.
                    filter.and("id", "!=", this.getModel().getDataEntity().getLong("id"));
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_bomrulesetting", "id,name,number", new QFilter[]{filter});
                    if (dynamicObject!= null) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmCopy", this);
                        String confirmTip = ResManager.loadKDString("当前成本类型下已经有默认方案，是否将当前选中方案设为默认方案？", "BomRuleSettingEdit_0", "macc-cad-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        // The save is cancelled while the dialog is open, and the competing plan's
                        // id is stashed under invalid for afterDoOperation. Example: plan A is
                        // default for cost type 100 and plan B is saved as default. B's save stops
                        // and A's id is cached; after Yes and a successful resave, A loses its
                        // default flag.
                        e.setCancel(true);
                        this.getPageCache().put("confirmCopy", "true");
                        this.getPageCache().put("invalid", dynamicObject.getString("id"));
                        return;
                    }
                }
            }
            // The grid's current condition is copied into filter_tag before the save runs, so it
            // is stored with the bill.
            dataRangeSave();
            this.getPageCache().remove("confirmCopy");
        }
    }

    /**
     * 校验当前成本类型下已有默认方案，或当前方案勾选了默认
     *
     * @param costType 当前成本类型
     */
    private Boolean checkData(long costType) {
        // Passes when another plan of the same cost type is already default, or when this plan is
        // marked default. It fails only when the cost type would be left without a default plan.
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and("default", "=", true);
        filter.and("id", "!=", this.getModel().getDataEntity().getLong("id"));
        boolean exists = QueryServiceHelper.exists("cad_bomrulesetting", new QFilter[]{filter});
        if (exists)
            return Boolean.TRUE;

        boolean flag = this.getModel().getDataEntity().getBoolean("default");
        if (flag)
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * 数据范围存储
     */
    protected void dataRangeSave() {
        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        // The grid state's condition is serialized to the same JSON format that afterBindData
        // deserializes.
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        this.getModel().getDataEntity().set("filter_tag", filterString);
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "confirmCopy":
                // Yes reissues save with confirmCopy still cached, so beforeDoOperation lets it
                // through. No clears both keys, so the next save asks again.
                if (MessageBoxResult.Yes.equals(e.getResult())){
                    this.getView().invokeOperation("save", OperateOption.create());
                } else{
                    this.getPageCache().remove("confirmCopy");
                    this.getPageCache().remove("invalid");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey)) {
            //取消原默认方案的默认标记
            if(e.getOperationResult().isSuccess()) {
                // The earlier default plan is demoted only after this save succeeds. If that plan
                // no longer exists, loadSingle yields null and nothing is updated.
                String invalid = this.getPageCache().get("invalid");
                if (invalid != null) {
                    MainEntityType rulePlan = EntityMetadataCache.getDataEntityType("cad_bomrulesetting");
                    DynamicObject rulePlanObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(invalid), rulePlan);
                    if (rulePlanObj != null) {
                        rulePlanObj.set("default", false);
                        SaveServiceHelper.update(rulePlanObj);
                    }
                }
            }
            // invalid is dropped whatever the save outcome, so a failed save does not leave a
            // stale id for a later one.
            this.getPageCache().remove("invalid");
        }
    }

    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        if ("srcfieldname".equals(key)) {
            clickCostBillField();
        }
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        IDataModel model = this.getModel();
        // Values are written in init mode between beginInit and endInit, and the two cells are
        // then refreshed explicitly for the current mapping row.
        model.beginInit();
        String closeKey = e.getActionId();
        // The current row is still the one whose cell was clicked, so the result goes to that row.
        int fieldMapIndex = model.getEntryCurrentRowIndex("entryentity");
        JSONArray data = parseReturnData(e);
        if (data != null && data.size() > 0) {
            JSONObject info = data.getJSONObject(0);
            // Only results from the column tree opened by clickCostBillField are applied: the text
            // goes to srcfieldname and the id to srcfield.
            if (!data.isEmpty() && "srcFieldNameCol".equals(closeKey)) {
                model.setValue("srcfieldname", info.getString("text"), fieldMapIndex);
                model.setValue("srcfield", info.getString("id"), fieldMapIndex);
                this.getView().updateView("srcfieldname", fieldMapIndex);
                this.getView().updateView("srcfield", fieldMapIndex);
            }
        }
        model.endInit();
    }

    /**
     * 取回表单返回的值
     * @param evt 关闭事件对象
     * @return 返回值
     */
    private JSONArray parseReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();
        try {
            // The dialog is expected to return a JSON array string. A non-String value fails the
            // cast and, like a parse error, is rethrown as KDBizException carrying the message and
            // the raw data.
            return JSON.parseArray((String) data);
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("返回的数据解析失败：%1$s，参数：%2$s。", "BomRuleSettingEdit_7", "macc-cad-formplugin", new Object[0]), ex.getMessage(), data));
        }
    }

    private void clickCostBillField() {
        IDataModel model = this.getModel();
        String srcbom = (String)model.getValue("srcbom");
        // Without a source entity there is no column tree to build, so only a tip is shown.
        if (srcbom == null) {
            String tips = ResManager.loadKDString("BOM来源为空，请先选择BOM来源。", "BomRuleSettingEdit_2", "macc-cad-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
        } else {
            // The caption names the BOM kind: cost BOM for cad_costbom, and manufacturing BOM for
            // any other source.
            String name = "cad_costbom".equals(srcbom) ? ResManager.loadKDString("成本BOM", "BomRuleSettingEdit_3", "macc-cad-formplugin", new Object[0]) : ResManager.loadKDString("制造BOM", "BomRuleSettingEdit_4", "macc-cad-formplugin", new Object[0]);
            String caption = String.format(ResManager.loadKDString("请选择“%s”字段。", "BomRuleSettingEdit_5", "macc-cad-formplugin", new Object[0]), name);
            showColsTreePage(this.getView(), srcbom, this.buildTargetObjSelectStrategy("srcfield", "entryentity"), new CloseCallBack(this, "srcFieldNameCol"), caption);
        }
    }

    private void showColsTreePage(IFormView view, String entityNumber, IColsSelectStrategy strategy, CloseCallBack closeBack, String caption) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The type strategy is built from the entity's createtime property.
        IDataEntityProperty property = dataEntityType.findProperty("createtime");
        TypeSelectStrategy typeSelectStrategy = new TypeSelectStrategy(property);

        SelectParams params = new SelectParams();
        // A property enters the tree only if both the type strategy and the passed strategy accept
        // it.
        MetaHelper metaHelper = new MetaHelper(p -> typeSelectStrategy.accept(p) && strategy.accept(p), entityNumber);
        String jsonTree = metaHelper.buildTree2JSON();
        params.setJsonTree(jsonTree);
        FormShowParameter fp = this.readyColsTreePage(params, closeBack);
        if (StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }

        view.showForm(fp);
    }

    private FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cad_colstree_select");
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        // The column tree opens modally and reports back through the close callback under action
        // id srcFieldNameCol.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    private IColsSelectStrategy buildTargetObjSelectStrategy(String field, String entity) {
        List<String> existCols = new ArrayList<>(16);
        DynamicObjectCollection fieldMap = this.getModel().getEntryEntity(entity);
        Iterator iterator = fieldMap.iterator();

        while(iterator.hasNext()) {
            DynamicObject colMap = (DynamicObject)iterator.next();
            String selectField = colMap.getString(field);
            if (StringUtils.isNotEmpty(selectField)) {
                // Only the segment after the last dot is kept, so a stored value of entry.material
                // is recorded as material.
                String[] splitKey = selectField.split("\\.");
                if (splitKey.length > 1) {
                    selectField = splitKey[splitKey.length - 1];
                }

                existCols.add(selectField);
            }
        }

        // The collected names, one for each non-empty row, are handed to FilterStrategy, which
        // MetaHelper consults for each property.
        return new FilterStrategy(existCols);
    }
}
