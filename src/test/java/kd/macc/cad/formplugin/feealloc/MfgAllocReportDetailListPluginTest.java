/*
 * Tests the allocation report list plug-in: how the org and cost account from the open parameters
 * become defaults, how plan schemes follow the chosen cost account, and how the first query adds
 * task and period conditions that later searches drop. Each test opens the list with params, runs
 * searches, and prints the filters and the column defaults.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.PKG;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.base;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.scenario;

import org.junit.jupiter.api.Test;

class MfgAllocReportDetailListPluginTest {
    /**
     * Reports 910 and 911 are tasks 3 and 4 for actual data. Plan schemes 31 and 32 belong to
     * account 10, and scheme 33 belongs to account 11.
     */
    private static final String DATA = ", \"cad_allocreport\": [{\"id\": 910, \"taskname\": \"3\", \"isplandata\": \"0\", \"appnum\": \"sca\","
            + " \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}}, {\"id\": 911, \"taskname\": \"4\", \"isplandata\": \"0\", \"appnum\": \"sca\","
            + " \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}}], \"cad_planscheme\": [{\"id\": 31, \"number\": \"P1\", \"name\": \"Plan 1\","
            + " \"costaccount\": {\"id\": 10}, \"enable\": true}, {\"id\": 32, \"number\": \"P2\", \"name\": \"Plan 2\", \"costaccount\": {\"id\": 10},"
            + " \"enable\": true}, {\"id\": 33, \"number\": \"P3\", \"name\": \"Plan 3\", \"costaccount\": {\"id\": 11}, \"enable\": true}]";

    private static String reports(String params, String steps) {
        // Adds cost account 11 to org 100 and enables it in the sysctrl entry, so the account
        // column offers both 10 and 11.
        String accounts = base(false).replace("\"ismainaccount\": true}]", "\"ismainaccount\": true}, {\"id\": 11, \"number\": \"CA02\","
                + " \"name\": \"Book B\", \"calorg\": {\"id\": 100}, \"enable\": true}]").replace("\"isenabled\": true}]}]",
                "\"isenabled\": true}, {\"costaccount\": {\"id\": 11}, \"isenabled\": true}]}]");
        // The list filters on org, account, period, plan scheme and starttime.
        return scenario(accounts + DATA, "{\"id\": \"cad_allocreport\", \"kind\": \"list\", \"app\": \"sca\", \"plugins\": [\"" + PKG
                + "MfgAllocReportDetailListPlugin\"], \"params\": " + params + ", \"filters\": [\"org.id\", \"costaccount.id\", \"period.id\","
                + " \"planscheme.id\", \"starttime\"], \"columns\": [\"billno\", \"planscheme.name\", \"starttime\"]}", steps);
    }

    @Test
    void openedFromAnAllocationListDefaultsToItsOrgAndAccount() {
        // accountId 11 becomes the default on opening. The first search asks for account 10, yet
        // its filter uses 11 and taskname 3 from the params. The next search, which gives only the
        // org, shows default 10.
        expect(reports("{\"orgId\": \"100\", \"accountId\": \"11\", \"taskname\": \"3\"}", "[[\"search\", {\"org.id\": \"100\","
                        + " \"costaccount.id\": \"10\"}], [\"search\", {\"org.id\": \"100\"}]]"),
                "column costaccount.id [10 Book A, 11 Book B] default 11", "filter org.id = '100'; costaccount.id = '11'; isplandata = 0;"
                        + " taskname = '3'; appnum = 'sca'", "column costaccount.id [10 Book A, 11 Book B] default 10");
    }

    @Test
    void planSchemesFollowTheCostAccount() {
        // For plan data on account 11, only scheme 33 is offered, and it is chosen.
        expect(reports("{\"orgId\": \"100\", \"accountId\": \"11\", \"isplandata\": \"true\"}", "[]"), "column planscheme.id [33 Plan 3] default 33");
        // The planscheme param 32 becomes the default among account 10's schemes, and the F7 shows
        // rows 31 and 32. A search on account 11 switches the schemes to 33, and the last filter
        // uses taskname in 5, 6 and 7 with no period or plan scheme condition.
        expect(reports("{\"orgId\": \"100\", \"accountId\": \"10\", \"isplandata\": \"true\", \"planscheme\": \"32\"}",
                        "[[\"f7\", \"planscheme.id\", \"cad_planscheme\"], [\"search\", {\"org.id\": \"100\", \"costaccount.id\": \"11\","
                                + " \"planscheme.id\": \"32\", \"period.id\": \"202603\"}], [\"search\", {\"org.id\": \"100\"}]]"),
                "column planscheme.id [31 Plan 1, 32 Plan 2] default 32", "f7 rows [31, 32]", "column planscheme.id [33 Plan 3] default 33",
                "filter org.id = '100'; costaccount.id = '11'; taskname in ('5','6','7'); isplandata = 1; appnum = 'sca'");
    }

    @Test
    void listShowsReportsOfTheTaskOnTheFirstQueryOnly() {
        // The query on opening carries period 202603 and taskname 3. The search after it drops
        // both conditions and returns both reports.
        expect(reports("{\"orgId\": \"100\", \"accountId\": \"10\", \"taskname\": \"3\"}", "[[\"search\", {\"org.id\": \"100\", \"costaccount.id\": \"10\"}]]"),
                "filter org.id = '100'; costaccount.id = '10'; period.id = '202603'; isplandata = 0; taskname = '3'; appnum = 'sca'",
                "filter org.id = '100'; costaccount.id = '10'; isplandata = 0; appnum = 'sca'", "rows 2");
        // With no org or account params, plan task 9 takes account 10 and scheme 31 on the first
        // query and adds taskname = 9. The later search keeps taskname = 9 but drops the rest.
        expect(reports("{\"isplandata\": \"true\", \"taskname\": \"9\"}", "[[\"search\", {\"org.id\": \"100\"}]]"),
                "filter org.id = '100'; costaccount.id = '10'; period.id = '202603'; planscheme.id = '31'; taskname = 9; isplandata = 1;"
                        + " taskname = '9'; appnum = 'sca'", "filter org.id = '100'; taskname = 9; isplandata = 1; appnum = 'sca'");
        // For plan task 6 the later search uses taskname in 5, 6 and 7.
        expect(reports("{\"isplandata\": \"true\", \"taskname\": \"6\"}", "[[\"search\", {\"org.id\": \"100\"}]]"),
                "filter org.id = '100'; taskname in ('5','6','7'); isplandata = 1; appnum = 'sca'");
    }

    @Test
    void captionsAndPlanColumnsFollowTheTask() {
        // Task 9 changes the starttime caption in both filter and column and leaves
        // planscheme.name out of the columns. Opening report 910 passes org as a JSON array
        // string, along with account 10 and task 9.
        expect(reports("{\"taskname\": \"9\"}", "[[\"open\", 910]]"), "filter caption starttime = 计算时间", "column caption starttime = 计算时间",
                "columns [billno, starttime]", "open cad_allocreport {\"org\":\"[\\\"100\\\"]\",\"costaccount\":\"10\",\"taskname\":\"9\"}");
    }
}
