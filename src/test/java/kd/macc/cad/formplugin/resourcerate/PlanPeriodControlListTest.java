/*
 * Checks PlanPeriodControlList on the cad_planperiod list with org.id and costaccount.name filter
 * columns. The tests cover the default org and account, what search writes to the page cache, the
 * account lookup, and opening a new bill. Scenarios given a leading context string set the user's
 * current org and permitted orgs; the others use the default context.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.list;
import static kd.macc.cad.formplugin.resourcerate.RateData.q;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import org.junit.jupiter.api.Test;

class PlanPeriodControlListTest {
    private static final String LIST = list("cad_planperiod", "PlanPeriodControlList", "['org.id', 'costaccount.name']");

    @Test
    void filtersDefaultToTheUsersAccountingOrgAndItsMainAccount() {
        // Org 100 with its account 10 is the default, and both ids are stored under the cache keys
        // org and costaccount.
        expect(scenario(base(), LIST, "[['cache', 'org'], ['cache', 'costaccount']]"), "column org.id [100 Org A, 200 Org B] default 100",
                "column costaccount.name [10 Book A] default 10", "cache org = 100", "cache costaccount = 10");
        // The user's org 300 is not among the listed orgs, so the default falls back to 100. With
        // org 200 the list is reordered so 200 comes first and is the default.
        expect(scenario("{'user': 1, 'org': 300}", base(), LIST, "[]"), "column org.id [100 Org A, 200 Org B] default 100");
        expect(scenario("{'user': 1, 'org': 200}", base(), LIST, "[]"), "column org.id [200 Org B, 100 Org A] default 200");
    }

    @Test
    void searchingAnotherOrgDropsTheOldAccount() {
        // Switching the search to org 200 empties the cached account, and the filter keeps only
        // the org condition, although account 10 was also searched.
        expect(scenario(base(), LIST, "[['search', {'org.id': '200', 'costaccount.id': '10'}], ['cache', 'org'], ['cache', 'costaccount']]"),
                "cache org = 200", "cache costaccount = ", "filter org.id = '200'");
        // A list opened as a lookup still caches the searched org.
        expect(scenario(base(), LIST.replace("\"filters\"", "\"lookup\": true, \"filters\""), "[['search', {'org.id': '200'}], ['cache', 'org']]"),
                "cache org = 200");
        // Searched cost centers 40 and 41 are cached as a JSON array under multiselectcostcenters,
        // after accountorgId was put into the cache.
        expect(scenario(base(), LIST, "[['putcache', 'accountorgId', '100'], ['search', {'org.id': '100', 'costcenter.id': ['40', '41']}],"
                + " ['cache', 'multiselectcostcenters']]"), "cache multiselectcostcenters = [40,41]");
    }

    @Test
    void accountLookupShowsTheOrgsEnabledAccounts() {
        expect(scenario(base(), LIST, "[['f7', 'costaccount.id', 'cal_bd_costaccount']]"), "f7 costaccount.id filter id in (10)", "f7 rows [10]");
        // In sca the lookup offers the accounts the combo shows: those enabled in sca_startstdcost, started or not.
        String twoBooks = base().replace("\"cal_bd_costaccount\": [", q("'cal_bd_costaccount': [{'id': 11, 'number': 'CA2', 'name': 'Book B',"
                + " 'calorg': {'id': 100}, 'enable': true}, ")).replace("\"isinit\": true}", q("'isinit': true}, {'costaccount': {'id': 11}, 'isenabled': true}"));
        // Account 11 of org 100 is enabled in sca_startstdcost but has no isinit flag. It still
        // joins both the combo and the lookup filter, and the lookup rows list 11 before 10.
        expect(scenario(twoBooks, LIST, "[['f7', 'costaccount.id', 'cal_bd_costaccount']]"), "column costaccount.name [10 Book A, 11 Book B] default 10",
                "f7 costaccount.id filter id in (10,11)", "f7 rows [11, 10]");
    }

    @Test
    void newNeedsOrgAndAccountAndPassesThem() {
        // New passes the current org and account ids as strings.
        expect(scenario(base(), LIST, "[['op', 'new']]"), "open cad_planperiod {\"org\":\"100\",\"costaccount\":\"10\"}");
        // With no permitted orgs, new is cancelled with a tip.
        expect(scenario("{'user': 1, 'org': 100, 'permOrgs': []}", base(), LIST, "[['op', 'new']]"), "tip: 请先选择核算组织。", "cancelled new");
    }
}
