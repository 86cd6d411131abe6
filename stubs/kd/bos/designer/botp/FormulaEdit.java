/*
 * Stand-in for the host platform's API: the plug-in of the host's formula editor form: the
 * expression is the field "fexpression", its readable form "ftranexpr" (kept in step), the field
 * tree "tv_fields" (custom parameter "treenodes"); OK ("btnok") returns the formula (CRFormula
 * JSON) to the caller and closes.
 */
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;

public class FormulaEdit extends ConditionEdit implements TreeNodeClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl("tv_fields");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String json = getView().getFormShowParameter().getCustomParam("formula");
        if (json != null && !json.isEmpty()) {
            getModel().setValue("fexpression", SerializationUtils.fromJsonString(json, CRFormula.class).getExpression());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("fexpression".equals(e.getProperty().getName())) {
            getModel().setValue("ftranexpr", tranExpression((String) getModel().getValue("fexpression")));
        }
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            CRFormula formula = new CRFormula();
            formula.setExpression((String) getModel().getValue("fexpression"));
            formula.setExprTran(tranExpression(formula.getExpression()));
            getView().returnDataToParent(SerializationUtils.toJsonString(formula));
            getView().close();
        }
    }
}
