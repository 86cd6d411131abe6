/*
 * Checks the collection-report list plugin: how it filters and orders the list, how it fills the
 * organisation filter and what caption an opened report gets. Each test builds one scenario from
 * three reports of org 100. Two of them use collection object "co" in app "sca" and one uses "po"
 * in "aca". Only the form params and the steps differ between tests.
 */
package kd.macc.cad.formplugin.colreport;

import static host.Scenario.ORGS;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CollectReportListTest {
    /**
     * The params are placed into the form's params object and the steps into the top-level steps
     * array, so both must be valid JSON fragments.
     */
    private static String scenario(String params, String steps) {
        return "{\"data\": {" + ORGS + ", \"cad_colreport\": ["
                + "{\"id\": 1, \"billno\": \"CR-1\", \"org\": {\"id\": 100}, \"colobj\": \"co\", \"appnum\": \"sca\", \"coldate\": \"2026-01-05\"},"
                + "{\"id\": 2, \"billno\": \"CR-2\", \"org\": {\"id\": 100}, \"colobj\": \"co\", \"appnum\": \"sca\", \"coldate\": \"2026-02-05\"},"
                + "{\"id\": 3, \"billno\": \"CR-3\", \"org\": {\"id\": 100}, \"colobj\": \"po\", \"appnum\": \"aca\", \"coldate\": \"2026-03-05\"}]},"
                + "\"form\": {\"id\": \"cad_colreport\", \"kind\": \"list\", \"app\": \"sca\", \"name\": \"Reports\","
                + "\"plugins\": [\"kd.macc.cad.formplugin.colreport.CollectReportList\"], \"params\": " + params + ","
                + "\"filters\": [\"org.id\"], \"columns\": [\"billno\"]}, \"steps\": " + steps + "}";
    }

    @Test
    void listFilterKeepsObjectAndAppAndOrdersByDate() {
        // Only CR-1 and CR-2 match object "co" and app "sca". With coldate descending, CR-2
        // (February) comes before CR-1 (January).
        expect(scenario("{\"colobj\": \"co\", \"appnum\": \"sca\"}", "[]"),
                "filter colobj = 'co'; appnum = 'sca'", "order coldate desc", "rows 2",
                "row {\"id\":2,\"billno\":\"CR-2\"}");
    }

    @Test
    void orgFilterOffersAccountingOrgsAndLimitsF7() {
        // The org column offers Org A and Org B with the param value 200 as default. No rows match
        // because every report belongs to org 100. The org lookup still lists both organisations.
        expect(scenario("{\"org\": 200}", "[[\"f7\", \"org.id\", \"bos_org\"]]"),
                "column org.id [100 Org A, 200 Org B] default 200", "rows 0", "f7 rows [100, 200]");
    }

    @Test
    void openedReportTakesListName() {
        // The opened report's caption is the list form's name "Reports", with empty params.
        expect(scenario("{}", "[[\"open\", 3]]"), "open cad_colreport {} caption Reports");
    }
}
