/*
 * Exercises CadBillWriteBackVoucher against cad_mfgfeebill bills that are backed by a real
 * t_cad_mfgfeebill SQL table. writeBack is called once per operation with a map from bill id to
 * voucher, and ROWS queries the table so that each fvouchernum value shows up as a printed row.
 * validate is checked for the rule that a voucher outside the cost account's current period may
 * not be deleted.
 */
package kd.macc.cad.formplugin.dap;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CadBillWriteBackVoucherTest {
    /**
     * A step that prints every t_cad_mfgfeebill row, ordered by fid, so the expected rows come in
     * a fixed order.
     */
    private static final String ROWS = "[\"sql\", \"select fid, fvouchernum from t_cad_mfgfeebill order by fid\"]";

    /**
     * Bills 1 and 2 use cost account 5, whose enabled current period is 3, while bill 3 uses
     * account 6, which has no sysctrl entry. Voucher 11 lies in period 3 and voucher 12 lies in
     * period 2.
     */
    private static String scenario(String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "sql": ["create table t_cad_mfgfeebill (fid bigint, fvouchernum varchar(50))",
                     "insert into t_cad_mfgfeebill values (1, null), (2, 'Y'), (3, 'X')"],
             "data": {"gl_voucher": [{"id": 11, "billno": "V-011", "period": {"id": 3}}, {"id": 12, "billno": "V-012", "period": {"id": 2}}],
                      "cad_mfgfeebill": [{"id": 1, "costaccount": {"id": 5}}, {"id": 2, "costaccount": {"id": 5}}, {"id": 3, "costaccount": {"id": 6}}],
                      "cal_sysctrlentity": [{"id": 1, "entry": [{"id": 2, "costaccount": {"id": 5}, "isenabled": true, "currentperiod": {"id": 3}}]}]},
             "form": {"id": "x", "kind": "form"}, "steps": %s}""".formatted(steps);
    }

    /**
     * Builds a call step that passes the method, the operation, the entity cad_mfgfeebill and the
     * vouchers map keyed by bill id.
     */
    private static String call(String method, String op, String vouchers) {
        return "[\"call\", \"kd.macc.cad.formplugin.dap.CadBillWriteBackVoucher\", \"" + method + "\", \"" + op
                + "\", \"cad_mfgfeebill\", " + vouchers + "]";
    }

    @Test
    void writesVoucherNumbersBack() {
        // Create writes V-011 onto bill 1 from voucher 11. Voucher 13 is not in gl_voucher, so
        // bill 2's Y turns into null. Submit takes voucherNo V-S directly for bill 3, and Delete
        // leaves a single space on bill 1.
        expect(scenario("[" + call("writeBack", "Create", "{\"1\": {\"id\": 11}, \"2\": {\"id\": 13}}") + ", " + ROWS + ", "
                        + call("writeBack", "Submit", "{\"3\": {\"id\": 12, \"voucherNo\": \"V-S\"}}") + ", "
                        + call("writeBack", "Delete", "{\"1\": {\"id\": 11}}") + ", " + ROWS + "]"),
                "sqlrow {\"fid\":1,\"fvouchernum\":\"V-011\"}", "sqlrow {\"fid\":2,\"fvouchernum\":null}",
                "sqlrow {\"fid\":1,\"fvouchernum\":\" \"}", "sqlrow {\"fid\":3,\"fvouchernum\":\"V-S\"}");
    }

    @Test
    void refusesDeletingVouchersOutsideTheCurrentPeriod() {
        // Only bill 2 is refused: its voucher 12 is in period 2, while account 5 is in period 3.
        // Bill 3 uses the same voucher but is not reported, and the Create call returns null.
        expect(scenario("[" + call("validate", "Delete", "{\"1\": {\"id\": 11}, \"2\": {\"id\": 12}, \"3\": {\"id\": 12}}") + ", "
                        + call("validate", "Create", "{\"2\": {\"id\": 12}}") + "]"),
                "result {2:\"凭证不在成本账簿的当前期间，不能删除。\"}", "result null");
    }
}
