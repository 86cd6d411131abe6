/*
 * Drives the resource rate bill form by narrowing the F7 lookups for element, subelement, attached
 * subelement, work center and resource unit, and by trimming ambiguous work-center matches during
 * import. Choosing an element fills in a default subelement. Choosing a subelement writes its
 * element back and rebuilds the calc-basis options and their default. A calc-basis change then
 * resets the resource unit and its editability, switches which value fields show, and clears the
 * entry rows. Handlers read the cost type from the model when they run, because it decides the
 * currency, the allowed work-center orgs and the subelement list. Save and submit first strip
 * entry rows that have a zero attached amount under the material or batch basis.
 */
package kd.macc.cad.formplugin.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 资源费用单据插件
 */
public class ResourceRateEditPlugin extends AbstractBillPlugIn {

    /**
     * Key of the entry grid that holds attached subelement rows; it is read by the lookups, by the
     * clearing step and by the blank-row cleanup.
     */
    public static final String ENTITY_ENTRY = "entryentity";

    /**
     * Codes stored in the calcbasis combo; only 001 makes qty visible and lets the resource unit
     * be edited, while 002 and 003 behave alike throughout.
     */
    private static final String CALCBASIS_RESOURCE = "001";// 资源工时
    private static final String CALCBASIS_MATERIAL = "002";// 物料
    private static final String CALCBASIS_BATCH = "003";// 批次

    /**
     * Type codes compared with the type field of element and subelement records: 004 and 005
     * unlock the resource-hours basis, 003 is the only type offered for attached subelements, and
     * 005 is kept out of the element lookups.
     */
    private static final String E003 = "003";
    private static final String E004 = "004";
    private static final String E005 = "005";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Appends to the existing QFilters rather than replacing them, so any filter already on
        // the lookup stays in force.
        BasedataEdit elementCtrl = (BasedataEdit) this.getControl("element");
        elementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter fParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = fParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            qList.add(new QFilter("type", "!=", E005));
        });

        BasedataEdit subElementCtrl = (BasedataEdit) this.getControl("subelement");
        subElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Reads the element at the event's row, so the lookup follows whichever element is
            // current when the F7 opens.
            DynamicObject element = (DynamicObject) this.getModel().getValue("element", beforeF7SelectEvent.getRow());
            if (element == null) {
                // setFilter replaces the list filter. With no element it only excludes type 005;
                // otherwise it allows just the ids from getSubElement, which is an empty set when
                // there is no cost type.
                showParameter.getListFilterParameter().setFilter(new QFilter("type", "!=", E005));
            } else {
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", getSubElement(element.getLong("id"))));
            }
        });

        BasedataEdit attaSubElementCtrl = (BasedataEdit) this.getControl("attasubelement");
        attaSubElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only type 003 records are offered here, and the ids already used on any entry row
            // are then excluded so the same attached subelement cannot be picked twice.
            Set<String> type = new HashSet<>();
            type.add(E003);
            showParameter.getListFilterParameter().setFilter(new QFilter("type", "in", type));

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_ENTRY);
            Set<Long> attaSubelemenIds = entryEntity.stream().map(s -> s.getLong("attasubelement.id")).collect(Collectors.toSet());

            if (!attaSubelemenIds.isEmpty()) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", attaSubelemenIds));
            }
        });

        BasedataEdit workCenterEdit = (BasedataEdit) this.getControl("workcenter");
        workCenterEdit.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            // getWorkCenterFilter returns null when no org restriction applies, in which case no
            // filter is added. An empty list means no org qualifies, and id = -1 then makes the
            // lookup show no rows instead of all rows.
            Long costTypeId = getModel().getDataEntity().getLong("costtype.id");
            List<Long> manuOrg = getWorkCenterFilter(costTypeId);
            if (manuOrg == null) {
                return;
            }
            if (manuOrg.isEmpty()) {
                qFilters.add(new QFilter("id","=",-1));
            }else {
                qFilters.add(new QFilter("createorg","in",manuOrg));
            }
        });

        BasedataEdit resourceunitEdit = (BasedataEdit) this.getControl("resourceunit");
        resourceunitEdit.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            String calcbasis = (String) getModel().getValue("calcbasis");
            // The resource-hours basis limits units to the group numbered Time; any other basis,
            // including an empty one, limits them to Quantity.
            if (CALCBASIS_RESOURCE.equals(calcbasis)) {
                qFilters.add(new QFilter("group.number","=","Time"));
            } else {
                qFilters.add(new QFilter("group.number","=","Quantity"));
            }
        });
    }

    /**
     * @see AbstractBillPlugIn#queryImportBasedata(QueryImportBasedataEventArgs)
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        // During import, when a work-center value matches more than one record, keeps only the
        // matches whose create org is allowed for that row's cost type. The cost type is taken
        // from the imported id or resolved by its number.
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            List<Object> baseData = entry.getValue();
            BasedataItem basedataItem = entry.getKey();
            // Skips entries with no match or a single match, and any field other than workcenter,
            // so unambiguous imports are left untouched.
            if (CadEmptyUtils.isEmpty(baseData) || baseData.size() <= 1 || !"workcenter".equals(basedataItem.getFieldKey())) {
                continue;
            }
            Object source = e.getSource();
            RowMapper rowMapper = (RowMapper)source;
            Map<String, Object> sourceObj = rowMapper.getSourceObj();
            Map<String, Object> costTypeInfo = (Map<String, Object>)sourceObj.get("costtype");
            if (CadEmptyUtils.isEmpty(costTypeInfo)) {
                continue;
            }
            long costTypeId = 0;
            if (costTypeInfo.get("id") != null) {
                costTypeId = (long) costTypeInfo.get("id");
            } else {
                // The row gave only a number, so the cost type id is fetched by number; if nothing
                // is found the id stays 0 and the entry is skipped below.
                String costTypeNumber = String.valueOf(costTypeInfo.get("number"));
                QFilter numberQFilter = new QFilter("number", "=", costTypeNumber);
                DynamicObject costType = BusinessDataServiceHelper.loadSingleFromCache("cad_costtype", "id", numberQFilter.toArray());
                if (costType != null) {
                    costTypeId = costType.getLong("id");
                }
            }

            if (CadEmptyUtils.isEmpty(costTypeId)) {
                continue;
            }

            List<Long> manuOrg = getWorkCenterFilter(costTypeId);
            // Both null (no restriction) and an empty list skip the narrowing, so the original
            // matches stay as they were.
            if (CadEmptyUtils.isEmpty(manuOrg)) {
                continue;
            }

            QFilter qFilter = new QFilter("createorg","in",manuOrg);
            // When the search was by number, the allowed set is also limited to that number so it
            // lines up with the candidates being filtered.
            if ("number".equals(basedataItem.getSearchKey())) {
                qFilter.and("number", "=", basedataItem.getSearchValue());
            }
            // 查询出满足条件的工作中心id
            List<Object> workCenterIds = QueryServiceHelper.queryPrimaryKeys(basedataItem.getEntityNumber(), qFilter.toArray(), null, -1);
            // If no work center passes the org filter, the original matches are kept rather than
            // emptied.
            if (CadEmptyUtils.isEmpty(workCenterIds)) {
                continue;
            }
            // Example: candidates [A, B, C] and allowed ids [B] leave [B]; retainAll keeps the
            // candidates' own order.
            baseData.retainAll(workCenterIds);
        }
    }



    /**
     * Uses an empty type when no subelement is set, which yields the two-option combo with a
     * cleared default.
     */
    private void setCalcBasis() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject subelement = dataEntity.getDynamicObject("subelement");
        String type = "";
        if (subelement != null) {
            type = subelement.getString("type");
        }
        setCalcBasis(type);
    }

    /**
     * Basis 001 sets unit id 10, basis 002 or 003 sets id 11, and any other value clears the unit.
     */
    private void setResourceUnitValue() {
        IDataModel model = getModel();
        String calcbasis = getCalcbasis();
        if (CALCBASIS_RESOURCE.equals(calcbasis)) {
            model.setValue("resourceunit", 10L);
        } else if (CALCBASIS_MATERIAL.equals(calcbasis) || CALCBASIS_BATCH.equals(calcbasis)) {
            model.setValue("resourceunit", 11L);
        } else {
            model.setValue("resourceunit", null);
        }
    }

    /**
     * The resource basis shows qty and clears amount, while material or batch show amount and
     * clear qty; an empty basis hides both without clearing either.
     */
    private void setValueVisible() {
        IDataModel model = getModel();
        IFormView view = getView();
        DynamicObject dataEntity =  this.getModel().getDataEntity();
        String calcbasis = dataEntity.getString("calcbasis");
        DynamicObject subelement = dataEntity.getDynamicObject("subelement");
        String type = "";
        if (subelement != null) {
            type = subelement.getString("type");
        }

        boolean showQty = false;
        boolean showAmount = false;
        boolean showAttaAmount = false;
        if (CALCBASIS_RESOURCE.equals(calcbasis)) {
            showQty = true;
            model.setValue("amount", null);

            // Attached qty shows only for the resource basis with subelement type 004 or 005;
            // attaamt gets the opposite visibility, so exactly one of the two columns shows.
            if (E004.equals(type) || E005.equals(type)) {
                showAttaAmount = true;
            }
        } else if (CALCBASIS_MATERIAL.equals(calcbasis) || CALCBASIS_BATCH.equals(calcbasis)) {
            showAmount = true;
            model.setValue("qty", null);
        }

        // 控制值控件可见性
        view.setVisible(showQty, "qty");
        view.setVisible(showAmount, "amount");
        view.setVisible(showAttaAmount, "attaqty");
        view.setVisible(!showAttaAmount, "attaamt");
    }

    /**
     * The attaitem panel shows only for subelement types 004 and 005.
     */
    private void setEntryEntityVisible() {
        String subEleType = getSubEleType();
        if (E004.equals(subEleType) || E005.equals(subEleType)) {
            this.getView().setVisible(true, "attaitem");
        } else {
            this.getView().setVisible(false, "attaitem");
        }
    }

    private void setEntryEntityDefValue() {
        IDataModel model = getModel();
        // Removes every entry row, but only when at least one row exists.
        if (model.getEntryRowCount(ENTITY_ENTRY) > 0) {
            model.deleteEntryData(ENTITY_ENTRY);
        }
    }

    /**
     * Basis 001 is offered only for types 004 and 005; 002 and 003 are always offered. Example:
     * type 004 gives three options with default 001, type 005 gives three with default 002, and
     * any other type gives two with the value cleared.
     */
    private void setCalcBasis(String type) {
        // 设置对应的计算基础下拉列表选项
        ComboEdit control = (ComboEdit) this.getControl("calcbasis");
        List<ComboItem> comboItemList = new ArrayList<>();
        if (E004.equals(type) || E005.equals(type)) {
            comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("资源工时", "ResourceRateEditPlugin_0", "macc-cad-formplugin", new Object[0])), CALCBASIS_RESOURCE));
        }

        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("物料", "ResourceRateEditPlugin_1", "macc-cad-formplugin", new Object[0])), CALCBASIS_MATERIAL));
        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("批次", "ResourceRateEditPlugin_2", "macc-cad-formplugin", new Object[0])), CALCBASIS_BATCH));

        // The options are set before the default value so that the value written next is one of
        // the listed items.
        control.setComboItems(comboItemList);

        setCalcBasisDefValue(type);
    }


    /**
     * Writing calcbasis raises the CALCBASIS branch of propertyChanged, which resets the unit, the
     * visibility and the entry rows.
     */
    private void setCalcBasisDefValue(String type){
        if (E004.equals(type)) {
            this.getModel().setValue("calcbasis", CALCBASIS_RESOURCE);
        } else if(E005.equals(type)){
            this.getModel().setValue("calcbasis", CALCBASIS_MATERIAL);
        }else {
            this.getModel().setValue("calcbasis", null);
        }
    }

    /**
     * Clears the subelement only when the element itself was emptied.
     */
    private void cleanSubele(){
        DynamicObject ele = (DynamicObject)this.getModel().getValue("element");
        if(ele == null){
            this.getModel().setValue("subelement", null);
        }
    }

    /**
     * Handles only the first change record, finds the element linked to the chosen attached
     * subelement through cad_elementdetail, and writes it to the same row.
     */
    private void setAttaElement(PropertyChangedArgs e){
        ChangeData[] changeSet = e.getChangeSet();
        if(changeSet != null && changeSet.length > 0){
            ChangeData changeData = changeSet[0];
            DynamicObject row = (DynamicObject)changeData.getDataEntity();
            DynamicObject attasubelement = row.getDynamicObject("attasubelement");
            // A cleared attached subelement leaves attaelement as it is.
            if(attasubelement == null){
                return;
            }

            QFilter subeleIdFilter = new QFilter("subelement","=", attasubelement.getLong("id"));
            DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id", new QFilter[]{subeleIdFilter});
            if (elementDetail != null) {
                int seq = row.getInt("seq");
                // seq is 1-based and setValue takes a 0-based index, so seq 3 writes row index 2.
                int rowIndex = seq - 1;
                this.getModel().setValue("attaelement", elementDetail.getLong("element.id"), rowIndex);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The key is uppercased so the switch matches copy in any case; only COPY is handled.
        String key = evt.getOperationKey().toUpperCase();
        switch (key) {
            case "COPY":
                DynamicObject priceRule = (DynamicObject) getModel().getValue("pricerule");
                // Without a price rule no copy check runs and the click proceeds.
                if (priceRule == null) {
                    return;
                }
                PriceCommon.copyCheck(getView(), evt, priceRule.getLong("id"));
                break;
        }
    }

    /**
     * @see AbstractBillPlugIn#propertyChanged(PropertyChangedArgs)
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Property names are uppercased to match the switch labels.
        String name = e.getProperty().getName().toUpperCase();
        switch (name) {
            case "ELEMENT":
                // A default subelement is picked first, then cleanSubele empties the subelement if
                // the element was cleared.
                setDefaultSubElement(e);
                // 设置要素发生变化，清空下属科目
                cleanSubele();
	            break;

            case "SUBELEMENT":
                // 设置科目要素的同时，设置计算基础的选项和默认值
                setElement(e);
                setCalcBasis();
                break;

            case "CALCBASIS":
                // 设置计算基础发生变化，重新设置计量单位值，控制计量单位可编辑
                setResourceUnitValue();
                setResourceUnitEnable();
                // 设置值控件可见性
                setValueVisible();
                // 设置计算基础后默认清空附表数据
                setEntryEntityDefValue();
                break;
            case "ATTASUBELEMENT":
                setAttaElement(e);
                break;
            case "WORKCENTER":
            case "RESOURCE":
            case "COSTTYPE":
                // Any of these three fields can change whether the effect date is editable; only a
                // cost type change also refreshes the currency.
                effectDateEnable();
                if ("COSTTYPE".equals(name)) {
                    bindCurrency();
                }
                break;
            case "PRICEEFFECTDATE":
                // Copies the price effect date into effectdate whenever it changes.
                this.getModel().setValue("effectdate", this.getModel().getDataEntity().getDate("priceeffectdate"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A CostType custom parameter from the caller fixes the cost type, locks the field and
        // sets the matching currency.
        FormShowParameter fsp = getView().getFormShowParameter();
        Object costType = fsp.getCustomParam("CostType");
        if (costType != null) {
            getModel().setValue("costtype", costType);
            getView().setEnable(false, "costtype");
            bindCurrency();
        }
        // When PriceCommon.isCalcCostType accepts the passed cost type, the toolbar buttons for
        // new, delete, save, modify, submit, audit and more are hidden.
        if (costType != null && PriceCommon.isCalcCostType((String) costType)) {
            getView().setVisible(false,
                    "bar_new", "bar_del", "bar_save", "bar_modify", "bar_submit","bar_audit", "bar_submitandnew", "bar_more");
        }
        setValueVisible();
        // 数据填充完成后，设置为数据未修改
        getModel().setDataChanged(false);
        PriceHelper.setVisibleField(getModel().getDataEntity().getLong("costtype.id"), getView());
    }

    // 数据来源默认手工录入
    private void initDataSrc() {
        // datasrc is set to manual on every new bill.
        this.getModel().setValue("datasrc", "manual");
    }

    /**
     * @see AbstractBillPlugIn#beforeDoOperation(BeforeDoOperationEventArgs)
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // Both save and submit remove blank entry rows before the operation runs.
            case "save":
            case "submit":
                // 保存前清理空单据体行数据
                cleanBlankRows();
                break;
        }
    }

    // 数据来源默认手工录入
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initDataSrc();
        // New bills default to the manual self-resource price rule.
        this.getModel().setValue("pricerule", PriceRuleConstants.SELFRES_MANUALLY_ID);
    }

    /**
     * 绑定数据之前设置字段隐藏显示状态
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Existing bills show supplierinfo only when their price rule is SELFRES_RATE_ID. New
        // bills lock pricerule, which afterCreateNewData has just defaulted, and hide
        // supplierinfo.
        if (!OperationStatus.ADDNEW.equals(status)) {
            long id = getModel().getDataEntity().getLong("pricerule.id");
            if (id == PriceRuleConstants.SELFRES_RATE_ID) {
                this.getView().setVisible(true, "supplierinfo");
            } else {
                this.getView().setVisible(false, "supplierinfo");
            }
        } else {
            this.getView().setEnable(false, "pricerule");
            this.getView().setVisible(false, "supplierinfo");
        }
        effectDateEnable();
    }

    // 保存前清理空单据体行数据
    private void cleanBlankRows() {
        // Removes rows whose attaamt is zero when the basis is 002 or 003; under the resource
        // basis no row is removed.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY_ENTRY);
        List<Integer> indexList = new ArrayList<>();
        for (DynamicObject entry : entryEntity) {
            BigDecimal attaQty = entry.getBigDecimal("attaqty");
            BigDecimal attaAmt = entry.getBigDecimal("attaamt");
            String calcbasis = (String)getModel().getValue("calcbasis");
            // compareTo is used instead of equals so that a value such as 0.00 also counts as
            // zero.
            if ((CALCBASIS_MATERIAL.equals(calcbasis) || CALCBASIS_BATCH.equals(calcbasis)) && BigDecimal.ZERO.compareTo(attaAmt) == 0) {
                indexList.add(entry.getInt("seq") - 1);
            }
        }
        if (indexList.isEmpty()) {
            return;
        }
        // All indexes are deleted in one call so earlier deletions cannot shift later ones.
        // Example: rows with attaamt 5, 0, 0 under basis 002 give indexes [1, 2], leaving only the
        // first row.
        int[] indexs = new int[indexList.size()];
        for (int i = 0; i < indexs.length; i++) {
            indexs[i] = indexList.get(i);
        }
        getModel().deleteEntryRows(ENTITY_ENTRY, indexs);
    }

    // 设置单据头计算基础和计量单位可编辑性
    private void setValueEnable() {
        setCalcbasisEnable();
        setResourceUnitEnable();
    }

    /**
     * The calc basis can be edited only for subelement types 004 and 005.
     */
    private void setCalcbasisEnable() {
        IFormView view = getView();
        String type = getSubEleType();
        if (E004.equals(type) || E005.equals(type)) {
            view.setEnable(true, "calcbasis");
        } else {
            view.setEnable(false, "calcbasis");
        }
    }

    private void setResourceUnitEnable() {
        IFormView view = getView();
        String calcbasis = getCalcbasis();
        if (CALCBASIS_RESOURCE.equals(calcbasis)) {
            view.setEnable(true, "resourceunit");
        } else {
            view.setEnable(false, "resourceunit");
        }
    }

    /**
     * Returns an empty string when no subelement is set, so the callers' equals checks simply
     * fail.
     */
    private String getSubEleType() {
        DynamicObject subelement = this.getModel().getDataEntity().getDynamicObject("subelement");
        String type = "";
        if (subelement != null) {
            type = subelement.getString("type");
        }
        return type;
    }

    private String getCalcbasis(){
        return this.getModel().getDataEntity().getString("calcbasis");
    }

    /**
     * Copies the cost type's currency; an empty cost type leaves the currency unchanged.
     */
    private void bindCurrency() {
        DynamicObject costType = (DynamicObject) getModel().getValue("costtype");
        if (costType == null) return;
        getModel().setValue("currency", costType.getLong("currency.id"));
    }

    /**
     * 设置默认科目
     */
    private void setDefaultSubElement(PropertyChangedArgs e){
        DynamicObject dataEntity =  this.getModel().getDataEntity();
        DynamicObject ele = dataEntity.getDynamicObject("element");
        if (ele == null) return;
        DynamicObject subelement = dataEntity.getDynamicObject("subelement");
        if(subelement != null){
            String type = ele.getString("type");
            String subtype = subelement.getString("type");
            if(type.equalsIgnoreCase(subtype)){
                return;
            }
        }

        long elementId = ele.getLong("id");

        //根据要素,查出要素类型
        QFilter qfElement = new QFilter("id", "=",elementId);
        DynamicObject dyElement = QueryServiceHelper.queryOne("cad_element", "elementtype.id", new QFilter[] { qfElement });
        long elementTypeId = dyElement.getLong("elementtype.id");

        //根据要素类型,获取全部科目
        //根据要素，查出它的全部科目（科目详情）
        qfElement = new QFilter("element", "=", elementId);
        //过滤对应的要素类型
        QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
        DynamicObjectCollection dyElementRelation = QueryServiceHelper.query("cad_elementdetail", "subelement",
                new QFilter[] { qfElement,qfElementType });
        // The subelement ids gathered here feed the default lookup below.
        if (dyElementRelation == null) return;

        Set<Long> eleIds = new HashSet<>();
        Iterator<DynamicObject> it = dyElementRelation.iterator();
        while(it.hasNext()){
            DynamicObject subElement = it.next();
            eleIds.add(subElement.getLong("subelement"));
        }

        //获取所有科目中默认的科目
        QFilter qfDefault = new QFilter("defaultvalue", "=", true);
        QFilter qfSubElement = new QFilter("id", "in", eleIds);
        // queryOne returns a single record, so one default is chosen even if several are flagged.
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_subelement", "id", new QFilter[] { qfSubElement,qfDefault });
        if(dySubElement != null){
            this.getView().getModel().setValue("subelement", dySubElement.getLong("id"));
        }
    }

    /**
     * 根据成本类型的要素类型和要素获取科目id
     */
    private Set<Long> getSubElement(long elementId){
        Set<Long> subElementIds = new HashSet<>();

        Long costTypeId;
        DynamicObject costType = (DynamicObject) getModel().getValue("costtype");
        if (costType == null) return subElementIds;
        costTypeId = costType.getLong("id");

        //根据成本类型,查出要素类型
        QFilter qfCostTypeId = new QFilter("id", "=",costTypeId);
        DynamicObject dyCostType = QueryServiceHelper.queryOne("cad_costtype", "elementtype.id", new QFilter[] { qfCostTypeId });
        if (dyCostType == null) return subElementIds;
        long elementTypeId = dyCostType.getLong("elementtype.id");

        //根据要素，查出它的全部科目（科目详情）
        QFilter qfElement = new QFilter("element", "=", elementId);

        //过滤对应的要素类型
        QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);

        //根据要素id和要素类型,获取全部科目
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "subelement.id",
                new QFilter[] { qfElement,qfElementType });
        if(elementDetail.size() == 0){
            return subElementIds;
        }

        for(DynamicObject ele : elementDetail){
            subElementIds.add(ele.getLong("subelement.id"));
        }
        return subElementIds;
    }

    /**
     * 设置对应的要素
     */
    private void setElement(PropertyChangedArgs e) {
        // Looks up the element linked to the current subelement in cad_elementdetail and writes it
        // to the header; if no link exists the element is left as it is.
        DynamicObject subEle = (DynamicObject) this.getView().getModel().getValue("subelement");
        if (subEle == null) {
            return;
        }
        long subElementId = subEle.getLong("id");

        //根据科目id,查出要素
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        // queryOne takes a single detail row, so if the subelement is linked to several elements
        // only one of them is written.
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                new QFilter[] { qfSubElement });
        if(dySubElement != null){
            this.getView().getModel().setValue("element", dySubElement.getLong("element"));
        }
    }

    /**
     * 获取工作中心过滤器的过滤条件
     */
    private List<Long> getWorkCenterFilter(long costTypeId) {
        List<Long> manuOrgs = new ArrayList<>();
        if ("sca".equals(this.getView().getFormShowParameter().getAppId())) {
            // 获取成本类型对应的核算组织和库存组织
            QFilter filter = new QFilter("id", "=", costTypeId);
            // Only cost types with type 1 and an entry whose costtypeattr is 0 are used; the
            // linked cost type from that entry is then looked up in cal_bd_costtypeorg.
            filter.and("type", "=", "1");
            filter.and("costtypeentry.costtypeattr", "=", "0");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costtype", "costtypeentry.costtype as costtype", new QFilter[]{filter});
            if (dynamicObject != null) {
                QFilter typeFilter = new QFilter("costtype", "=", dynamicObject.getLong("costtype"));
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,storageorgunit", new QFilter[]{typeFilter});
                if (!dynamicObjects.isEmpty()) {
                    for (DynamicObject obj :dynamicObjects) {
                        long calOrg = obj.getLong("calorg");
                        long invOrg = obj.getLong("storageorgunit");
                        // Each cal_bd_costtypeorg row adds orgs by one of two service calls
                        // depending on OrgHelper.isOrgEnableMultiFactory; results from several
                        // rows are appended, so ids can repeat.
                        if (OrgHelper.isOrgEnableMultiFactory(calOrg)) {
                            List<Long> allToOrg = OrgUnitServiceHelper.getFromOrgs("05", invOrg, "04", true);
                            if (!CadEmptyUtils.isEmpty(allToOrg)) {
                                manuOrgs.addAll(allToOrg);
                            }
                        } else {
                            // 未启用多工厂时，查询核算组织对应的所有生产组织
                            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", calOrg, true);
                            if (!CadEmptyUtils.isEmpty(productOrgs)) {
                                manuOrgs.addAll(productOrgs);
                            }
                        }
                    }
                }
            }
        } else {
            // In this path a missing cost type or create org yields an empty list, which shows no
            // work centers.
            DynamicObject costtype = BusinessDataServiceHelper.loadSingleFromCache(costTypeId, "cad_costtype");
            if (costtype == null) {
                return manuOrgs;
            }
            Long createorgId = costtype.getLong("createorg.id");
            if (CadEmptyUtils.isEmpty(createorgId)) {
                return manuOrgs;
            }
            // This create org id returns null, so callers add no org filter.
            if (createorgId == 100000L) {
                return null;
            }
            // The list briefly holds the create org as the seed for the subordinate lookup, then
            // is cleared and refilled with the orgs from getAllToOrg for each result.
            manuOrgs.add(createorgId);
            List<Long> calOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("10"), manuOrgs, true);
            manuOrgs.clear();
            for (Long orgId : calOrgIds) {
                manuOrgs.addAll(OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true));
            }
        }
        return manuOrgs;
    }

    /**
     * Delegates the effect-date editability rule to PriceHelper for the cad_resourcerate entity.
     */
    private void effectDateEnable() {
        PriceHelper.effectDateEnable(this.getView(), this.getModel(), "cad_resourcerate");
    }
}
