/*
 * Opens the calc parameter form with hideflag and a defaultparam string, then checks the data
 * shown and the string returned on OK.
 */
package kd.macc.cad.formplugin.settle;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CalcparamPluginTest {
    private static String scenario(String param, String steps) {
        // param sits inside a JSON string, so its own quotes must arrive escaped.
        return "{\"data\": {\"cad_query_scheme\": [{\"id\": 70}]}, \"form\": {\"id\": \"aca_calcparam\", \"kind\": \"form\","
                + "\"plugins\": [\"kd.macc.cad.formplugin.settle.CalcparamPlugin\"], \"controls\": {\"btnok\": \"Button\"},"
                + "\"refs\": {\"calscheme\": \"cad_query_scheme\"}, \"params\": {\"hideflag\": true, \"defaultparam\": \"" + param + "\"}},"
                + "\"steps\": " + steps + "}";
    }

    @Test
    void showsTheParametersOrEmptyOnesWhenUnreadable() {
        expect(scenario("{\\\"calcreduct\\\":true,\\\"calcsize\\\":500,\\\"calscheme\\\":70}", "[[\"print\"]]"),
                "visible btncancel,btnok = false", "data {\"calcreduct\":true,\"calcsize\":500,\"calscheme\":70}");
        // Text that is not JSON leaves the data empty.
        expect(scenario("not json", "[[\"print\"]]"), "visible btncancel,btnok = false", "data {}");
    }

    @Test
    void returnsTheParametersWithTheSchemeId() {
        // The returned string merges the edited calcreduct into the given parameters, and the form
        // closes.
        expect(scenario("{\\\"calcsize\\\":5,\\\"calscheme\\\":70}", "[[\"set\", \"calcreduct\", true], [\"button\", \"btnok\"]]"),
                "return \"{\\\"calcreduct\\\":true,\\\"calcsize\\\":5,\\\"calscheme\\\":70}\"", "closed");
    }
}
