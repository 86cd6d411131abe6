/*
 * Drives the condition editor with a field tree, a metadata entry for cal_costrecord and a formula
 * holding an expression plus one filter row. On load, the formula fills the filter grid and the
 * expression field. On OK, the editor returns the condition with readable text built from the
 * metadata field names, or it reports a syntax error and stays open.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;
import static host.Scenario.has;

import java.util.List;

import org.junit.jupiter.api.Test;

class CadConditionEditUIPluginTest {
    /**
     * An empty entity number tests the case where no filter columns are set.
     */
    private static String scenario(String entity, String steps) {
        return """
            {"meta": {"cal_costrecord": {"name": "Cost record", "fields": {"billno": {"name": "Bill no"}, "qty": {"type": "decimal", "name": "Qty"}}}},
             "form": {"id": "cad_condition", "kind": "form", "plugins": ["kd.macc.cad.formplugin.basedata.CadConditionEditUIPlugin"],
               "controls": {"ffiltergrid": "FilterGrid"},
               "params": {"entityNumber": "%s", "treenodes": "{'id':'cal_costrecord','text':'Cost record','children':[{'id':'qty','text':'Qty'}]}",
                 "formula": "{'expression':'qty > 1','filterCondition':{'filterRow':[{'fieldName':'billno','compareType':'105','value':[{'value':'B1'}]}]}}"}},
             "steps": %s}""".formatted(entity, steps);
    }

    @Test
    void conditionFillsExpressionAndFilterGrid() {
        // The grid is first reset to an empty filter row, then filled from the formula, and the
        // expression is copied into the model.
        expect(scenario("cal_costrecord", "[[\"print\"]]"), "filtercolumns ffiltergrid [billno, qty]", "filtergrid ffiltergrid = {\"filterRow\":[]}",
                "filtergrid ffiltergrid = {\"filterRow\":[{\"compareType\":\"105\",\"fieldName\":\"billno\",\"value\":[{\"value\":\"B1\"}]}]}",
                "data {\"expression\":\"qty > 1\"}");
        // Without an entity number, no filter columns are printed.
        host.Scenario.absent(host.Scenario.run(scenario("", "[]")), "filtercolumns ffiltergrid [billno, qty]");
    }

    @Test
    void okReturnsTheConditionWithItsReadableTextOrReportsTheSyntaxError() {
        List<String> lines = expect(scenario("cal_costrecord", "[[\"set\", \"expression\", \"qty > 2\"], [\"button\", \"btnok\"]]"), "closed");
        // The readable text joins the filter row (Bill no = B1) and the expression (Qty > 2),
        // using the metadata display names.
        has(lines, "return ", "exprTran\\\":\\\"Bill no = B1 且 Qty > 2\\\"", "expression\\\":\\\"qty > 2\\\"");
        // The unbalanced parenthesis gives a syntax error and the form is not closed.
        host.Scenario.absent(expect(scenario("cal_costrecord", "[[\"set\", \"expression\", \"(qty > 2\"], [\"button\", \"btnok\"]]"),
                "error: 表达式语法错误：cannot parse (qty > 2。"), "closed");
    }
}
