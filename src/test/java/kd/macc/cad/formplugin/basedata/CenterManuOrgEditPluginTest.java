/*
 * Drives the center and production org edit plugin for org 100, with permitted orgs 100, 300 and
 * 302 and relations to 300, 301 and 302. The parent list caches org [100] and production org 300.
 * Bill 1 has effect and expiry dates, while bill 2 has none. The tests cover defaults on a new
 * bill, picker filters and the rules on delete and unaudit.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CenterManuOrgEditPluginTest {
    private static String scenario(String form, String steps) {
        return """
            {"context": {"user": 1, "org": 100, "permOrgs": [100, 300, 302]},
             "data": {"bos_costcenter": [{"id": 51, "accountorg": {"id": 100}}, {"id": 52, "accountorg": {"id": 100}}, {"id": 53, "accountorg": {"id": 200}}],
               "bos_orgrelation": [{"id": 9901, "fromorg": {"id": 100}, "fromfunction": "10", "toorg": {"id": 300}, "tofunction": "04"},
                 {"id": 9902, "fromorg": {"id": 100}, "fromfunction": "10", "toorg": {"id": 301}, "tofunction": "04"},
                 {"id": 9903, "fromorg": {"id": 100}, "fromfunction": "10", "toorg": {"id": 302}, "tofunction": "04"}],
               "cad_centermanuorg": [{"id": 1, "billno": "CM1", "org": {"id": 100}, "manuorg": {"id": 300}, "billstatus": "C",
                   "effectdate": "2025-01-01", "expdate": "2025-12-31"},
                 {"id": 2, "billno": "CM2", "org": {"id": 100}, "manuorg": {"id": 301}, "billstatus": "C"}]},
             "form": {"id": "cad_centermanuorg", "app": "sca", %s "plugins": ["kd.macc.cad.formplugin.basedata.CenterManuOrgEditPlugin"],
               "refs": {"org": "bos_org", "manuorg": "bos_org"}, "controls": {"costcenter": "BasedataEdit", "manuorg": "BasedataEdit"},
               "parent": {"id": "bos_list", "cache": {"org": "[100]", "manuorg": "300"}}},
             "steps": %s}""".formatted(form, steps);
    }

    /**
     * A new bill with one entry row that already holds cost center 51.
     */
    private static final String NEW = "\"values\": {\"entryentity\": [{\"costcenter\": {\"id\": 51}}]},";

    @Test
    void newBillTakesOrgsFromTheList() {
        // Org 100 is taken from the cached list [100], production org 300 from the cache, and
        // appnum from the app.
        expect(scenario(NEW, "[[\"print\"]]"), "data {\"entryentity\":[{\"costcenter\":51}],\"org\":100,\"manuorg\":300,\"appnum\":\"sca\"}");
    }

    @Test
    void pickersFollowTheAccountingOrg() {
        // Cost centers of org 100 minus the used 51 leave 52. Production orgs related to 100 and
        // permitted leave 300 and 302. Once the org is cleared, the cost center filter matches
        // nothing and the production picker is cancelled with a tip.
        expect(scenario(NEW, "[[\"f7\", \"costcenter\", \"bos_costcenter\"], [\"f7\", \"manuorg\"], [\"set\", \"org\", null],"
                        + " [\"f7\", \"costcenter\"], [\"f7\", \"manuorg\"]]"),
                "f7 costcenter filter accountorg = 100; id not in (51)", "f7 rows [52]", "f7 manuorg filter id in (300,302)",
                "f7 costcenter filter id = -1", "tip: 请选择核算组织。", "cancelled f7 manuorg");
    }

    @Test
    void effectiveBillCannotBeDeletedNorUnauditedOnceExpired() {
        // Bill 1 has dates, so delete is cancelled. Its 2025-12-31 expiry makes unaudit fail, and
        // audit only refreshes the unchanged bill.
        expect(scenario("\"pk\": 1,", "[[\"op\", \"delete\"], [\"op\", \"unaudit\"], [\"op\", \"audit\"]]"), "enable billno = false",
                "tip: 删除失败，CM1单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。", "cancelled delete",
                "tip: CM1：反审核失败，数据已经失效，无法进行反审核。", "cancelled unaudit", "refreshed cad_centermanuorg 1 {\"id\":1,\"billno\":\"CM1\",\"org\":100,\"manuorg\":300,\"billstatus\":\"C\",\"effectdate\":\"2025-01-01\",\"expdate\":\"2025-12-31\"}");
        // Bill 2 has no dates, so unaudit goes through and saves it with status A.
        expect(scenario("\"pk\": 2,", "[[\"op\", \"unaudit\"]]"),
                "saved cad_centermanuorg 2 {\"id\":2,\"billno\":\"CM2\",\"org\":100,\"manuorg\":301,\"billstatus\":\"A\"}");
    }
}
