/*
 * Handles the material cost edit form. Toolbar clicks open a standard-cost report in a new main
 * tab, data binding fills in the currency and the total standard price and drops empty cost
 * entries, and saving computes a key column. beforeItemClick cancels bar_mulevel and bar_stdcost
 * when the cost type or material is missing, so showForm, which dereferences both, only runs when
 * both are present. afterBindData clears the changed flag at the end, so the values it writes do
 * not count as user edits.
 */
package kd.macc.cad.formplugin.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatCostInfoEditPlugin extends AbstractBillPlugIn {


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals("bar_mulevel", itemKey) || StringUtils.equals("bar_stdcost", itemKey)) {
            Object costtype = getModel().getValue("costtype");
            Object material = getModel().getValue("material");

            // Cost type is checked first and returns, so only one tip is shown even when both
            // values are missing.
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择成本类型。", "MatCostInfoEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (material == null) {
                this.getView().showTipNotification(ResManager.loadKDString("产品不能为空", "MatCostInfoEditPlugin_1", "macc-cad-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // showForm ignores every key other than the two report buttons itself.
        showForm(itemKey);
    }

    /**
     * bar_mulevel opens cad_matstdcostdown with the material under "materials"; bar_stdcost opens
     * cad_matstdcostup with it under "material". The other filter items are identical for both
     * reports.
     */
    private void showForm(String itemKey) {
        if (!StringUtils.equals("bar_mulevel", itemKey) && !StringUtils.equals("bar_stdcost", itemKey)) {
            return;
        }

        ReportShowParameter showParameter = new ReportShowParameter();
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        filterInfo.addFilterItem("costtype", ((DynamicObject) getModel().getValue("costtype")).getPkValue());
        // The report's currency filter uses the master id of the cost type's currency, while
        // bindCurrency writes currency.id into the form.
        filterInfo.addFilterItem("currency", ((DynamicObject) getModel().getValue("costtype")).getLong("currency.masterid"));
        DynamicObjectCollection col = new DynamicObjectCollection();
        col.add(((DynamicObject) getModel().getValue("material")));
        DynamicObjectCollection configuredCodes = new DynamicObjectCollection();
        DynamicObjectCollection trackNumbers = new DynamicObjectCollection();
        DynamicObjectCollection projects = new DynamicObjectCollection();
        // Comma-separated auxiliary property ids; with the single auxpty field it holds at most
        // that one id, e.g. "1001", and stays empty when none is set.
        String auxptys = "";
        if (getModel().getValue("configuredcode") != null) {
            configuredCodes.add((DynamicObject) getModel().getValue("configuredcode"));
        }
        if (getModel().getValue("tracknumber") != null) {
            trackNumbers.add((DynamicObject) getModel().getValue("tracknumber"));
        }
        if (getModel().getValue("project") != null) {
            projects.add((DynamicObject) getModel().getValue("project"));
        }
        if (getModel().getValue("auxpty") != null) {
            DynamicObject auxpty = (DynamicObject) getModel().getValue("auxpty");
            long auxptyId = auxpty.getLong("id");
            if (CadEmptyUtils.isEmpty(auxptys)) {
                auxptys = String.valueOf(auxptyId);
            } else if (!CadEmptyUtils.isEmpty(auxptyId)) {
                auxptys = auxptys + "," + auxptyId;
            }
        }
        // lot may be null and is passed to the report as it is.
        String lot = (String) getModel().getValue("lot");
        // The search date is the server's current time at the moment of the click.
        filterInfo.addFilterItem("searchdate", TimeServiceHelper.now());
        if (StringUtils.equals("bar_mulevel", itemKey)) {
            filterInfo.addFilterItem("materials", col);
            filterInfo.addFilterItem("mulconfiguredcode", configuredCodes);
            filterInfo.addFilterItem("multracknumber", trackNumbers);
            filterInfo.addFilterItem("mulprojectnumber", projects);
            filterInfo.addFilterItem("mulauxpty", auxptys);
            filterInfo.addFilterItem("mullot", lot);
            showParameter.setFormId("cad_matstdcostdown");
        } else {
            filterInfo.addFilterItem("material", col);
            filterInfo.addFilterItem("mulconfiguredcode", configuredCodes);
            filterInfo.addFilterItem("multracknumber", trackNumbers);
            filterInfo.addFilterItem("mulprojectnumber", projects);
            filterInfo.addFilterItem("mulauxpty", auxptys);
            filterInfo.addFilterItem("mullot", lot);
            showParameter.setFormId("cad_matstdcostup");
        }
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        bindElementInfo();
        bindCurrency();
        DynamicObject costTypeDy = (DynamicObject) this.getModel().getValue("costtype");
        // When the cost type does not use material versions, matversion is disabled and made
        // optional, so saving does not demand a value the user cannot enter.
        if (!CadEmptyUtils.isEmpty(costTypeDy) && !CostTypeHelper.isUseMatVersion(costTypeDy.getLong("id"))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"matversion"});
            BasedataEdit matversion = (BasedataEdit) this.getView().getControl("matversion");
            matversion.setMustInput(false);
        }
        // Clears the changed flag after the values written by bindElementInfo and bindCurrency, so
        // opening a record does not leave it marked as modified.
        this.getModel().setDataChanged(false);


    }

    /**
     * Hides the stepamt field when the cost type's type is "1".
     */
    private void setVisible(DynamicObject costTypeDy) {
        String type = costTypeDy.getString("type");
        if ("1".equals(type)) {
            this.getView().setVisible(false, new String[]{"stepamt"});
        }
    }

    /**
     * 绑定币别
     */
    private void bindCurrency() {
        DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
        if(costType==null){
            return;
        }
        // Runs on every bind, so the form's currency always follows the selected cost type.
        this.getModel().setValue("currency", costType.getLong("currency.id"));
    }

    /**
     * Skipped for new records. It sums standardcost over all entries into stdprice and removes
     * entries whose standardcost and stepamt are both zero. Example: entries (5,0), (0,0), (3,2)
     * give stdprice 8, and the second entry is removed.
     */
    private void bindElementInfo() {
        OperationStatus os = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(os)) {
            return;
        }
        BigDecimal sumStdPrice = BigDecimal.ZERO;
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        // beginInit/endInit keep these edits from raising change events, so the view must be
        // refreshed by hand afterwards.
        getModel().beginInit();
        // Iterating backwards lets entries be removed without shifting the indexes still to visit.
        for (int index = entrys.size() - 1; index >= 0; index--) {
            BigDecimal standardcost = ((DynamicObject) entrys.get(index)).getBigDecimal("standardcost");
            BigDecimal stepamt = ((DynamicObject) entrys.get(index)).getBigDecimal("stepamt");
            // Adding before the removal check is harmless, because removed rows contribute zero.
            sumStdPrice = sumStdPrice.add(standardcost);
            if (BigDecimal.ZERO.compareTo(standardcost) == 0 && BigDecimal.ZERO.compareTo(stepamt) == 0) {
                entrys.remove(index);
            }
        }
        getModel().setValue("stdprice", sumStdPrice);
        getModel().endInit();
        this.getView().updateView("stdprice");
        this.getView().updateView("entryentity");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        final String operateKey = source.getOperateKey();

        // Only save builds the key, from the ids of material, auxpty, tracknumber and
        // configuredcode.
        if ("save".equals(operateKey)) {
            Map<String, Object> keyColMap = new HashMap<>(10);
            keyColMap.put("material", getModel().getDataEntity().getLong("material.id"));
            keyColMap.put("auxproperty", getModel().getDataEntity().getLong("auxpty.id"));
            keyColMap.put("tracknumber", getModel().getDataEntity().getLong("tracknumber.id"));
            keyColMap.put("configuredcode", getModel().getDataEntity().getLong("configuredcode.id"));

            String keyCol = CalcKeyHelper.getCalcKey(keyColMap, new ArrayList<>(), true).getKeycol();
            // The key is set before the save proceeds, so the saved record carries it.
            getModel().setValue("keycol", keyCol);
        }
    }
}
