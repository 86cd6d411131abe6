/*
 * Checks that new on the plan scheme list is refused without a permitted org, then without a
 * started cost account, and otherwise opens the bill with the list's org and account as string
 * params.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.list;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import org.junit.jupiter.api.Test;

class PlanSchemeListTest {
    private static final String LIST = list("cad_planscheme", "PlanSchemeList", "['org.id', 'costaccount.id']");

    @Test
    void newNeedsAnOrgThenACostAccount() {
        expect(scenario("{'user': 1, 'org': 100, 'permOrgs': []}", base(), LIST, "[['op', 'new']]"), "tip: 请先选择核算组织。", "cancelled new");
        // Only the sca_startstdcost entry has isenabled directly before isinit, so this replace
        // turns off just that start of account 10.
        expect(scenario(base().replace("\"isenabled\": true, \"isinit\"", "\"isenabled\": false, \"isinit\""), LIST, "[['op', 'new']]"),
                "tip: 请先选择成本账簿。", "cancelled new");
    }

    @Test
    void billOpensWithTheChosenOrgAndAccount() {
        expect(scenario(base(), LIST, "[['op', 'new']]"), "open cad_planscheme {\"org\":\"100\",\"costaccount\":\"10\"}");
    }
}
