/*
 * Checks the manufacturing-fee report list plugin: its app filter and order, and an org filter
 * limited to the user's permitted organisations. The scenario puts the permitted-org list into the
 * context and keeps three reports of orgs 100 and 200 in apps "sca" and "aca".
 */
package kd.macc.cad.formplugin.colreport;

import static host.Scenario.ORGS;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class MfgFeeReportListTest {
    /**
     * perm is a JSON array of org ids placed as the context's permOrgs.
     */
    private static String scenario(String params, String perm) {
        return "{\"context\": {\"user\": 1, \"org\": 100, \"permOrgs\": " + perm + "}, \"data\": {" + ORGS
                + ", \"cad_mfgfeereport\": ["
                + "{\"id\": 1, \"org\": {\"id\": 100}, \"appnum\": \"sca\", \"createtime\": \"2026-01-05\"},"
                + "{\"id\": 2, \"org\": {\"id\": 200}, \"appnum\": \"sca\", \"createtime\": \"2026-02-05\"},"
                + "{\"id\": 3, \"org\": {\"id\": 100}, \"appnum\": \"aca\", \"createtime\": \"2026-03-05\"}]},"
                + "\"form\": {\"id\": \"cad_mfgfeereport\", \"kind\": \"list\", \"app\": \"sca\","
                + "\"plugins\": [\"kd.macc.cad.formplugin.colreport.MfgFeeReportList\"], \"params\": " + params + ","
                + "\"filters\": [\"org.name\"]}}";
    }

    @Test
    void listFilterKeepsAppAndOrdersByCreateTime() {
        // Reports 1 and 2 are in app "sca" and belong to orgs 100 and 200. Ordered by createtime
        // descending, report 2 comes first.
        expect(scenario("{\"appnum\": \"sca\"}", "[100, 200]"), "filter appnum = 'sca'", "order createtime desc",
                "rows 2", "row {\"id\":2}");
    }

    @Test
    void orgFilterOffersPermittedOrgsOnly() {
        // With only org 100 permitted, the column offers just Org A. With no permitted orgs, the
        // list is empty and the default is null even though the param asks for 100.
        expect(scenario("{\"org\": 100}", "[100]"), "column org.name [100 Org A] default 100");
        expect(scenario("{\"org\": 100}", "[]"), "column org.name [] default null");
    }
}
