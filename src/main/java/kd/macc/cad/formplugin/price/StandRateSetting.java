/*
 * Lets a user set a percentage rate per sub-element for one cost type, then pushes those rates
 * into every cad_purprices price list of that cost type. The form opens on the saved
 * cad_stdratesetting record of the cost type passed in by the caller. Both that load and a cost
 * type change rebuild the grid from saved rates, plus any enabled rate-bearing sub-elements not
 * yet set. When price lists exist, a user's save is cancelled and a Yes/No prompt is shown
 * instead. A Yes re-runs the save flagged through the afterconfirm option variable, then rewrites
 * the price lists' rows, prices and totals and closes the form.
 */
package kd.macc.cad.formplugin.price;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.servicehelper.RecordCalcDataChangeServiceHelper;

/**
 * The header field costtype selects the cost type; the entry entryentity holds one row per element
 * and sub-element, with its rate stdrate given in percent.
 */
public class StandRateSetting extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener {
    /**
     * Sub-element type whose price list rows are summed to form the base that the rates apply to.
     */
    private static final String MATTYPE = "001";
    /**
     * Sub-element type whose price list rows get their price recomputed as base times rate over
     * 100.
     */
    private static final String MATCOST = "002";
    /**
     * Serves as the save operation key, one of the controls locked by setCostTypeEable, and the
     * value returned to the parent form.
     */
    private static final String KEY_SAVE = "save";
    // 本次操作是否确认
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    private static final Log logger = LogFactory.getLog(StandRateSetting.class);


    @Override
    public void initialize() {
        super.initialize();
        // The cast assumes the form is shown with a BillShowParameter; the cost type arrives as a
        // custom parameter from the caller.
        BillShowParameter fsp = (BillShowParameter) this.getView().getFormShowParameter();
        Object costType = fsp.getCustomParam("costtype");
        if (costType == null) {
            return;
        }
        // Going through String accepts the parameter whether it was passed as a number or as text.
        QFilter qfCostType = new QFilter("costtype", "=", Long.valueOf(String.valueOf(costType)));
        List<Object> keys = QueryServiceHelper.queryPrimaryKeys("cad_stdratesetting", new QFilter[]{qfCostType}, null, -1);
        // Only the first matching record is opened; with none, the form opens as a new record.
        if (keys.size() > 0) {
            fsp.setPkId(keys.get(0));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (KEY_SAVE.equals(operate.getOperateKey())) {
            // Rows are rebuilt first, so the save works on the grid's current values.
            refreshData();
            // 当前操作是否已确认
            RefObject<String> afterConfirm = new RefObject<>();
            // The variable is absent on a save the user starts and present on the re-run from
            // confirmCallBack, so the prompt appears only once.
            if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                Boolean isNeedUpdate = isUpdateStandRate();
                if (isNeedUpdate) {
                    // 提示用户是否继续操作
                    this.getView().showConfirm(ResManager.loadKDString("变更物料费用附加率会刷新当前成本类型下对应的全部物料标准价目表的比率，是否继续？", "StandRateSetting_1", "macc-cad-formplugin", new Object[0])
                            , MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("update_rate", this));
                    // Cancelling stops this save; the real save happens in confirmCallBack, and
                    // only if the user answers Yes.
                    args.setCancel(true);
                }
            }
            // Set after the check, so a later pass with this same option skips the prompt; a save
            // with no price lists passes straight through and refreshes no rates.
            operate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            // A new cost type may need the grid locked, and its rows are reloaded from that cost
            // type's saved settings.
            case "costtype":
                setCostTypeEable();
                bindEntryInfo();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object costType = fsp.getCustomParam("costtype");
        // Applies the caller's cost type after data binding, so the same locking and row reload
        // run as for a manual change.
        if (costType != null) {
            this.getModel().setValue("costtype", costType);
            this.getView().updateView("costtype");
            setCostTypeEable();
            bindEntryInfo();
        }
        // Clears the dirty flag so the programmatic fill above is not treated as unsaved user
        // edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "update_rate":
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // 保存当前设置
                    OperateOption operateOption = OperateOption.create();
                    // The flag makes beforeDoOperation skip the prompt on this re-run.
                    operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                    // A failed save keeps the form open with its edits, and the price lists unchanged.
                    if (!this.getView().invokeOperation(KEY_SAVE, operateOption).isSuccess()) {
                        break;
                    }
                    // 比率刷新
                    updateRate();
                    // 返回参数
                    this.getView().returnDataToParent(KEY_SAVE);
                    // The form closes only after the price lists were rewritten; a No answer
                    // leaves it open and unsaved.
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    // 核算成本类型且已有价目表时不允许修改数据
    private void setCostTypeEable() {
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if (costType == null) {
            return;
        }
        // Only calculating cost types are locked, and only once at least one price list references
        // them; the lock covers both the grid and the save button.
        if (CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))) {
            QFilter qfCostType = new QFilter("costtype", "=", costType.getPkValue());
            if (QueryServiceHelper.exists("cad_purprices", new QFilter[]{qfCostType})) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"entryentity", KEY_SAVE});
            }
        }
    }

    private void bindEntryInfo() {
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if (costType == null) {
            return;
        }
        // The grid is cleared first, so reloading for another cost type does not mix in the
        // previous rows.
        this.getModel().deleteEntryData("entryentity");
        Set<Long> existSubElement = new HashSet<>();
        QFilter qfCostType = new QFilter("costtype", "=", costType.getPkValue());
        // The query flattens header and entry fields, giving one result row per saved entry row.
        DynamicObjectCollection stdRate = QueryServiceHelper.query("cad_stdratesetting", "costtype,entryentity.element,entryentity.subelement,entryentity.stdrate", new QFilter[]{qfCostType});
        if (stdRate.size() > 0) {
            for (DynamicObject rate : stdRate) {
                long subElement = rate.getLong("entryentity.subelement");
                // A zero sub-element id comes from a saved record without entry rows and adds
                // nothing.
                if (subElement == 0L) {
                    continue;
                }
                // Collected ids keep already-set sub-elements out of the fill-in query below.
                existSubElement.add(subElement);
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("element", Long.valueOf(rate.getLong("entryentity.element")), index);
                this.getModel().setValue("subelement", Long.valueOf(subElement), index);
                this.getModel().setValue("stdrate", rate.getBigDecimal("entryentity.stdrate"), index);
            }
        }
        // 补充尚未设置的、参与物料费用附加计算的子要素
        Set<QFilter> filters = new HashSet<>();
        filters.add(new QFilter("supmaterielcount", "=", true));
        filters.add(new QFilter("enable", "=", true));
        // The not-in filter is added only when something was loaded.
        if (existSubElement.size() > 0) {
            filters.add(new QFilter("id", "not in", existSubElement.toArray()));
        }
        DynamicObjectCollection subElement = QueryServiceHelper.query("cad_subelement", "id", filters.toArray(new QFilter[0]));
        Set<Long> subElementId = new HashSet<>();
        subElement.forEach(a -> subElementId.add(a.getLong("id")));
        if (subElementId.size() > 0) {
            // Each added sub-element takes its element from the element detail of the cost type's
            // element type; these rows are left without a rate.
            long elementTypeId = costType.getLong("elementtype.id");
            QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
            QFilter qfSubElementId = new QFilter("subelement", "in", subElementId.toArray());
            DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "element,subelement", new QFilter[]{qfSubElementId, qfElementType});
            for (DynamicObject detail : elementDetail) {
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("element", Long.valueOf(detail.getLong("element")), index);
                this.getModel().setValue("subelement", Long.valueOf(detail.getLong("subelement")), index);
            }
        }
        this.getView().updateView("entryentity");
    }

    private Boolean isUpdateStandRate() {
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        // No cost type means no prompt; otherwise a prompt is needed when any price list already
        // exists for the cost type.
        if (costType == null) {
            return false;
        }
        Long costTypeId = (Long) costType.getPkValue();
        QFilter qfCostType = new QFilter("costtype", "=", costTypeId);
        return QueryServiceHelper.exists("cad_purprices", new QFilter[]{qfCostType});
    }

    // 刷新标准物料成本标准价目
    private void updateRate() {
        // 同步价目表的附加费用分录
        updatePurPrice();
        // updatePurPrice has already saved the added and removed rows, so the loads below see the
        // new row set.
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if (costType == null) {
            return;
        }
        Long costTypeId = (Long) costType.getPkValue();
        QFilter qfCostType = new QFilter("costtype", "=", costTypeId);
        DynamicObjectCollection purPrice = QueryServiceHelper.query("cad_purprices", "id", new QFilter[]{qfCostType});
        Set<Long> idsAll = new HashSet<>();
        purPrice.forEach(p -> idsAll.add(p.getLong("id")));
        // 分批处理
        List<List<Long>> splitLists = Lists.partition(Lists.newArrayList(idsAll), 5000);
        for (List<Long> ids : splitLists) {
            DynamicObject[] newPurPrice = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cad_purprices"));
            Map<Long, BigDecimal> idAndSum = new HashMap<>(16);
            // First pass: for each price list, sum the price of every row of type 001 as its base.
            for (DynamicObject pur : newPurPrice) {
                DynamicObjectCollection entry = pur.getDynamicObjectCollection("entryentity");
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject en : entry) {
                    if (MATTYPE.equals(en.getString("subelement.type"))) {
                        sum = sum.add(en.getBigDecimal("price"));
                    }
                }
                idAndSum.put(pur.getLong("id"), sum);
            }

            // Rates come from the form grid, keyed by sub-element id; a sub-element missing from
            // the grid maps to null.
            Map<Long, BigDecimal> rateSet = getCurRate();
            for (DynamicObject pur : newPurPrice) {
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal sum = idAndSum.get(pur.getLong("id"));
                DynamicObjectCollection entry = pur.getDynamicObjectCollection("entryentity");
                for (DynamicObject en : entry) {
                    if (MATCOST.equals(en.getString("subelement.type"))) {
                        Boolean supmaterialCount = en.getBoolean("subelement.supmaterielcount");
                        Long subElement = en.getLong("subelement.id");
                        BigDecimal rate = rateSet.get(subElement);
                        // Example: 001 rows priced 100 and 50 give a base of 150, and a 002 row
                        // with rate 8 gets price 150 × 8 / 100 = 12.
                        if (supmaterialCount && !BigDecimal.ZERO.equals(rate)) {
                            // A null rate reaches here only for a rate-bearing sub-element missing
                            // from the grid; it counts as zero, so the price becomes 0.
                            rate = rate == null ? BigDecimal.ZERO : rate;
                            en.set("price", sum.multiply(rate).divide(new BigDecimal(100)));
                            en.set("rate", rate);
                        } else {
                            // 否则清零价格和比率
                            if (rate != null) {
                                // Rows that are not rate-bearing, or have a zero rate, are zeroed
                                // only when the grid lists their sub-element; rows it does not
                                // list keep their values.
                                en.set("price", 0);
                                en.set("rate", 0);
                            }
                        }
                    }
                    // The total adds every row's price after recomputation, whatever its type; in
                    // the example it is 100 + 50 + 12 = 162.
                    amount = amount.add(en.getBigDecimal("price"));
                }
                pur.set("amount", amount);
            }
            // Only the ids the save operation reports as successful go to recordCalcChangedData,
            // which is skipped when none succeed.
            OperationResult op = OperationServiceHelper.executeOperate(KEY_SAVE, "cad_purprices", newPurPrice, OperateOption.create());
            String opKey = "stdratesetting";
            List<Object> successPks = op.getSuccessPkIds();
            logger.info("当前实体：cad_purprices通过操作" + opKey + "变更数据条数：" + successPks.size());
            if (successPks.size() > 0) {
                int size = RecordCalcDataChangeServiceHelper.recordCalcChangedData("cad_purprices", successPks, opKey);
                logger.info("保存实体：cad_purprices变更记录成功条数：" + size);
            }
        }
    }

    private void updatePurPrice() {
        // Works from the grid rows; with an empty grid or no cost type, the price lists are left
        // untouched.
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        if (entry.size() == 0) {
            return;
        }
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if (costType == null) {
            return;
        }
        Long costTypeId = (Long) costType.getPkValue();
        QFilter qfCostType = new QFilter("costtype", "=", costTypeId);
        DynamicObjectCollection purPrice = QueryServiceHelper.query("cad_purprices", "id", new QFilter[]{qfCostType});
        Set<Long> ids = new HashSet<>();
        purPrice.forEach(p -> ids.add(p.getLong("id")));
        // All price lists of the cost type are loaded at once here, unlike the batched loop in
        // updateRate.
        DynamicObject[] newPurPrice = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cad_purprices"));
        for (DynamicObject en : entry) {
            for (DynamicObject newPur : newPurPrice) {
                DynamicObjectCollection newPurEntry = newPur.getDynamicObjectCollection("entryentity");
                // The sub-element set is rebuilt for each grid row, so it reflects rows removed or
                // added for earlier grid rows.
                Set<Long> subElementIds = new HashSet<>();
                newPurEntry.forEach(p -> subElementIds.add(p.getLong("subelement.id")));
                if (subElementIds.contains(en.getLong("subelement.id"))) {
                    // A null, zero or negative rate removes the price list's rows for that
                    // sub-element.
                    if (en.getBigDecimal("stdrate") == null || BigDecimal.ZERO.compareTo(en.getBigDecimal("stdrate")) >= 0) {
                        newPurEntry.removeIf(p -> p.getLong("subelement.id") == en.getLong("subelement.id"));
                    }
                } else if (en.getBigDecimal("stdrate") != null && BigDecimal.ZERO.compareTo(en.getBigDecimal("stdrate")) != 0) {
                    DynamicObject newEntry = newPurEntry.addNew();
                    newEntry.set("element", en.getLong("element.id"));
                    newEntry.set("subelement", en.getLong("subelement.id"));
                    newEntry.set("price", 0);
                    newEntry.set("rate", en.getBigDecimal("stdrate"));
                }
            }
        }
        // Saved directly, so the reload in updateRate picks up these row changes.
        SaveServiceHelper.save(newPurPrice);
    }

    // 获取当前界面的附加率
    private Map<Long, BigDecimal> getCurRate() {
        // If the grid lists a sub-element twice, the last row's rate wins.
        Map<Long, BigDecimal> rate = new HashMap<>();
        DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
        for (DynamicObject en : entry) {
            rate.put(en.getLong("subelement.id"), en.getBigDecimal("stdrate"));
        }
        return rate;
    }

    // 重新生成分录行以刷新数据
    private void refreshData() {
        // Rows are copied to a separate collection first, so their values can still be read after
        // the live entry is cleared.
        DynamicObjectCollection entrys = new DynamicObjectCollection();
        entrys.addAll(getModel().getEntryEntity("entryentity"));
        this.getModel().deleteEntryData("entryentity");
        logger.info("物料费用附加费率设置-保存前提示操作。分录个数：{}", entrys.size());
        // The rows are re-added between beginInit and endInit, so the values are loaded as
        // initialization.
        getModel().beginInit();
        for (DynamicObject entry : entrys) {
            int index = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("element", entry.get("element"), index);
            this.getModel().setValue("subelement", entry.get("subelement"), index);
            this.getModel().setValue("stdrate", entry.getBigDecimal("stdrate"), index);
        }
        getModel().endInit();
        this.getView().updateView("entryentity");
    }
}
