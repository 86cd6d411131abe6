/*
 * Checks the formula editor opened on a given expression with a tree of two cost drivers. It
 * covers confirming the formula, the length limit, inserting a driver by clicking its tree node
 * and how the automatic-calculation token reads. The tree and the formula are passed as JSON text
 * inside the params.
 */
package kd.macc.cad.formplugin.costdriver;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CadFormulaEditTest {
    /** The formula editor opened on the expression, with the tree of drivers CD1 (id 90) and CD2. */
    private static String scenario(String expression, String steps) {
        // Escaped three levels deep because the tree is a JSON string inside a Java string inside
        // the scenario JSON.
        String tree = "{\\\"id\\\": \\\"1\\\", \\\"text\\\": \\\"Drivers\\\", \\\"children\\\": [{\\\"id\\\": \\\"CD1\\\", \\\"parentid\\\": \\\"1\\\", \\\"text\\\": \\\"Hours\\\"},"
                + " {\\\"id\\\": \\\"CD2\\\", \\\"parentid\\\": \\\"1\\\", \\\"text\\\": \\\"Weight\\\"}]}";
        // steps are written with single quotes, which are turned into double quotes here, so a
        // step can't contain a literal single quote.
        return "{\"context\": {\"user\": 1, \"org\": 100}, \"data\": {\"cad_costdriver\": [{\"id\": 90, \"number\": \"CD1\"}, {\"id\": 91, \"number\": \"CD2\"}]},"
                + " \"form\": {\"id\": \"cad_formula\", \"kind\": \"form\", \"app\": \"sca\", \"plugins\": [\"kd.macc.cad.formplugin.costdriver.CadFormulaEdit\"],"
                + " \"params\": {\"treenodes\": \"" + tree + "\", \"formula\": \"{\\\"expression\\\": \\\"" + expression + "\\\"}\"},"
                + " \"controls\": {\"tv_fields\": \"TreeView\"}}, \"steps\": " + steps.replace('\'', '"') + "}";
    }

    @Test
    void okReturnsTheFormulaUnlessTooLong() {
        // OK returns the formula JSON with the driver number CD1 shown by its text, as Hours*2, in
        // both exprDesc and exprTran, then closes.
        expect(scenario("CD1*2", "[['button', 'btnok']]"), "return \"{\\\"description\\\":{},\\\"exprDesc\\\":\\\"Hours*2\\\","
                + "\\\"exprTran\\\":\\\"Hours*2\\\",\\\"expression\\\":\\\"CD1*2\\\"}\"", "closed");
        // "CD1+" is 4 characters, and 1997 more make 2001, one over the 2000 limit, so OK reports
        // the error instead of returning.
        expect(scenario("CD1+" + "1".repeat(1997), "[['button', 'btnok']]"), "error: 公式长度不能超过2000。");
    }

    @Test
    void treeListsTheDriversAndANodeClickInsertsIt() {
        // Clicking root node 1 expands it. Clicking CD2 puts its number into the expression and
        // its text Weight into the translated expression.
        expect(scenario("", "[['node', 'tv_fields', '1'], ['node', 'tv_fields', 'CD2'], ['print']]"),
                "tree tv_fields [1 Drivers, CD1 Hours, CD2 Weight]", "expand tv_fields 1", "data {\"fexpression\":\"CD2\",\"ftranexpr\":\"Weight\"}");
    }

    @Test
    void autoCalculationReadsAsSuch() {
        // The token @autoCal is kept as the expression and shown as the system's
        // automatic-calculation text.
        expect(scenario("@autoCal", "[['print']]"), "data {\"fexpression\":\"@autoCal\",\"ftranexpr\":\"系统自动计算\"}");
    }
}
