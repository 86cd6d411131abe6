/*
 * Covers the cost-center allocation list plugin: entry filters from a hyperlink or the home page,
 * the calculation report, import from confirmed basic bills, current-period checks, allocation and
 * vouchers. co() opens the cad_mfgfeeallocco list and splices a params object into its form JSON.
 * bills() wraps bill JSON into that entity's array. BASIC holds one confirmed basic bill with a
 * 100 source entry and a one-row standard for cost center 40, which the import reads.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.absent;
import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.base;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.bill;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.has;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.list;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

class MfgFeeAllocCostcenterListPluginTest {
    /**
     * Confirmed basic bill 800 with expense item 90 and a source entry for fee bill 500 of amount
     * 100, plus a standard with one qty-1 target. The import copies that source entry into the new
     * bill.
     */
    private static final String BASIC = ", \"cad_basicalloc\": [" + bill(800, "B1", 3, "C", ", \"expenseitem\": {\"id\": 90},"
            + " \"srcbillentry\": [{\"srcbill\": 500, \"type\": \"A\", \"amount\": 100}]") + "], \"cad_allocstd\": [{\"id\": 600, \"org\": {\"id\": 100},"
            + " \"costcenter\": {\"id\": 40}, \"entryentity\": [{\"costobject\": {\"id\": 70}, \"qty\": 1}]}]";

    private static String co(String params, String data, String steps) {
        String form = list("cad_mfgfeeallocco", "MfgFeeAllocCostcenterListPlugin", "sca", "[\"billno\", \"productgroup.name\", \"lot\"]");
        // Cuts the final closing brace off list()'s form JSON so params can be added as one more
        // member before the object is closed again.
        return scenario(base(false) + data, form.substring(0, form.length() - 1) + ", \"params\": " + params + "}", steps);
    }

    private static String bills(String... bills) {
        return ", \"cad_mfgfeeallocco\": [" + String.join(",", bills) + "]";
    }

    /**
     * The otherFilter from a HyperLink entry applies to the first query only. Bill 810 (B) matches
     * it and 811 (A) does not, so the first query returns 1 row. The refresh drops the filter and
     * returns both rows.
     */
    @Test
    void hyperlinkFilterAppliesToTheFirstQueryOnly() {
        expect(co("{\"source\": \"HyperLink\", \"org\": \"100\", \"otherFilter\": \"allocstatus = 'B'\"}",
                        bills(bill(810, "C1", 3, "B", ""), bill(811, "C2", 3, "A", "")), "[[\"op\", \"refresh\"]]"),
                "columns [billno]", "order period desc,billno asc",
                "filter org.id = '100'; costaccount.id = '10'; period.id = '202603'; allocstatus = 'B'; appnum = 'sca'", "rows 1",
                "filter org.id = '100'; costaccount.id = '10'; period.id = '202603'; appnum = 'sca'", "rows 2");
    }

    @Test
    void homePageEntryPresetsOrgAccountAndStatuses() {
        // Replaces the id filter columns with name columns plus allocstatus, so the home-page
        // values appear as column defaults.
        String form = list("cad_mfgfeeallocco", "MfgFeeAllocCostcenterListPlugin", "sca", "[]").replace("\"org.id\", \"costaccount.id\", \"period.id\"",
                "\"org.name\", \"costaccount.name\", \"period.name\", \"allocstatus\"");
        // The allocstatus param is a JSON array inside a string and becomes the in ('A','B')
        // filter. No period is preset, so the period default is null and the filter has no period
        // term.
        expect(scenario(base(false), form.substring(0, form.length() - 1) + ", \"params\": {\"source\": \"GardHomePlugin\", \"org\": \"100\","
                        + " \"costaccount\": \"10\", \"allocstatus\": \"[\\\"A\\\",\\\"B\\\"]\"}}", "[]"),
                "column costaccount.name [10 Book A] default 10", "column period.name [202603 2026-03, 202602 2026-02] default null",
                "column allocstatus [] default [A, B]", "filter org.id = '100'; costaccount.id = '10'; allocstatus in ('A','B'); appnum = 'sca'");
    }

    @Test
    void calculationReportOfOneBillOrTheReportList() {
        String data = bills(bill(810, "C1", 3, "B", ""), bill(811, "C2", 3, "B", "")) + ", \"cad_alloccalcreport\": [{\"id\": 810}]";
        // Bill 810 has a report row, so the report opens on it in a new page keyed by its id. Bill
        // 811 has none, so the report list opens filtered by app, org and account.
        expect(co("{}", data, "[[\"select\", [810]], [\"click\", \"calcreport\"], [\"select\", [811]], [\"click\", \"calcreport\"]]"),
                "open cad_alloccalcreport {}", "  pk 810 ADDNEW page page1810",
                "open bos_list {\"appnum\":\"sca\",\"org\":\"100\",\"costAccount\":\"10\"} list cad_alloccalcreport");
        // With that permission denied, clicking the report shows a no-permission tip instead of
        // opening anything.
        expect(scenario("{\"user\": 1, \"org\": 100, \"deniedPerms\": [\"47150e89000000ac\"]}", base(false),
                        list("cad_mfgfeeallocco", "MfgFeeAllocCostcenterListPlugin", "sca", "[]"), "[[\"click\", \"calcreport\"]]"),
                "tip: 无“分配计算报告”的查看权限。");
    }

    @Test
    void importTakesConfirmedBasicBillsAndConfirmsTheAllocatedOnes() {
        // With disableInnerAutoAlloc false, the imported bill is saved in status B and op_confirm
        // then runs on it.
        String param = ", \"cad_bgparam\": [{\"id\": 1, \"key\": \"disableInnerAutoAlloc\", \"value\": \"false\"}]";
        // The existing status-A bill 810 is deleted before the new bill is generated from the
        // confirmed basic bill.
        List<String> lines = expect(co("{}", BASIC + param + bills(bill(810, "C1", 3, "A", "")), "[[\"op\", \"importalloc\"], [\"close\", \"importResult\"]]"),
                "deleted cad_mfgfeeallocco [810]", "success: 成功生成1张单据。");
        has(lines, "saved cad_mfgfeeallocco", "\"allocstatus\":\"B\"", "\"srcexpentry\":[{\"seq\":1,\"expbillid\":500,\"srctype\":\"A\"");
        has(lines, "op op_confirm cad_mfgfeeallocco");
        // When the basic bill is unconfirmed, the import asks first. The No answer stops the first
        // attempt and the second attempt is answered Yes. The absent check shows the No left
        // nothing that blocks the second run as already in progress.
        absent(expect(co("{}", BASIC.replace("\"C\", \"billstatus\": \"C\"", "\"B\", \"billstatus\": \"A\""),
                        "[[\"op\", \"importalloc\"], [\"answer\", \"No\"], [\"op\", \"importalloc\"], [\"answer\", \"Yes\"]]"),
                "confirm(do_import): 基本生产分配单有未确认状态，请确认是否引入数据？"), "error: 当前成本账簿正在执行相同的操作，请稍后再试。");
        // An unconfirmed auxiliary-production bill stops the import with an error, not a tip.
        expect(co("{}", ", \"cad_auxprodalloc\": [" + bill(700, "X1", 3, "B", "") + "]", "[[\"op\", \"importalloc\"]]"),
                "error: 导入数据失败：对应的辅助生产分配单未全部确认，请处理。");
        // With ismergebill on for sca, an existing bill that has a voucher, or one that is
        // confirmed (C), blocks re-import with its own tip.
        String merge = ", \"cad_sysparam\": [{\"id\": 1, \"tab\": \"costaccounttabpage\", \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10},"
                + " \"appnum\": \"sca\", \"ismergebill\": true}]";
        expect(co("{}", merge + bills(bill(810, "C1", 3, "B", ", \"isvoucher\": true")), "[[\"op\", \"importalloc\"]]"),
                "tip: 分配单已生成凭证，不允许重新导入，请删除凭证后再操作。");
        expect(co("{}", merge + bills(bill(810, "C1", 3, "C", "")), "[[\"op\", \"importalloc\"]]"),
                "tip: 导入数据失败：当前分配单需要全部反确认，才能重新导入数据；请先进行反确认操作。");
    }

    /**
     * Bill 812 is built with period 2, outside the current period, so confirm and allocation on it
     * are cancelled with one tip. Bill 810, in the current period, can be unconfirmed.
     */
    @Test
    void operationsOnlyOnBillsOfTheCurrentPeriod() {
        expect(co("{}", bills(bill(812, "C0", 2, "B", ""), bill(810, "C1", 3, "B", "")),
                        "[[\"select\", [812]], [\"op\", \"op_confirm\"], [\"op\", \"allocation\"], [\"select\", [810]], [\"op\", \"op_unconfirm\"]]"),
                "tip: 操作失败。不允许对非当前期间数据进行操作", "cancelled op_confirm", "cancelled allocation", "op op_unconfirm");
    }

    /**
     * Allocating status-A bill 811 confirms it and saves an allocation report with taskname 4.
     */
    @Test
    void allocationConfirmsTheAllocatedBills() {
        has(expect(co("{}", bills(bill(811, "C2", 3, "A", ", \"entryentity\": [{\"costobject\": {\"id\": 70}, \"qty\": 1}]")),
                        "[[\"select\", [811]], [\"op\", \"allocation\"], [\"close\", \"allocResult\"]]"),
                "op op_confirm cad_mfgfeeallocco 811", "success: 分配成功"), "saved cad_allocreport", "\"taskname\":\"4\"");
    }

    /**
     * Voucher generation for past-period bill 812 is refused. The allocation report for this list
     * opens with taskname 4.
     */
    @Test
    void vouchersOnlyForTheCurrentPeriodAndReportOfTaskFour() {
        expect(co("{}", bills(bill(812, "C0", 2, "C", "")), "[[\"select\", [812]], [\"op\", \"generatevoucher\"], [\"op\", \"allocreport\"]]"),
                "tip: 生成凭证失败。分配单的核算期间非当前期间，不允许生成凭证。",
                "open null {\"showFilter\":false,\"showQuickFilter\":false,\"taskname\":\"4\",\"orgId\":\"100\",\"accountId\":\"10\"} list cad_allocreport");
    }
}
