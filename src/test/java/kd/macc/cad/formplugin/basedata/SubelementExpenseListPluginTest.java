/*
 * Tests the sub-element to expense-item mapping list by building one JSON scenario and handing it
 * to Scenario.expect together with the output lines the run should produce. The scenario holds the
 * user context, seed records, the list form with its tree, filter and list controls, and a script
 * of steps. scenario() fills its three slots in this order: the permitted org array, the shared
 * ORGS data, and the step array. The tests cover, in turn, the tree narrowing the rows, the org
 * filter, opening the mapping editor, and export.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.ORGS;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class SubelementExpenseListPluginTest {
    /**
     * Id of the tree's root node. Each child node id in the expected tree lines is ROOT, a slash,
     * and the sub-element id.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * perm must be a JSON array literal and steps a JSON array of step arrays. ORGS fills the data
     * slot before cad_subelement, which is why a comma follows that slot.
     */
    private static String scenario(String perm, String steps) {
        return """
            {"context": {"user": 1, "org": 100, "permOrgs": %s},
             "data": {%s,
               "cad_subelement": [{"id": 21, "number": "S2", "name": "Labour", "enable": true, "syncflag": true, "type": "003"},
                 {"id": 22, "number": "S1", "name": "Material", "enable": true, "syncflag": true, "type": "001"},
                 {"id": 23, "number": "S3", "name": "Power", "enable": true, "syncflag": true, "type": "003"}, {"id": 24, "enable": false, "syncflag": true}],
               "er_expenseitemedit": [{"id": 61, "number": "E1"}, {"id": 62, "number": "E2"}],
               "cad_subelementexpense": [{"id": 1, "org": 100, "subelement": {"id": 21}, "expenseitem": {"id": 62}, "appnum": "aca"},
                 {"id": 2, "org": 100, "subelement": {"id": 23}, "expenseitem": {"id": 61}, "appnum": "aca"},
                 {"id": 3, "org": 100, "subelement": {"id": 21}, "expenseitem": {"id": 61}, "appnum": "sca"}]},
             "form": {"id": "cad_subelementexpense", "kind": "list", "app": "aca", "plugins": ["kd.macc.cad.formplugin.basedata.SubelementExpenseListPlugin"],
               "controls": {"treeview": "TreeView", "filtercontainerap": "FilterContainer", "billlistap": "BillList"},
               "filters": ["org.id"], "columns": ["expenseitem.number"]},
             "steps": %s}""".formatted(perm, ORGS, steps);
    }

    @Test
    void treeOfSubElementsFiltersTheRows() {
        // Sub-elements 21 and 23 (type 003) become tree nodes. 22 shows up only in the "in"
        // clause, ordered by number S1,S2,S3, and 24 is disabled. At the root, rows 1 and 2 match
        // app aca and row 3 (sca) does not, giving "rows 2". Node 21 narrows to row 1. Node 23,
        // once its record is deleted, gives a tip and a rebuilt tree.
        expect(scenario("[100, 200]", "[[\"node\", \"treeview\", \"21\"], [\"call\", \"host.Store\", \"delete\", \"cad_subelement\", [23]],"
                        + " [\"node\", \"treeview\", \"23\"]]"),
                "tree list view SubElementExpenseTree", "visible btnnew,btnedit,btndel,searchap = false",
                "tree treeview [" + ROOT + " 全部]", "tree treeview [" + ROOT + "/21 Labour, " + ROOT + "/23 Power]",
                "filter org.id = '100'; subelement in (22,21,23); appnum = 'aca'", "rows 2",
                "filter org.id = '100'; subelement = 21; appnum = 'aca'", "row {\"id\":1,\"expenseitem.number\":\"E2\"}",
                "tip: Power数据已不存在，请刷新页面后再操作。", "tree treeview [" + ROOT + "/21 Labour]");
    }

    @Test
    void orgFilterOffersTheUsersAccountingOrgs() {
        // The org column offers permitted orgs 100 and 200 and defaults to the context org 100. An
        // empty permOrgs gives a tip and a picker filter of 1 = 0, which matches no rows.
        expect(scenario("[100, 200]", "[[\"f7\", \"org.id\"], [\"search\", {\"org.id\": [\"200\"]}]]"),
                "column org.id [100 Org A, 200 Org B] default 100", "f7 org.id filter ", "order expenseitem.number asc",
                "filter org.id = '200'; subelement in (22,21,23); appnum = 'aca'");
        expect(scenario("[]", "[[\"f7\", \"org.id\"]]"), "tip: 当前用户没有可使用的核算组织。", "f7 org.id filter 1 = 0");
    }

    @Test
    void mappingOpensForTheFocusedOrSelectedSubElement() {
        // With node 21 focused, the button opens the editor for 21. Under the root it needs
        // exactly one selected row: two rows give a tip, and row 2 alone gives its sub-element 23.
        // The link opens with one row selected and is cancelled with two.
        expect(scenario("[100, 200]", "[[\"node\", \"treeview\", \"21\"], [\"click\", \"bar_addrel\"], [\"close\", \"form\"],"
                        + " [\"node\", \"treeview\", \"" + ROOT + "\"], [\"select\", [1, 2]], [\"click\", \"bar_addrel\"], [\"select\", [2]], [\"click\", \"bar_addrel\"],"
                        + " [\"link\", \"expenseitem.number\", 2], [\"select\", [1, 2]], [\"link\", \"expenseitem.number\", 2]]"),
                "open cad_subelementexpenseedit {\"org\":\"100\",\"subelement\":21}", "list billlistap selection cleared",
                "tip: 只能选择一条“费用项目”进行关系维护。", "open cad_subelementexpenseedit {\"org\":\"100\",\"subelement\":23}", "open cad_subelementexpense {}",
                "cancelled link expenseitem.number");
        // When the searched org 100 is not among the permitted orgs, the button shows a tip
        // instead of opening.
        expect(scenario("[200]", "[[\"search\", {\"org.id\": [\"100\"]}], [\"click\", \"bar_addrel\"]]"), "tip: 您没有成本子要素与费用项目对应表的“新增”权限。");
    }

    @Test
    void exportNeedsSelectedRows() {
        // Export with nothing selected shows a tip and cancels the operation.
        expect(scenario("[100]", "[[\"click\", \"bar_export\"]]"), "tip: 请选择需要导出的数据。", "cancelled bar_export");
    }
}
