/*
 * Tests the cost-center group list plugin. Org filters are limited to permitted orgs and cached
 * for the edit form, and production-org columns appear only for a multi-factory org. An expiry
 * range is turned into a validity overlap, and new, delete and unaudit are checked on selected
 * rows. formatted fills permOrgs with perm and pastes the shared ORGS data at the front of the
 * data block.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.ORGS;
import static host.Scenario.expect;
import static host.Scenario.has;

import org.junit.jupiter.api.Test;

class CostCenterGroupListPluginTest {
    private static String scenario(String perm, String steps) {
        return """
            {"context": {"user": 1, "org": 100, "permOrgs": %s},
             "data": {%s, "cal_bd_costaccount": [{"id": 10, "calorg": {"id": 100}, "enable": true, "enablemulfactory": true}],
               "bos_orgrelation": [{"id": 9901, "fromorg": {"id": 100}, "fromfunction": "10", "toorg": {"id": 300}, "tofunction": "04"}],
               "cad_centermanuorg": [{"id": 1, "org": {"id": 100}, "manuorg": {"id": 300}, "billstatus": "C"}],
               "cad_costcentergroup": [{"id": 5, "number": "G5", "org": {"id": 100}, "status": "C", "effectdate": "2026-01-01", "expdate": "2999-12-31"},
                 {"id": 6, "number": "G6", "org": {"id": 100}, "status": "A", "effectdate": "2020-01-01", "expdate": "2021-12-31"}]},
             "form": {"id": "cad_costcentergroup", "kind": "list", "app": "sca", "filters": ["org.id", "manuorg.id"],
               "plugins": ["kd.macc.cad.formplugin.basedata.CostCenterGroupListPlugin"]},
             "steps": %s}""".formatted(perm, ORGS, steps);
    }

    /**
     * The permitted orgs used by most tests.
     */
    private static final String PERM = "[100, 200, 300]";

    @Test
    void orgFiltersOfferPermittedOrgsAndAreCachedForTheEditForm() {
        // Although 300 is permitted, only 100 and 200 appear in the org column, and 100 is the
        // default. manuorg offers 300, the production org assigned under 100. The search choices
        // are cached as an org list and a single manuorg value.
        expect(scenario(PERM, "[[\"search\", {\"org.id\": [\"100\"], \"manuorg.id\": [\"300\"]}], [\"cache\", \"org\"], [\"cache\", \"manuorg\"]]"),
                "column org.id [100 Org A, 200 Org B] default [100]", "column manuorg.id [300 Factory 1] default null",
                "cache org = [\"100\"]", "cache manuorg = 300");
    }

    @Test
    void productionOrgColumnsComeBackForAMultiFactoryOrg() {
        // The replace adds number and manuorg.number columns to the list. Searching org 200, which
        // has no cost account, drops manuorg.number. Searching 100 brings it back, which the last
        // columns line must show.
        java.util.List<String> lines = expect(scenario(PERM, "[[\"search\", {\"org.id\": [\"200\"]}], [\"search\", {\"org.id\": [\"200\"]}],"
                + " [\"search\", {\"org.id\": [\"100\"]}]]").replace("\"filters\":", "\"columns\": [\"number\", \"manuorg.number\"], \"filters\":"),
                "columns [number]");
        org.junit.jupiter.api.Assertions.assertEquals("columns [number, manuorg.number]",
                lines.stream().filter(l -> l.startsWith("columns ")).reduce((a, b) -> b).orElse(""));
    }

    @Test
    void expiryRangeBecomesValidityOverlap() {
        // The range 2021-06-01 to 2021-12-31 overlaps G6's validity (2020-01-01 to 2021-12-31) but
        // not G5's, which starts in 2026. Rows are sorted by number and then by latest effectdate.
        expect(scenario(PERM, "[[\"search\", {\"org.id\": [\"100\"], \"expdate\": [\"2021-06-01\", \"2021-12-31\"]}]]"),
                "order number asc,effectdate desc", "rows 1", "row {\"id\":6}");
    }

    @Test
    void newNeedsAnOrg() {
        // With no permitted orgs, new is cancelled with a prompt to choose an accounting org.
        expect(scenario("[]", "[[\"op\", \"new\"]]"), "tip: 请选择核算组织。", "cancelled new");
    }

    @Test
    void unauditAndDeleteOfSelectedRowsFollowEffectControl() {
        // G6 has validity dates, so delete is refused, and it has expired, so unaudit is refused
        // as well.
        expect(scenario(PERM, "[[\"select\", [6]], [\"op\", \"delete\"], [\"op\", \"unaudit\"]]"),
                "tip: 删除失败，G6单据已经填充了生效时间/失效时间，需要通过反审核走变更流程修改数据。", "cancelled delete",
                "tip: G6：反审核失败，数据已经失效，无法进行反审核。", "cancelled unaudit");
        // Unauditing selected G5 from the list saves a copy under id 9 with a G5- number, as the
        // edit form does.
        java.util.List<String> lines = expect(scenario(PERM, "[[\"select\", [5]], [\"op\", \"unaudit\"]]"));
        has(lines, "saved cad_costcentergroup 9", "\"number\":\"G5-", "\"status\":\"C\"");
    }
}
