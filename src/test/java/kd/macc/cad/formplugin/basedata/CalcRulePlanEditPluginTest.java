/*
 * Drives the rule plan edit plugin over cost types 11 (type 1) and 13 (type 0), rules bound A and
 * B, default plan 1 and preset plan 2. Plan 2 has two purchase rows, with levels 5 and 0. The
 * parent list caches cost type 11. The tests cover cost type takeover, locking, picker filters,
 * level renumbering and confirmation of a second default plan.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CalcRulePlanEditPluginTest {
    /**
     * The form text sits before "plugins", so it must be empty or end with a comma, as in "pk":
     * 2,.
     */
    private static String scenario(String app, String form, String steps) {
        return """
            {"data": {"cad_costtype": [{"id": 11, "type": "1"}, {"id": 13, "type": "0"}],
               "cad_calcrule": [{"id": 2001, "bindbill": "A"}, {"id": 2002, "bindbill": "A"}, {"id": 2003, "bindbill": "A"}, {"id": 2102, "bindbill": "B"}],
               "cad_calcruleplan": [{"id": 1, "costtype": {"id": 11}, "default": true},
                 {"id": 2, "costtype": {"id": 11}, "preset": true, "purpricesentry": [{"id": 21, "seq": 1, "purrule": {"id": 2001}, "purlevel": 5},
                   {"id": 22, "seq": 2, "purlevel": 0}]}]},
             "form": {"id": "cad_calcruleplan", "app": "%s", %s "plugins": ["kd.macc.cad.formplugin.basedata.CalcRulePlanEditPlugin"],
               "refs": {"costtype": "cad_costtype", "purrule": "cad_calcrule"}, "parent": {"id": "bos_list", "cache": {"costtype": "11"}},
               "entryops": {"purdeleteentry": "purpricesentry"},
               "controls": {"costtype": "BasedataEdit", "purrule": "BasedataEdit", "seresrule": "BasedataEdit", "outresrule": "BasedataEdit",
                 "outprirule": "BasedataEdit", "purpricesentry": "EntryGrid"}},
             "steps": %s}""".formatted(app, form, steps);
    }

    @Test
    void newPlanTakesTheListsCostTypeAndExistingPresetPlanIsLocked() {
        // A new plan takes cost type 11 from the parent list cache, and only the preset flag is
        // disabled.
        expect(scenario("sca", "", "[[\"print\"]]"), "enable preset = false", "enable costtype,number,name,remark = true",
                "data {\"costtype\":11}");
        // Opening preset plan 2 locks its header and the field map controls.
        expect(scenario("sca", "\"pk\": 2,", "[]"), "enable costtype,number,name,remark,preset = false",
                "enable fieldmap,fieldmap1,fieldmap2,fieldmap3 = false");
    }

    @Test
    void pickersOfferUnusedRulesOfTheirBindType() {
        // The cost type picker keeps only 11, the one of type 1. The purchase rule picker drops
        // 2001 and 2002 and keeps bind A, leaving 2003. The service resource picker keeps bind B
        // minus 2102.
        expect(scenario("aca", "\"pk\": 2,", "[[\"f7\", \"costtype\", \"cad_costtype\"], [\"f7\", \"purrule\", \"cad_calcrule\"],"
                        + " [\"f7\", \"seresrule\", \"cad_calcrule\"]]"),
                "f7 costtype filter id in (11)", "f7 purrule filter id not in (2001,2002); bindbill = 'A'", "f7 rows [2003]",
                "f7 seresrule filter id not in (2102); bindbill = 'B'");
    }

    @Test
    void levelsFollowTheRowOrder() {
        // After a rule is set on row 1, the levels follow the seq order: row 21 goes from 5 to 1
        // and row 22 from 0 to 2.
        expect(scenario("sca", "\"pk\": 2,", "[[\"set\", \"purrule\", 2003, 1], [\"print\"]]"),
                "data {\"id\":2,\"costtype\":11,\"preset\":true,\"purpricesentry\":[{\"id\":21,\"seq\":1,\"purrule\":2001,\"purlevel\":1},"
                        + "{\"id\":22,\"seq\":2,\"purlevel\":2,\"purrule\":2003}]}");
        // Deleting row 0 leaves row 22, renumbered to seq 1 and level 1.
        expect(scenario("sca", "\"pk\": 2,", "[[\"rowclick\", \"purpricesentry\", 0], [\"op\", \"purdeleteentry\"], [\"print\"]]"),
                "data {\"id\":2,\"costtype\":11,\"preset\":true,\"purpricesentry\":[{\"id\":22,\"seq\":1,\"purlevel\":1}]}");
    }

    @Test
    void secondDefaultPlanOfACostTypeNeedsConfirmation() {
        String save = "[[\"set\", \"default\", true], [\"op\", \"save\"], [\"answer\", \"%s\"]]";
        // Plan 1 is already the default for cost type 11. The first save is cancelled for a
        // confirmation, and Yes saves plan 1 with default off.
        expect(scenario("sca", "\"pk\": 2,", save.formatted("Yes")),
                "confirm(confirmCopy): 当前成本类型下已经有默认方案，是否将当前选中方案设为默认方案？", "cancelled save",
                "saved cad_calcruleplan 1 {\"id\":1,\"costtype\":11,\"default\":false}");
        // Answering No leaves plan 1 unsaved.
        host.Scenario.absent(host.Scenario.run(scenario("sca", "\"pk\": 2,", save.formatted("No"))),
                "saved cad_calcruleplan 1 {\"id\":1,\"costtype\":11,\"default\":false}");
    }
}
