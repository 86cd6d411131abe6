/*
 * Tests the auto-execution rule edit form, opened as a new bill whose parent list caches cost type
 * 11. scenario() wraps a step array in a fixed fixture. Orgs 100 and 200 carry function 10, and
 * production org 300 is linked from 100. There are two cost types, two material group standards
 * with their groups, and a two-row entry in which only row 0 has a source org, a standard and a
 * group. The tests check what each picker offers and that the new bill takes the parent's cost
 * type.
 */
package kd.macc.cad.formplugin.bom;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class AutoExecRuleSettingEditPluginTest {
    private static String scenario(String steps) {
        return """
            {"context": {"user": 1, "org": 100, "permOrgs": [100, 300]},
             "data": {
              "bos_org": [{"id": 100, "functions": ["10"]}, {"id": 200, "functions": ["10"]}, {"id": 300, "functions": ["04"]}],
              "bos_orgrelation": [{"fromorg": 100, "fromfunction": "10", "toorg": 300, "tofunction": "04"}],
              "cad_costtype": [{"id": 11, "type": "1", "appnum": "sca", "enable": true, "status": "C", "createorg": {"id": 100}},
                {"id": 12, "type": "0", "enable": true, "status": "C"}],
              "bd_materialgroupstandard": [{"id": 31, "createorg": {"id": 100}}, {"id": 32, "createorg": {"id": 200}}],
              "bd_materialgroup": [{"id": 41, "standard": {"id": 31}, "createorg": {"id": 100}},
                {"id": 42, "standard": {"id": 31}, "createorg": {"id": 100}}, {"id": 43, "standard": {"id": 32}, "createorg": {"id": 200}}]},
             "form": {"id": "cad_autoexecrulesetting", "kind": "bill", "app": "sca", "status": "ADDNEW",
               "parent": {"id": "cad_autoexecrulesetting", "cache": {"costtype": "11"}}, "refs": {"costtype": "cad_costtype"},
               "controls": {"costtype": "BasedataEdit", "autoexecorg": "BasedataEdit", "sourceorg": "BasedataEdit",
                 "sourcemanuorg": "BasedataEdit", "matgroupstd": "BasedataEdit", "matgroup": "BasedataEdit"},
               "values": {"entryentity": [{"sourceorg": {"id": 100}, "matgroupstd": {"id": 31}, "matgroup": {"id": 41}}, {"seq": 2}]},
               "plugins": ["kd.macc.cad.formplugin.bom.AutoExecRuleSettingEditPlugin"]},
             "steps": %s}""".formatted(steps);
    }

    @Test
    void pickersOfferWhatTheRuleMayUse() {
        // Only cost type 11 is type 1 for app sca. autoexecorg offers 100, since 200 is not
        // permitted. Row 0's production-org picker reaches 300 through the relation from source
        // org 100, while row 1 has no source org and gets a tip. Row 0 is offered only group 42 of
        // standard 31, and row 1, which has no standard, gets a tip. With the cost type cleared,
        // the standard picker gives a tip and is cancelled.
        expect(scenario("""
                [["f7", "costtype", "cad_costtype"], ["f7", "autoexecorg", "bos_org"], ["f7", "sourcemanuorg", "bos_org", 0],
                 ["f7", "sourcemanuorg", "bos_org", 1], ["f7", "matgroupstd", "bd_materialgroupstandard"],
                 ["f7", "matgroup", "bd_materialgroup", 0], ["f7", "matgroup", "bd_materialgroup", 1],
                 ["set", "costtype", null], ["f7", "matgroupstd", "bd_materialgroupstandard"]]"""),
                "f7 rows [11]", "f7 autoexecorg filter id in (100)", "f7 sourcemanuorg filter id in (300)",
                "tip: 请选择来源核算组织。", "f7 matgroupstd filter id in (31)", "f7 rows [42]",
                "tip: 请填写物料分类标准。", "tip: 请填写成本类型。", "cancelled f7 matgroupstd");
    }

    @Test
    void newRuleTakesTheListsCostType() {
        // The parent cache's cost type 11 is written into the new bill, and the entry rows are
        // left as they were seeded.
        expect(scenario("[[\"print\"]]"), "data {\"entryentity\":[{\"sourceorg\":100,\"matgroupstd\":31,\"matgroup\":41},{\"seq\":2}],\"costtype\":11}");
    }
}
