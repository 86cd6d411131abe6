/*
 * Tests the list plug-in of manufacturing fee bills by building JSON scenarios and checking the
 * output lines each run is expected to print. fees takes FeeAllocData's base data, patches it with
 * string replacements, appends the FEES bills and vouchers plus any extra data, and wraps all of
 * it with a list form and the test's steps. Each test then drives lookups, searches, operations,
 * row selections, closed dialogs and answers. The replacements match exact text in base, and
 * String.replace returns the text unchanged when nothing matches, so a change to base can silently
 * drop a patch.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.PKG;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.base;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.bill;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.has;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class MfgfeeBillListPluginTest {
    /**
     * Bill 500 (mold C, center 40, period 3) names vouchers 11 and 12 joined by @ and carries
     * account 5 and collection config 77; bill 501 (mold A, center 42, period 3) comes from AP_FI
     * bill 7; bill 502 (mold A, center 42, period 2) has no source. Voucher 11 has an entry for
     * center 40, item 90, amount 30 and one for center 42 with no expense item.
     */
    private static final String FEES = ", \"cad_mfgfeebill\": [" + fee(500, "C", 40, 3, ", \"srcbillid\": \"11@12\", \"srcbilltype\": \"VOUCHER\","
            + " \"account\": {\"id\": 5}, \"collconfig\": {\"id\": 77}") + "," + fee(501, "A", 42, 3, ", \"srcbillid\": \"7\", \"srcbilltype\": \"AP_FI\"") + ","
            + fee(502, "A", 42, 2, "") + "], \"gl_voucher\": [{\"id\": 11, \"billno\": \"V11\", \"org\": {\"id\": 100}, \"period\": {\"id\": 202603},"
            + " \"billstatus\": \"C\", \"entries\": [{\"costcenter\": {\"id\": 40}, \"expenseitem\": {\"id\": 90}, \"amount\": 30},"
            + " {\"costcenter\": {\"id\": 42}, \"amount\": 5}]}, {\"id\": 12, \"billno\": \"V12\"}], \"bd_periodtype\": [{\"id\": 1}]";

    /**
     * period must be a single digit, because both the period id and the book-date month are formed
     * by appending it; the book-date day is 1 followed by id % 10, so bill 500 gets day 10 and
     * bill 502 day 12. A non-empty more must start with a comma, since it is spliced in after
     * appnum.
     */
    private static String fee(long id, String mold, long center, int period, String more) {
        return "{\"id\": " + id + ", \"billno\": \"FB" + id + "\", \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"period\": {\"id\": 20260"
                + period + "}, \"allocmold\": \"" + mold + "\", \"costcenter\": {\"id\": " + center + "}, \"bookdate\": \"2026-0" + period + "-1"
                + (id % 10) + "\", \"billstatus\": \"C\", \"appnum\": \"sca\"" + more + "}";
    }

    private static String fees(boolean multiFactory, String context, String data, String params, String steps) {
        // Gives the account period type 1 as its calculation policy, which shows up as
        // period.periodtype = 1 in the default filter, and adds status C to enabled entries.
        String accounts = base(multiFactory).replace("\"startperiod\": {\"id\": 202602}", "\"startperiod\": {\"id\": 202602},"
                + " \"calpolicy\": {\"periodtype\": {\"id\": 1}}").replace("\"enable\": true}", "\"enable\": true, \"status\": \"C\"}");
        // Adds center mapping 6, which ties factory 301 to center 42, and an org relation from org
        // 100 to factory 301, so factory lookups can offer both 300 and 301.
        accounts = accounts.replace("{\"costcenter\": {\"id\": 41}}]}]", "{\"costcenter\": {\"id\": 41}}]}, {\"id\": 6, \"org\": {\"id\": 100},"
                + " \"manuorg\": {\"id\": 301}, \"billstatus\": \"C\", \"entryentity\": [{\"costcenter\": {\"id\": 42}}]}]")
                .replace("\"tofunction\": \"04\"}", "\"tofunction\": \"04\"}, {\"id\": 9902, \"fromorg\": {\"id\": 100}, \"fromfunction\": \"10\","
                        + " \"toorg\": {\"id\": 301}, \"tofunction\": \"04\"}");
        return scenario(context, accounts + FEES + data, "{\"id\": \"cad_mfgfeebill\", \"kind\": \"list\", \"app\": \"sca\", \"plugins\": [\"" + PKG
                + "MfgfeeBillListPlugin\"], \"filters\": [\"org.id\", \"costaccount.name\", \"costcenter.name\", \"manuorg.name\", \"period.name\"],"
                + " \"columns\": [\"billno\", \"srcbillnum\", \"productgroup.name\", \"lot\"], \"controls\": {\"billlistap\": \"BillList\"},"
                + " \"params\": " + params + "}", steps);
    }

    /** The scenario with a second started cost account, 11. */
    private static String twoAccounts(String scenario) {
        return scenario.replace("{\"costaccount\": {\"id\": 10}, \"isenabled\": true}]}]",
                "{\"costaccount\": {\"id\": 10}, \"isenabled\": true}, {\"costaccount\": {\"id\": 11}, \"isenabled\": true}]}]");
    }

    /**
     * Single-factory case: user 1 in org 100, no extra data and empty form params.
     */
    private static String fees(String steps) {
        return fees(false, "{\"user\": 1, \"org\": 100}", "", "{}", steps);
    }

    @Test
    void filterPanelFollowsOrgAccountAndProductionOrg() {
        // After the search switches to org 200, center 42 drops out of the center column, the list
        // filter gets id in -1, and the factory lookup is left with an empty id set.
        expect(fees(true, "{\"user\": 1, \"org\": 100}", "", "{}", "[[\"f7\", \"costcenter.id\", \"bos_costcenter\"], [\"f7\", \"period.id\", \"bd_period\"],"
                        + " [\"f7\", \"costaccount.id\"], [\"f7\", \"manuorg.id\"], [\"search\", {\"org.id\": \"100\", \"manuorg.id\": [\"300\"]}, \"manuorg.id\"],"
                        + " [\"search\", {\"org.id\": \"200\", \"costaccount.id\": \"10\", \"period.id\": \"202603\"}, \"org.id\"], [\"f7\", \"manuorg.id\"]]"),
                "column org.id [100 Org A, 200 Org B] default 100", "column costcenter.name [40 Workshop, 41 Repair, 42 Office] default null",
                "column manuorg.name [300 Factory 1, 301 Factory 2] default null", "column period.name [202603 2026-03, 202602 2026-02] default 202603",
                "f7 costcenter.id filter accountorg = 100 AND enable = '1'", "f7 rows [202602, 202603]", "f7 costaccount.id filter id in (10)",
                "f7 manuorg.id filter id in (300,301)", "column costcenter.name [40 Workshop, 41 Repair] default null", "filter org.id = '200'; id in -1",
                "f7 manuorg.id filter id in ()");
    }

    @Test
    void rowsOfTheAccountsPeriodTypeWithVoucherNumbers() {
        // Row 500's source ids 11@12 are looked up as vouchers, which is why its cell shows
        // V11,V12.
        expect(fees("[]"), "fixed billno = true", "columns [billno, srcbillnum]",
                "filter org.id = '100'; costaccount.id = '10'; period.id = '202603'; period.periodtype = 1", "order bookdate desc,billno desc",
                "row {\"id\":500,\"billno\":\"FB500\"}", "cell srcbillnum[1] = V11,V12");
        // Under multi-factory the filter also limits manuorg to the mapped factories 300 and 301,
        // plus 0.
        expect(fees(true, "{\"user\": 1, \"org\": 100}", "", "{}", "[]"),
                "filter org.id = '100'; costaccount.id = '10'; period.id = '202603'; period.periodtype = 1; manuorg in (300,301,0)");
    }

    @Test
    void newBillGetsTheListsOrgAndAccount() {
        // The org param selects org 100, and the new bill is opened with that org and its account
        // 10.
        expect(fees(false, "{\"user\": 1, \"org\": 100}", "", "{\"org\": \"100\"}", "[[\"op\", \"new\"]]"),
                "open cad_mfgfeebill {\"accountorgId\":\"100\",\"costaccountId\":\"10\"}");
        // When only org 200 is permitted and there is no org param, a tip is shown and the new
        // bill is cancelled instead of opened.
        expect(fees(false, "{\"user\": 1, \"org\": 200, \"permOrgs\": [200]}", "", "{}", "[[\"op\", \"new\"]]"), "tip: 请填写“成本账簿”。", "cancelled new");
    }

    @Test
    void systemImportMakesBillsFromVouchersAndOffersTheReport() {
        // The center 40 voucher entry becomes a saved mold C bill with item 90, total 30 and
        // source number V11; one entry fails, which raises the confirm, and the answer Yes opens
        // the report.
        has(expect(fees("[[\"op\", \"sysimport\"], [\"close\", \"importResult\"], [\"answer\", \"Yes\"]]"),
                        "confirm(showReport): 1条凭证分录引入失败，是否查看引入报告？", "open cad_mfgfee_report {}"),
                "saved cad_mfgfeebill", "\"costcenter\":40,\"allocmold\":\"C\",\"expenseitem\":90", "\"totalamount\":\"30\"", "\"srcbillnum\":\"V11\"");
        // A cache entry keyed by account id 10 followed by mfgFeeImport marks that account's
        // import as running, so the import stops with an error.
        expect(fees(false, "{\"user\": 1, \"org\": 100, \"cache\": {\"10mfgFeeImport\": \"x\"}}", "", "{}", "[[\"op\", \"sysimport\"]]"),
                "error: 当前成本账簿正在执行相同的操作，请稍后再试。");
        List<String> twoEntries = expect(twoAccounts(fees("[[\"op\", \"sysimport\"]]")));
        assertEquals(1, twoEntries.stream().filter(l -> l.startsWith("open cad_commonprogress")).count());
        // account 11 is locked by another import: the lock already taken on account 10 is released
        expect(twoAccounts(fees(false, "{\"user\": 1, \"org\": 100, \"cache\": {\"11mfgFeeImport\": \"x\"}}", "", "{}", "[[\"op\", \"sysimport\"],"
                + " [\"call\", \"kd.macc.cad.common.helper.SimpleMutexHelper\", \"mfgCheckAndRequireXMutex\", \"mfgFeeImport\", 10]]")),
                "error: 当前成本账簿正在执行相同的操作，请稍后再试。", "result \"\"");
    }

    @Test
    void deletingBillsUsedByAllocationsNeedsConfirmation() {
        // Allocation bill 720 lists fee bill 501 as a source, which is why FB501 is the only bill
        // named in the confirmation.
        String used = ", \"cad_nonprodalloc\": [" + bill(720, "N1", 3, "B", ", \"srcbillentry\": [{\"srcbill\": 501, \"type\": \"A\"}]") + "]";
        expect(fees(false, "{\"user\": 1, \"org\": 100}", used, "{}", "[[\"select\", [500, 501]], [\"op\", \"delete\"], [\"answer\", \"Yes\"]]"),
                "confirm(delete): 归集单FB501已经生成了分配单，删除需要重新进行费用分配，确认删除？", "cancelled delete", "deleted cad_mfgfeebill [500, 501]");
        // Bill 502 is in period 2, behind the list's current period 3, so it cannot be deleted.
        expect(fees("[[\"select\", [502]], [\"op\", \"delete\"]]"), "error: 不能删除非当前期的制造费用归集单。", "cancelled delete");
    }

    @Test
    void voucherLogOpensFilteredByTheSelection() {
        expect(fees("[[\"select\", [500]], [\"op\", \"voucherrtpup\"]]"), "open cad_mfgfeebilllogarithm {} filter {\"org\":100,\"costaccount\":10,"
                + "\"srcsys\":\"A\",\"isonlyshowdiff\":false,\"mulperiod\":202603,\"account\":[5]}");
    }

    @Test
    void searchUpOpensTheSourceLists() {
        // Bill 500 opens the voucher list on ids 11 and 12, bill 501 opens the payable list on id
        // 7, and bill 502 has no source number, so it only gets a tip.
        expect(fees("[[\"select\", [500, 501]], [\"op\", \"searchup\"], [\"select\", [502]], [\"op\", \"searchup\"]]"),
                "open null {\"showFilter\":false,\"showQuickFilter\":false,\"org\":\"\",\"booktype\":\"\"} list gl_voucher pks [11, 12]",
                "open null {\"showFilter\":false,\"showQuickFilter\":false} list ap_finapbill pks [7]", "tip: 选择的数据没有来源单据号。");
    }

    @Test
    void importLogsAndCollectionConfigs() {
        // Bill 502 has no collection config and gets the tip, while bill 500's config 77 leads to
        // a line naming cad_costcollectconfig.
        has(expect(fees("[[\"click\", \"colreport\"], [\"select\", [502]], [\"click\", \"searchconfig\"], [\"select\", [500]],"
                        + " [\"click\", \"searchconfig\"]]"), "open bos_list {\"appnum\":\"sca\",\"org\":\"100\"} list cad_mfgfee_report",
                "tip: The selected rows were not made by a collection configuration."), "cad_costcollectconfig");
    }
}
