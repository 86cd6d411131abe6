/*
 * Tests how the list of cost update differences picks its org and book filters and passes them to
 * a new bill. Each scenario gives orgs 100 and 200 one enabled book each and varies the orgs the
 * user may access. Searches change the filters, and opening a new bill shows which values are
 * carried over.
 */
package kd.macc.cad.formplugin.costestablished;

import static host.Scenario.ORGS;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CostUpdateDiffListTest {
    private static String scenario(String permOrgs, String steps) {
        // permOrgs is spliced in as raw JSON; book 11 belongs to org 100 and book 21 to org 200,
        // and each is enabled in its org's control entry.
        return "{\"context\": {\"user\": 1, \"org\": 100, \"permOrgs\": " + permOrgs + "}, \"data\": {" + ORGS + ","
                + "\"cal_bd_costaccount\": [{\"id\": 11, \"number\": \"B1\", \"name\": \"Book A1\", \"calorg\": {\"id\": 100}, \"enable\": true},"
                + "{\"id\": 21, \"number\": \"B3\", \"name\": \"Book B1\", \"calorg\": {\"id\": 200}, \"enable\": true}],"
                + "\"cal_sysctrlentity\": [{\"id\": 1, \"org\": {\"id\": 100}, \"entry\": [{\"costaccount\": {\"id\": 11}, \"isenabled\": true}]},"
                + "{\"id\": 2, \"org\": {\"id\": 200}, \"entry\": [{\"costaccount\": {\"id\": 21}, \"isenabled\": true}]}]},"
                + "\"form\": {\"id\": \"cad_costupdatediff\", \"kind\": \"list\", \"app\": \"sca\","
                + "\"plugins\": [\"kd.macc.cad.formplugin.costestablished.CostUpdateDiffList\"],"
                + "\"filters\": [\"org.id\", \"costaccountbook.id\"]}, \"steps\": " + steps + "}";
    }

    @Test
    void filterDefaultsToFirstOrgAndItsFirstBook() {
        // With two permitted orgs, the first, 100, is the default, and the book column lists only
        // that org's book 11.
        expect(scenario("[100, 200]", "[]"), "column org.id [100 Org A, 200 Org B] default [100]",
                "column costaccountbook.id [11 Book A1] default 11", "filter org.id = '100'; costaccountbook.id = '11'");
    }

    @Test
    void noAccountingOrgLeavesBothEmpty() {
        // Org 300 has no data here, so both columns are empty and the new bill opens without
        // parameters.
        expect(scenario("[300]", "[[\"open\", null]]"), "column org.id [] default null",
                "column costaccountbook.id [] default null", "open cad_costupdatediff {}");
    }

    @Test
    void orgSearchRefreshesBooksAndNewBillTakesFilter() {
        // The third element names the field that changed; choosing org 200 switches the book to
        // its book 21, which the new bill receives.
        expect(scenario("[100, 200]", "[[\"search\", {\"org.id\": [\"200\"]}, \"org.id\"], [\"open\", null]]"),
                "open cad_costupdatediff {\"org\":\"[\\\"200\\\"]\",\"costaccountbook\":\"21\"}");
    }

    @Test
    void bookSearchIsKeptForNewBill() {
        // When the book itself is searched, the first selected id, 12, is passed to the new bill
        // as given.
        expect(scenario("[100, 200]", "[[\"search\", {\"org.id\": [\"100\"], \"costaccountbook.id\": [\"12\", \"11\"]}, "
                + "\"costaccountbook.id\"], [\"open\", null]]"),
                "open cad_costupdatediff {\"org\":\"[\\\"100\\\"]\",\"costaccountbook\":\"12\"}");
    }
}
