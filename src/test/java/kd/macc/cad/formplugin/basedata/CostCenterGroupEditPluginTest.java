/*
 * Tests the cost-center group edit plugin around production orgs, pickers, duplicate combinations
 * and effect control. The scenario seeds cost account 10 for org 100 with a parameterized
 * multi-factory flag, and production orgs 300 and 301 related to org 100. It also seeds their
 * audited cost-center assignments and two groups: G5, holding centers 51 and 52, and G6, which is
 * already expired. The parent list's cache supplies org 100 and production org 300 to a new
 * record.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;
import static host.Scenario.has;

import org.junit.jupiter.api.Test;

class CostCenterGroupEditPluginTest {
    /**
     * multiFactory fills enablemulfactory. form is either NEW or a pk fragment, and must end with
     * a comma. The aca sysparam puts cad_costcentergroup under effect control.
     */
    private static String scenario(String app, boolean multiFactory, String form, String steps) {
        return """
            {"context": {"user": 1, "org": 100, "permOrgs": [100, 300, 301]},
             "data": {"cal_bd_costaccount": [{"id": 10, "calorg": {"id": 100}, "enable": true, "enablemulfactory": %s}],
               "cad_sysparam": [{"id": 1, "actorg": 100, "appnum": "aca", "effectcontrol": ",cad_costcentergroup,"}],
               "bos_orgrelation": [{"id": 9901, "fromorg": {"id": 100}, "fromfunction": "10", "toorg": {"id": 300}, "tofunction": "04"}, {"id": 9902, "fromorg": {"id": 100}, "fromfunction": "10", "toorg": {"id": 301}, "tofunction": "04"}],
               "cad_centermanuorg": [{"id": 1, "org": {"id": 100}, "manuorg": {"id": 300}, "billstatus": "C",
                   "entryentity": [{"costcenter": {"id": 51}}, {"costcenter": {"id": 52}}]},
                 {"id": 2, "org": {"id": 100}, "manuorg": {"id": 301}, "billstatus": "C"}],
               "cad_costcentergroup": [{"id": 5, "number": "G5", "org": {"id": 100}, "enable": true, "status": "C", "auditor": 7,
                 "effectdate": "2020-01-01", "expdate": "2999-12-31", "entryentity": [{"id": 55, "costcenter": {"id": 51}}, {"id": 56, "costcenter": {"id": 52}}]},
                 {"id": 6, "number": "G6", "org": {"id": 100}, "status": "C", "effectdate": "2020-01-01", "expdate": "2021-12-31"}]},
             "form": {"id": "cad_costcentergroup", "app": "%s", %s "plugins": ["kd.macc.cad.formplugin.basedata.CostCenterGroupEditPlugin"],
               "refs": {"org": "bos_org", "manuorg": "bos_org", "costcenter": "bos_costcenter"},
               "controls": {"costcenter": "BasedataEdit", "manuorg": "BasedataEdit"},
               "parent": {"id": "bos_list", "cache": {"org": "[100]", "manuorg": "300"}}},
             "steps": %s}""".formatted(multiFactory, app, form, steps);
    }

    /**
     * A new group G9 with a single row for cost center 51.
     */
    private static final String NEW = "\"values\": {\"number\": \"G9\", \"entryentity\": [{\"costcenter\": {\"id\": 51}}]},";

    @Test
    void productionOrgIsShownAndRequiredOnlyForMultiFactoryOrgs() {
        // With a multi-factory org the new record takes org 100 and manuorg 300 from the parent
        // cache, and manuorg is shown and required.
        expect(scenario("sca", true, NEW, "[[\"print\"]]"), "mustinput manuorg = true", "visible manuorg = true",
                "data {\"number\":\"G9\",\"entryentity\":[{\"costcenter\":51}],\"org\":100,\"manuorg\":300}");
        // Without multi-factory, manuorg is hidden and optional, and opening stored G5 also locks
        // its number.
        expect(scenario("sca", false, "\"pk\": 5,", "[]"), "mustinput manuorg = false", "visible manuorg = false", "enable number = false");
    }

    @Test
    void pickersFollowTheOrgAndProductionOrg() {
        // With manuorg 300, cost centers come from its assignment (51, 52) minus 51, which is
        // already in a row. Production orgs come from the two relations (300, 301). Once manuorg
        // is cleared, the cost-center picker is cancelled with a prompt to fill it.
        expect(scenario("sca", true, NEW, "[[\"f7\", \"costcenter\"], [\"f7\", \"manuorg\"], [\"set\", \"manuorg\", null], [\"f7\", \"costcenter\"]]"),
                "f7 costcenter filter id in (51,52); id not in (51)", "f7 manuorg filter id in (300,301)", "tip: 请填写“生产组织”。",
                "cancelled f7 costcenter");
        // Without multi-factory, cost centers are filtered by accounting org 100 instead.
        expect(scenario("sca", false, NEW, "[[\"f7\", \"costcenter\"]]"), "f7 costcenter filter accountorg = 100; id not in (51)");
    }

    @Test
    void savingACombinationKeptInAnotherGroupAsksFirst() {
        // Adding center 52 gives rows 51 and 52, the same combination as G5. Save therefore asks
        // first and is cancelled, and answering Yes reruns save with confirmSave set.
        String steps = "[[\"addrow\", \"entryentity\", {\"costcenter\": {\"id\": 52}}], [\"op\", \"save\"], [\"answer\", \"Yes\"]]";
        expect(scenario("sca", true, NEW, steps),
                "confirm(confirmSave): 当前成本中心组合在成本中心组编码“G5”中已经维护了成本中心组，请确认是否继续保存？", "cancelled save",
                "option save {confirmSave=true}");
    }

    @Test
    void unauditUnderEffectControlKeepsAnExpiredCopy() {
        // Under aca effect control, G5 has validity dates and cannot be deleted, and G6 has
        // expired and cannot be unaudited.
        expect(scenario("aca", false, "\"pk\": 5,", "[[\"op\", \"delete\"]]"),
                "tip: 删除失败。G5单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。", "cancelled delete");
        expect(scenario("aca", false, "\"pk\": 6,", "[[\"op\", \"unaudit\"]]"), "tip: G6：反审核失败，数据已经失效，无法进行反审核。");
        // Unauditing G5 saves a copy under id 9 with a number starting G5-, still audited and
        // still carrying auditor 7. G5 itself is saved with its expiry written as a date-time and
        // without the bare date 2020-01-01 as effectdate.
        java.util.List<String> lines = expect(scenario("sca", false, "\"pk\": 5,", "[[\"op\", \"unaudit\"]]"));
        has(lines, "saved cad_costcentergroup 9", "\"number\":\"G5-", "\"status\":\"C\"", "\"auditor\":7");
        org.junit.jupiter.api.Assertions.assertTrue(lines.stream().anyMatch(l -> l.startsWith("saved cad_costcentergroup 5 ")
                && l.contains("\"expdate\":\"2999-12-31 00:00:00\"") && !l.contains("\"effectdate\":\"2020-01-01\"")));
    }
}
