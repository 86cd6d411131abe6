/*
 * Exercises the basic-production allocation list plugin: list filtering, importing fee bills into
 * allocation bills, unconfirm, voucher generation, allocation and the allocation report. basic()
 * opens the cad_basicalloc list for app sca and runs the given steps against the data. FEE and STD
 * supply one audited fee bill and the allocation standard of cost center 40, which the import
 * reads. Several import checks run importcollc twice in one scenario and expect the blocking
 * message.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.base;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.bill;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.has;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.list;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.scenario;

import org.junit.jupiter.api.Test;

class MfgBasicAllocListPluginTest {
    /**
     * One audited fee bill (billstatus C) for cost center 40 and expense item 90, with a 400
     * total. The import turns it into one basic allocation bill.
     */
    static final String FEE = "\"cad_mfgfeebill\": [{\"id\": 500, \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"period\": {\"id\": 202603},"
            + " \"appnum\": \"sca\", \"allocmold\": \"C\", \"billstatus\": \"C\", \"costcenter\": {\"id\": 40}, \"expenseitem\": {\"id\": 90}, \"totalamount\": 400}]";
    /**
     * Allocation standard for cost center 40, with qty 3 on cost object 70 and qty 1 on 71. If the
     * fee bill's cost center has no standard, the import fails.
     */
    static final String STD = "\"cad_allocstd\": [{\"id\": 600, \"org\": {\"id\": 100}, \"costcenter\": {\"id\": 40},"
            + " \"entryentity\": [{\"costobject\": {\"id\": 70}, \"qty\": 3}, {\"costobject\": {\"id\": 71}, \"qty\": 1}]}]";

    /**
     * Asks for three columns, but only billno is shown, as listShowsBillsOfTheAppByPeriod asserts.
     */
    private static String basic(String data, String steps) {
        return scenario(base(false) + data, list("cad_basicalloc", "MfgBasicAllocListPlugin", "sca",
                "[\"billno\", \"productgroup.number\", \"productgroup.name\"]"), steps);
    }

    /**
     * The list is filtered to the context org 100, account 10, the current period and app sca. It
     * is ordered by period, newest first, then by bill number.
     */
    @Test
    void listShowsBillsOfTheAppByPeriod() {
        expect(basic("", "[]"), "columns [billno]", "filter org.id = '100'; costaccount.id = '10'; period.id = '202603'; appnum = 'sca'",
                "order period desc,billno asc");
    }

    @Test
    void importMakesBillsFromAuditedFeeBills() {
        // Adds draft fee bill 501 (billstatus A) for cost center 41. The success message counts
        // one bill, so only audited bill 500 is imported.
        String draft = FEE.replace("]", ", {\"id\": 501, \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"period\": {\"id\": 202603},"
                + " \"appnum\": \"sca\", \"allocmold\": \"C\", \"billstatus\": \"A\", \"costcenter\": {\"id\": 41}, \"totalamount\": 9}]");
        // The saved bill copies cost center 40, expense item 90 and the 400 total. It starts
        // unallocated (status A) and has one source entry pointing at fee bill 500.
        has(expect(basic(", " + draft + ", " + STD, "[[\"op\", \"importcollc\"], [\"close\", \"importResult\"]]"),
                "success: 成功生成1张单据，下游分配单需要重新引入。"), "saved cad_basicalloc", "\"costcenter\":40,\"expenseitem\":90",
                "\"amount\":\"400\",\"allocstatus\":\"A\"", "\"srcbillentry\":[{\"seq\":1,\"srcbill\":500,\"type\":\"A\"");
    }

    @Test
    void importStopsOnUnconfirmedAuxBillsStandardsVouchersAndConfirmedBills() {
        // Each blocked case runs importcollc twice; the expected line is the first condition that
        // stops it.
        String two = "[[\"op\", \"importcollc\"], [\"op\", \"importcollc\"]]";
        // An unconfirmed (status B) auxiliary-production bill stops the import.
        expect(basic(", " + FEE + ", " + STD + ", \"cad_auxprodalloc\": [" + bill(700, "X1", 3, "B", "") + "]", two),
                "tip: 对应的辅助生产分配单未全部确认，请处理。");
        // The standard is moved to cost center 41, so cost center 40 of fee bill 500 has none. The
        // import error names that cost center.
        expect(basic(", " + FEE + ", " + STD.replace("\"id\": 40", "\"id\": 41"), two),
                "message: 引入失败 引入 Error 成本中心“Workshop”未维护分配标准。");
        // With no standard at all the message is org-level rather than naming a cost center.
        expect(basic(", " + FEE, two), "message: 当前核算组织未维护分配标准。");
        // An existing bill that already has a voucher refuses re-import.
        expect(basic(", " + FEE + ", " + STD + ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "B", ", \"isvoucher\": true") + "]", two),
                "tip: 分配单已生成凭证，不允许重新导入，请删除凭证后再操作。");
        // A voucher on a downstream cost-center bill also refuses re-import, even though the bill
        // itself has none.
        expect(basic(", " + FEE + ", " + STD + ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "B", "") + "], \"cad_mfgfeeallocco\": ["
                        + bill(810, "C1", 3, "A", ", \"isvoucher\": true") + "]", two),
                "tip: 下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。");
        // An existing confirmed (C) bill must be unconfirmed before data can be imported again.
        expect(basic(", " + FEE + ", " + STD + ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "C", "") + "]", two),
                "tip: 导入数据失败，当前分配单需要全部反确认，才能重新导入数据。");
        // A cache entry under key 10basicImport, which joins account id 10 with basicImport, marks
        // the same import as running for this account. The op is refused and cancelled.
        expect(scenario("{\"user\": 1, \"org\": 100, \"cache\": {\"10basicImport\": \"basicImport\"}}", base(false),
                        list("cad_basicalloc", "MfgBasicAllocListPlugin", "sca", "[]"), "[[\"op\", \"importcollc\"]]"),
                "error: 当前成本账簿正在执行相同的操作，请稍后再试。", "cancelled importcollc");
    }

    /**
     * With a status-B downstream bill, unconfirm first asks and the first attempt is cancelled;
     * the Yes answer then runs it. A confirmed downstream bill refuses unconfirm outright.
     */
    @Test
    void unconfirmAsksBeforeDeletingDownstreamBills() {
        String co = ", \"cad_mfgfeeallocco\": [" + bill(810, "C1", 3, "B", "") + "]";
        expect(basic(co, "[[\"op\", \"op_unconfirm\"], [\"answer\", \"Yes\"]]"),
                "confirm(do_unconfirm): 反确认会删除下游分配单，请确认是否执行“反确认”操作。", "cancelled op_unconfirm", "op op_unconfirm");
        expect(basic(co.replace("\"B\"", "\"C\""), "[[\"op\", \"op_unconfirm\"]]"),
                "tip: 反确认失败，下游成本中心内分配单已经确认，不允许反确认。");
    }

    @Test
    void vouchersOnlyForBillsOfTheCurrentPeriod() {
        // Bill 801 is built with 2 instead of 3 and counts as outside the current period.
        // Selecting it together with 800 cancels voucher generation, while 800 alone goes through.
        expect(basic(", \"cad_basicalloc\": [" + bill(800, "B1", 3, "C", "") + "," + bill(801, "B0", 2, "C", "") + "]",
                        "[[\"select\", [800, 801]], [\"op\", \"generatevoucher\"], [\"select\", [800]], [\"op\", \"generatevoucher\"]]"),
                "tip: 生成凭证失败。分配单的核算期间非当前期间，不允许生成凭证。", "cancelled generatevoucher", "op generatevoucher");
    }

    @Test
    void allocationSplitsTheAmountOverTheStandard() {
        // Qty 3 and 1 split the bill amount into 75 and 25, three quarters and one quarter of 100.
        // The bill is saved in status B.
        has(expect(basic(", \"cad_basicalloc\": [" + bill(800, "B1", 3, "A", ", \"entryentity\": [{\"costobject\": {\"id\": 70}, \"qty\": 3},"
                        + " {\"costobject\": {\"id\": 71}, \"qty\": 1}]") + "]",
                        "[[\"select\", [800]], [\"op\", \"allocation\"], [\"close\", \"allocResult\"]]"),
                "success: 分配成功"), "saved cad_basicalloc 800", "\"allocstatus\":\"B\"", "\"amount\":\"75\"", "\"amount\":\"25\"");
    }

    @Test
    void allocationReportOpensForTheOrgAndAccount() {
        // From this list the report opens with taskname 3, and the org and account are passed as
        // strings.
        expect(basic("", "[[\"op\", \"allocreport\"]]"),
                "open null {\"showFilter\":false,\"showQuickFilter\":false,\"taskname\":\"3\",\"orgId\":\"100\",\"accountId\":\"10\"} list cad_allocreport");
        // With an empty permOrgs list the report is refused with an org error and does not open.
        expect(scenario("{\"user\": 1, \"org\": 100, \"permOrgs\": []}", base(false),
                list("cad_basicalloc", "MfgBasicAllocListPlugin", "sca", "[]"), "[[\"op\", \"allocreport\"]]"), "error: 核算组织不能为空。");
    }
}
