/*
 * Checks the aca_schemeparam form, which picks one cad_query_scheme as a parameter. It reads the
 * pick from a JSON default, narrows the lookup for one settle item and returns the scheme's id and
 * name.
 */
package kd.macc.cad.formplugin.settle;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class SchemeParamPluginTest {
    /**
     * Scheme 70 belongs to form meta 1 (aca_terminalcalwizards) and 71 to meta 2. item and param
     * are spliced in raw, so param must already be escaped JSON text.
     */
    private static String scenario(String item, String param, String steps) {
        return "{\"data\": {\"bos_formmeta\": [{\"id\": 1, \"number\": \"aca_terminalcalwizards\"}, {\"id\": 2, \"number\": \"x\"}],"
                + "\"cad_query_scheme\": [{\"id\": 70, \"name\": \"S70\", \"formid\": {\"id\": 1, \"_entity\": \"bos_formmeta\"}},"
                + "{\"id\": 71, \"name\": \"S71\", \"formid\": {\"id\": 2, \"_entity\": \"bos_formmeta\"}}]},"
                + "\"form\": {\"id\": \"aca_schemeparam\", \"kind\": \"form\", \"plugins\": [\"kd.macc.cad.formplugin.settle.SchemeParamPlugin\"],"
                + "\"controls\": {\"btnok\": \"Button\", \"calscheme\": \"BasedataEdit\"}, \"refs\": {\"calscheme\": \"cad_query_scheme\"},"
                + "\"params\": {\"hideflag\": true, \"settleitemnumber\": \"" + item + "\", \"defaultparam\": \"" + param + "\"}}, \"steps\": " + steps + "}";
    }

    @Test
    void showsTheScheme() {
        expect(scenario("X", "{\\\"calscheme\\\":71}", "[[\"print\"]]"), "visible btnok = false", "data {\"calscheme\":71}");
        // A default that is not JSON leaves the form empty instead of failing.
        expect(scenario("X", "not json", "[[\"print\"]]"), "visible btnok = false", "data {}");
    }

    @Test
    void terminalCalculationLooksUpItsWizardSchemes() {
        // For item ACA_ITEM_021 only schemes of the terminal wizard form (70) are offered; any
        // other item gets an empty filter and both schemes.
        expect(scenario("ACA_ITEM_021", "{}", "[[\"f7\", \"calscheme\", \"cad_query_scheme\"]]"), "f7 calscheme filter id in (70)", "f7 rows [70]");
        expect(scenario("X", "{}", "[[\"f7\", \"calscheme\", \"cad_query_scheme\"]]"), "f7 calscheme filter ", "f7 rows [70, 71]");
    }

    @Test
    void returnsTheSchemeIdAndName() {
        // OK with no scheme returns empty JSON. After picking 70, the return holds its id and its
        // name S70 as calcparainfo.
        expect(scenario("X", "{}", "[[\"button\", \"btnok\"], [\"set\", \"calscheme\", 70], [\"button\", \"btnok\"]]"),
                "return \"{}\"", "return \"{\\\"calscheme\\\":70,\\\"calcparainfo\\\":\\\"S70\\\"}\"");
    }
}
