/*
 * Tests the form that maps a cost sub-element to expense items per org and app. Sub-elements 21
 * and 22 are enabled, with types 003 and 001, and 23 is disabled. Expense items 61 to 63 are
 * org-100 leaves, 64 is not a leaf and 65 belongs to org 200. Mappings 1 and 2 are for app aca and
 * 3 for sca; since the form runs as aca, mapping 3 does not appear.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.ORGS;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class SubelementExpenseEditPluginTest {
    /**
     * params becomes the form's params object, so "{}" opens with neither org nor sub-element.
     */
    private static String scenario(String params, String steps) {
        return """
            {"context": {"user": 1, "org": 100, "permOrgs": [100]},
             "data": {%s,
               "cad_subelement": [{"id": 21, "enable": true, "type": "003"}, {"id": 22, "enable": true, "type": "001"}, {"id": 23, "enable": false, "type": "003"}],
               "cad_elementdetail": [{"id": 31, "subelement": 21, "element": 41}],
               "er_expenseitemedit": [{"id": 61, "masterid": 61, "enable": true, "isleaf": true, "createorg": 100},
                 {"id": 62, "masterid": 62, "enable": true, "isleaf": true, "createorg": 100}, {"id": 63, "masterid": 63, "enable": true, "isleaf": true, "createorg": 100},
                 {"id": 64, "masterid": 64, "enable": true, "isleaf": false, "createorg": 100}, {"id": 65, "masterid": 65, "enable": true, "isleaf": true, "createorg": 200}],
               "cad_subelementexpense": [{"id": 1, "org": 100, "subelement": 21, "expenseitem": 61, "appnum": "aca"},
                 {"id": 2, "org": 100, "subelement": 22, "expenseitem": 62, "appnum": "aca"}, {"id": 3, "org": 100, "subelement": 21, "expenseitem": 63, "appnum": "sca"}]},
             "form": {"id": "cad_subelementexpenseedit", "kind": "form", "app": "aca", "params": %s,
               "plugins": ["kd.macc.cad.formplugin.basedata.SubelementExpenseEditPlugin"],
               "refs": {"subelement": "cad_subelement", "org": "bos_org", "expenseitem": "er_expenseitemedit"},
               "controls": {"subelement": "BasedataEdit", "expenseitem": "BasedataEdit"}},
             "steps": %s}""".formatted(ORGS, params, steps);
    }

    /**
     * Opens org 100 on sub-element 21.
     */
    private static final String ORG_100 = "{\"org\": \"100\", \"subelement\": 21}";

    @Test
    void mappingOfTheSubElementIsLoaded() {
        // Each sub-element loads its own aca item (21 gives 61, 22 gives 62). Clearing it empties
        // the grid and drops the sub-element.
        expect(scenario(ORG_100, "[[\"print\"], [\"set\", \"subelement\", 22], [\"print\"], [\"set\", \"subelement\", 0], [\"print\"]]"),
                "data {\"entryentity\":[{\"seq\":1,\"expenseitem\":61}],\"subelement\":21,\"org\":100}",
                "data {\"entryentity\":[{\"seq\":1,\"expenseitem\":62}],\"subelement\":22,\"org\":100}",
                "data {\"entryentity\":[],\"org\":100}");
    }

    @Test
    void addedExpenseItemsReplaceTheGrid() {
        // The add list keeps enabled leaf items not mapped in aca (61, 62), limited to ids 61 to
        // 64, and preselects the grid's 61. Returning 63 and 61 fills the grid as 61 then 63.
        expect(scenario(ORG_100, "[[\"click\", \"bar_add\"], [\"close\", \"callbackid_expenseitem\", [63, 61]], [\"print\"]]"),
                "open bos_list {} list er_expenseitemedit filter enable = true AND isleaf = true AND id not in (61,62) AND id in (61,62,63,64) selected [61]",
                "data {\"entryentity\":[{\"seq\":1,\"expenseitem\":61},{\"seq\":2,\"expenseitem\":63}],\"subelement\":21,\"org\":100}");
        // Returning only 63 still leaves 61 in the grid.
        expect(scenario(ORG_100, "[[\"click\", \"bar_add\"], [\"close\", \"callbackid_expenseitem\", [63]], [\"print\"]]"),
                "data {\"entryentity\":[{\"seq\":1,\"expenseitem\":61},{\"seq\":2,\"expenseitem\":63}],\"subelement\":21,\"org\":100}");
        // Without an org, add asks for one first.
        expect(scenario("{}", "[[\"click\", \"bar_add\"]]"), "tip: 请填写“核算组织”。");
    }

    @Test
    void lookupsOfferEnabledSubElementsAndUnmappedLeafItems() {
        // Type 001 rules out 22, leaving 21. Items 61 and 62 are mapped and 64 is not a leaf, so
        // 63 remains; its sca mapping does not count.
        expect(scenario(ORG_100, "[[\"f7\", \"subelement\", \"cad_subelement\"], [\"f7\", \"expenseitem\", \"er_expenseitemedit\"]]"),
                "f7 subelement filter id in (21,22); type not in ('001','002')", "f7 rows [21]", "f7 rows [63]");
    }

    @Test
    void saveReplacesTheMappingInOneTransaction() {
        // Saving 61 and 63 for sub-element 21 deletes aca mapping 1 before reporting success.
        expect(scenario(ORG_100, "[[\"click\", \"bar_add\"], [\"close\", \"callbackid_expenseitem\", [61, 63]], [\"click\", \"btn_save\"]]"),
                "deleted cad_subelementexpense [1]", "success: 保存成功。");
        // Org 200 is not in permOrgs, so save reports missing add permission and the save
        // operation is cancelled.
        expect(scenario("{\"org\": \"200\", \"subelement\": 21}", "[[\"click\", \"btn_save\"], [\"op\", \"op_save\"]]"),
                "error: 该核算组织无“成本子要素与费用项目对应表”的“新增”权限，请联系管理员。", "cancelled op_save");
        // Without a sub-element, save asks for one.
        expect(scenario("{\"org\": \"100\"}", "[[\"click\", \"btn_save\"]]"), "tip: 请填写成本子要素。");
    }
}
