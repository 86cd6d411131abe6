/*
 * Tests PlanResourceRateEdit on the cad_resourcplanrate bill: defaults taken from list params, the
 * effect of org and account changes, lookup filters, header unlocking on new, and import marking.
 * NEW is opened with the list's param keys. PLAIN is opened on org 200 without params. ACCOUNT20
 * adds a second standard-cost account for org 100 with its own currency.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.bill;
import static kd.macc.cad.formplugin.resourcerate.RateData.q;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import org.junit.jupiter.api.Test;

class PlanResourceRateEditTest {
    /**
     * The references and lookup controls shared by both bills.
     */
    private static final String FORM = "'refs': {'org': 'bos_org', 'costaccount': 'cal_bd_costaccount', 'costcenter': 'bos_costcenter', 'manuorg': 'bos_org'},"
            + " 'controls': {'costcenter': 'BasedataEdit', 'costaccount': 'BasedataEdit', 'manuorg': 'BasedataEdit', 'expenseitem': 'BasedataEdit'}";
    /**
     * The param keys accountorgId, costCenterId and costaccountId differ from the field names they
     * fill.
     */
    private static final String NEW = bill("cad_resourcplanrate", "PlanResourceRateEdit", FORM + ", 'status': 'ADDNEW',"
            + " 'params': {'accountorgId': '100', 'costCenterId': '40', 'costaccountId': '10', 'manuorg': '300'}, 'values': {'id': 0}");
    /** A new bill opened without list values, on org 200 (account 20). */
    private static final String PLAIN = bill("cad_resourcplanrate", "PlanResourceRateEdit", FORM + ", 'status': 'ADDNEW',"
            + " 'values': {'id': 0, 'org': {'id': 200}}");
    /**
     * Account 20 belongs to org 100, has standard cost enabled, and takes currency 2 from its
     * policy.
     */
    private static final String ACCOUNT20 = q(", 'cal_bd_costaccount': [{'id': 20, 'number': 'CA2', 'name': 'Book B', 'calorg': {'id': 100},"
            + " 'enable': true, 'enablestandardcost': true, 'calpolicy': {'currency': {'id': 2}}}]");

    @Test
    void newBillTakesTheListsValuesAndTheFactoryOnlyWhenMultiFactory() {
        // In the single-factory case manuorg is hidden and org and account are locked. Currency 1
        // follows account 10, and the list's manuorg 300 is dropped.
        expect(scenario(base(), NEW, "[['print']]"), "visible manuorg = false", "enable org = false", "enable costaccount = false",
                "data {\"id\":0,\"org\":100,\"costaccount\":10,\"currency\":1,\"costcenter\":40,\"appnum\":\"sca\"}");
        // In the base(true, "1", "0") case manuorg is shown and filled with 300.
        expect(scenario(base(true, "1", "0"), NEW, "[['print']]"), "visible manuorg = true",
                "data {\"id\":0,\"org\":100,\"costaccount\":10,\"currency\":1,\"costcenter\":40,\"appnum\":\"sca\",\"manuorg\":300}");
    }

    @Test
    void orgTakesItsOnlyStandardAccountAndAccountItsCurrency() {
        // Setting org 100 fills its one standard account 10 and that account's currency 1, and
        // leaves manuorg disabled.
        expect(scenario(base(), PLAIN, "[['set', 'org', 100], ['print']]"), "data {\"id\":0,\"org\":100,\"appnum\":\"sca\","
                + "\"costaccount\":10,\"currency\":1}", "enable manuorg = false");
        // Choosing account 20 switches the currency to 2, taken from that account.
        expect(scenario(base() + ACCOUNT20, PLAIN, "[['set', 'org', 100], ['set', 'costaccount', 20], ['print']]"),
                "data {\"id\":0,\"org\":100,\"appnum\":\"sca\",\"costaccount\":20,\"currency\":2}");
    }

    @Test
    void lookupsFollowTheOrg() {
        // Cost centers follow org 100, accounts are limited to 10, factories to 300, and expense
        // items to leaf items.
        expect(scenario(base(true, "1", "0"), NEW, "[['f7', 'costcenter'], ['f7', 'costaccount'], ['f7', 'manuorg'], ['f7', 'expenseitem']]"),
                "f7 costcenter filter accountorg = 100", "f7 costaccount filter id in (10)", "f7 manuorg filter id in (300)",
                "f7 expenseitem filter isleaf = true");
        // Once the org is cleared, the cost center filter id = -1 matches nothing and the factory
        // lookup is cancelled with a tip.
        expect(scenario(base(), PLAIN, "[['set', 'org', null], ['f7', 'costcenter'], ['f7', 'manuorg']]"), "f7 costcenter filter id = -1",
                "tip: 请先选择核算组织。", "cancelled f7 manuorg");
    }

    @Test
    void newAndCopyUnlockTheHeader() {
        // The new operation re-enables six header fields.
        expect(scenario(base(), NEW, "[['op', 'new']]"), "enable costaccount = true", "enable manuorg = true", "enable period = true",
                "enable costcenter = true", "enable expenseitem = true", "enable currency = true");
    }

    @Test
    void importedRowsAreMarkedImported() {
        // Imported rows get sourcetype IMP and appnum sca.
        expect(scenario(base(), NEW, "[['import', {'billno': 'R1'}]]"), "import accepted {\"billno\":\"R1\",\"sourcetype\":\"IMP\",\"appnum\":\"sca\"}");
    }
}
