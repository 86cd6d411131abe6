/*
 * Drives a reused dialog that bulk-updates standard-cost records of one of four entity types,
 * chosen by the custom params entityNum, costtype and ids. beforeBindData hides columns, relabels
 * panels and seeds the two grids through bindEntryInfo, and registerListener attaches picker
 * filters through initFilter. While the user edits, propertyChanged and beforeDoOperation keep
 * rows consistent: they fill elements, recompute rate-based prices and lock cells. On OK, click
 * runs checkUpdateParam, then loads the chosen records in batches, rebuilds their header fields
 * and child rows from the dialog grids, and saves them. Almost every step first requires more than
 * two custom params.
 */
package kd.macc.cad.formplugin.price;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 更新标准成本编辑态
 */
public class UpdateStandCostEditPlugin extends AbstractFormPlugin implements ClickListener {

    /** 默认成本要素 */
    public static final long ELEMENT = 773126985240072192L;
    /** 默认成本要素分录 */
    public static final long SUB_ELEMENT = 773175233367685120L;

    /**
     * 注册监听器
     * 
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button is the only control given this click listener, so click below only ever
        // sees "btnok". Filters are attached here so they are in place before any picker can open.
        Button confirm = this.getView().getControl("btnok");
        confirm.addClickListener(this);
        // 过滤条件
        this.initFilter();
    }

    /**
     * 更新
     * 
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source is cast to Control to read its key. Other sources reach this method only if
        // something else registers the plugin as a listener.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            // More than two params are needed because costtype, entityNum and ids are all read
            // below. With two or fewer, clicking OK does nothing and shows no message.
            if (null != params && params.size() > 2) {
                // The value is parsed from its string form, so a Long, Integer or numeric string
                // works. Non-numeric text throws NumberFormatException.
                long costType = Long.parseLong(params.get("costtype").toString());
                // 更新前校验参数
                if (this.checkUpdateParam(costType)) {
                    String entityNum = params.get("entityNum").toString();
                    // The set removes duplicates, so an id listed twice in the array is loaded and
                    // saved once.
                    Set<Long> idsAll = new HashSet<>(16);
                    // ids arrive as a fastjson JSONArray. Each element is parsed from its string
                    // form, so numbers and numeric strings both work.
                    JSONArray array = (JSONArray)params.get("ids");
                    for (Object o : array) {
                        idsAll.add(Long.parseLong(o.toString()));
                    }
                    // 分批次处理
                    List<List<Long>> splitLists = Lists.partition(Lists.newArrayList(idsAll), 1000);
                    // Lists.partition cuts the id list into consecutive slices of at most 1000.
                    // For example, 2500 ids give slices of 1000, 1000 and 500, and each slice is
                    // loaded and saved before the next.
                    for (List<Long> ids : splitLists) {
                        // 获取标准成本数据
                        DynamicObject[] load =
                            BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityNum));
                        // 需要更新的标准成本数据
                        List<DynamicObject> saveList = new ArrayList<>(16);
                        // 按照单据类型更新
                        DynamicObjectCollection entryDynamicObjects = this.getModel().getEntryEntity("entryentity");
                        // Both dialog grids are read from the form model, and the same rows are
                        // applied to every record in the batch. Every loaded record therefore gets
                        // identical cost details.
                        DynamicObjectCollection subDynamicObjects =
                            this.getModel().getEntryEntity("subentryentity");
                        // For purchase prices, each record's child rows are replaced one-for-one
                        // by the dialog's subentryentity rows. That includes the locked rate rows
                        // and the user-entered rows.
                        if ("cad_purprices".equals(entityNum)) {
                            for (DynamicObject dyo : load) {
                                DynamicObjectCollection entry =
                                    dyo.getDynamicObjectCollection("entryentity");
                                // 更新前清理掉旧数据
                                entry.clear();
                                // amount totals every row's entrystandprice, rate-derived rows
                                // included. For example, a base row of 200 plus a 5% rate row
                                // priced at 10 gives a header amount of 210.
                                BigDecimal amount = BigDecimal.ZERO;
                                for (DynamicObject dynamicObject : subDynamicObjects) {
                                    BigDecimal standPrice =
                                        dynamicObject.getBigDecimal("entrystandprice");
                                    amount = standPrice.add(amount);
                                    // 插入成本要素分录
                                    DynamicObject object = entry.addNew();
                                    // Element and subelement are copied by id taken from the
                                    // dialog rows' reference fields.
                                    object.set("element", dynamicObject.getLong("entryelement.id"));
                                    object.set("subelement",
                                        dynamicObject.getLong("entrysubelement.id"));
                                    // 标准单价
                                    object.set("price", standPrice);
                                    // 换算为费率
                                    BigDecimal stdRate = dynamicObject.getBigDecimal("stdrate");
                                    // rate is written only for rows with a positive stdrate, so
                                    // user-entered rows, whose stdrate cell is locked, get no rate
                                    // on the record.
                                    if (stdRate.compareTo(BigDecimal.ZERO) > 0) {
                                        object.set("rate", stdRate);
                                    }
                                }
                                // 插入当前标准成本汇总金额
                                dyo.set("amount", amount);
                                saveList.add(dyo);
                            }
                        }
                        // 标准工时、资源使用量
                        if ("cad_resourcerate".equals(entityNum)
                            || "cad_resourceout".equals(entityNum)) {
                            // For standard hours and resource usage, header fields come from the
                            // entryentity rows and child rows from subentryentity.
                            for (DynamicObject dyo : load) {
                                DynamicObjectCollection entry =
                                    dyo.getDynamicObjectCollection("entryentity");
                                // 更新前清理掉旧数据
                                entry.clear();

                                // Header fields are assigned inside the loop, so each dialog row
                                // overwrites the previous one. The record ends up with the values
                                // of the last entryentity row; bindEntryInfo seeds exactly one.
                                for (DynamicObject entryDynamicObject : entryDynamicObjects) {
                                    String calcBasis = entryDynamicObject.getString("calcbasis");
                                    BigDecimal qty = entryDynamicObject.getBigDecimal("qty");
                                    BigDecimal amount =
                                        entryDynamicObject.getBigDecimal("amount");
                                    long resourceUnit =
                                        entryDynamicObject.getLong("resourceunit.id");
                                    dyo.set("element", entryDynamicObject.getLong("element.id"));
                                    dyo.set("subelement",
                                        entryDynamicObject.getLong("subelement.id"));
                                    dyo.set("resourceunit", resourceUnit);
                                    dyo.set("calcbasis", calcBasis);
                                    // Basis "001" keeps qty and zeroes amount, and any other basis
                                    // keeps amount and zeroes qty. This matches calcBasisChange,
                                    // which leaves only one of the two cells editable.
                                    if ("001".equals(calcBasis)) {
                                        // 工时
                                        dyo.set("amount", BigDecimal.ZERO);
                                        dyo.set("qty", qty);
                                    } else {
                                        // 物料或批次
                                        dyo.set("qty", BigDecimal.ZERO);
                                        dyo.set("amount", amount);
                                    }
                                }
                                
                                // Each subentryentity row becomes a new child with atta* element,
                                // subelement and quantity. No price or amount is copied here.
                                for (DynamicObject subDynamicObject : subDynamicObjects) {
                                    DynamicObject dynamicObject = entry.addNew();
                                    dynamicObject.set("attaelement",
                                        subDynamicObject.getLong("entryelement.id"));
                                    dynamicObject.set("attasubelement",
                                        subDynamicObject.getLong("entrysubelement.id"));
                                    // 用量
                                    dynamicObject.set("attaqty",
                                        subDynamicObject.getBigDecimal("entryqty"));
                                }
                                saveList.add(dyo);
                            }
                        }
                        // 委外加工费
                        if ("cad_outsourceprice".equals(entityNum)) {
                            // For outsourcing fees, the header carries element, subelement and
                            // price, and the children carry extra-cost amounts.
                            for (DynamicObject dyo : load) {
                                DynamicObjectCollection entry =
                                    dyo.getDynamicObjectCollection("entryentity");
                                // 更新前清理掉旧数据
                                entry.clear();
                                // As in the resource branch, header fields are overwritten per
                                // row, so the last entryentity row's values are kept.
                                for (DynamicObject entryDynamicObject : entryDynamicObjects) {
                                    dyo.set("element", entryDynamicObject.getLong("element.id"));
                                    dyo.set("subelement",
                                        entryDynamicObject.getLong("subelement.id"));
                                    dyo.set("price",
                                        entryDynamicObject.getBigDecimal("standprice"));
                                }
                                
                                // Each subentryentity row becomes a child with ext* element,
                                // subelement and amount. The dialog's entryqty column is hidden
                                // for this type and not copied.
                                for (DynamicObject subDynamicObject : subDynamicObjects) {
                                    DynamicObject object = entry.addNew();
                                    object.set("extelement",
                                        subDynamicObject.getLong("entryelement.id"));
                                    object.set("extsubelement",
                                        subDynamicObject.getLong("entrysubelement.id"));
                                    object.set("amount",
                                        subDynamicObject.getBigDecimal("entryamount"));
                                }
                                saveList.add(dyo);
                            }
                        }
                        // Saves this batch's rebuilt records before the next batch of ids is
                        // loaded.
                        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                    }
                    // The success message and closing the dialog come only after every batch has
                    // been processed. If checkUpdateParam returns false, the dialog stays open
                    // with its tip shown.
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("更新成功", "UpdateStandCostEditPlugin_0",
                            "macc-cad-formplugin", new Object[] {}));
                    this.getView().close();
                }
            }
        }
    }

    /**
     * 更新前校验参数
     *
     * @param costType
     * @return
     */
    private boolean checkUpdateParam(Long costType) {
        // entityNum is re-read from the view params, and costType is used only by the purchase
        // branch. An entityNum matching none of the four types skips every check and returns true.
        String entityNum = this.getEntityNum();
        // 采购类型
        if ("cad_purprices".equals(entityNum)) {
            DynamicObjectCollection dynamicObjects =
                this.getModel().getEntryEntity("subentryentity");
            // 判断成本明细是否为空,或者行数与费率设置行数相同
            DynamicObjectCollection query = QueryServiceHelper.query("cad_stdratesetting",
                "entryentity.subelement,entryentity.stdrate", new QFilter[] {new QFilter("costtype", "=", costType)});
            // Counts setting rows with a nonzero subelement and a nonzero stdrate. This is the
            // same condition bindEntryInfo uses to seed locked rate rows, so the count equals the
            // number of rows that were seeded.
            int rateRows = 0;
            for (DynamicObject rate : query) {
                if (rate.getLong("entryentity.subelement") != 0
                    && BigDecimal.ZERO.compareTo(rate.getBigDecimal("entryentity.stdrate")) != 0) {
                    rateRows++;
                }
            }
            // Rejects an empty grid, and a grid whose row count equals rateRows. For example, two
            // seeded rate rows plus the default row gives 3 against 2 and passes, while deleting
            // the default row leaves 2 against 2 and is rejected.
            if (dynamicObjects.isEmpty() || rateRows == dynamicObjects.size()) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("成本明细信息不能为空。",
                        "UpdateStandCostEditPlugin_3", "macc-cad-formplugin", new Object[] {}));
                return false;
            }
            for (DynamicObject dynamicObject : dynamicObjects) {
                long subElement = dynamicObject.getLong("entrysubelement.id");
                BigDecimal stdRate = dynamicObject.getBigDecimal("stdrate");
                BigDecimal standPrice = dynamicObject.getBigDecimal("entrystandprice");
                // Only rows with zero stdrate need a subelement and a nonzero price. Rows with a
                // positive rate have their price computed in entryStandPriceChange and are not
                // checked here.
                if (stdRate.compareTo(BigDecimal.ZERO) == 0) {
                    if (CadEmptyUtils.isEmpty(subElement)
                        || BigDecimal.ZERO.compareTo(standPrice) == 0) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("成本要素或标准单价不能为空。",
                                "UpdateStandCostEditPlugin_4", "macc-cad-formplugin", new Object[] {}));
                        return false;
                    }
                }
            }
        }
        // 标准工时 、资源使用量
        if ("cad_resourcerate".equals(entityNum) || "cad_resourceout".equals(entityNum)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Each entryentity row must have element, subelement, calcbasis and resource unit. The
            // first row that fails shows a tip and returns false without checking the remaining
            // rows.
            for (DynamicObject dynamicObject : entryEntity) {
                long elementId = dynamicObject.getLong("element.id");
                long subElementId = dynamicObject.getLong("subelement.id");
                String calcBasis = dynamicObject.getString("calcbasis");
                long resourceUnit = dynamicObject.getLong("resourceunit.id");
                if (CadEmptyUtils.isEmpty(elementId) || CadEmptyUtils.isEmpty(subElementId)
                    || CadEmptyUtils.isEmpty(calcBasis)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("成本要素分录必填项不能为空，请检查。",
                            "UpdateStandCostEditPlugin_5", "macc-cad-formplugin", new Object[] {}));
                    return false;
                }
                if (CadEmptyUtils.isEmpty(resourceUnit)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("资源单位不能为空，请检查。",
                            "UpdateStandCostEditPlugin_6", "macc-cad-formplugin", new Object[] {}));
                    return false;
                }
                BigDecimal qty = dynamicObject.getBigDecimal("qty");
                BigDecimal amount = dynamicObject.getBigDecimal("amount");
                // The required value depends on the basis: "001" needs a nonzero qty, and any
                // other basis needs a nonzero amount. These are the same values click keeps for
                // the record.
                if ("001".equals(calcBasis)) {
                    if (BigDecimal.ZERO.compareTo(qty) == 0) {
                        this.getView()
                            .showTipNotification(
                                ResManager.loadKDString("计算依据为资源工时时，费率不能为空。",
                                    "UpdateStandCostEditPlugin_7", "macc-cad-formplugin", new Object[] {}));
                        return false;
                    }
                } else {
                    if (BigDecimal.ZERO.compareTo(amount) == 0) {
                        this.getView()
                            .showTipNotification(
                                ResManager
                                    .loadKDString("计算依据为物料或批次时，金额不能为空。",
                                        "UpdateStandCostEditPlugin_8", "macc-cad-formplugin", new Object[] {}));
                        return false;
                    }
                }
            }
            DynamicObjectCollection subEntryEntity =
                this.getModel().getEntryEntity("subentryentity");
            // Every additional-cost row needs element, subelement and a nonzero quantity. An empty
            // subentryentity passes.
            for (DynamicObject dynamicObject : subEntryEntity) {
                long elementId = dynamicObject.getLong("entryelement.id");
                long subElementId = dynamicObject.getLong("entrysubelement.id");
                BigDecimal entryQty = dynamicObject.getBigDecimal("entryqty");
                if (CadEmptyUtils.isEmpty(elementId) || CadEmptyUtils.isEmpty(subElementId)
                    || BigDecimal.ZERO.compareTo(entryQty) == 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("附加制造费用必填项不能为空，请检查。",
                            "UpdateStandCostEditPlugin_9", "macc-cad-formplugin", new Object[] {}));
                    return false;
                }
            }
        }
        // 委外加工
        if ("cad_outsourceprice".equals(entityNum)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Outsourcing rows need element, subelement and a nonzero standprice, which click
            // copies into the record header.
            for (DynamicObject dynamicObject : entryEntity) {
                long elementId = dynamicObject.getLong("element.id");
                long subElementId = dynamicObject.getLong("subelement.id");
                BigDecimal standPrice = dynamicObject.getBigDecimal("standprice");
                if (CadEmptyUtils.isEmpty(elementId) || CadEmptyUtils.isEmpty(subElementId)
                    || BigDecimal.ZERO.compareTo(standPrice) == 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("成本要素分录必填项不能为空，请检查。",
                            "UpdateStandCostEditPlugin_5", "macc-cad-formplugin", new Object[] {}));
                    return false;
                }
            }
            // 附加费用分录参数不能为空
            DynamicObjectCollection subEntryEntity =
                this.getModel().getEntryEntity("subentryentity");
            // Every extra-cost row needs element, subelement and a nonzero amount, since click
            // copies the amount into each child.
            for (DynamicObject dynamicObject : subEntryEntity) {
                long elementId = dynamicObject.getLong("entryelement.id");
                long subElementId = dynamicObject.getLong("entrysubelement.id");
                BigDecimal entryAmount = dynamicObject.getBigDecimal("entryamount");
                if (CadEmptyUtils.isEmpty(elementId) || CadEmptyUtils.isEmpty(subElementId)
                    || BigDecimal.ZERO.compareTo(entryAmount) == 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("附加费用必填项不能为空，请检查。",
                            "UpdateStandCostEditPlugin_10", "macc-cad-formplugin", new Object[] {}));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 属性改变
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Dispatches on the changed field's name. A subelement change fills in its element, a
        // price change recomputes rate rows, and a basis change toggles which cells are editable.
        String name = e.getProperty().getName();
        switch (name) {
            case "entrysubelement":
                this.entrySubElementChange(e);
                break;
            case "entrystandprice":
                this.entryStandPriceChange();
                break;
                // 计算依据变更
            case "calcbasis":
                this.calcBasisChange();
                break;
            default:
                break;
        }
    }

    /**
     * 绑定数据前
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Uses the same more-than-two-params guard as click. Without it, none of the layout
        // changes or seeded rows below are applied.
        if (null != params && params.size() > 2) {
            // 由于界面是复用,需要区分单据类型,控制界面展示
            IDataModel model = this.getModel();
            // costtype is written into the model so that getSubElement can read it later when a
            // picker opens.
            Long costtype = Long.parseLong(params.get("costtype").toString());
            String entityNum = params.get("entityNum").toString();
            // 成本类型
            model.setValue("costtype", costtype);
            // 采购类型
            if ("cad_purprices".equals(entityNum)) {
                // 成本要素
                this.getView().setVisible(false, "advconap");
                // 用量
                this.getView().setVisible(false, "entryqty");
                // 金额
                this.getView().setVisible(false, "entryamount");
                // The metadata map has the shape text → {zh_CN → caption}, so this updates only
                // the zh_CN caption of panel advconap1.
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("zh_CN", ResManager.loadKDString("成本明细信息", "UpdateStandCostEditPlugin_11",
                    "macc-cad-formplugin", new Object[] {}));
                Map<String, Object> map = new HashMap<>();
                map.put("text", paramMap);
                this.getView().updateControlMetadata("advconap1", map);
            }
            // 标准工时、资源使用量
            if ("cad_resourcerate".equals(entityNum) || "cad_resourceout".equals(entityNum)) {
                // 标准单价
                this.getView().setVisible(false, "standprice");
                // 标准单价
                this.getView().setVisible(false, "entrystandprice");
                // 标准费率
                this.getView().setVisible(false, "stdrate");
                // 金额
                this.getView().setVisible(false, "entryamount");
                // For resource types both panels are relabelled, with the same map shape as in the
                // purchase branch.
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("zh_CN", ResManager.loadKDString("成本要素", "UpdateStandCostEditPlugin_12",
                    "macc-cad-formplugin", new Object[] {}));
                Map<String, Object> map = new HashMap<>();
                map.put("text", paramMap);
                this.getView().updateControlMetadata("advconap", map);
                Map<String, Object> paramMap1 = new HashMap<>();
                paramMap1.put("zh_CN", ResManager.loadKDString("附加制造费用", "UpdateStandCostEditPlugin_13",
                    "macc-cad-formplugin", new Object[] {}));
                Map<String, Object> map1 = new HashMap<>();
                map1.put("text", paramMap1);
                this.getView().updateControlMetadata("advconap1", map1);
            }
            // 委外加工费
            if ("cad_outsourceprice".equals(entityNum)) {
                // 计算依据
                this.getView().setVisible(false, "calcbasis");
                // 费率
                this.getView().setVisible(false, "qty");
                // 金额
                this.getView().setVisible(false, "amount");
                // 资源单位
                this.getView().setVisible(false, "resourceunit");
                // 标准单价
                this.getView().setVisible(false, "entrystandprice");
                // 标准费率
                this.getView().setVisible(false, "stdrate");
                // 附加费用用量
                this.getView().setVisible(false, "entryqty");
                // For outsourcing both panels are relabelled too, the second one with its own
                // caption resource key.
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("zh_CN", ResManager.loadKDString("成本要素", "UpdateStandCostEditPlugin_12",
                    "macc-cad-formplugin", new Object[] {}));
                Map<String, Object> map = new HashMap<>();
                map.put("text", paramMap);
                this.getView().updateControlMetadata("advconap", map);
                Map<String, Object> paramMap1 = new HashMap<>();
                paramMap1.put("zh_CN", ResManager.loadKDString("附加费用", "UpdateStandCostEditPlugin_14",
                    "macc-cad-formplugin", new Object[] {}));
                Map<String, Object> map1 = new HashMap<>();
                map1.put("text", paramMap1);
                this.getView().updateControlMetadata("advconap1", map1);
            }
            // Grids are seeded only inside the guard, using the costtype and entityNum already
            // parsed from the params.
            bindEntryInfo(costtype, entityNum);
        }
    }

    /**
     * 计算依据变更
     */
    private void calcBasisChange() {
        // Works on the current row of entryentity, which is taken to be the row whose calcbasis
        // just changed.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        String calcBasis = (String)this.getModel().getValue("calcbasis", index);
        // For "001", amount is cleared and locked, qty and unit are made editable, and unit is set
        // to id 10. For any other basis, qty is cleared and locked, amount is made editable, and
        // unit is locked and set to id 11.
        if ("001".equals(calcBasis)) {
            // 清空金额
            this.getModel().setValue("amount", null, index);
            // 资源工时
            this.getView().setEnable(Boolean.TRUE, index, "qty");
            // 金额置灰
            this.getView().setEnable(Boolean.FALSE, index, "amount");
            // 单位改为时(初始化)
            this.getView().setEnable(Boolean.TRUE, index, "resourceunit");
            // This is the same unit id bindEntryInfo sets on the seeded resource rows, whose basis
            // is also "001".
            this.getModel().setValue("resourceunit", 10L, index);
        } else {
            // 清空数量
            this.getModel().setValue("qty", null, index);
            // 物料或批次
            this.getView().setEnable(Boolean.FALSE, index, "qty");
            // 金额可填
            this.getView().setEnable(Boolean.TRUE, index, "amount");
            // 单位改为元
            this.getView().setEnable(Boolean.FALSE, index, "resourceunit");
            this.getModel().setValue("resourceunit", 11L, index);
        }
    }

    /**
     * 成本要素分录改变
     *
     * @param e
     */
    private void entrySubElementChange(PropertyChangedArgs e) {
        // The lookup and setValue run between beginInit and endInit. endInit is also called on the
        // early return so the model does not stay in init mode.
        this.getModel().beginInit();
        // Only the first entry of the change set is used, so a change touching several rows fills
        // in just one of them.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // 成本要素
        DynamicObject subEle =
            (DynamicObject)this.getView().getModel().getValue("entrysubelement", rowIndex);
        if (subEle == null) {
            this.getModel().endInit();
            return;
        }
        long subElementId = subEle.getLong("id");
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        // Looks up the element-detail row for the chosen subelement and takes its element. If no
        // detail row is found, entryelement is left as it was.
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element",
            new QFilter[] {qfSubElement});
        if (dySubElement != null) {
            this.getView().getModel().setValue("entryelement", dySubElement.getLong("element"),
                rowIndex);
            // updateView pushes the new entryelement value to the client cell for this row.
            this.getView().updateView("entryelement", rowIndex);
        }
        this.getModel().endInit();
    }

    /**
     * 标准单价变更
     */
    private void entryStandPriceChange() {
        // 当前界面
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Reads entityNum directly from the params, without the size guard used elsewhere. Only
        // purchase prices are recalculated.
        String entityNum = params.get("entityNum").toString();
        if ("cad_purprices".equals(entityNum)) {
            // The base is the sum of entrystandprice over rows whose element equals ELEMENT, the
            // element bindEntryInfo sets on the default editable row.
            BigDecimal standPrice = BigDecimal.ZERO;
            DynamicObjectCollection dynamicObjects =
                this.getModel().getEntryEntity("subentryentity");
            for (DynamicObject dynamicObject : dynamicObjects) {
                long id = dynamicObject.getLong("entryelement.id");
                if (ELEMENT == id) {
                    standPrice =
                        standPrice.add(dynamicObject.getBigDecimal("entrystandprice"));
                }
            }
            // 按费率重算附加费率行的标准单价
            for (DynamicObject dynamicObject : dynamicObjects) {
                // seq is 1-based and setValue expects a 0-based row index, hence seq - 1.
                int seq = dynamicObject.getInt("seq");
                BigDecimal stdRate = dynamicObject.getBigDecimal("stdrate");
                if (stdRate.compareTo(BigDecimal.ZERO) > 0) {
                    // The price is stdrate / 100 with the division rounded half-up to 10 decimals,
                    // then multiplied by the base. For example, rate 5 and base 200 give
                    // 0.0500000000 × 200 = 10.
                    BigDecimal price = (stdRate.divide(new BigDecimal("100"), 10,
                        BigDecimal.ROUND_HALF_UP)).multiply(standPrice);
                    this.getModel().setValue("entrystandprice", price, seq - 1);
                }
            }
        }
    }

    /**
     * 操作前处理
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // 获取操作key
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        if ("deleteentry".equals(key)) {
            // Checks the current row of subentryentity, taken to be the row being deleted.
            int index = this.getModel().getEntryCurrentRowIndex("subentryentity");
            BigDecimal stdRate = (BigDecimal)this.getModel().getValue("stdrate", index);
            String entityNum = this.getEntityNum();
            // 采购类型下附加费率行不能删除
            if (entityNum != null && "cad_purprices".equals(entityNum)
                && stdRate.compareTo(BigDecimal.ZERO) > 0) {
                e.setCancel(true);
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前行成本要素为附加费率，不支持删除。",
                        "UpdateStandCostEditPlugin_1", "macc-cad-formplugin", new Object[] {}));
            }
        }
        // 重写新增
        if ("newentry".equals(key)) {
            // The default add is cancelled and replaced with a manual row creation, so every
            // user-added row gets its stdrate cell locked. This applies to every entity type.
            e.setCancel(true);
            int index = this.getModel().createNewEntryRow("subentryentity");
            // 费率
            this.getView().setEnable(Boolean.FALSE, index, "stdrate");
        }
    }

    /**
     * 绑定界面数据
     *
     * @param costtype
     * @param entityNum
     */
    private void bindEntryInfo(Long costtype, String entityNum) {
        // 清空成本要素分录
        this.getModel().deleteEntryData("entryentity");
        // 采购类型带出成本明细数据
        if ("cad_purprices".equals(entityNum)) {
            // Queries the rate settings for this cost type. Each entry with a nonzero subelement
            // and a nonzero rate becomes a fully locked row whose price is computed from the base
            // row.
            QFilter qfCostType = new QFilter("costtype", "=", costtype);
            DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("cad_stdratesetting", "costtype,"
                    + "entryentity.element,entryentity.subelement,entryentity.stdrate",
                    new QFilter[] {qfCostType});
            if (!dynamicObjects.isEmpty()) {
                for (DynamicObject rate : dynamicObjects) {
                    long subElement = rate.getLong("entryentity.subelement");
                    BigDecimal stdRate = rate.getBigDecimal("entryentity.stdrate");
                    if (subElement != 0 && BigDecimal.ZERO.compareTo(stdRate) != 0) {
                        int index = this.getModel().createNewEntryRow("subentryentity");
                        // 成本要素
                        this.getModel().setValue("entryelement", rate.getLong("entryentity.element"),
                            index);
                        // 成本要素分录
                        this.getModel().setValue("entrysubelement", subElement, index);
                        // 标准费率
                        this.getModel().setValue("stdrate", stdRate, index);
                        // 成本要素
                        this.getView().setEnable(Boolean.FALSE, index, "entryelement");
                        // 成本要素分录
                        this.getView().setEnable(Boolean.FALSE, index, "entrysubelement");
                        // 标准费率 置灰
                        this.getView().setEnable(Boolean.FALSE, index, "stdrate");
                        // 标准单价 置灰
                        this.getView().setEnable(Boolean.FALSE, index, "entrystandprice");
                    }
                }
            }
            // One editable row with ELEMENT and SUB_ELEMENT is always appended after any rate
            // rows. Its price is the base that entryStandPriceChange multiplies by each rate.
            int index = this.getModel().createNewEntryRow("subentryentity");
            // 成本要素
            this.getModel().setValue("entryelement", ELEMENT, index);
            // 成本要素分录
            this.getModel().setValue("entrysubelement", SUB_ELEMENT, index);
            // 标准费率 置灰
            this.getView().setEnable(Boolean.FALSE, index, "stdrate");
        }
        // 标准工时,默认一行,需要锁住要素
        if ("cad_resourcerate".equals(entityNum)) {
            // Standard hours get one seeded row in the "001" state that calcBasisChange produces:
            // unit id 10 and amount locked. The element is also locked.
            int index = this.getModel().createNewEntryRow("entryentity");
            // 成本要素为人工薪酬
            this.getModel().setValue("element", 773173188837423104L, index);
            // 默认为001
            this.getModel().setValue("calcbasis", "001", index);
            // 计算单位默认为小时
            this.getModel().setValue("resourceunit", 10L, index);
            // 金额置灰
            this.getView().setEnable(Boolean.FALSE, index, "amount");
            // 成本要素
            this.getView().setEnable(Boolean.FALSE, index, "element");
        }
        // 资源使用量
        if ("cad_resourceout".equals(entityNum)) {
            // Resource usage gets the same seeded row as standard hours except for a different
            // fixed element id.
            int index = this.getModel().createNewEntryRow("entryentity");
            // 成本要素为直接材料
            this.getModel().setValue("element", 773173574319126528L, index);
            // 默认为001
            this.getModel().setValue("calcbasis", "001", index);
            // 计算单位默认为小时
            this.getModel().setValue("resourceunit", 10L, index);
            // 金额置灰
            this.getView().setEnable(Boolean.FALSE, index, "amount");
            // 成本要素
            this.getView().setEnable(Boolean.FALSE, index, "element");
        }
        // 委外加工费
        if ("cad_outsourceprice".equals(entityNum)) {
            // Outsourcing gets one row with element and subelement preset. Only the element is
            // locked, so the subelement can still be changed through its filtered picker.
            int index = this.getModel().createNewEntryRow("entryentity");
            // 成本要素为直接材料
            this.getModel().setValue("element", 773173574319126528L, index);
            // 成本要素分录
            this.getModel().setValue("subelement", 773176488857077760L, index);
            // 成本要素
            this.getView().setEnable(Boolean.FALSE, index, "element");
        }
    }

    /**
     * 过滤条件
     */
    private void initFilter() {
        // 当前界面
        String entityNum = this.getEntityNum();
        // entityNum is captured once, when listeners are registered. Each lambda adds filters
        // every time its picker opens.
        BasedataEdit subElement = this.getControl("subelement");
        subElement.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            // 标准工时,限制为人工成本要素分录
            if ("cad_resourcerate".equals(entityNum)) {
                // getSubElement runs when the picker opens, so it uses the costtype currently in
                // the model.
                filters.add(new QFilter("id", "in", this.getSubElement(773173188837423104L)));
            }
            // 资源使用量，限制为直接材料成本要素分录
            if ("cad_resourceout".equals(entityNum)) {
                filters.add(new QFilter("id", "in", this.getSubElement(773173574319126528L)));
            }
            // 委外加工费，限制为直接材料成本要素分录
            if ("cad_outsourceprice".equals(entityNum)) {
                filters.add(new QFilter("id", "in", this.getSubElement(773173574319126528L)));
            }
        });
        // 成本要素
        BasedataEdit entryElement = this.getControl("entryelement");
        // For resource types the element picker allows a single fixed element id. For outsourcing
        // it excludes one element id.
        entryElement.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            // 标准工时、资源使用量,限制为指定要素
            if ("cad_resourcerate".equals(entityNum) || "cad_resourceout".equals(entityNum)) {
                filters.add(new QFilter("id", "=", 773177371976173568L));
            }
            // 除材料
            if ("cad_outsourceprice".equals(entityNum)) {
                filters.add(new QFilter("id", "!=", 773173574319126528L));
            }
        });
        // 成本要素分录根据成本要素过滤
        BasedataEdit entrySubElement = this.getControl("entrysubelement");
        // getValue("entryelement") has no row index, so the element is read from the current
        // subentryentity row.
        entrySubElement.addBeforeF7SelectListener(evt -> {
            // 成本要素
            DynamicObject elementDyo =
                (DynamicObject)this.getModel().getValue("entryelement");
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            if (elementDyo != null) {
                // If that row has an element, the picker lists only that element's subelements
                // under the current cost type's element type.
                filters.add(new QFilter("id", "in", this.getSubElement(elementDyo.getLong("id"))));
            } else {
                // 未选成本要素时按默认要素过滤
                if ("cad_resourcerate".equals(entityNum) || "cad_resourceout".equals(entityNum)) {
                    filters.add(new QFilter("id", "in", this.getSubElement(773177371976173568L)));
                }
            }
            // Collects the subelements already used in any subentryentity row, so the same
            // subelement cannot be picked twice.
            DynamicObjectCollection dynamicObjects =
                this.getModel().getEntryEntity("subentryentity");
            Set<Long> ids = new HashSet<>(10);
            // 过滤已选中数据
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject obj = dynamicObject.getDynamicObject("entrysubelement");
                if (obj != null) {
                    ids.add(obj.getLong("id"));
                }
            }
            // 委外加工费
            if ("cad_outsourceprice".equals(entityNum)) {
                // 非材料
                Set<Long> subElements = this.getSubElement(773173574319126528L);
                // For outsourcing, the subelements of that fixed element are excluded as well,
                // alongside the ones already used.
                if (!subElements.isEmpty()) {
                    ids.addAll(subElements);
                }
            }
            // 不在该范围内
            if (!ids.isEmpty()) {
                filters.add(new QFilter("id", "not in", ids));
            }
        });
    }

    /**
     * 根据成本要素获取对应的成本要素分录
     *
     * @param elementId
     * @return
     */
    private Set<Long> getSubElement(long elementId) {
        // Goes from costtype to its elementtype, then to the element-detail rows matching both
        // elementId and that elementtype, collecting their subelement ids. It returns an empty set
        // if costtype is unset, not found, or has no matching details.
        Set<Long> subElementIds = new HashSet<Long>();
        // 获取当前成本类型下的元素范围
        DynamicObject costType = (DynamicObject)this.getModel().getValue("costtype");
        if (costType == null) {
            return subElementIds;
        } else {
            Long costTypeId = costType.getLong("id");
            QFilter qfCostTypeId = new QFilter("id", "=", costTypeId);
            DynamicObject dyCostType = QueryServiceHelper.queryOne("cad_costtype",
                "elementtype.id", new QFilter[] {qfCostTypeId});
            if (dyCostType == null) {
                return subElementIds;
            } else {
                long elementTypeId = dyCostType.getLong("elementtype.id");
                QFilter qfElement = new QFilter("element", "=", elementId);
                QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
                DynamicObjectCollection elementDetail =
                    QueryServiceHelper.query("cad_elementdetail", "subelement.id",
                        new QFilter[] {qfElement, qfElementType});
                if (elementDetail.size() == 0) {
                    return subElementIds;
                } else {
                    for (DynamicObject ele : elementDetail) {
                        subElementIds.add(ele.getLong("subelement.id"));
                    }
                }
            }
        }
        return subElementIds;
    }

    /**
     * 根据界面参数获取界面编码
     *
     * @return
     */
    private String getEntityNum() {
        // 当前界面
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Returns null when params are missing or have two or fewer entries. Callers compare using
        // "...".equals(entityNum), so null matches no branch.
        if (null != params && params.size() > 2) {
            return params.get("entityNum").toString();
        }
        return null;
    }
}
