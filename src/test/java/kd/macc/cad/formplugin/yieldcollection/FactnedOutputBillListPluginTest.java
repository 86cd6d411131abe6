/*
 * Drives the completed-output bill list plugin through scripted list sessions, reusing the org,
 * source and collection config fixtures of the planned output list test. The five-argument
 * scenario builds the fixture around two saved bills. The one-argument form fills in the aca app,
 * the sources and config 751 for the common case. Tests check home-page filters, guards on new and
 * import, internal import with its report prompt, search-up, quantity precision and the
 * app-dependent layout.
 */
package kd.macc.cad.formplugin.yieldcollection;

import static host.Scenario.expect;
import static host.Scenario.startsWith;

import java.util.List;

import org.junit.jupiter.api.Test;

class FactnedOutputBillListPluginTest {
    private static String scenario(String context, String data, String params, String app, String steps) {
        // The context fragment is appended after the org key, so it must begin with a comma. Each
        // data entry must end in a comma because the measure units follow it. Bill 5 has source
        // entry 9001, config 751 and two rows, while bill 6 has no source.
        return "{\"context\": {\"user\": 1, \"org\": 100" + context + "}, \"data\": {" + PlannedOutputBillListPluginTest.ORGS + data
                + "\"bd_measureunits\": [{\"id\": 70, \"number\": \"PCS\", \"precision\": 2}],"
                + "\"cad_factnedoutputbill\": [{\"id\": 5, \"billno\": \"FO-5\", \"org\": {\"id\": 100}, \"costcenter\": {\"id\": 500}, \"appnum\": \"" + app + "\","
                + " \"bookdate\": \"2026-03-05\", \"sourcebill\": 9001, \"srcbilltype\": \"pom_mftorder\", \"collconfig\": 751, \"baseunit\": {\"id\": 70},"
                + " \"entryentity\": [{\"id\": 51, \"qty\": 2.345}, {\"id\": 52, \"qty\": 0}]},"
                + " {\"id\": 6, \"billno\": \"FO-6\", \"org\": {\"id\": 100}, \"costcenter\": {\"id\": 500}, \"appnum\": \"" + app + "\", \"bookdate\": \"2026-03-06\"}]},"
                + "\"form\": {\"id\": \"cad_factnedoutputbill\", \"kind\": \"list\", \"app\": \"" + app + "\", \"params\": " + params + ","
                + "\"plugins\": [\"kd.macc.cad.formplugin.yieldcollection.FactnedOutputBillListPlugin\"], \"controls\": {\"billlistap\": \"BillList\"},"
                + "\"filters\": [\"org.name\", \"manuorg.name\", \"costcenter.name\"],"
                + "\"columns\": [\"billno\", \"entryentity.id\", \"completeqty\", \"stdprice\", \"costobject.weight\"]}, \"steps\": " + steps + "}";
    }

    private static String scenario(String steps) {
        return scenario("", PlannedOutputBillListPluginTest.SOURCES + PlannedOutputBillListPluginTest.config("cad_factnedoutputbill"), "{}", "aca", steps);
    }

    @Test
    void homePageFilterAndCostCenterCheck() {
        // From the home page, the incoming filter is narrowed to the app and one row is shown. A
        // search for cost center 501, which is not in the data, comes back as 500 and leaves the
        // cost center cache empty.
        expect(scenario("", PlannedOutputBillListPluginTest.SOURCES, "{\"source\": \"GardHomePlugin\", \"filter\": \"billno = 'FO-6'\", \"org\": 100, \"costcenter\": 500}",
                        "aca", "[[\"cache\", \"org\"], [\"search\", {\"org.id\": [\"100\"], \"costcenter.id\": [\"501\"]}], [\"cache\", \"costcenter\"]]"),
                "filter billno = 'FO-6'; appnum = 'aca'", "order bookdate desc,billno desc", "rows 1", "cache org = 100",
                "filter org.id = '100'; costcenter in (500); appnum = 'aca'", "cache costcenter = ");
    }

    @Test
    void newAndImportNeedOrgAndCostCenters() {
        // An empty permitted org list blocks both new and internal import. With orgs present but
        // no cost center data, import is blocked as well.
        expect(scenario(", \"permOrgs\": []", "", "{}", "aca", "[[\"click\", \"tblnew\"], [\"click\", \"innersysimport\"]]"),
                "tip: 核算组织为空，无法新增。", "cancelled tblnew", "tip: 不能内部系统导入，核算组织为空。", "cancelled innersysimport");
        expect(scenario("", "", "{}", "aca", "[[\"click\", \"importdata\"]]"), "tip: 没有可用的成本中心。", "cancelled importdata");
    }

    @Test
    void importFromInternalSystemOffersTheReport() {
        // Only order entry 9002 is saved as a new bill with completetype INNER, since entry 9001
        // is already the source of bill 5. Closing the result and answering Yes opens the report.
        List<String> lines = expect(scenario("[[\"click\", \"innersysimportaca\"], [\"close\", \"importResult\"], [\"answer\", \"Yes\"]]"),
                "saved cad_factnedoutputbill 900000003 {\"org\":100,\"costcenter\":500,\"material\":800,\"appnum\":\"aca\",\"srcbilltype\":\"pom_mftorder\","
                        + "\"collconfig\":751,\"billno\":\"MO-1-9002\",\"completetype\":\"INNER\",\"sourcebill\":9002,\"billstatus\":\"C\",\"id\":900000003}",
                "confirm(showReport): 1 bills collected. View the collection report?", "open cad_colreport {\"id\":\"900000004\"} caption 完工产量归集报告");
        // Only the start of the progress page line is checked.
        startsWith(lines, "open cad_commonprogress {\"progressId\":");
        // With the permission id in deniedPerms, the cover import reports a missing add right.
        // With the scheme switch on in cad_bgparam and no config rows, no scheme is offered.
        expect(scenario(", \"deniedPerms\": [\"47156aff000000ac\"]", PlannedOutputBillListPluginTest.SOURCES, "{}", "aca", "[[\"click\", \"innersysimportcoveraca\"]]"),
                "error: 无“完工产量归集”的“新增”权限，请联系管理员。");
        expect(scenario("", PlannedOutputBillListPluginTest.SOURCES + "\"cad_bgparam\": [{\"key\": \"isStartCollConfigScheme\", \"value\": \"1\"}],", "{}", "aca",
                "[[\"click\", \"innersysimport\"]]"), "tip: 没有可用的完工产量归集方案。");
    }

    @Test
    void searchUpReportAndConfig() {
        // With nothing selected, search-up gives a tip. For bill 5 it opens the manufacturing
        // order, then config 751 opens, then the report list filtered by app, org and colobj
        // factnedout.
        expect(scenario("[[\"click\", \"searchup\"], [\"select\", [6]], [\"click\", \"searchup\"], [\"select\", [5]], [\"click\", \"searchup\"],"
                        + " [\"click\", \"searchconfig\"], [\"click\", \"colreport\"]]"),
                "tip: 请选择需要上查的完工产量归集单据。", "open pom_mftorder {}", "open cad_costcollectconfig {}",
                "open bos_list {\"appnum\":\"aca\",\"org\":\"100\",\"colobj\":\"factnedout\"} caption 完工产量归集报告 list cad_colreport");
    }

    @Test
    void quantitiesShowInTheUnitPrecision() {
        // Unit 70 has precision 2, so the row quantity 2.345 is shown as 2.35.
        expect(scenario("[]"), "row {\"id\":5,\"billno\":\"FO-5\",\"entryentity.id\":51}", "cell qty[1] = 2.35");
    }

    @Test
    void layoutFollowsTheAppAndBillsGetTheChoice() {
        // In aca with totals hidden, import/export and new are hidden, and the completeqty and
        // stdprice columns drop out. New opens the bill with the searched org and cost center
        // passed as strings. In sca, the costobject.weight column drops out instead.
        expect(scenario("", PlannedOutputBillListPluginTest.SOURCES, "{\"isShowTotalData\": false}", "aca",
                        "[[\"search\", {\"org.id\": [\"100\"], \"costcenter.id\": [\"500\"]}], [\"op\", \"new\"]]"),
                "visible importdata,importdetails,exportdata_expt,exportdata = false", "visible tblnew = false", "fixed billno = true",
                "columns [billno, entryentity.id, costobject.weight]", "open cad_factnedoutputbill {\"org\":\"100\",\"costcenter\":\"500\"}");
        expect(scenario("", PlannedOutputBillListPluginTest.SOURCES, "{}", "sca", "[]"), "visible importexport_userset = false",
                "visible tblnew,baritemap,importdata,importdetails = false", "columns [billno, entryentity.id, completeqty, stdprice]");
    }
}
