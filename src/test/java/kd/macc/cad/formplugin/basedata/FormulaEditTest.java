/*
 * Drives the FormulaEdit dialog, which builds an expression from a field tree, operator buttons
 * and a function dialog. It shows a translated form next to the raw expression and returns both on
 * OK. Each test starts from the qty*price formula, and every step edits the same fexpression and
 * ftranexpr values that later print steps show.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class FormulaEditTest {
    /**
     * Escaped twice because it sits as a string value inside the scenario JSON, which itself sits
     * inside a Java string.
     */
    private static final String FORMULA = "{\\\"expression\\\": \\\"qty*price\\\", \\\"description\\\": {\\\"localeValue\\\": \\\"Amount\\\"}}";
    /**
     * The root node holds three fields. Because qty2 starts with qty, it checks that qty2 is
     * translated as a whole field rather than as qty followed by 2.
     */
    private static final String TREE = "{\\\"id\\\": \\\"root\\\", \\\"text\\\": \\\"Fields\\\", \\\"children\\\": [{\\\"id\\\": \\\"qty\\\", \\\"text\\\": \\\"Quantity\\\"},"
            + " {\\\"id\\\": \\\"price\\\", \\\"text\\\": \\\"Price\\\"}, {\\\"id\\\": \\\"qty2\\\", \\\"text\\\": \\\"Quantity 2\\\"}]}";

    /**
     * The entitynumber param is always cad_mfgfeebill and is later passed on to the function
     * dialog.
     */
    private static String scenario(String params, String steps) {
        return """
            {"form": {"id": "cad_calcformula", "kind": "form", "params": {%s, "entitynumber": "cad_mfgfeebill"},
               "plugins": ["kd.macc.cad.formplugin.basedata.FormulaEdit"], "controls": {"tv_fields": "TreeView"}},
             "steps": %s}""".formatted(params, steps);
    }

    private static String formula(String steps) {
        return scenario("\"formula\": \"" + FORMULA + "\", \"treenodes\": \"" + TREE + "\"", steps);
    }

    @Test
    void formulaAndFieldTreeAreShown() {
        expect(formula("[[\"print\"]]"), "tree tv_fields [root Fields, qty Quantity, price Price, qty2 Quantity 2]",
                "data {\"fexpression\":\"qty*price\",\"ftranexpr\":\"Quantity*Price\",\"fdescription\":\"Amount\"}");
        // With an empty formula and no treenodes, the tree falls back to a single node with id 0,
        // and description and translation print as empty strings.
        expect(scenario("\"formula\": \"\"", "[[\"print\"]]"), "tree tv_fields [0 单据字段列表]", "data {\"fdescription\":\"\",\"ftranexpr\":\"\"}");
    }

    @Test
    void fieldsAndOperatorsAreInsertedAndTranslated() {
        // Trace: qty*price plus the minus button plus node qty2 gives qty*price-qty2. Then
        // backspace and clr empty it, so btnleft leaves just "(", whose translation reports the
        // missing ')'.
        expect(formula("[[\"button\", \"btnsubtraction\"], [\"node\", \"tv_fields\", \"qty2\"], [\"print\"], [\"button\", \"backspace\"], [\"button\", \"clr\"],"
                        + " [\"button\", \"btnleft\"], [\"print\"]]"),
                "data {\"fexpression\":\"qty*price-qty2\",\"ftranexpr\":\"Quantity*Price-Quantity 2\",\"fdescription\":\"Amount\"}",
                "data {\"fexpression\":\"(\",\"ftranexpr\":\"missing ')'\",\"fdescription\":\"Amount\"}");
    }

    @Test
    void functionDialogOffersMathStringAndSetFunctions() {
        // The dialog receives the three function groups plus the form's entity number and tree
        // nodes. Its returned text +ROUND(price) is appended as is and translated like typed
        // fields.
        expect(formula("[[\"button\", \"btnfunction\"], [\"close\", \"btnfunction\", \"+ROUND(price)\"], [\"print\"]]"),
                "open bos_funcsetting {\"functiontypes\":\"<FunctionTypes><FunctionGroup Id=\\\"Math\\\"/><FunctionGroup Id=\\\"String\\\"/>"
                        + "<FunctionGroup Id=\\\"Set\\\"/></FunctionTypes>\",\"entitynumber\":\"cad_mfgfeebill\",\"treenodes\":\"" + TREE + "\"}",
                "data {\"fexpression\":\"qty*price+ROUND(price)\",\"ftranexpr\":\"Quantity*Price+ROUND(Price)\",\"fdescription\":\"Amount\"}");
    }

    @Test
    void okReturnsTheFormulaUnlessItDoesNotParse() {
        // btnright makes qty*price), whose stray ')' sits at zero-based index 9, so OK is refused.
        // After backspace, OK returns description, exprDesc, exprTran and expression, then closes.
        expect(formula("[[\"button\", \"btnright\"], [\"button\", \"btnok\"], [\"button\", \"backspace\"], [\"button\", \"btnok\"]]"),
                "error: 表达式语法错误：unbalanced ')' at 9。",
                "return \"{\\\"description\\\":{\\\"localeValue\\\":\\\"Amount\\\"},\\\"exprDesc\\\":\\\"Quantity*Price\\\",\\\"exprTran\\\":\\\"Quantity*Price\\\","
                        + "\\\"expression\\\":\\\"qty*price\\\"}\"", "closed");
        // Cancel only closes the dialog and returns nothing.
        expect(formula("[[\"button\", \"btncancel\"]]"), "closed");
    }
}
