/*
 * Drives the planned output bill list plugin through scripted list sessions, and holds the fixture
 * pieces that the completed-output list test reuses: ORGS, SOURCES and config. scenario(context,
 * data, params, steps) adds cost account 10 with current period 40 and two saved bills. The
 * one-argument form supplies every piece for the aca app. Tests cover home-page filters, guards on
 * new and import, internal import with its report prompt, booking-date change and the delete check
 * it leads to, search-up, and the app-dependent layout.
 */
package kd.macc.cad.formplugin.yieldcollection;

import static host.Scenario.expect;
import static host.Scenario.startsWith;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlannedOutputBillListPluginTest {
    /**
     * Orgs 100 and 200 carry function 10 and org 300 carries function 05. A list with only org 300
     * leaves the accounting org empty, as newAndImportNeedOrgAndCostCenters shows.
     */
    static final String ORGS = "\"bos_org\": [{\"id\": 100, \"number\": \"A01\", \"name\": \"Org A\", \"functions\": [\"10\"]},"
            + " {\"id\": 200, \"number\": \"A02\", \"name\": \"Org B\", \"functions\": [\"10\"]}, {\"id\": 300, \"number\": \"F01\", \"name\": \"Factory 1\", \"functions\": [\"05\"]}],";
    /**
     * Holds cost center 500 of org 100 and its cost object rule 700 on dimension 1001. It also
     * holds manufacturing order 900, whose two entries, 9001 and 9002, both point to center 500
     * and material 800.
     */
    static final String SOURCES = "\"bos_costcenter\": [{\"id\": 500, \"number\": \"CC01\", \"name\": \"Center 1\", \"accountorg\": {\"id\": 100}, \"orgduty\": 4, \"enable\": \"1\"}],"
            + "\"bd_material\": [{\"id\": 800, \"number\": \"M01\", \"name\": \"Gear\"}],"
            + "\"cad_costobjectrule\": [{\"id\": 700, \"accountorg\": {\"id\": 100}, \"costcenter\": {\"id\": 500}, \"biztype\": \"RO\", \"status\": \"C\", \"enable\": \"1\", \"costcalcdimension\": {\"id\": 1001}}],"
            + "\"pom_mftorder\": [{\"id\": 900, \"billno\": \"MO-1\", \"org\": {\"id\": 300}, \"treeentryentity\": [{\"id\": 9001, \"costcenter\": {\"id\": 500}, \"material\": {\"id\": 800}},"
            + " {\"id\": 9002, \"costcenter\": {\"id\": 500}, \"material\": {\"id\": 800}}]}],";

    /**
     * Collection config 751 for org 100 maps treeentryentity's cost center and material into the
     * given cost bill, on the same dimension 1001 as rule 700.
     */
    static String config(String bill) {
        return "\"cad_costcollectconfig\": [{\"id\": 751, \"org\": {\"id\": 100}, \"costbill\": \"" + bill + "\", \"sourcebill\": {\"id\": \"pom_mftorder\"},"
                + " \"sourceentry\": \"treeentryentity\", \"costcalcdimension\": {\"id\": 1001}, \"fieldmapentity\": [{\"costfield\": \"costcenter\","
                + " \"sourcefield\": \"treeentryentity.costcenter\"}, {\"costfield\": \"material\", \"sourcefield\": \"treeentryentity.material\"}]}],";
    }

    private static String scenario(String context, String data, String params, String steps) {
        // Period 40 is the current period of cost account 10 and covers March 2026. Bill 5 came
        // from entry 9001 with config 751. Bill 6 has source 1 and already has isbizdatemodify
        // set.
        return "{\"context\": {\"user\": 1, \"org\": 100" + context + "}, \"data\": {" + data
                + "\"cal_bd_costaccount\": [{\"id\": 10, \"calorg\": {\"id\": 100}, \"enable\": true}],"
                + "\"cal_sysctrlentity\": [{\"id\": 1, \"entry\": [{\"costaccount\": {\"id\": 10}, \"isenabled\": true, \"currentperiod\": {\"id\": 40}}]}],"
                + "\"bd_period\": [{\"id\": 40, \"periodyear\": 2026, \"periodnumber\": 3, \"begindate\": \"2026-03-01\", \"enddate\": \"2026-03-31\"}],"
                + "\"cad_plannedoutputbill\": [{\"id\": 5, \"billno\": \"PO-5\", \"accountorg\": {\"id\": 100}, \"costcenter\": {\"id\": 500}, \"appnum\": \"aca\", \"bizdate\": \"2026-03-05\","
                + " \"source\": \"3\", \"sourcebill\": 9001, \"srcbilltype\": \"pom_mftorder\", \"billstatus\": \"C\", \"collconfig\": 751},"
                + " {\"id\": 6, \"billno\": \"PO-6\", \"accountorg\": {\"id\": 100}, \"costcenter\": {\"id\": 500}, \"appnum\": \"aca\", \"bizdate\": \"2026-03-06\", \"source\": \"1\","
                + " \"billstatus\": \"C\", \"isbizdatemodify\": true}]},"
                + "\"form\": {\"id\": \"cad_plannedoutputbill\", \"kind\": \"list\", \"app\": \"aca\", \"params\": " + params + ","
                + "\"plugins\": [\"kd.macc.cad.formplugin.yieldcollection.PlannedOutputBillListPlugin\"], \"controls\": {\"billlistap\": \"BillList\"},"
                + "\"filters\": [\"accountorg.name\", \"manuorg.name\", \"costcenter.name\"], \"columns\": [\"billno\", \"wipqty\"]}, \"steps\": " + steps + "}";
    }

    private static String scenario(String steps) {
        return scenario("", ORGS + SOURCES + config("cad_plannedoutputbill"), "{}", steps);
    }

    @Test
    void homePageFilterAndCostCenterCheck() {
        // The home-page filter and cost center 500 preset the list. A search naming cost center
        // 501, which is absent from the data, is answered with center 500 and an empty cost center
        // cache.
        expect(scenario("", ORGS + SOURCES, "{\"source\": \"GardHomePlugin\", \"filter\": \"billno = 'PO-5'\", \"org\": 100, \"costcenter\": 500}",
                        "[[\"search\", {\"accountorg.id\": [\"100\"], \"costcenter.id\": [\"501\"]}], [\"cache\", \"costcenter\"]]"),
                "column costcenter.name [] default 500", "filter billno = 'PO-5'; appnum = 'aca'", "order bizdate desc,billno desc", "rows 1",
                "filter accountorg.id = '100'; costcenter in (500); appnum = 'aca'", "cache costcenter = ");
    }

    @Test
    void newAndImportNeedOrgAndCostCenters() {
        // Only a production org is present, so no accounting org is available, and new, import and
        // the new operation are each cancelled with a tip.
        String factoriesOnly = "\"bos_org\": [{\"id\": 300, \"number\": \"F01\", \"functions\": [\"05\"]}],";
        expect(scenario("", factoriesOnly, "{}", "[[\"click\", \"tblnew\"], [\"click\", \"manufacturebillbulking\"], [\"op\", \"new\"]]"),
                "tip: 核算组织为空，无法新增。", "cancelled tblnew", "tip: 核算组织为空，无法从内部系统导入。", "cancelled manufacturebillbulking",
                "tip: 核算组织为空时，不能新增。", "cancelled new");
        // Orgs without SOURCES give no cost center, which also blocks new.
        expect(scenario("", ORGS, "{}", "[[\"click\", \"tblnew\"]]"), "tip: 没有可用的成本中心。", "cancelled tblnew");
    }

    @Test
    void importFromInternalSystemOffersTheReport() {
        // Entry 9001 is already bill 5's source, so the saved bill comes from entry 9002 only,
        // with account org 100 and source 3. Closing the result and answering Yes opens the
        // report.
        List<String> lines = expect(scenario("[[\"click\", \"manufacturebillcover\"], [\"close\", \"importResult\"], [\"answer\", \"Yes\"]]"),
                "saved cad_plannedoutputbill 900000004 {\"org\":100,\"costcenter\":500,\"material\":800,\"appnum\":\"aca\",\"srcbilltype\":\"pom_mftorder\",\"collconfig\":751,"
                        + "\"accountorg\":100,\"billno\":\"MO-1-9002\",\"source\":\"3\",\"sourcebill\":9002,\"billstatus\":\"C\",\"id\":900000004}",
                "confirm(showReport): 1 bills collected. View the collection report?", "open cad_colreport {\"id\":\"900000005\"} caption 计划产量归集报告");
        startsWith(lines, "open cad_commonprogress {\"progressId\":");
        // Denying the listed permission id stops the import with an error naming the missing add
        // right.
        expect(scenario(", \"deniedPerms\": [\"47156aff000000ac\"]", ORGS + SOURCES, "{}", "[[\"click\", \"manufacturebillbulking\"]]"),
                "error: 无“计划产量归集”的“新增”权限，请联系管理员。");
        // With the scheme switch on but no config rows, no scheme is offered.
        expect(scenario("", ORGS + SOURCES + "\"cad_bgparam\": [{\"key\": \"isStartCollConfigScheme\", \"value\": \"1\"}],", "{}",
                "[[\"click\", \"manufacturebillbulking\"]]"), "tip: 没有可用的计划产量归集方案。");
        // Moving rule 700 to cost center 501 leaves center 500 with no cost object rule.
        expect(scenario("", ORGS + SOURCES.replace("\"costcenter\": {\"id\": 500}, \"biztype\"", "\"costcenter\": {\"id\": 501}, \"biztype\""), "{}",
                "[[\"click\", \"manufacturebillbulking\"]]"), "tip: 没有可用的成本核算对象规则。");
    }

    @Test
    void bookingDateChangeOpensTheDialogAndWritesTheDate() {
        // Closing the dialog with 2026-03-20 saves bill 5 with the new bizdate. The old date,
        // 2026-03-05, is kept in oldbizdate and isbizdatemodify is set.
        List<String> lines = expect(scenario("[[\"select\", [5]], [\"op\", \"bizdate_modify\"], [\"close\", \"bizDateModify\", \"2026-03-20\"]]"),
                "success: 修改记账日期成功。", "saved cad_plannedoutputbill 5 {\"id\":5,\"billno\":\"PO-5\",\"accountorg\":100,\"costcenter\":500,\"appnum\":\"aca\","
                        + "\"bizdate\":\"2026-03-20 00:00:00\",\"source\":\"3\",\"sourcebill\":9001,\"srcbilltype\":\"pom_mftorder\",\"billstatus\":\"C\",\"collconfig\":751,"
                        + "\"oldbizdate\":\"2026-03-05\",\"isbizdatemodify\":true}");
        startsWith(lines, "open cad_bizdatemodify {\"beginDate\":");
        // With nothing selected, the operation is cancelled with a message.
        expect(scenario("[[\"op\", \"bizdate_modify\"]]"), "message: Select the bills whose booking date is to change.", "cancelled bizdate_modify");
    }

    @Test
    void deletingBillsWithAChangedDateAsksFirst() {
        // Of bills 5 and 6, only bill 6 has isbizdatemodify, so the prompt names PO-6. The first
        // delete is cancelled, and answering Yes runs it again with option bizDateDelCherck set to
        // true.
        expect(scenario("[[\"select\", [5, 6]], [\"click\", \"tbldel\"], [\"answer\", \"Yes\"]]"),
                "confirm(bizDateDelCherck): 单据PO-6已修改记账日期。\r\n请确认是否继续删除。", "cancelled tbldel", "option delete {bizDateDelCherck=true}");
    }

    @Test
    void searchUpReportAndConfig() {
        // No selection and bill 6, which has source 1, each get a tip. Bill 5 opens its order,
        // then config 751 opens, then the report list filtered by app, org and colobj planout.
        expect(scenario("[[\"click\", \"searchup\"], [\"select\", [6]], [\"click\", \"searchup\"], [\"select\", [5]], [\"click\", \"searchup\"],"
                        + " [\"click\", \"searchconfig\"], [\"click\", \"colreport\"]]"),
                "tip: 请选择需要上查的计划产量归集单据。", "tip: 该单据不是来源内部系统引入，不能上查。", "open pom_mftorder {}", "open cad_costcollectconfig {}",
                "open bos_list {\"appnum\":\"aca\",\"org\":\"100\",\"colobj\":\"planout\"} caption 计划产量归集报告 list cad_colreport");
    }

    @Test
    void layoutAndBillParameters() {
        // In aca the wipqty column is dropped, and new opens the bill with the searched account
        // org and cost center passed as strings.
        expect(scenario("[[\"search\", {\"accountorg.id\": [\"100\"], \"costcenter.id\": [\"500\"]}], [\"op\", \"new\"]]"),
                "columns [billno]", "fixed billno = true", "open cad_plannedoutputbill {\"accountorg\":\"100\",\"costcenter\":\"500\"}");
        // Only the form's app key reads aca, since the bills use appnum, so the replace switches
        // just the list to sca. There wipqty stays, and the date, new and import items are hidden.
        expect(scenario("", ORGS + SOURCES, "{}", "[]").replace("\"app\": \"aca\"", "\"app\": \"sca\""),
                "visible tblbizdate,tblnew,importdata,importdetails = false", "columns [billno, wipqty]");
    }
}
