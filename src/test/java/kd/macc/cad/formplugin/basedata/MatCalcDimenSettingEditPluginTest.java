/*
 * Exercises the edit form that binds a standard cost type to per-row materials or material groups.
 * The fixture holds cost types 11 (standard, org 100), 13 (type "0") and 14 (standard, org 200),
 * plus saved setting 5, whose row 0 has material 51 and row 1 has group 71. The parent list's
 * cache supplies cost type 11, which new settings take over.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class MatCalcDimenSettingEditPluginTest {
    private static String scenario(String form, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "data": {"cad_costtype": [{"id": 11, "type": "1", "useorg": {"id": 100}}, {"id": 13, "type": "0"}, {"id": 14, "type": "1", "useorg": {"id": 200}}],
               "bd_material": [{"id": 51}, {"id": 52}],
               "bd_materialgroup": [{"id": 71, "standard": 61, "createorg": 100}, {"id": 72, "standard": 61, "createorg": 100}, {"id": 73, "standard": 62, "createorg": 100}],
               "cad_matcalcdimensetting": [{"id": 5, "costtype": {"id": 11}, "entryentity": [{"material": {"id": 51}}, {"materialgroup": {"id": 71}}]}]},
             "form": {"id": "cad_matcalcdimensetting", %s, "plugins": ["kd.macc.cad.formplugin.basedata.MatCalcDimenSettingEditPlugin"],
               "refs": {"costtype": "cad_costtype", "material": "bd_material", "materialgroup": "bd_materialgroup", "materialgrpstd": "bd_groupstandard"},
               "controls": {"costtype": "BasedataEdit", "material": "BasedataEdit", "materialgroup": "BasedataEdit"},
               "parent": {"id": "list", "cache": {"costtype": "11"}}},
             "steps": %s}""".formatted(form, steps);
    }

    /**
     * A new, unsaved setting with two empty rows.
     */
    private static final String NEW = "\"values\": {\"entryentity\": [{\"seq\": 1}, {\"seq\": 2}]}";

    @Test
    void newSettingTakesTheListsCostTypeAndSavedRowsLockTheOtherField() {
        expect(scenario(NEW, "[[\"print\"]]"), "data {\"entryentity\":[{\"seq\":1},{\"seq\":2}],\"costtype\":11}");
        // Loading setting 5 disables the other field on each filled row: group on row 0, which has
        // a material, and material on row 1, which has a group.
        expect(scenario("\"pk\": 5", "[]"), "enable materialgroup[0] = false", "enable material[1] = false");
    }

    @Test
    void lookupsOfferOwnStandardCostTypesAndUnusedMaterialsAndGroupsOfTheStandard() {
        // The cost type lookup keeps only 11, since 13 is not standard and 14 belongs to org 200.
        // Materials offer 52 because 51 is already used. A group lookup without a standard is
        // cancelled with a tip; once standard 61 is set and row 1 holds 71, only 72 remains (73
        // belongs to standard 62).
        expect(scenario("\"pk\": 5", "[[\"f7\", \"costtype\", \"cad_costtype\"], [\"f7\", \"material\", \"bd_material\"], [\"f7\", \"materialgroup\"],"
                        + " [\"set\", \"materialgrpstd\", 61], [\"set\", \"materialgroup\", 71, 1], [\"f7\", \"materialgroup\", \"bd_materialgroup\"]]"),
                "f7 costtype filter type = '1'; useorg = 100 OR useorg is null", "f7 rows [11]", "f7 rows [52]",
                "tip: 请选择物料分类标准。", "cancelled f7 materialgroup", "f7 rows [72]");
        // Clearing the cost type (value 0) blocks the group lookup with a tip.
        expect(scenario(NEW, "[[\"set\", \"costtype\", 0], [\"f7\", \"materialgroup\"]]"), "tip: 请先选成本类型。");
    }

    @Test
    void materialAndGroupExcludeEachOtherOnARow() {
        // Setting material on row 0 disables its group, and setting group on row 1 disables its
        // material. Clearing row 0's material re-enables both fields there, and the final print
        // keeps only the cost type and standard 61.
        expect(scenario(NEW, "[[\"set\", \"material\", 51, 0], [\"set\", \"materialgroup\", 71, 1], [\"set\", \"materialgrpstd\", 61],"
                        + " [\"set\", \"material\", 0, 0], [\"print\"]]"),
                "enable materialgroup[0] = false", "enable material[1] = false", "enable materialgroup[0] = true", "enable material[0] = true",
                "data {\"entryentity\":[{\"seq\":1},{\"seq\":2}],\"costtype\":11,\"materialgrpstd\":61}");
    }
}
