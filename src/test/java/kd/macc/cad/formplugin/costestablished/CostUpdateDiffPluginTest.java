/*
 * Tests the bill plugin for cost update differences: how its pickers are filtered, how a new bill
 * is filled from the list's parameters, and how header changes clear dependent fields. The bill
 * also takes product and auxiliary values from its cost object and refuses to save without a cost
 * object row. Books 11 and 12 both belong to org 100, but only book 11 has a calculation policy
 * and a current period.
 */
package kd.macc.cad.formplugin.costestablished;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CostUpdateDiffPluginTest {
    /**
     * Cost object 61 lies under cost center 41 with duty 4 and was created inside the period, so
     * it passes every picker filter once org, cost center and period are set.
     */
    private static final String DATA = """
            "bos_org": [{"id": 100, "functions": ["10"]}, {"id": 200, "functions": ["10"]}],
            "cal_bd_costaccount": [{"id": 11, "number": "B1", "calorg": {"id": 100}, "enable": true, "calpolicy": {"id": 31}},
                                   {"id": 12, "number": "B2", "calorg": {"id": 100}, "enable": true}],
            "cal_bd_calpolicy": [{"id": 31, "currency": {"id": 1}}],
            "bd_period": [{"id": 202601, "enddate": "2026-01-31"}],
            "cal_sysctrlentity": [{"id": 1, "org": {"id": 100}, "entry": [{"costaccount": {"id": 11}, "isenabled": true,
                                   "isendinit": true, "currentperiod": {"id": 202601}}, {"costaccount": {"id": 12}, "isenabled": true}]}],
            "bos_costcenter": [{"id": 41, "accountorg": {"id": 100}, "orgduty": 4}],
            "cad_costobject": [{"id": 61, "org": {"id": 100}, "costcenter": {"id": 41}, "createtime": "2026-01-10",
                                "material": {"id": 501}, "auxpty": {"id": 71}}]""";

    private static String scenario(String params, String steps) {
        // The controls mark the fields opened as base-data pickers, and refs maps each field to
        // the entity it points at.
        return "{\"context\": {\"user\": 1, \"org\": 100}, \"data\": {" + DATA + "},"
                + "\"form\": {\"id\": \"cad_costupdatediff\", \"kind\": \"bill\", \"app\": \"sca\", \"params\": " + params + ","
                + "\"plugins\": [\"kd.macc.cad.formplugin.costestablished.CostUpdateDiffPlugin\"],"
                + "\"controls\": {\"org\": \"BasedataEdit\", \"costaccountbook\": \"BasedataEdit\", \"costcenter\": \"BasedataEdit\","
                + "\"costobject\": \"BasedataEdit\"}, \"refs\": {\"org\": \"bos_org\", \"costaccountbook\": \"cal_bd_costaccount\","
                + "\"currency\": \"bd_currency\", \"period\": \"bd_period\", \"costcenter\": \"bos_costcenter\", \"costobject\": \"cad_costobject\","
                + "\"productcode\": \"bd_material\"}}, \"steps\": " + steps + "}";
    }

    /**
     * Parameters as the list passes them: the org as a JSON array inside a string and the book as
     * a string id.
     */
    private static final String FROM_LIST = "{\"org\": \"[\\\"100\\\"]\", \"costaccountbook\": \"11\"}";

    @Test
    void pickersNeedOrgCostCenterAndPeriod() {
        // Without an org, the cost center picker shows a tip and is cancelled, while the org
        // picker offers both orgs that hold function 10.
        expect(scenario("{}", "[[\"f7\", \"costcenter\"], [\"f7\", \"org\"]]"), "tip: 请选择核算组织。", "cancelled f7 costcenter",
                "f7 org filter id in (100,200)");
        // Only book 11 is offered for org 100. The cost object picker first needs a cost center,
        // and is then limited to the org, that cost center and objects created by the period's
        // end.
        expect(scenario(FROM_LIST, "[[\"f7\", \"costaccountbook\", \"cal_bd_costaccount\"], [\"f7\", \"costcenter\"], [\"f7\", \"costobject\"],"
                + "[\"set\", \"costcenter\", 41], [\"f7\", \"costobject\", \"cad_costobject\"]]"), "f7 rows [11]",
                "f7 costcenter filter accountorg = 100 AND orgduty = 4", "tip: 请先选择成本中心。",
                "f7 costobject filter org = 100 AND costcenter = 41 AND createtime <= 2026-01-31 00:00:00", "f7 rows [61]");
        // Clearing the period blocks the cost object picker with a tip.
        expect(scenario(FROM_LIST, "[[\"set\", \"costcenter\", 41], [\"set\", \"period\", null], [\"f7\", \"costobject\"]]"),
                "tip: 请选择核算期间。", "cancelled f7 costobject");
    }

    @Test
    void newBillTakesOrgBookCurrencyAndPeriod() {
        // The currency comes from book 11's policy 31 and the period from its current period, and
        // the entry starts with one empty row.
        expect(scenario(FROM_LIST, "[[\"print\"]]"),
                "data {\"org\":100,\"costaccountbook\":11,\"currency\":1,\"period\":202601,\"entryentity\":[{\"seq\":1}]}");
    }

    @Test
    void headerChangesResetRowsAndDependents() {
        // Book 12 has no policy or current period, so switching to it leaves currency and period
        // empty and clears the chosen cost object.
        expect(scenario(FROM_LIST, "[[\"set\", \"costobject\", 61, 0], [\"set\", \"costaccountbook\", 12], [\"print\"]]"),
                "data {\"org\":100,\"costaccountbook\":12,\"entryentity\":[{\"seq\":1}]}");
        // Changing the org clears the book and everything that depends on it.
        expect(scenario(FROM_LIST, "[[\"set\", \"costcenter\", 41], [\"set\", \"org\", 200], [\"print\"]]"),
                "data {\"org\":200,\"entryentity\":[{\"seq\":1}]}");
    }

    @Test
    void costObjectFillsItsRow() {
        // Picking cost object 61 fills its row with material 501 and auxiliary property 71 from
        // that object.
        expect(scenario(FROM_LIST, "[[\"set\", \"costobject\", 61, 0], [\"print\"]]"), "data {\"org\":100,\"costaccountbook\":11,"
                + "\"currency\":1,\"period\":202601,\"entryentity\":[{\"seq\":1,\"costobject\":61,\"productcode\":501,\"auxpty\":71}]}");
    }

    @Test
    void saveNeedsACostObjectRow() {
        // With no cost object in any row, save shows the empty-details tip and is cancelled.
        expect(scenario(FROM_LIST, "[[\"click\", \"bar_save\"]]"), "tip: 差异明细为空", "cancelled bar_save");
        // A submitted bill with a cost object row is flagged as manually built.
        expect(scenario(FROM_LIST, "[[\"set\", \"costobject\", 61, 0], [\"click\", \"bar_submit\"], [\"print\"]]"),
                "data {\"org\":100,\"costaccountbook\":11,\"currency\":1,\"period\":202601,\"entryentity\":[{\"seq\":1,"
                + "\"costobject\":61,\"productcode\":501,\"auxpty\":71}],\"manbuild\":true}");
    }
}
