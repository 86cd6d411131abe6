/*
 * Edits a calculation-rule condition in a dialog. The condition arrives as JSON in the "formula"
 * show parameter and is loaded into the inherited condition editor. When an "entityNumber"
 * parameter is given, its filter condition is also shown in the "ffiltergrid" filter grid, whose
 * columns come from that entity's fields. Pressing "btnok" reads the edited formula back and
 * translates its expression, prefixed by the filter's text. It stores the result as the translated
 * expression and returns the formula as JSON to the parent view before closing. Translation errors
 * are shown as notifications and keep the dialog open.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.formula.excel.FormulaException;

/**
 * calc rule condition edit plugin
 *
 */
public class CadConditionEditUIPlugin extends ConditionEdit {

    /**
     * Set from the "entityNumber" custom parameter when the form opens and again in
     * tranFormula; when blank, the filter grid is not set up and no filter text joins the
     * expression.
     */
    private String ENTITYNUMBER;

    @Override
    public void afterCreateNewData(EventObject e) {
        String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        // The JSON is read as a CRCondition, the condition type that carries a filter condition as
        // well as the expression.
        CRCondition formulaObj = (CRCondition) this.deserialize(conditonJson);
        setFormulaObj(formulaObj);

        ENTITYNUMBER = (String) getView().getFormShowParameter().getCustomParam("entityNumber");

        // initFilterCondition must run before setDataFilter, because it sets up the grid columns
        // and resets the grid to an emptied condition; the stored filter is applied afterwards.
        if (!StringUtils.isBlank(ENTITYNUMBER)) {
            // 设置筛选控件
            this.initFilterCondition(ENTITYNUMBER);

            String filterJson;
            FilterCondition filterCondition = formulaObj.getFilterCondition();
            // A condition without a filter still gets an empty FilterCondition, so once an entity
            // is known the grid always receives a value.
            if (filterCondition == null) {
                filterJson = SerializationUtils.toJsonString(new FilterCondition());
            } else {
                filterJson = SerializationUtils.toJsonString(filterCondition);
            }
            if (!StringUtils.isBlank(filterJson)) {
                this.setDataFilter(filterJson);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            Control ctlSource = (Control) evt.getSource();
            // Only the OK button is handled here; every other click goes to the inherited editor.
            if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
                this.checkOutEntry();
            }
            else {
                super.click(evt);
            }
        }
        catch (Throwable e) {
            // Any error from OK handling or from the inherited click handler is reported as a
            // notification instead of being thrown further.
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * check out entry
     */
    private void checkOutEntry() {
        String conditonJson = "";
        // The object from deserialize is passed to the inherited getFormulaObj before translation;
        // tranFormula later casts it to CRCondition to read its filter.
        CRFormula formulaObj = this.deserialize(conditonJson);
        this.getFormulaObj(formulaObj);

        // 校验数据
        try {
            // The translated text is stored only when translation succeeds; both catch branches
            // return before anything is sent back, so the dialog stays open for correction.
            String tranExpr = this.tranFormula(formulaObj);
            formulaObj.setExprTran(tranExpr);
        }
        catch (FormulaException exp) {
            // For a FormulaException the cause's message is preferred when there is one; otherwise
            // the exception's own message is shown.
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("表达式语法错误：%s。", "CadConditionEditUIPlugin_0",
                            "macc-cad-formplugin", new Object[0]),
                            exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
            return;
        }
        catch (Throwable exp) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("表达式语法错误：%s。", "CadConditionEditUIPlugin_0",
                            "macc-cad-formplugin", new Object[0]),
                            exp.getMessage()));
            return;
        }

        // The formula, now carrying its translated expression, goes back to the parent view as
        // JSON, and then the dialog closes.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
        this.getView().close();
    }

    /**
     * 初始化控件
     */
    private void initFilterCondition(String entityNumber) {

        FilterGrid filterGrid = (FilterGrid) this.getControl("ffiltergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        // 清空之前的选项
        FilterCondition fc = filterGridState.getFilterCondition();
        // Rows of the grid's current condition are cleared, so the grid starts empty until
        // setDataFilter applies the stored filter.
        fc.getFilterRow().clear();

        // 注入可选字段
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);

        // The selectable filter fields are derived from the entity's metadata, so the grid offers
        // only that entity's fields.
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);

        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityNumber);
        filterGrid.SetValue(fc);
        this.getView().updateView("ffiltergrid");
    }

    /**
     * 设置过滤条件
     *
     * @param dataFilter
     */
    private void setDataFilter(String dataFilter) {
        // The filter arrives as the JSON built in afterCreateNewData and is rebuilt into a
        // FilterCondition before being set into the grid.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(dataFilter, FilterCondition.class);
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("ffiltergrid");
        filterGrid.SetValue(filterCondition);
    }

    /**
     * tran expression
     *
     * @param formulaObj CRFormula
     * @return
     */
    protected String tranFormula(CRFormula formulaObj) {
        // 标准表达式校验
        String tranExpr = this.tranExpression(formulaObj.getExpression());

        // The entity number is read again from the show parameters and stored in the field; when
        // it is blank only the translated expression is returned.
        ENTITYNUMBER = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
        if (StringUtils.isBlank(ENTITYNUMBER)) {
            return tranExpr;
        }

        // 取规则条件筛选值拼接成表达式
        MainEntityType mainType = null;
        mainType = (MainEntityType) EntityMetadataCache.getDataEntityType(ENTITYNUMBER);

        FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
        // A missing filter, or one with no rows, adds nothing to the expression.
        if (filterCondition == null || filterCondition.getFilterRow().size() <= 0) {
            return tranExpr;
        }
        String[] emptyArgs = { "", "" };
        FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
        // The second element of the built script is used as the filter's text.
        String[] scripts = filterBuilder.buildFilterScript();

        ArrayList<String> descs = new ArrayList<String>();
        if (StringUtils.isNotBlank(scripts[1])) {
            descs.add(scripts[1]);
        }
        if (StringUtils.isNotBlank(tranExpr)) {
            descs.add(tranExpr);
        }
        // The non-blank parts are joined with the localized " 且 " separator, filter text first:
        // filter text "A" and expression "B" give "A 且 B", and with a blank expression only "A"
        // remains.
        tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString(" 且 ", "CadConditionEditUIPlugin_1",
                "macc-cad-formplugin", new Object[0]));

        return tranExpr;
    }

}
