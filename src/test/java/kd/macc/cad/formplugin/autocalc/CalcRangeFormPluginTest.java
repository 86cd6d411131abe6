/*
 * Drives the calculation range dialog (cad_autorange, opened for production org 300) through the
 * host runner over one fixed data set and checks the printed lines. The data gives material rows
 * of orgs 300 and 301, cost BOMs for masters 701 and 702, material group details and an existing
 * range row 5 for org 300 and material 702. Each test only changes the steps; the pickers, the
 * preset standard and the import on btnok are judged by what the host prints.
 */
package kd.macc.cad.formplugin.autocalc;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CalcRangeFormPluginTest {
    /**
     * The steps text is spliced in raw, so callers pass a JSON array of step arrays.
     */
    private static String scenario(String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "data": {
              "bd_materialmftinfo": [{"id": 11, "masterid": {"id": 701}, "createorg": {"id": 300}, "materialattr": "10030"},
                {"id": 12, "masterid": {"id": 702}, "createorg": {"id": 300}, "materialattr": "10020"},
                {"id": 13, "masterid": {"id": 703}, "createorg": {"id": 300}, "materialattr": "10040"},
                {"id": 14, "masterid": {"id": 702}, "createorg": {"id": 301}, "materialattr": "10020"}],
              "cad_costbom": [{"material": {"id": 702}, "createorg": {"id": 300}, "status": "C", "enable": true},
                {"material": {"id": 701}, "createorg": {"id": 300}, "status": "C", "enable": true}],
              "bd_materialgroupdetail": [{"material": {"id": 701}, "group": {"id": 1703587904586090496}, "standard": {"id": 730148448254487552}},
                {"material": {"id": 702}, "group": {"id": 41}, "standard": {"id": 31}}, {"material": {"id": 701}, "group": {"id": 42}, "standard": {"id": 31}}],
              "cad_bgparam": [{"key": "materialGroupBatchSize", "value": "1"}],
              "cad_autocalcmatrange": [{"id": 5, "manuorg": {"id": 300}, "material": {"id": 702}, "materialattr": "old"}]},
             "form": {"id": "cad_autorange", "kind": "form", "app": "sca", "params": {"entity": "cad_autorange", "manuorg": "300"},
               "refs": {"material": "bd_materialmftinfo", "materialgroup": "bd_materialgroup", "materialgroupstandard": "bd_materialgroupstandard"},
               "controls": {"btnok": "Button", "material": "MulBasedataEdit", "materialgroup": "MulBasedataEdit"},
               "plugins": ["kd.macc.cad.formplugin.autocalc.CalcRangeFormPlugin"]},
             "steps": %s}""".formatted(steps);
    }

    @Test
    void pickersOfferTheOrgsOwnMaterialsOutsideTheExcludedGroups() {
        // Of material rows 11 to 14 only 12 passes the printed filter: 14 belongs to org 301, 13
        // has attribute 10040 and 11 has master 701. With the standard cleared, the group picker
        // shows a tip and is cancelled.
        expect(scenario("[[\"f7\", \"material\", \"bd_materialmftinfo\"], [\"set\", \"materialgroupstandard\", null], [\"f7\", \"materialgroup\", \"bd_materialgroup\"]]"),
                "f7 material filter createorg = 300; materialattr != '10040'; masterid not in (701)", "f7 rows [12]",
                "tip: 请选择物料分类标准。", "cancelled f7 materialgroup");
    }

    @Test
    void newDialogPresetsTheDefaultStandard() {
        // The print step dumps the model, which shows the standard preset on a new dialog.
        expect(scenario("[[\"print\"]]"), "data {\"materialgroupstandard\":730148448254487552}");
    }

    @Test
    void importSavesTheChosenMaterialsOrGroupsThatHaveABom() {
        // The first click, with nothing chosen, only tips. With rows 12 and 13 chosen, only master
        // 702 has a BOM of org 300, so one row is saved. It reuses range row 5 and overwrites its
        // attribute with 10020 instead of adding a row.
        expect(scenario("[[\"button\", \"btnok\"], [\"set\", \"material\", [12, 13]], [\"button\", \"btnok\"]]"),
                "tip: 物料分类和物料范围选择其中一个。",
                "saved cad_autocalcmatrange 5 {\"id\":5,\"manuorg\":300,\"material\":702,\"materialattr\":\"10020\"}", "return {\"total\":1}", "closed");
        // Groups 41 and 42 under standard 31 reach masters 702 and 701, both with BOMs, so the
        // total is 2. Master 701 gets a row with a newly assigned id.
        expect(scenario("[[\"set\", \"materialgroupstandard\", 31], [\"set\", \"materialgroup\", [41, 42]], [\"button\", \"btnok\"]]"),
                "saved cad_autocalcmatrange 900000007 {\"manuorg\":300,\"material\":701,\"materialattr\":\"10030\",\"id\":900000007}",
                "return {\"total\":2}");
        // With groups and material 12 both set, the total of 1 shows that only the material list
        // was imported.
        expect(scenario("[[\"set\", \"materialgroupstandard\", 31], [\"set\", \"materialgroup\", [41, 42]], [\"set\", \"material\", [12]], [\"button\", \"btnok\"]]"),
                "return {\"total\":1}");
    }
}
