/*
 * Drives the sca_finwizard parameter form through scripted scenarios. The form reads a JSON
 * default into its fields, and on OK it returns the edited values as JSON text and closes.
 */
package kd.macc.cad.formplugin.settle;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class FinwizardPluginTest {
    /**
     * Each cost center's id differs from its master id (41→40, 51→50). The default picks center 41
     * with rates 0.5 and 2, and steps is spliced in raw.
     */
    private static String scenario(String steps) {
        return "{\"data\": {\"bos_costcenter\": [{\"id\": 41, \"masterid\": 40}, {\"id\": 51, \"masterid\": 50}]},"
                + "\"form\": {\"id\": \"sca_finwizard\", \"kind\": \"form\", \"plugins\": [\"kd.macc.cad.formplugin.settle.FinwizardPlugin\"],"
                + "\"controls\": {\"btnok\": \"Button\"}, \"refs\": {\"costcenter\": \"bos_costcenter\"}, \"params\": {\"hideflag\": true,"
                + "\"defaultparam\": \"{\\\"costcenter\\\":[41],\\\"minrate\\\":0.5,\\\"maxrate\\\":2}\"}}, \"steps\": " + steps + "}";
    }

    @Test
    void showsTheParameters() {
        expect(scenario("[[\"print\"]]"), "visible btnok = false",
                "data {\"costcenter\":[{\"seq\":1,\"fbasedataid\":41}],\"minrate\":\"0.5\",\"maxrate\":\"2\"}");
    }

    @Test
    void returnsMasterIdsAndRatesAsEntered() {
        // Picking center 51 returns its master id 50, and a maxrate of 0.1 comes back unchanged
        // beside minrate 0.5.
        expect(scenario("[[\"set\", \"costcenter\", [51]], [\"set\", \"maxrate\", 0.1], [\"button\", \"btnok\"]]"),
                "return \"{\\\"costcenter\\\":[50],\\\"maxrate\\\":0.1,\\\"minrate\\\":0.5}\"", "closed");
    }
}
