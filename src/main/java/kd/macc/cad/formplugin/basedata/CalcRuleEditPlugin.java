/*
 * Drives the edit form of a pricing rule record. It filters the lookup lists, shows, hides and
 * locks fields according to the bind mode and the chosen source bill, and fills the year and
 * period dropdowns from four static caption maps. On save it checks the start and end of the time
 * range. For the condition entry it opens a modal editor built from the source bill's field tree,
 * and writes the returned condition back to the current row. When data is bound, enableField,
 * visibleField and changeTimeSelectComboItems run in that order, and propertyChanged repeats the
 * last two whenever bindbill or sourcebilll changes.
 */
package kd.macc.cad.formplugin.basedata;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 功能描述:规则基础资料编辑界面插件
 */
public class CalcRuleEditPlugin extends AbstractBillPlugIn {

    /**
     * Backward-looking year options: keys 1, 2 and 3 stand for this year, last year and the year
     * before. A larger key therefore means an earlier year, which the save check in
     * beforeDoOperation depends on. Every key must parse as an integer, because getYearComboItems
     * sorts the keys with Integer.parseInt.
     */
    private static Map<String, LocaleString> passYearValueAndCaption = new HashMap<String, LocaleString>() {
        {
            put("1", new LocaleString(ResManager.loadKDString("本年", "CalcRuleEditPlugin_4", "macc-cad-formplugin", new Object[0])));
            put("2", new LocaleString(ResManager.loadKDString("上年", "CalcRuleEditPlugin_5", "macc-cad-formplugin", new Object[0])));
            put("3", new LocaleString(ResManager.loadKDString("上上年", "CalcRuleEditPlugin_6", "macc-cad-formplugin", new Object[0])));
        }
    };

    /**
     * Forward-looking year options, used only when the source bill is cad_resourcplanrate. The
     * keys 1, 21 and 22 sort to this year, next year and the year after, so here a larger key
     * means a later year.
     */
    private static Map<String, LocaleString> futureYearValueAndCaption = new HashMap<String, LocaleString>() {
        {
            put("1", new LocaleString(ResManager.loadKDString("本年", "CalcRuleEditPlugin_4", "macc-cad-formplugin", new Object[0])));
            put("21", new LocaleString(ResManager.loadKDString("下年", "CalcRuleEditPlugin_7", "macc-cad-formplugin", new Object[0])));
            put("22", new LocaleString(ResManager.loadKDString("下下年", "CalcRuleEditPlugin_8", "macc-cad-formplugin", new Object[0])));
        }
    };

    /**
     * Backward-looking period options. Keys 1 to 12 are period numbers, 13 is captioned as the
     * previous period and 14 as the current period. Because the sort is numeric, 13 and 14 come
     * after 12, whereas a text sort would put "10" before "2".
     */
    private static Map<String, LocaleString> passPeriodValueAndCaption = new HashMap<String, LocaleString>() {
        {
            put("1", new LocaleString(ResManager.loadKDString("1 期", "CalcRuleEditPlugin_9", "macc-cad-formplugin", new Object[0])));
            put("2", new LocaleString(ResManager.loadKDString("2 期", "CalcRuleEditPlugin_10", "macc-cad-formplugin", new Object[0])));
            put("3", new LocaleString(ResManager.loadKDString("3 期", "CalcRuleEditPlugin_11", "macc-cad-formplugin", new Object[0])));
            put("4", new LocaleString(ResManager.loadKDString("4 期", "CalcRuleEditPlugin_12", "macc-cad-formplugin", new Object[0])));
            put("5", new LocaleString(ResManager.loadKDString("5 期", "CalcRuleEditPlugin_13", "macc-cad-formplugin", new Object[0])));
            put("6", new LocaleString(ResManager.loadKDString("6 期", "CalcRuleEditPlugin_14", "macc-cad-formplugin", new Object[0])));
            put("7", new LocaleString(ResManager.loadKDString("7 期", "CalcRuleEditPlugin_15", "macc-cad-formplugin", new Object[0])));
            put("8", new LocaleString(ResManager.loadKDString("8 期", "CalcRuleEditPlugin_16", "macc-cad-formplugin", new Object[0])));
            put("9", new LocaleString(ResManager.loadKDString("9 期", "CalcRuleEditPlugin_17", "macc-cad-formplugin", new Object[0])));
            put("10", new LocaleString(ResManager.loadKDString("10 期", "CalcRuleEditPlugin_18", "macc-cad-formplugin", new Object[0])));
            put("11", new LocaleString(ResManager.loadKDString("11 期", "CalcRuleEditPlugin_19", "macc-cad-formplugin", new Object[0])));
            put("12", new LocaleString(ResManager.loadKDString("12 期", "CalcRuleEditPlugin_20", "macc-cad-formplugin", new Object[0])));
            put("13", new LocaleString(ResManager.loadKDString("上 期", "CalcRuleEditPlugin_21", "macc-cad-formplugin", new Object[0])));
            put("14", new LocaleString(ResManager.loadKDString("本 期", "CalcRuleEditPlugin_22", "macc-cad-formplugin", new Object[0])));
        }
    };

    /**
     * Forward-looking period options: the same twelve periods without the previous-period and
     * current-period entries.
     */
    private static Map<String, LocaleString> futurePeriodValueAndCaption = new HashMap<String, LocaleString>() {
        {
            put("1", new LocaleString(ResManager.loadKDString("1 期", "CalcRuleEditPlugin_9", "macc-cad-formplugin", new Object[0])));
            put("2", new LocaleString(ResManager.loadKDString("2 期", "CalcRuleEditPlugin_10", "macc-cad-formplugin", new Object[0])));
            put("3", new LocaleString(ResManager.loadKDString("3 期", "CalcRuleEditPlugin_11", "macc-cad-formplugin", new Object[0])));
            put("4", new LocaleString(ResManager.loadKDString("4 期", "CalcRuleEditPlugin_12", "macc-cad-formplugin", new Object[0])));
            put("5", new LocaleString(ResManager.loadKDString("5 期", "CalcRuleEditPlugin_13", "macc-cad-formplugin", new Object[0])));
            put("6", new LocaleString(ResManager.loadKDString("6 期", "CalcRuleEditPlugin_14", "macc-cad-formplugin", new Object[0])));
            put("7", new LocaleString(ResManager.loadKDString("7 期", "CalcRuleEditPlugin_15", "macc-cad-formplugin", new Object[0])));
            put("8", new LocaleString(ResManager.loadKDString("8 期", "CalcRuleEditPlugin_16", "macc-cad-formplugin", new Object[0])));
            put("9", new LocaleString(ResManager.loadKDString("9 期", "CalcRuleEditPlugin_17", "macc-cad-formplugin", new Object[0])));
            put("10", new LocaleString(ResManager.loadKDString("10 期", "CalcRuleEditPlugin_18", "macc-cad-formplugin", new Object[0])));
            put("11", new LocaleString(ResManager.loadKDString("11 期", "CalcRuleEditPlugin_19", "macc-cad-formplugin", new Object[0])));
            put("12", new LocaleString(ResManager.loadKDString("12 期", "CalcRuleEditPlugin_20", "macc-cad-formplugin", new Object[0])));
        }
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click listener is added only when the condition-setting control exists on this form
        // layout, so the form still opens when that control is missing.
        if(this.getControl("sourcebillfieldset") != null){
            this.addClickListeners("sourcebillfieldset");
        }

        // 行项目的默认元素和取价类型均不能重复，此处通过beforeF7Select注册，动态绑定过滤条件
        List<Long> existElements = new ArrayList<>(10);
        // Both lists are captured by the lambdas below, so they are cleared and refilled in place
        // rather than reassigned.
        List<Long> existPriceTypes = new ArrayList<>(10);
        // Runs each time a lookup opens, so the exclusion lists reflect the entry rows as they are
        // at that moment, not as they were when the listeners were registered.
        Runnable collectExist = () -> {
            existElements.clear();
            existPriceTypes.clear();
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(Boolean.TRUE)
                    .getDynamicObjectCollection("entryentity");
            // Scans every row, including the row being edited, so that row's own current value is
            // also left out of its lookup list.
            for (DynamicObject dynamicObject : entryEntity) {
                long element = dynamicObject.getLong("element.id");
                long priceType = dynamicObject.getLong("pricelisttype.id");
                // Ids that CadEmptyUtils.isEmpty reports as empty are skipped, so rows with no
                // value add nothing to the filter.
                if (!CadEmptyUtils.isEmpty(element)) {
                    existElements.add(element);
                }
                if (!CadEmptyUtils.isEmpty(priceType)) {
                    existPriceTypes.add(priceType);
                }
            }
        };

        BasedataEdit element = (BasedataEdit) getControl("element");
        element.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            collectExist.run();
            // Adds the exclusion to the list's own filter, so the lookup shows only elements not
            // yet used in any row.
            filterParameter.getQFilters().add(new QFilter("id", "not in", existElements));
        });

        BasedataEdit priceType = (BasedataEdit) getControl("pricelisttype");
        priceType.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            collectExist.run();
            // Same exclusion for price list types: no two rows can pick the same type through this
            // lookup.
            filterParameter.getQFilters().add(new QFilter("id", "not in", existPriceTypes));
        });


        // 取价来源单据仅可选择指定的单据类型，此处通过beforeF7Select注册，动态绑定过滤条件
        BasedataEdit sourcebilll = (BasedataEdit) getControl("sourcebilll");
        // Restricts the source bill lookup to five entity numbers matched on the number field. The
        // added filter combines with any filters the list already carries.
        sourcebilll.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            List<String> entityNumbers = new ArrayList<>(10);
            entityNumbers.add("pm_purpricelist");
            entityNumbers.add("pm_purorderbill");
            entityNumbers.add("conm_purcontract");
            entityNumbers.add("cad_mfgfeeallocco");
            entityNumbers.add("cal_bal");
            QFilter entityFilter = new QFilter("number", "in", entityNumbers);
            qFilters.add(entityFilter);
        });


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read; for sourcebilll it is the newly chosen
        // bill object, or null when cleared.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("bindbill".equals(name)) {
            visibleField();
        } else if ("sourcebilll".equals(name)) {
            // The source bill's id is compared with entity numbers, so this reference holds the
            // bill's entity number as its id.
            String sourcebilll = getModel().getDataEntity().getString("sourcebilll.id");
            if ("pm_purpricelist".equals(sourcebilll)) {
                // The advanced condition panel appears only for the purchase price list. Any other
                // source clears the entry rows, so conditions written against a previous source
                // bill are dropped.
                getView().setVisible(true, "advconap");
            } else {
                getView().setVisible(false, "advconap");
                clearEntyEntity();
            }
            // For cal_bal the manual flag gives way to the material range, material calculation
            // property and retro period fields; any other source reverses this.
            if("cal_bal".equals(sourcebilll)){
                getView().setVisible(false, "manualspecified");
                getView().setVisible(true,  "matrange", "matcalcprop", "retroperiod");
            }else{
                getView().setVisible(false,  "matrange", "matcalcprop", "retroperiod");
                getView().setVisible(true, "manualspecified");
            }
            // Rebuilds the year and period dropdowns for the new source. A cleared value passes
            // null, which selects the backward-looking options.
            this.changeTimeSelectComboItems(newValue == null ? null : ((DynamicObject) newValue).getString("id"));
        }

        // Under the aca app the manual flag is hidden after every property change, overriding
        // whatever the branches above showed.
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            getView().setVisible(false, "manualspecified");
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Locking runs before visibility so that both apply to the first rendered state of the
        // form.
        this.enableField();
        this.visibleField();

        String billType = getModel().getValue("sourcebilll_id").toString();
        // The dropdowns are rebuilt only when a source bill is set; otherwise the items defined on
        // the form are left as they are.
        if (!CadEmptyUtils.isEmpty(billType)) {
            this.changeTimeSelectComboItems(billType);
        }
    }

    /**
     * Swaps the options of all four time dropdowns. cad_resourcplanrate gets the forward-looking
     * maps; any other value, including null, gets the backward-looking ones. Start and end
     * dropdowns share one item list, so both offer the same choices.
     */
    public void changeTimeSelectComboItems(String sourceBillType) {
        ComboEdit startYearComboEdit = (ComboEdit) getControl("startyears");
        ComboEdit endYearComboEdit = (ComboEdit) getControl("endyears");
        ComboEdit startMonthComboEdit = (ComboEdit) getControl("startpricetime");
        ComboEdit endMonthComboEdit = (ComboEdit) getControl("endpricetime");

        if ("cad_resourcplanrate".equals(sourceBillType)) {

            List<ComboItem> yearComboItems = this.getYearComboItems(futureYearValueAndCaption, true);

            startYearComboEdit.setComboItems(yearComboItems);
            endYearComboEdit.setComboItems(yearComboItems);

            List<ComboItem> periodComboItems = getYearComboItems(futurePeriodValueAndCaption, true);
            startMonthComboEdit.setComboItems(periodComboItems);
            endMonthComboEdit.setComboItems(periodComboItems);

        } else {

            List<ComboItem> items = this.getYearComboItems(passYearValueAndCaption, true);

            startYearComboEdit.setComboItems(items);
            endYearComboEdit.setComboItems(items);

            List<ComboItem> periodComboItems = this.getYearComboItems(passPeriodValueAndCaption, true);
            startMonthComboEdit.setComboItems(periodComboItems);
            endMonthComboEdit.setComboItems(periodComboItems);
        }
    }

    /**
     * Turns a key-to-caption map into dropdown items. The maps are HashMaps with no fixed
     * iteration order, so the items are sorted by the integer value of each key. With asc true,
     * keys 1, 21, 22 give this year, next year, the year after, and period keys give 1 to 12 and
     * then 13 and 14. With asc false the order is reversed. A key that is not an integer throws
     * NumberFormatException.
     */
    public List<ComboItem> getYearComboItems(Map<String, LocaleString> map, boolean asc) {
        List<ComboItem> items = new ArrayList<>(10);
        for (Map.Entry<String, LocaleString> entry : map.entrySet()) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(entry.getValue());
            comboItem.setValue(entry.getKey());
            items.add(comboItem);
        }
        if (asc) {
            return items.stream().sorted(Comparator.comparing(x -> Integer.parseInt(x.getValue())))
                    .collect(Collectors.toList());
        }
        return items.stream().sorted(Comparator.comparing(x -> Integer.parseInt(x.getValue()), Comparator.reverseOrder()))
                .collect(Collectors.toList());

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key comparison ignores case, so it matches the control key however its letters are
        // cased.
        if (c.getKey().equalsIgnoreCase("sourcebillfieldset")) {
            showCondition();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id is the callback id set in showConditionForm. The return data is a JSON
        // string, or may be absent when the editor closes without a result; receiveCondition
        // ignores blank input.
        if (e.getActionId().equalsIgnoreCase("sourcebillfieldset")) {
            receiveCondition((String) e.getReturnData(), "entryentity", "sourcebillfieldsetjson_tag",
                    "sourcebillfieldset");
        }
    }


    private void visibleField() {
        // The bind mode codes A, B and C decide which groups of fields apply, and each hidden
        // group is also cleared.
        String bindBill = getModel().getDataEntity().getString("bindbill");
        String sourcebilll = getModel().getDataEntity().getString("sourcebilll.id");
        Long id = getModel().getDataEntity().getLong("id");
        // Mode B uses the year and period range instead of a price type or manual flag.
        // cad_resourcplanrate hides the range fields even in this mode.
        if ("B".equals(bindBill)) {
            this.getView().setVisible(false, "pricetype", "manualspecified");
            if ("cad_resourcplanrate".equals(sourcebilll)) {
                this.getView().setVisible(false, "startyears", "endyears", "startpricetime", "endpricetime");
            } else {
                this.getView().setVisible(true, "startyears", "endyears", "startpricetime", "endpricetime");
            }
            // Clearing hidden fields stops stale values from being saved with the record.
            getModel().setValue("pricetype", null);
            getModel().setValue("manualspecified", null);

        } else {
            // In every mode other than B the range fields are hidden and blanked, so the save
            // check in beforeDoOperation, which runs only for mode B, never sees them.
            this.getView().setVisible(true, "pricetype", "manualspecified");
            this.getView().setVisible(false, "startyears", "endyears", "startpricetime", "endpricetime");
            getModel().setValue("startyears", null);
            getModel().setValue("endyears", null);
            getModel().setValue("startpricetime", null);
            getModel().setValue("endpricetime", null);
        }

        // Mode A keeps its entry rows only for the price list source, and only on records other
        // than the two preset ids named here. For the price list source only the condition-setting
        // control is hidden here. Contract, order and cal_bal sources hide the advanced panel and
        // empty the rows, and so does every other mode.
        if ("A".equals(bindBill) && !id.equals(PriceRuleConstants.PUR_MANUALLY_ID) && !id.equals(PriceRuleConstants.PUR_STDCOST_ID)) {
            if ("conm_purcontract".equals(sourcebilll) || "pm_purorderbill".equals(sourcebilll) || "cal_bal".equals(sourcebilll)) {
                this.getView().setVisible(false, "advconap");
                clearEntyEntity();
            } else if ("pm_purpricelist".equals(sourcebilll)) {
                this.getView().setVisible(false, "sourcebillfieldset");
            }
        } else {
            this.getView().setVisible(false, "advconap");
            clearEntyEntity();
        }
        // The source field is shown only in mode C and is mandatory only there. Outside mode C it
        // is hidden and cleared.
        if ("C".equals(bindBill)) {
            this.getView().setVisible(true, "source");
        } else {
            this.getView().setVisible(false, "source");
            getModel().setValue("source", null);
        }
        BasedataEdit sourceEdit = (BasedataEdit) getControl("source");
        sourceEdit.setMustInput("C".equals(bindBill));
        // Refreshes the source control so its new mandatory flag takes effect on screen.
        this.getView().updateView("source");

        // 采购订单和采购合同相关取价规则,控制是否手动指定标识的显隐
        List<Long> orderAndContract = new ArrayList<>(10);
        orderAndContract.add(PriceRuleConstants.PUR_RATE_ID);
        orderAndContract.add(PriceRuleConstants.OUTRES_RATE_ID);
        orderAndContract.add(PriceRuleConstants.OUTPRI_RATE_ID);
        orderAndContract.add(PriceRuleConstants.PUR_CONTRACT_ID);
        orderAndContract.add(PriceRuleConstants.OUTRES_CONTRACT_ID);
        orderAndContract.add(PriceRuleConstants.OUTPRI_CONTRACT_ID);
        // The manual flag is shown only for the six listed preset rule ids, and never under the
        // aca app.
        if (!"aca".equals(getView().getFormShowParameter().getAppId())
                && orderAndContract.contains(id)) {
            this.getView().setVisible(true, "manualspecified");
        } else {
            getView().setVisible(false, "manualspecified");
        }

        // The quote day field applies only to contract and order sources.
        if ("conm_purcontract".equals(sourcebilll) || "pm_purorderbill".equals(sourcebilll)){
            this.getView().setVisible(true, "quoteday");
        } else {
            this.getView().setVisible(false, "quoteday");
        }

        // The related-transaction flag applies to contract, order and price list sources.
        if ("conm_purcontract".equals(sourcebilll) || "pm_purorderbill".equals(sourcebilll)
                || "pm_purpricelist".equals(sourcebilll)
        ) {
            this.getView().setVisible(true, "isrelatedtransaction");
        }else{
            this.getView().setVisible(false, "isrelatedtransaction");
        }
        if("cal_bal".equals(sourcebilll)){
            this.getView().setVisible(true,  "matrange", "matcalcprop", "retroperiod");
        }else{
            this.getView().setVisible(false,  "matrange", "matcalcprop", "retroperiod");
        }

        // The setValue calls above mark the model as changed. Resetting the flag here stops
        // opening the record from counting as an unsaved edit. Because visibleField also runs when
        // bindbill changes, the flag is reset after that edit as well.
        getModel().setDataChanged(false);
    }

    /**
     * 清除entryentity中的数据
     */
    private void clearEntyEntity() {
        // Removes every row of the entry, together with the condition JSON and description stored
        // on each row.
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        entryentity.clear();
    }


    private void enableField() {
        // A new record gets every base field enabled. An existing record is locked only if it is
        // preset; non-preset records are left unchanged here.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setEnable(true, "number", "name", "startyears",
                    "endyears", "startpricetime", "endpricetime",
                    "bindbill", "preset", "remark", "plugin");
            this.getView().setEnable(true, "fs_baseinfo");
            this.getView().updateView("fs_baseinfo");
        } else {
            boolean preset = getModel().getDataEntity().getBoolean("preset");
            // Preset records with these numbers have the whole base info panel locked.
            HashSet<String> numbers = Sets.newHashSet("10001", "10002", "10003", "10004", "10009");
            if (preset) {
                String number = getModel().getDataEntity().getString("number");
                if (numbers.contains(number)) {
                    this.getView().setEnable(false, "fs_baseinfo");
                } else if ("10006".equals(number)) {
                    this.getView().setEnable(false, "number", "name", "bindbill",
                            "preset", "remark", "plugin");
                } else {
                    this.getView().setEnable(false, "number", "name", "startyears",
                            "endyears", "startpricetime", "endpricetime",
                            "bindbill", "preset", "remark", "plugin");
                }
                // Every preset record has its source bill locked, whatever else is enabled.
                this.getView().setEnable(false, "sourcebilll");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate operate = (FormOperate) e.getSource();
        // The source bill id is read for every operation, but it is only used by the save branch
        // below.
        String billType = getModel().getValue("sourcebilll_id").toString();
        String operateKey = operate.getOperateKey();
        // Validation runs only for save in mode B, the only mode where the range fields are shown
        // and kept.
        if ("save".equals(operateKey) && "B".equals(getModel().getDataEntity().getString("bindbill"))) {
            DynamicObject dynamicObject = getModel().getDataEntity();

            // 起始年度、结束年度、起始取价时间、结束取价时间不能为空
            if (!CadEmptyUtils.isEmpty(dynamicObject.getString("startyears")) && !CadEmptyUtils.isEmpty(dynamicObject.getString("endyears"))
                    && !CadEmptyUtils.isEmpty(dynamicObject.getString("startpricetime")) && !CadEmptyUtils.isEmpty(dynamicObject.getString("endpricetime"))) {

                // 未来年度时,结束年度不能小于起始年度
                int startYears = Integer.parseInt(getModel().getDataEntity().getString("startyears"));
                int endYears = Integer.parseInt(getModel().getDataEntity().getString("endyears"));
                // Forward-looking keys grow with time, so the end must not be lower than the
                // start. For example, start 1 with end 21 (this year to next year) passes, while
                // start 21 with end 1 is cancelled.
                if ("cad_resourcplanrate".equals(billType)) {
                    if (endYears < startYears) {
                        e.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("保存失败，结束年度不能小于起始年度。", "CalcRuleEditPlugin_1", "macc-cad-formplugin",
                                new Object[0]));
                        return;
                    }
                } else {
                    // 历史年度取值越大年度越早,结束年度取值不能大于起始年度取值
                    if (endYears > startYears) {
                        e.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("保存失败，结束年度不能小于起始年度。", "CalcRuleEditPlugin_1", "macc-cad-formplugin",
                                new Object[0]));
                        return;
                    }
                }

                // 起始年度和结束年度相等时,结束取价时间应该大于等于起始取价时间
                if (endYears == startYears) {
                    int startPriceTime = Integer.parseInt(getModel().getDataEntity().getString("startpricetime"));
                    int endPriceTime = Integer.parseInt(getModel().getDataEntity().getString("endpricetime"));
                    if (startPriceTime > endPriceTime) {
                        e.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("保存失败，结束取价时间不能小于起始取价时间。", "CalcRuleEditPlugin_2", "macc-cad-formplugin",
                                new Object[0]));
                    }
                }

            } else {
                // 存在空值，取消保存操作
                e.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("起始年度、结束年度、起始取价时间及结束取价时间不能为空。", "CalcRuleEditPlugin_0", "macc-cad-formplugin",
                        new Object[0]));
            }
        }
    }

    private void showCondition() {
        // The condition belongs to the entry row that is currently selected; its stored JSON is
        // loaded into the editor below.
        int row = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject sourcebilll = (DynamicObject) getModel().getDataEntity().get("sourcebilll");
        // Without a source bill there is no field tree to build, so the editor is not opened.
        if (sourcebilll == null) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请输入取价来源单据。", "CalcRuleEditPlugin_3", "macc-cad-formplugin", new Object[0]));
            return;
        }
        String number = sourcebilll.getString("number");
        // Loads the source bill's entity metadata by its number, builds a tree of its fields and
        // serializes it to JSON. The editor uses this tree to offer fields when writing the
        // condition.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
        String conditionJson = (String) getModel().getValue("sourcebillfieldsetjson_tag", row);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
        TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String flsNodes = SerializationUtils.toJsonString(treeNode);
        showConditionForm(conditionJson, dataEntityType.getName(), flsNodes, "sourcebillfieldset");
    }

    /**
     * Opens the condition editor as a modal form, passing the existing condition, the entity name
     * and the field tree as custom parameters. The callback id is set to sourceCtrlKey, which
     * closedCallBack matches to route the result to receiveCondition.
     */
    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes,
            String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msbd_pricecondition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // 关闭回调-用于获取选中的条件
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 获取条件编写界面的返回值，设置到当前单据中.
     * 
     * @param conditionJson
     * @param entryEntityKey
     *            明细实体标识，非明细单据传null
     * @param conditionFldKey
     *            条件字段标识
     * @param descFldKey
     *            描述字段标识
     */
    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey,
            String descFldKey) {
        // Blank input leaves the stored condition unchanged. Otherwise the JSON is parsed as a
        // CRCondition, and its readable description is stored next to the raw JSON. A blank entry
        // key writes to header fields; otherwise both values go to the current row of that entry,
        // which is the case for the only caller.
        if (StringUtils.isNotBlank(conditionJson)) {
            // 获取表达式转义
            CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            String exprTran = condition.getExprDesc();

            // 存储表达式于界面
            if (StringUtils.isBlank(entryEntityKey)) {
                getModel().setValue(conditionFldKey, conditionJson);
                getModel().setValue(descFldKey, exprTran);
            } else {
                int row = getModel().getEntryCurrentRowIndex(entryEntityKey);
                getModel().setValue(conditionFldKey, conditionJson, row);
                getModel().setValue(descFldKey, exprTran, row);
            }
        }
    }

}
