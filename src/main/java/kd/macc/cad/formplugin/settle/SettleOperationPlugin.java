/*
 * Drives a settle-operation dialog in which the user picks a business object, one of its
 * operations, source fields for org, cost account and book date, and a data filter, then sends the
 * choices back to the opening form as JSON. afterCreateNewData restores an earlier setup from the
 * JSON custom param "defaultparam": it fills the fields, builds the operation combo, rebuilds the
 * filter grid, reapplies the saved filter and shows the operation-parameter panel. propertyChanged
 * rebuilds the grid and panel when the business object or operation changes. Clicks on the org,
 * cost account and book date fields save a "dataType" key in the page cache and open a modal field
 * tree; closedCallBack reads that key back to know which field receives the chosen id. OK
 * validates the choices, serializes them with the grid's filter and closes the dialog.
 */
package kd.macc.cad.formplugin.settle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.iep.info.DynamicParamModel;
import kd.fi.iep.info.ParamEntry;
import kd.macc.cad.business.strategy.MetaHelper;
import kd.macc.cad.business.strategy.SelectParams;
import kd.macc.cad.business.strategy.TypeSelectStrategy;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.utils.IntellExecSchemaUtil;

/**
 * @description:结算操作界面表单插件
 */
public class SettleOperationPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(SettleOperationPlugin.class);

    /**
     * Checked by clickSourceBillField: a property key listed here makes the field tree allow
     * unlimited base data. Subclasses can see it; this class adds no entries.
     */
    protected final static List<String> unLimitFields = new ArrayList<String>(5);

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The field keys below get click listeners so that clicking them reaches click() and opens
        // the mapping tree, rather than only editing the value.
        this.addClickListeners(new String[]{"btncancel", "btnok"});

        this.addClickListeners(new String[]{"org", "costaccount", "bookdate"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A switch on a null String throws NullPointerException, so properties with no name are
        // skipped first.
        if (e.getProperty().getName() == null) {
            return;
        }
        switch (e.getProperty().getName()) {
            case "bussiness":
                // The chosen business object's key is read as a String and used later as the form
                // and entity number for filter metadata.
                String bussiness = (String) this.getModel().getValue("bussiness_id");
                //not select
                if (bussiness == null) {
                    return;
                }
                FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
                // The old filter rows belong to the previous business object, so the grid gets an
                // empty condition before the operation combo is refilled for the new one.
                filterGrid.SetValue(new FilterCondition());
                getView().updateView("filtergridap");
                IntellExecSchemaUtil.setOperComboListOperByData(bussiness, this.getView());
                break;
            case "oper":
                String bussinessNumber = (String) this.getModel().getValue("bussiness_id");
                // The new operation value comes from the first entry of the change set; clearing
                // the combo (null) rebuilds nothing.
                String oper = (String) e.getChangeSet()[0].getNewValue();
                if (Objects.nonNull(oper)) {
                    // The business number serves as both form and entity number, and the view
                    // status "add" lets initFilterCondition add a bill-status row for bill
                    // entities.
                    initFilterCondition(bussinessNumber, bussinessNumber, "add", oper);
                    showOperParam(true);// 显示操作参数设置界面
                }
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Boolean hideflag = (Boolean) this.getView().getFormShowParameter().getCustomParam("hideflag");
        // The caller can pass hideflag=true to hide OK and Cancel; a missing or false flag leaves
        // them visible.
        if (hideflag != null && hideflag == true) {
            this.getView().setVisible(false, new String[]{"btncancel", "btnok"});
        }
    }

    /**
     * @Description 创建参数页面
     **/
    private void showOperParam(boolean isPropertyChanged) {
        Object bussiness = this.getModel().getValue("bussiness_id");
        Object oper = this.getModel().getValue("oper");//执行操作
        // With no defaultparam the method returns at once, so the parameter panel only appears
        // when the caller supplied one, even after an operation change.
        String defaultparam = (String) this.getView().getFormShowParameter().getCustomParam("defaultparam");
        if (CadEmptyUtils.isEmpty(defaultparam)) {
            return;// 初次执行参数为空
        }
        // defaultparam holds the saved setup; its "param" entry maps saved parameter values by
        // model unique key plus parameter number.
        Map<String, Object> initData = (Map)SerializationUtils.fromJsonString(defaultparam, Map.class);
        Map<String, Object> paramVal = null;
        if (initData != null) {
            Object paramObj = initData.get("param");
            if (paramObj != null){
                paramVal = (Map) initData.get("param");
            }

        }

        if (null != bussiness) {
            // Parameter definitions are looked up by the current app, business object and
            // operation; only the first match is used.
            QFilter[] qf = new QFilter[3];
            qf[0] = new QFilter("bizapp", "=",
                    AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId());
            qf[1] = new QFilter("bussiness", "=", bussiness);
            qf[2] = new QFilter("oper", "=", oper);
            List<DynamicParamModel> params = IntellExecSchemaUtil.getParamList(qf);
            // 创建参数页面
            FormShowParameter para = new FormShowParameter();
            if (params.size() > 0) {
                DynamicParamModel model = params.get(0);
                // Saved values override defaults. For example, with unique key "K" and a parameter
                // numbered "p1", the value stored under "Kp1" becomes that entry's paramval as a
                // string.
                if (paramVal != null && paramVal.size() > 0) {// 修改参数值
                    String key = model.getUniqueKey();
                    List<ParamEntry> allParams = model.getParams();
                    for (ParamEntry each : allParams) {
                        Object val = paramVal.get(key + each.getNumber());
                        if (val != null) {
                            each.setParamval(val.toString());
                        }
                    }
                }
                para.setFormId("gl_intellfoper_param");
                para.getOpenStyle().setTargetKey("flexpanelparam");
                para.getOpenStyle().setShowType(ShowType.InContainer);
                para.setCustomParam("operParam", SerializationUtils.toJsonString(model));
                this.getView().showForm(para);
            }
            else {
                para.setFormId("gl_intellfoper_param");
                para.getOpenStyle().setTargetKey("flexpanelparam");
                para.getOpenStyle().setShowType(ShowType.InContainer);
                para.setCustomParam("operParam", SerializationUtils.toJsonString(new DynamicParamModel()));
                this.getView().showForm(para);
            }
            // The embedded parameter page's id is kept in the page cache under "paramPageId".
            this.getPageCache().put("paramPageId", para.getPageId());
        }
    }

    /**
     * Rebuilds the filter grid for a business object: clears the current rows, sets the columns
     * and entity, applies stored defaults for the operation, and for bills in "add" status may
     * append a bill-status row.
     */
    private void initFilterCondition(String formNumber, String entityNumber, String viewStatus, String oper) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition fc = (FilterCondition) filterGridState.getFilterCondition();
        // Rows are cleared in place on the grid state's condition, which setDefaultFilter and
        // setBillStatusFilter then build on.
        fc.getFilterRow().clear();

        List<Map<String, Object>> filterColumns = new ArrayList();
        // A null or blank form number leaves the column list empty.
        if (null != formNumber && !"".equals(formNumber.trim())) {
            filterColumns = this.getAvailFilterColumns(formNumber, entityNumber);
        }
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityNumber);
        setDefaultFilter(filterGrid, oper);// 设置默认过滤条件和状态控制配置

        // afterCreateNewData passes its "oper" custom param as the view status, so on restore the
        // status row is added only when that param equals "add".
        if (isBillEntryTypeByFormID(formNumber) && "add".equals(viewStatus)) {
            String billStatusField = getBillStatusField(formNumber);// 过滤有审核、生成凭证按钮的功能
            List<String> fieldNames = filterColumns.stream().map(v -> (String) v.get("fieldName")).collect(Collectors.toList());
            if (Objects.nonNull(billStatusField) && fieldNames.contains(billStatusField)) {
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                // If the stored default filter already has a row on the status field, a second one
                // is not added.
                boolean isExistStatusField = filterCondition.getFilterRow().stream().anyMatch(v -> billStatusField.equals(v.getFieldName()));

                if (!isExistStatusField) {
                    setBillStatusFilter(filterGrid, billStatusField);
                }
            }

        }

        this.getView().updateView("filtergridap");
    }

    /**
     * @Description 提交和审核按钮增加单据状态的数据过滤
     **/
    private void setBillStatusFilter(FilterGrid filterGrid, String billStatusField) {
        // Builds one row on the bill-status field whose value depends on the operation: "audit"
        // gives "B", "generatevoucher" gives "C", and any other operation keeps "A".
        SimpleFilterRow billStatusFilter = new SimpleFilterRow();
        billStatusFilter.setFieldName(billStatusField);
        billStatusFilter.setCompareType("105");
        List<FilterValue> values = new ArrayList(10);
        FilterValue filterValue = new FilterValue();
        String oper = (String)this.getModel().getValue("oper");
        filterValue.setValue("A");// 提交
        if ("audit".equals(oper)) {
            filterValue.setValue("B");
        }
        if ("generatevoucher".equals(oper)) {
            filterValue.setValue("C");
        }
        values.add(filterValue);
        billStatusFilter.setValue(values);
        billStatusFilter.setLeftBracket("");
        billStatusFilter.setRightBracket("");
        billStatusFilter.setLogic("0");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        // The row is appended to the grid state's condition, and SetValue pushes that condition
        // back into the grid.
        filterCondition.getFilterRow().add(billStatusFilter);
        filterGrid.SetValue(filterCondition);
    }

    /**
     * @Description 根据业务对象ID获取单据状态的过滤字段
     **/
    private String getBillStatusField(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        // The exact simple class name is compared, so a subclass with another name yields "" and
        // no status row is added.
        if (type.getClass().getSimpleName().equals("BillEntityType")) {
            return ((BillEntityType)type).getBillStatus();
        }
        return "";
    }

    /**
     * @Description 根据业务对象ID判断是否为单据体
     **/
    private boolean isBillEntryTypeByFormID(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        // Unlike getBillStatusField, this check returns false for a null entity type.
        return Objects.nonNull(type) && type.getClass().getSimpleName().equals("BillEntityType");
    }

    private void setDefaultFilter(FilterGrid filterGrid, String oper) {
        String appId = AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId();
        String formNumber = (String) this.getModel().getValue("bussiness_id");
        // Stored default filters are keyed by the hashCode of the app/business/operation unique
        // key; afterCreateNewData passes a null operation here.
        Integer hash = DynamicParamModel.getUniqueKey(appId, formNumber, oper).hashCode();
        try (DataSet filterDataSet = QueryServiceHelper.queryDataSet("gl.intelaccounting.filter",
                "gl_intelloper_filter",
                "bussiness,hash,datafilter_tag",
                new QFilter[]{new QFilter("hash", "in", hash)},
                (String) null);) {
            // Each matching row's filter is set in turn, so with several rows the last one wins;
            // with none the grid keeps its cleared condition. try-with-resources closes the
            // DataSet.
            for (Row r : filterDataSet) {
                FilterCondition filter = this.getFilter(r.getString("datafilter_tag"));
                filterGrid.SetValue(filter);
            }
        }
    }

    /**
     * Registering FilterCondition and SimpleFilterRow with the serializer lets the nested rows
     * come back as typed objects; an empty string gives null.
     */
    private FilterCondition getFilter(String filter) {
        if (StringUtils.isEmpty(filter)) {
            return null;
        }
        Map<String, Object> filterConditionMap = (Map) SerializationUtils.fromJsonString(filter, Map.class);
        List<IDataEntityType> dts = new ArrayList(1);
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        return (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
    }
    /**
     * Keeps only the entity's filter columns that also appear in the form's list-filter metadata,
     * relabelled with that metadata's captions.
     */
    private List<Map<String, Object>> getAvailFilterColumns(String formNumber, String entityNumber) {
        Map<String, Object> fields = this.getListFilter(formNumber);
        List<Map<String, Object>> filterColumns = this.getAllFilterColumns(entityNumber);
        this.filterColumnList(filterColumns, fields);
        return filterColumns;
    }

    private List<Map<String, Object>> getAllFilterColumns(String bussValue) {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(bussValue);
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
        return filterColumns;
    }

    /**
     * Removal goes through the iterator so the list can shrink while it is walked. Example:
     * columns a, b, c with metadata {a:"Cap A", c:"Cap C"} leave a and c, captioned "Cap A" and
     * "Cap C".
     */
    private void filterColumnList(List<Map<String, Object>> filterColumns, Map<String, Object> fields) {
        Iterator iter = filterColumns.iterator();
        Set<String> filterSet = fields.keySet();
        Object fieldName = null;

        while (iter.hasNext()) {
            Map<String, Object> column = (Map) iter.next();
            fieldName = column.get("fieldName");
            if (!filterSet.contains(fieldName)) {
                iter.remove();
            } else {
                column.put("fieldCaption", fields.get(fieldName));
            }
        }
    }

    /**
     * Reads the list-filter layout JSON two levels deep (groups, then items) and maps each item's
     * FieldName to its caption in the current language; later duplicates overwrite earlier ones.
     */
    private Map<String, Object> getListFilter(String formId) {
        Map<String, Object> fields = new HashMap();
        Map<String, Object> filterMeta = FormMetadataCache.getFilterMeta(formId);
        if (CadEmptyUtils.isEmpty(filterMeta)) {
            // With no filter metadata the map is empty, and filterColumnList then removes every
            // column.
            return fields;
        } else {
            Map<String, Object> filterContainer = (Map) SerializationUtils.fromJsonString((String) filterMeta.get("FilterContainer"), Map.class);
            ArrayList<Map<String, Object>> itemsParent = (ArrayList) filterContainer.get("Items");
            if (itemsParent == null) {
                return fields;
            } else {
                Iterator parentIter = itemsParent.iterator();

                while (parentIter.hasNext()) {
                    Map<String, Object> itemMap = (Map) parentIter.next();
                    ArrayList<Map<String, Object>> items = (ArrayList) itemMap.get("Items");
                    if (items == null) {
                        // Groups without an "Items" list are skipped.
                        continue;
                    }

                    Iterator itemIter = items.iterator();

                    while (itemIter.hasNext()) {
                        Map<String, Object> item = (Map) itemIter.next();
                        fields.put((String) item.get("FieldName"), ((Map) item.get("Caption")).get(Lang.get().toString()));
                    }
                }

                return fields;
            }
        }
    }

    /**
     * 控件单击事件处理
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case "org":
                // The chosen field key is kept in the page cache because closedCallBack runs later
                // and has to know which field to fill.
                getPageCache().put("dataType", "org");
                clickSourceBillField();
                break;
            case "costaccount":
                getPageCache().put("dataType", "costaccount");
                clickSourceBillField();
                break;
            case "bookdate":
                // The book date is stored as "bizdate", the property key looked up in the
                // aca_matalloc metadata; closedCallBack maps it back to "bookdate".
                getPageCache().put("dataType", "bizdate");
                clickSourceBillField();
                break;
            case "btnok":
                returnDataToParentAndClose();
                break;
            case "btncancel":
                getView().close();
                break;
        }
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // This "oper" custom param is later passed to initFilterCondition as its view status, not
        // as the operation.
        String oper = (String) showParam.getCustomParam("oper");
        String defaultparam = (String) showParam.getCustomParam("defaultparam");
        if (CadEmptyUtils.isEmpty(defaultparam)) {
            return;
        }
        IDataModel model = (IDataModel) this.getModel();
        Map<String, Object> oldData = (Map) SerializationUtils.fromJsonString(defaultparam, Map.class);
        Object bussiness = oldData.get("bussiness");
        Object opernumber;
        // Fields are restored only when a business object was saved; showOperParam still runs at
        // the end and does nothing without one.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(bussiness)) {
            model.setValue("bussiness", bussiness);
            model.setValue("org", oldData.get("org"));
            model.setValue("costaccount", oldData.get("costaccount"));
            model.setValue("bookdate", oldData.get("bookdate"));
            String os = bussiness.toString();
            // The combo must be built first so the operation set below matches one of its entries;
            // the returned entity number drives the filter columns.
            String entityNumber = IntellExecSchemaUtil.setOperComboByData(os, this.getView());
            this.initFilterCondition(os, entityNumber, oper, (String) null);
            opernumber = oldData.get("oper");
            //业务对象存在类型为 generatevoucher 的操作时，将 buildvoucher 替换为 generatevoucher
            if ("buildvoucher".equals(opernumber)) {
                List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(bussiness.toString());
                // Every operation of the business object is checked; if any has type
                // "generatevoucher", it replaces "buildvoucher".
                for (Map<String, Object> operMpas : ops) {
                    String type = operMpas.get("type").toString();
                    if ("generatevoucher".equals(type)) {
                        opernumber = "generatevoucher";
                    }

                }
            }
            model.setValue("oper", opernumber);
            model.setValue("remark", oldData.get("remark"));
            this.getView().updateView("org");
            Object datafilter = oldData.get("datafilter");
            // The saved filter is applied after initFilterCondition, so it replaces the default
            // rows placed there.
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(datafilter)) {
                setDataFilter(datafilter.toString());
            }
        }
        this.showOperParam(false);
    }

    @SuppressWarnings("unchecked")
    private void setDataFilter(String dataFilter) {
        Map<String, Object> filterConditionMap = (Map<String, Object>) SerializationUtils.fromJsonString(dataFilter,
                Map.class);

        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);

        FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);

        FilterGrid filterGrid = (FilterGrid) getControl("filterGridap");
        filterGrid.SetValue(filterCondition);
        filterGrid.getFilterGridState().setState(filterCondition);
    }

    /**
     * Collects the dialog's choices into a map, stops with a message if the business object or
     * operation is blank, and otherwise returns the map as JSON and closes.
     */
    private void returnDataToParentAndClose() {
        Map<String, Object> operaMap = new HashMap();
        //添加业务对象
        operaMap.put("bussiness", this.getModel().getValue("bussiness_id"));
        //添加操作
        operaMap.put("oper", this.getModel().getValue("oper"));
        //添加备注信息
        operaMap.put("remark", this.getModel().getValue("remark"));
        //带出的字段
        operaMap.put("org", this.getModel().getValue("org"));
        operaMap.put("costaccount", this.getModel().getValue("costaccount"));
        operaMap.put("bookdate", this.getModel().getValue("bookdate"));

        Object calcparainfo;
        if (!CadEmptyUtils.isEmpty(operaMap)) {
            calcparainfo = operaMap.get("bussiness");
            if (kd.bos.dataentity.utils.StringUtils.isBlank(calcparainfo)) {
                // Returning here keeps the dialog open so the user can correct the choice.
                this.getView().showMessage(ResManager.loadKDString("业务类型不能为空。", "SettleOperationPlugin_0", "macc-cad-formplugin", new Object[0]));
                return;
            }

            calcparainfo = operaMap.get("oper");
            if (kd.bos.dataentity.utils.StringUtils.isBlank(calcparainfo)) {
                this.getView().showMessage(ResManager.loadKDString("执行操作不能为空。", "SettleOperationPlugin_1", "macc-cad-formplugin", new Object[0]));
                return;
            }
        }

        DynamicObject bussiness = (DynamicObject) this.getModel().getValue("bussiness");
        // The operation's display text is the page-cache entry keyed by the selected operation
        // number; it stays "" when the cache is empty.
        Map<String, String> operValueMap = this.getView().getPageCache().getAll();
        String operValue = "";
        if (!CadEmptyUtils.isEmpty(operValueMap)) {
            operValue = (String) operValueMap.get(this.getModel().getValue("oper"));
        }

        // calcparainfo is a readable summary built from the business object's name and that
        // operation text.
        calcparainfo = String.format(ResManager.loadKDString("业务类型：%1$s，执行操作：%2$s", "SettleOperationPlugin_5", "macc-cad-formplugin", new Object[0]), bussiness.getString("name"), operValue);
        operaMap.put("calcparainfo", calcparainfo);
        // A "datafilter" entry is added only when the grid has at least one row.
        this.getDataFilter(operaMap);
        String filterString = SerializationUtils.toJsonString(operaMap);
        // The parent receives the whole map as one JSON string.
        this.getView().returnDataToParent(filterString);
        this.getView().close();
    }

    private void getDataFilter(Map<String, Object> operaMap) {
        FilterGrid filterGrid = (FilterGrid) this.getControl("filterGridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        // With no rows the map gets no datafilter key, so the parent's datafilter lookup finds no
        // entry.
        List<SimpleFilterRow> filteList = filterCondition.getFilterRow();

        if (filteList != null && !filteList.isEmpty()) {
            String modelType = "DynamicFormModel";
            // The condition is serialized through a DynamicFormModel binder with the inherit flag
            // set; setDataFilter reads this JSON back on the next open.
            DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
            DcJsonSerializer ser = new DcJsonSerializer(binder);
            binder.setWriteInheritFlag(true);
            Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, (Map) null);
            String filterJson = SerializationUtils.toJsonString(filterConditionMap);
            operaMap.put("datafilter", filterJson);
        } else {
            return;
        }
    }

    /**
     * Opens a modal tree of the business object's fields so one can be mapped to the property
     * named by the cached dataType.
     */
    protected void clickSourceBillField() {
        IDataModel model = this.getModel();
        DynamicObject bussiness = (DynamicObject) model.getValue("bussiness");
        // Without a business object there is no source to browse, so only a tip is shown.
        if (bussiness == null) {
            String tips = ResManager.loadKDString("业务类型为空，请先选择业务类型。", "SettleOperationPlugin_2", "macc-cad-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
        } else {
            String sourceBillNumber = bussiness.getString("number");
            String prop = this.getPageCache().get("dataType");
            String existFieldStr = "";
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("aca_matalloc");
            //该子实体表单中属性的分录标识
            IDataEntityProperty property = dataEntityType.findProperty(prop);
            TypeSelectStrategy typeSelectStrategy = new TypeSelectStrategy(property);
            if (unLimitFields.contains(prop)) {
                typeSelectStrategy.setUnLimitBaseData(true);
            }
            // A "matnum" property limits the tree through the "material" field name.
            if (null != prop && prop.equals("matnum")) {
                typeSelectStrategy.setUnLimitFieldName("material");
            }
            String caption = String.format(ResManager.loadKDString("请选择【%s】的映射字段", "SettleOperationPlugin_3", "macc-cad-formplugin", new Object[0]),
                    property == null ? prop : property.getDisplayName());
            SelectParams params = new SelectParams();
            MetaHelper metaHelper = new MetaHelper(typeSelectStrategy, sourceBillNumber);
            // MetaHelper builds the field tree JSON from the strategy and the business object's
            // number, and it is passed to the tree page through SelectParams.
            String jsonTree = metaHelper.buildTree2JSON();
            params.setJsonTree(jsonTree);
            // The "billFieldNameCol" action id is how closedCallBack recognises this dialog's
            // result.
            FormShowParameter fp = this.readyColsTreePage(params, new CloseCallBack(this, "billFieldNameCol"));
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(caption)) {
                fp.setCaption(caption);
            }
            this.getView().showForm(fp);
        }
    }

    protected FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cad_colstree_select");
        // All select parameters become custom params of the cad_colstree_select page, which opens
        // modally and reports back through the given callback.
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        String closeKey = e.getActionId();
        // The tree page returns a JSON array; only its first element's id is used.
        JSONArray data = this.parseReturnData(e);
        if (data != null && data.size() > 0) {
            JSONObject info = data.getJSONObject(0);
            if (!data.isEmpty() && "billFieldNameCol".equals(closeKey)) {
                String dataType = this.getPageCache().get("dataType");
                if ("bizdate".equals(dataType)) {
                    // The "bizdate" key saved by click maps back to the form's "bookdate" field.
                    dataType = "bookdate";
                }
                // The selected node's id string is written into the field named by dataType, and
                // that field is refreshed.
                this.getModel().setValue(dataType, info.getString("id"));
                this.getView().updateView(dataType);
            }
        }
    }

    protected JSONArray parseReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();

        try {
            // The return data is cast to String; any parse or cast error becomes a KDBizException
            // carrying the error text and the raw data.
            return JSON.parseArray((String) data);
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("返回的数据解析失败：%1$s 参数：%2$s", "SettleOperationPlugin_4", "macc-cad-formplugin", new Object[0]), ex.getMessage(), data));
        }
    }

}
