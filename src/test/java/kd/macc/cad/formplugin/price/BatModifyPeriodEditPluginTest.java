/*
 * Drives the period picker dialog for batch price modification through scripted scenarios. The
 * shared data holds one cost account, its cost type, a system control entry and four periods. The
 * scenario helper splices that data with each test's form params and steps, so each test varies
 * only how the dialog opens and what the user does.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class BatModifyPeriodEditPluginTest {
    /**
     * Account 10 belongs to org 100, and its system control entry names period 2 as current. The
     * expected lookups list only 2 and 3, leaving out period 1, which comes before it, and
     * adjustment period 9.
     */
    private static final String DATA = "\"data\": {\"cal_bd_costaccount\": [{\"id\": 10, \"calorg\": {\"id\": 100}, \"enable\": true}],"
            + "\"cal_bd_costtypeorg\": [{\"id\": 1, \"costtype\": {\"id\": 7}, \"costaccount\": {\"id\": 10}, \"bizstatus\": \"1\"}],"
            + "\"cal_sysctrlentity\": [{\"id\": 1, \"entry\": [{\"costaccount\": {\"id\": 10}, \"isenabled\": true, \"currentperiod\": {\"id\": 2}}]}],"
            + "\"bd_period\": [{\"id\": 1, \"periodtype\": 1, \"periodyear\": 2026, \"periodnumber\": 1, \"isadjustperiod\": false},"
            + "{\"id\": 2, \"periodtype\": 1, \"periodyear\": 2026, \"periodnumber\": 2, \"isadjustperiod\": false},"
            + "{\"id\": 3, \"periodtype\": 1, \"periodyear\": 2026, \"periodnumber\": 3, \"isadjustperiod\": false},"
            + "{\"id\": 9, \"periodtype\": 1, \"periodyear\": 2026, \"periodnumber\": 13, \"isadjustperiod\": true}]}";

    private static String scenario(String params, String steps) {
        return "{" + DATA + ", \"form\": {\"id\": \"cad_batmodifyperiod\", \"kind\": \"form\","
                + "\"plugins\": [\"kd.macc.cad.formplugin.price.BatModifyPeriodEditPlugin\"], \"params\": " + params + ","
                + "\"refs\": {\"period\": \"bd_period\"}, \"controls\": {\"period\": \"BasedataEdit\", \"sure\": \"Button\"}},"
                + "\"steps\": " + steps + "}";
    }

    @Test
    void periodsFromTheCurrentOneOfTheAccountOrOfTheTargetCostType() {
        expect(scenario("{\"operatekey\": \"directupdate\", \"org\": 100, \"costaccount\": 10}", "[[\"f7\", \"period\", \"bd_period\"]]"),
                "f7 rows [2, 3]");
        expect(scenario("{\"operatekey\": \"updateapply\", \"targgetCostType\": \"7\"}", "[[\"f7\", \"period\", \"bd_period\"]]"),
                "f7 rows [2, 3]");
        // Cost type 8 has no cal_bd_costtypeorg row, and the expected filter id = -1 matches none
        // of the periods.
        expect(scenario("{\"operatekey\": \"updateapply\", \"targgetCostType\": \"8\"}", "[[\"f7\", \"period\"]]"),
                "f7 period filter id = -1");
    }

    @Test
    void confirmReturnsThePeriodAndNeedsOne() {
        // Pressing sure before a period is set only shows the prompt. After period 3 is set, the
        // dialog returns it with the operate key it was opened with, then closes.
        expect(scenario("{\"operatekey\": \"directupdate\"}", "[[\"button\", \"sure\"], [\"set\", \"period\", 3], [\"button\", \"sure\"]]"),
                "tip: 请选择“生效期间”。", "return {\"periodid\":3,\"operatekey\":\"directupdate\"}", "closed");
    }
}
