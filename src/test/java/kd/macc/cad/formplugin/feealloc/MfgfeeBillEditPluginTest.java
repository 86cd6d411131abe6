/*
 * Tests the fee-collection bill's edit plugin: lookup filters, defaults for a new bill, locking of
 * used or sourced bills, field cascades, save checks, search-up to source lists, import marking,
 * and a delete that unaudits. edit() builds the whole scenario JSON by hand rather than through
 * scenario(). On the main account it enables standard cost and adds a calc policy with currency 1,
 * stores cost object 70 under center 40, and declares bookdate a date field. Its open argument
 * goes straight into the form, either list params for a new bill or a pk for a stored one, and
 * fee() builds the stored bills.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.PKG;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.base;
import static kd.macc.cad.formplugin.feealloc.FeeAllocData.bill;

import org.junit.jupiter.api.Test;

class MfgfeeBillEditPluginTest {
    /**
     * Control type of each lookup and combo field that the f7, set and items lines act on.
     */
    private static final String CONTROLS = "{\"costcenter\": \"BasedataEdit\", \"costaccount\": \"BasedataEdit\", \"expenseitem\": \"BasedataEdit\","
            + " \"productgroup\": \"BasedataEdit\", \"costobject\": \"BasedataEdit\", \"manuorg\": \"BasedataEdit\", \"planscheme\": \"BasedataEdit\","
            + " \"allocmold\": \"ComboEdit\", \"outsourcetype\": \"ComboEdit\"}";
    /**
     * The base data entity each reference field points to.
     */
    private static final String REFS = "{\"org\": \"bos_org\", \"costcenter\": \"bos_costcenter\", \"costaccount\": \"cal_bd_costaccount\","
            + " \"manuorg\": \"bos_org\", \"period\": \"bd_period\", \"costobject\": \"cad_costobject\"}";
    /**
     * List params that preset org 100, cost center 40, account 10 and production org 300 on a new
     * bill.
     */
    private static final String LIST_PARAMS = "\"params\": {\"accountorgId\": \"100\", \"costCenterId\": \"40\", \"costaccountId\": \"10\", \"manuorg\": \"300\"}";

    /**
     * Builds a stored fee bill in org 100 and account 10 with the given allocmold and cost center.
     * The more string is inserted inside the object, so it must start with a comma.
     */
    private static String fee(long id, String mold, long center, String more) {
        return "{\"id\": " + id + ", \"billno\": \"FB" + id + "\", \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"period\": {\"id\": 202603},"
                + " \"allocmold\": \"" + mold + "\", \"costcenter\": {\"id\": " + center + "}, \"bookdate\": \"2026-03-10\"" + more + "}";
    }

    private static String edit(boolean multiFactory, String app, String open, String data, String steps) {
        // The replace needs the main account in base() to end with ismainaccount true and a
        // closing brace. It adds standard cost and the calc policy whose currency 1 shows up in
        // new-bill data.
        String accounts = base(multiFactory).replace("\"ismainaccount\": true}", "\"ismainaccount\": true, \"enablestandardcost\": true,"
                + " \"calpolicy\": {\"id\": 1, \"currency\": {\"id\": 1}}}");
        return "{\"context\": {\"user\": 1, \"org\": 100}, \"meta\": {\"cad_mfgfeebill\": {\"fields\": {\"bookdate\": \"date\"}}},"
                + " \"data\": {" + accounts + ", \"cad_costobject\": [{\"id\": 70, \"costcenter\": {\"id\": 40}, \"isoutsource\": true}]" + data + "},"
                + " \"form\": {\"id\": \"cad_mfgfeebill\", \"kind\": \"bill\", \"app\": \"" + app + "\", \"plugins\": [\"" + PKG
                + "MfgfeeBillEditPlugin\"], \"controls\": " + CONTROLS + ", \"refs\": " + REFS + ", " + open + "}, \"steps\": " + steps + "}";
    }

    @Test
    void lookupsAreLimitedByOrgTypeAndCostCenter() {
        // In aca the cost-center lookup is limited to org 100 and orgduty 4 and returns center 40.
        // After allocmold is set to A it returns 42, and the cost-object lookup is cancelled with
        // a tip to fill in the cost center.
        expect(edit(false, "aca", LIST_PARAMS, "", "[[\"f7\", \"costcenter\", \"bos_costcenter\"], [\"f7\", \"costobject\"], [\"f7\", \"expenseitem\"],"
                        + " [\"f7\", \"costaccount\"], [\"f7\", \"productgroup\"], [\"f7\", \"planscheme\"], [\"set\", \"allocmold\", \"A\"],"
                        + " [\"f7\", \"costcenter\", \"bos_costcenter\"], [\"f7\", \"costobject\"]]"),
                "f7 costcenter filter accountorg = 100; orgduty.number = '4'", "f7 rows [40]", "f7 costobject filter costcenter = 40; producttype = 'C'",
                "f7 expenseitem filter isleaf = true", "f7 costaccount filter id in (10)", "f7 productgroup filter org = 100; grouptype = '3'",
                "f7 planscheme filter costaccount = 10", "f7 rows [42]", "tip: 请填写成本中心。", "cancelled f7 costobject");
        // In multi-factory sca with allocmold C, the cost-center lookup first needs a production
        // org. The manuorg lookup is limited to 300, and once 300 is set the cost-center lookup
        // returns 40.
        expect(edit(true, "sca", "\"params\": {\"accountorgId\": \"100\"}", "", "[[\"set\", \"allocmold\", \"C\"], [\"f7\", \"costcenter\"],"
                        + " [\"f7\", \"manuorg\"], [\"set\", \"manuorg\", 300], [\"f7\", \"costcenter\", \"bos_costcenter\"]]"),
                "tip: 请填写生产组织。", "cancelled f7 costcenter", "f7 manuorg filter id in (300)", "f7 rows [40]");
        // With empty params no org is known. The cost-center lookup filters on id = -1, which
        // matches no row, and the manuorg lookup is cancelled.
        expect(edit(false, "sca", "\"params\": {}", "", "[[\"f7\", \"costcenter\"], [\"f7\", \"manuorg\"]]"),
                "f7 costcenter filter id = -1", "tip: 请选择核算组织。", "cancelled f7 manuorg");
        // Appends a second, multi-factory account 11 for org 100 to the built JSON. The aca
        // cost-center filter stays the same.
        expect(edit(false, "aca", LIST_PARAMS, "", "[[\"f7\", \"costcenter\", \"bos_costcenter\"]]").replace("{\"id\": 1}}}",
                "{\"id\": 1}}}, {\"id\": 11, \"calorg\": {\"id\": 100}, \"enable\": true, \"enablemulfactory\": true}"),
                "f7 costcenter filter accountorg = 100; orgduty.number = '4'");
    }

    @Test
    void newBillTakesTheListsOrgCenterAndAccount() {
        // A new bill takes org, cost center and account from the list params, with allocmold C,
        // sourcetype NEW and an outsourcetype of a single space. Production org 300 is copied only
        // in the multi-factory run below.
        expect(edit(false, "aca", LIST_PARAMS, "", "[[\"print\"]]"), "data {\"org\":100,\"costaccount\":10,\"currency\":1,\"period\":202603,"
                + "\"bookdate\":\"2026-03-31 00:00:00\",\"appnum\":\"aca\",\"costcenter\":40,\"allocmold\":\"C\","
                + "\"sourcetype\":\"NEW\",\"outsourcetype\":\" \"}");
        expect(edit(true, "aca", LIST_PARAMS, "", "[[\"print\"]]"), "data {\"org\":100,\"costaccount\":10,\"currency\":1,\"period\":202603,"
                + "\"bookdate\":\"2026-03-31 00:00:00\",\"appnum\":\"aca\",\"manuorg\":300,\"costcenter\":40,\"allocmold\":\"C\","
                + "\"sourcetype\":\"NEW\",\"outsourcetype\":\" \"}");
    }

    @Test
    void billsUsedByAllocationsOrFromSourcesAreLocked() {
        // Bill 500 has a source bill number and cost object 70. Bill 501 is a source entry of
        // non-production bill 720, and bill 502 is referenced by nothing.
        String data = ", \"cad_mfgfeebill\": [" + fee(500, "C", 40, ", \"costobject\": {\"id\": 70}, \"srcbillnum\": \"V1\"") + ","
                + fee(501, "A", 42, "") + "," + fee(502, "A", 42, "") + "], \"cad_nonprodalloc\": [" + bill(720, "N1", 3, "B",
                ", \"srcbillentry\": [{\"srcbill\": 501, \"type\": \"A\"}]") + "]";
        // Bill 500 has its cost center and bill number locked. Its cost object 70 is outsourced,
        // so the outsource type is shown read-only with two items.
        expect(edit(false, "aca", "\"pk\": 500", data, "[]"), "enable costcenter = false", "enable billno = false", "visible outsourcetype = true",
                "enable outsourcetype = false", "items outsourcetype [A 委外加工费, B 委外费用]");
        // Bill 501 is used by an allocation, so its total is locked. In eca the product group is
        // hidden and allocmold B is listed but hidden.
        expect(edit(false, "eca", "\"pk\": 501", data, "[]"), "enable totalamount = false", "visible productgroup = false",
                "items allocmold [A 非生产分配, B 辅助生产分配 (hidden), C 基本生产分配]");
        // Bill 502 is unused, so its total stays editable while org and account stay locked.
        expect(edit(false, "sca", "\"pk\": 502", data, "[]"), "enable totalamount = true", "enable org = false", "enable costaccount = false");
    }

    @Test
    void changesCascadeToDependentFields() {
        // Each set cascades: org 100 fills account 10, currency 1 and the current period.
        // allocmold B makes manuorg and cost center required, hides the cost object and disables
        // product group and the project fields. A bookdate outside the period gives a tip and is
        // not kept, so the printed data has no bookdate.
        expect(edit(true, "aca", "\"params\": {}", "", "[[\"set\", \"org\", 100], [\"set\", \"allocmold\", \"B\"], [\"set\", \"manuorg\", 300],"
                        + " [\"set\", \"costcenter\", 41], [\"set\", \"bookdate\", \"2026-02-15\"], [\"print\"]]"),
                "mustinput manuorg = true", "mustinput costcenter = true", "visible costobject = false", "enable productgroup = false",
                "enable projectnumber,tracknumber,lot = false", "tip: 记账日期范围需在当前期间之内。",
                "data {\"appnum\":\"aca\",\"manuorg\":300,\"sourcetype\":\"NEW\",\"outsourcetype\":\" \",\"org\":100,\"costaccount\":10,"
                        + "\"currency\":1,\"period\":202603,\"allocmold\":\"B\",\"costcenter\":41}");
        // With currentperiod removed from the account data, setting org 100 fills no period and
        // the same bookdate is kept.
        expect(edit(false, "aca", "\"params\": {}", "", "[[\"set\", \"org\", 100], [\"set\", \"bookdate\", \"2026-02-15\"], [\"print\"]]")
                .replace("\"currentperiod\": {\"id\": 202603}, ", ""),
                "data {\"appnum\":\"aca\",\"sourcetype\":\"NEW\",\"outsourcetype\":\" \",\"org\":100,\"costaccount\":10,\"currency\":1,"
                        + "\"bookdate\":\"2026-02-15 00:00:00\"}");
    }

    @Test
    void saveChecksProductionOrgOutsourceTypeAndBookDate() {
        // A multi-factory save with manuorg cleared and an empty outsource type on outsourced cost
        // object 70 shows both tips and cancels the save.
        expect(edit(true, "aca", LIST_PARAMS, "", "[[\"set\", \"manuorg\", null], [\"set\", \"costobject\", 70], [\"set\", \"outsourcetype\", \"\"],"
                        + " [\"op\", \"save\"]]"),
                "tip: 多工厂已启用，请录入生产组织。", "tip: 委外成本类型不能为空。", "cancelled save");
        // A stored bookdate in an earlier period also cancels the save.
        expect(edit(false, "aca", "\"pk\": 502", ", \"cad_mfgfeebill\": [" + fee(502, "A", 42, "").replace("2026-03-10", "2026-02-10") + "]",
                "[[\"op\", \"save\"]]"), "tip: 记账日期范围需在当前期间之内。", "cancelled save");
    }

    @Test
    void searchUpOpensTheSourceLists() {
        // srcbillid holds one or more ids joined by @. Type VOUCHER opens the voucher list on ids
        // 11 and 12, and AP_FI opens the payable list on id 7.
        String data = ", \"cad_mfgfeebill\": [" + fee(500, "C", 40, ", \"srcbillid\": \"11@12\", \"srcbilltype\": \"VOUCHER\"") + ","
                + fee(501, "A", 42, ", \"srcbillid\": \"7\", \"srcbilltype\": \"AP_FI\"") + "," + fee(502, "A", 42, "") + "]";
        expect(edit(false, "aca", "\"pk\": 500", data, "[[\"op\", \"searchup\"]]"),
                "open null {\"showFilter\":false,\"showQuickFilter\":false,\"org\":\"\",\"booktype\":\"\"} list gl_voucher pks [11, 12]");
        expect(edit(false, "aca", "\"pk\": 501", data, "[[\"op\", \"searchup\"]]"),
                "open null {\"showFilter\":false,\"showQuickFilter\":false} list ap_finapbill pks [7]");
        // A bill without a source bill only gets a tip.
        expect(edit(false, "aca", "\"pk\": 502", data, "[[\"op\", \"searchup\"]]"), "tip: 该制造费用归集没有来源单据。");
    }

    @Test
    void importedRowsAreMarkedWithTheApp() {
        // An imported row is accepted with sourcetype IMP and the current app added.
        expect(edit(false, "aca", LIST_PARAMS, "", "[[\"import\", {\"billno\": \"X\"}]]"),
                "import accepted {\"billno\":\"X\",\"sourcetype\":\"IMP\",\"appnum\":\"aca\"}");
    }

    @Test
    void confirmedDeleteUnauditsTheBill() {
        // The same bill 502 is stored under cad_mfgfeebill and, with status C, under
        // sca_mfgfeebill. Answering Yes to delete unaudits the sca_mfgfeebill record back to
        // status A.
        FeeAllocData.has(expect(edit(false, "sca", "\"pk\": 502", ", \"cad_mfgfeebill\": [" + fee(502, "A", 42, "") + "], \"sca_mfgfeebill\": ["
                        + fee(502, "A", 42, ", \"billstatus\": \"C\"") + "]", "[[\"answer\", \"Yes\", \"delete\"], [\"print\"]]"),
                "success: 反审核成功。"), "saved sca_mfgfeebill 502", "\"billstatus\":\"A\"");
    }
}
