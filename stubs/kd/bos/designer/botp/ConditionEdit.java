/*
 * Stand-in for the host platform's API: the plug-in of the host's condition designer form: the
 * expression is the form's field "expression", the filter the grid "ffiltergrid"; the field tree
 * comes in the custom parameter "treenodes".
 */
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.excel.FormulaException;

public class ConditionEdit extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    /** The condition of the JSON text; a blank text gives an empty condition. */
    protected CRFormula deserialize(String json) {
        return json == null || json.trim().isEmpty() ? new CRCondition()
                : SerializationUtils.fromJsonString(json, CRCondition.class);
    }

    protected void setFormulaObj(CRFormula formula) {
        getModel().setValue("expression", formula.getExpression());
    }

    /** Reads the form into the formula: the expression, and for a condition the grid's filter. */
    protected void getFormulaObj(CRFormula formula) {
        formula.setExpression((String) getModel().getValue("expression"));
        if (formula instanceof CRCondition) {
            FilterGrid grid = getControl("ffiltergrid");
            ((CRCondition) formula).setFilterCondition(grid.getFilterGridState().getFilterCondition());
        }
    }

    /** The expression with field keys replaced by their captions; unbalanced brackets or quotes do not parse. */
    protected String tranExpression(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return "";
        }
        int depth = 0;
        boolean quoted = false;
        for (char c : expression.toCharArray()) {
            if (c == '\'' || c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth < 0) {
                break;
            }
        }
        if (depth != 0 || quoted) {
            throw new FormulaException("cannot parse " + expression);
        }
        List<TreeNode> nodes = new ArrayList<>();
        String tree = getView().getFormShowParameter().getCustomParam("treenodes");
        if (tree != null && !tree.isEmpty()) {
            collect(SerializationUtils.fromJsonString(tree, TreeNode.class), nodes);
        }
        Matcher m = Pattern.compile("[A-Za-z_][\\w.]*").matcher(expression);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String text = m.group();
            for (TreeNode node : nodes) {
                if (text.equals(node.getId())) {
                    text = node.getText();
                    break;
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static void collect(TreeNode node, List<TreeNode> out) {
        out.add(node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> collect(c, out));
        }
    }
}
