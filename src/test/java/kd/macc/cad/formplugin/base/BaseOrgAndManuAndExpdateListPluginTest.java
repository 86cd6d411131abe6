/*
 * Covers the list plugin of the center and production org bills, using the orgs from Scenario.ORGS
 * and a multi-factory cost account on org 100. Org 100 is related to factories 300 and 301, and
 * org 200 only to 300. Three audited bills carry validity windows: two of org 100 and one of org
 * 200. scenario takes the permitted org ids as a JSON array and the steps, both spliced in raw.
 */
package kd.macc.cad.formplugin.base;

import static host.Scenario.ORGS;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class BaseOrgAndManuAndExpdateListPluginTest {
    private static String scenario(String perm, String steps) {
        return "{\"context\": {\"user\": 1, \"org\": 100, \"permOrgs\": " + perm + "}, \"data\": {" + ORGS + ","
                + "\"cal_bd_costaccount\": [{\"id\": 10, \"calorg\": {\"id\": 100}, \"enable\": true, \"enablemulfactory\": true}],"
                + "\"bos_orgrelation\": [{\"id\": 9901, \"fromorg\": {\"id\": 100}, \"fromfunction\": \"10\", \"toorg\": {\"id\": 300}, \"tofunction\": \"04\"}, {\"id\": 9902, \"fromorg\": {\"id\": 100}, \"fromfunction\": \"10\", \"toorg\": {\"id\": 301}, \"tofunction\": \"04\"}, {\"id\": 9903, \"fromorg\": {\"id\": 200}, \"fromfunction\": \"10\", \"toorg\": {\"id\": 300}, \"tofunction\": \"04\"}],"
                + "\"cad_centermanuorg\": ["
                + "{\"id\": 1, \"org\": {\"id\": 100}, \"manuorg\": {\"id\": 300}, \"billstatus\": \"C\", \"effectdate\": \"2026-01-01\", \"expdate\": \"2026-03-31\"},"
                + "{\"id\": 2, \"org\": {\"id\": 100}, \"manuorg\": {\"id\": 301}, \"billstatus\": \"C\", \"effectdate\": \"2026-05-01\", \"expdate\": \"2099-12-31\"},"
                + "{\"id\": 3, \"org\": {\"id\": 200}, \"manuorg\": {\"id\": 300}, \"billstatus\": \"C\", \"effectdate\": \"2025-01-01\", \"expdate\": \"2025-12-31\"}]},"
                + "\"form\": {\"id\": \"cad_centermanuorg\", \"kind\": \"list\", \"app\": \"sca\","
                + "\"plugins\": [\"kd.macc.cad.formplugin.base.BaseOrgAndManuAndExpdateListPlugin\"],"
                + "\"filters\": [\"org.id\", \"manuorg.id\"]}, \"steps\": " + steps + "}";
    }

    @Test
    void filterOptionsDefaultToFirstOrgAndItsProductionOrgs() {
        // Only accounting orgs appear in the org column, defaulting to [100]. The production
        // column lists the permitted orgs related to 100, and the default load shows bills 1 and
        // 2. Without permission on 301, only 300 is offered.
        expect(scenario("[100, 200, 300, 301]", "[]"), "column org.id [100 Org A, 200 Org B] default [100]",
                "column manuorg.id [300 Factory 1, 301 Factory 2] default null", "rows 2");
        expect(scenario("[100, 200, 300]", "[]"), "column manuorg.id [300 Factory 1] default null");
    }

    @Test
    void searchOnOtherOrgDropsProductionOrgFilter() {
        // Org 200 has no relation to 301, so the production filter is dropped and bill 3 still
        // appears.
        expect(scenario("[100, 200, 300, 301]", "[[\"search\", {\"org.id\": [\"200\"], \"manuorg.id\": [\"301\"]}]]"),
                "filter org.id = '200'", "row {\"id\":3}");
        // the same search in the list opened as a lookup
        expect(scenario("[100, 200, 300, 301]", "[[\"search\", {\"org.id\": [\"200\"]}]]").replace("\"app\": \"sca\",", "\"app\": \"sca\", \"lookup\": true,"),
                "filter org.id = '200'", "row {\"id\":3}");
    }

    @Test
    void newNeedsAnOrg() {
        // With no permitted org, new is cancelled with a tip.
        expect(scenario("[]", "[[\"op\", \"new\"]]"), "tip: 请选择核算组织。", "cancelled new");
    }

    @Test
    void expiryRangeBecomesValidityOverlap() {
        // The expiry search is tested as an overlap with each bill's effect to expiry window. The
        // range Feb 1 to Apr 30 meets bill 1 (Jan 1 to Mar 31) but not bill 2 (from May 1).
        expect(scenario("[100, 200, 300, 301]", "[[\"search\", {\"org.id\": [\"100\"], \"expdate\": [\"2026-02-01\", \"2026-04-30\"]}]]"),
                "rows 1", "row {\"id\":1}");
        // The range Apr 1 to May 1 misses bill 1, which ends Mar 31. It touches bill 2 only on May
        // 1, so the edge counts.
        expect(scenario("[100, 200, 300, 301]", "[[\"search\", {\"org.id\": [\"100\"], \"expdate\": [\"2026-04-01\", \"2026-05-01\"]}]]"),
                "rows 1", "row {\"id\":2}");
    }
}
