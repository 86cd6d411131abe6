/*
 * Runs the cost-object list with CostObjectListPlugin over orgs 100 and 200 and factory 300. It
 * checks how the org, production org and cost center filters get their options, defaults and
 * lookup limits, how a search on another org rebuilds them, and when the production org column
 * appears. One scenario builder fills the data, and each test varies the form params, the steps
 * and any extra data.
 */
package kd.macc.cad.formplugin.costobject;

import static host.Scenario.ORGS;
import static host.Scenario.absent;
import static host.Scenario.expect;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The jobs of BaseCostObjectListPlugin and base/BaseManuorgListPlugin, through the cost-object list. */
class BaseCostObjectListPluginTest {
    /**
     * more is appended inside data and must start with a comma. Org 100 has cost center 500 and
     * org 200 has centers 502 and 503. Org 200 has a multi-factory cost account and is related to
     * factory 300, and its link to 300 lists only center 502.
     */
    private static String scenario(String params, String steps, String more) {
        return "{\"context\": {\"user\": 1, \"org\": 100}, \"data\": {" + ORGS + ","
                + "\"bos_costcenter\": [{\"id\": 500, \"number\": \"CC01\", \"name\": \"Center 1\", \"accountorg\": {\"id\": 100}, \"orgduty\": 4, \"enable\": \"1\"},"
                + "{\"id\": 502, \"number\": \"CC03\", \"name\": \"Center 3\", \"accountorg\": {\"id\": 200}, \"orgduty\": 4, \"enable\": \"1\"},"
                + "{\"id\": 503, \"number\": \"CC04\", \"name\": \"Center 4\", \"accountorg\": {\"id\": 200}, \"orgduty\": 4, \"enable\": \"1\"}],"
                + "\"cal_bd_costaccount\": [{\"id\": 10, \"calorg\": {\"id\": 200}, \"enable\": true, \"enablemulfactory\": true}],"
                + "\"bos_orgrelation\": [{\"id\": 9901, \"fromorg\": {\"id\": 200}, \"fromfunction\": \"10\", \"toorg\": {\"id\": 300}, \"tofunction\": \"04\"}],"
                + "\"cad_centermanuorg\": [{\"id\": 1, \"org\": {\"id\": 200}, \"manuorg\": {\"id\": 300}, \"billstatus\": \"C\", \"entryentity\": [{\"costcenter\": {\"id\": 502}}]}]"
                + more + "}, \"form\": {\"id\": \"cad_costobject\", \"kind\": \"list\", \"app\": \"aca\", \"params\": " + params + ","
                + "\"plugins\": [\"kd.macc.cad.formplugin.costobject.CostObjectListPlugin\"], \"controls\": {\"billlistap\": \"BillList\"},"
                + "\"filters\": [\"org.name\", \"manuorg.name\", \"costcenter.name\"], \"columns\": [\"billno\", \"manuorg.name\"]}, \"steps\": " + steps + "}";
    }

    @Test
    void filterOptionsDefaultToTheLinkedOrgWithItsProductionOrgs() {
        // Default org 100 has no production orgs, so only its cost center 500 is offered and no
        // empty production org column may appear.
        List<String> lines = expect(scenario("{}", "[]", ""), "column org.name [100 Org A, 200 Org B] default 100",
                "column costcenter.name [500 Center 1] default ");
        absent(lines, "column manuorg.name [] default null");
        // Opened by HyperLink for org 200, the options narrow to factory 300 and its linked center
        // 502. The filter still keeps all of org 200's centers and adds manuorg 0 next to 300.
        expect(scenario("{\"source\": \"HyperLink\", \"org\": 200}", "[]", ""), "column org.name [100 Org A, 200 Org B] default 200",
                "column manuorg.name [300 Factory 1] default ", "column costcenter.name [502 Center 3] default ",
                "filter org.id = '200'; costcenter in (502,503); manuorg in (300,0)");
        // Without an org param the cost center lookup lists all three centers.
        expect(scenario("{\"source\": \"HyperLink\"}", "[[\"f7\", \"costcenter.id\", \"bos_costcenter\"]]", ""), "f7 rows [500, 502, 503]");
    }

    @Test
    void searchOnAnotherOrgRebuildsOptionsAndDropsTheOldChoice() {
        // Center 500 is chosen under org 100 and then org 200 is searched, so the options become
        // 502 and the cached cost center is cleared. A later search with factory 300 caches that
        // factory and filters on it.
        expect(scenario("{}", "[[\"search\", {\"org.id\": [\"100\"], \"costcenter.id\": [\"500\"]}], [\"search\", {\"org.id\": [\"200\"]}],"
                        + " [\"cache\", \"costcenter\"], [\"search\", {\"org.id\": [\"200\"], \"manuorg.id\": [\"300\"]}], [\"cache\", \"manuorg\"]]", ""),
                "column costcenter.name [502 Center 3] default ", "cache costcenter = ", "cache manuorg = 300",
                "filter org.id = '200'; manuorg.id = '300'; costcenter in (502,503)");
    }

    @Test
    void filterLookupsKeepToPermittedOrgsAndCostCenters() {
        // The org lookup keeps to orgs 100 and 200 and the center lookup to 500 under org 100. The
        // center lookup widens to all centers when the org is blank, and the production org lookup
        // keeps to 300 under org 200.
        expect(scenario("{}", "[[\"f7\", \"org.id\"], [\"f7\", \"costcenter.id\", \"bos_costcenter\"],"
                        + " [\"search\", {\"org.id\": [\"\"]}], [\"f7\", \"costcenter.id\", \"bos_costcenter\"],"
                        + " [\"search\", {\"org.id\": [\"200\"]}], [\"f7\", \"manuorg.id\"]]", ""),
                "f7 org.id filter id in (100,200)", "f7 rows [500]", "f7 rows [500, 502, 503]", "f7 manuorg.id filter id in (300)");
    }

    @Test
    void productionOrgFilterAndColumnsOnlyForMultiFactoryOrgs() {
        // The production org column starts hidden under org 100 and is added when multi-factory
        // org 200 is searched.
        List<String> lines = expect(scenario("{}", "[[\"search\", {\"org.id\": [\"200\"]}]]", ""), "columns [billno]",
                "columns [billno, manuorg.name]");
        absent(lines, "column manuorg.name [] default null");
        // A cad_bgparam isShowManuorg value of 1 shows the column on refresh for org 100 too.
        expect(scenario("{}", "[[\"op\", \"refresh\"]]", ", \"cad_bgparam\": [{\"key\": \"isShowManuorg\", \"value\": \"1\"}]"),
                "columns [billno, manuorg.name]");
    }

    @Test
    void openedBillGetsTheCachedOrgAndCostCenter() {
        // The replace swaps in TrackNumberSettingList, so the same new-bill step checks that this
        // list plugin also passes the cached org 100 and cost center 500.
        expect(scenario("{}", "[[\"search\", {\"org.id\": [\"100\"], \"costcenter.id\": [\"500\"]}], [\"op\", \"new\"]]", "")
                        .replace("costobject.CostObjectListPlugin", "syssetting.TrackNumberSettingList"),
                "open cad_costobject {\"org\":\"100\",\"costcenter\":\"500\"}");
    }
}
