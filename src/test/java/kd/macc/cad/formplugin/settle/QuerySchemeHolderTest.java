/*
 * Checks the saved-scheme panel of the calculation workbench on SettleData scenarios. It covers
 * which stored schemes are listed, how the form is written to a scheme and read back from one, and
 * what delete, add and reset do. Each test passes the stored schemes as JSON and asserts printed
 * lines or a JSON data line.
 */
package kd.macc.cad.formplugin.settle;

import static host.Scenario.expect;
import static host.Scenario.has;
import static kd.macc.cad.formplugin.settle.SettleData.SCHEME;
import static kd.macc.cad.formplugin.settle.SettleData.json;
import static kd.macc.cad.formplugin.settle.SettleData.scenario;
import static kd.macc.cad.formplugin.settle.SettleData.scheme;

import java.util.List;

import org.junit.jupiter.api.Test;

class QuerySchemeHolderTest {
    /**
     * The scheme handling sits in the scheme-setting plugin, so it is the only plugin loaded.
     */
    private static final String PLUGINS = "\"" + SCHEME + "\"";
    /**
     * Scheme 71 is the user's own default, and 72 is a preset created by user 9 that is not
     * default.
     */
    private static final String TWO = scheme(71, "Mine", false, true) + "," + scheme(72, "Preset", true, false);

    @Test
    void listsOwnSchemesThenPresetsOrFiveDefaultSteps() {
        // Scheme 73 is moved to the aca app, so only 71 and 72 are listed, and the first scheme
        // row and the first step row end up selected.
        expect(scenario(PLUGINS, scheme(73, "Other user", true, false).replace("\"appnum\":\"sca\"", "\"appnum\":\"aca\"") + "," + TWO,
                        "[[\"print\"]]"), "select scheme_entry 0", "select entryentity 0");
        // Without stored schemes the form shows no scheme rows and five empty steps, numbered 10
        // to 50.
        json(expect(scenario(PLUGINS, "", "[[\"print\"]]")), "data", "{\"preset_set\":false,\"entryentity\":[{\"seq\":1,\"stepname\":\"10\",\"subentryentity\":[]},{\"seq\":2,\"stepname\":\"20\",\"subentryentity\":[]},"
                + "{\"seq\":3,\"stepname\":\"30\",\"subentryentity\":[]},{\"seq\":4,\"stepname\":\"40\",\"subentryentity\":[]},{\"seq\":5,\"stepname\":\"50\",\"subentryentity\":[]}],\"scheme_entry\":[]}");
    }

    @Test
    void savesTheFormAsASchemeAndRefusesTakenNames() {
        // Saving as Copy and default creates record 900000001. Saving again under the taken name
        // Preset fails with the duplicate-name error.
        List<String> lines = expect(scenario(PLUGINS, TWO, "[[\"set\", \"schemename_set\", \"Copy\"], [\"set\", \"isdefault_set\", true],"
                + "[\"op\", \"savescheme\"], [\"set\", \"schemename_set\", \"Preset\"], [\"op\", \"savescheme\"]]"),
                "error: 保存方案失败，Preset: “名称” 重复或已被其他用户使用。");
        // The new record carries the form id, the app and the selected-rows state next to the
        // field values.
        has(lines, "saved cad_query_scheme 900000001 {\"number\":\"Copy\"", "\"formid\":\"cad_calcsettle\"", "\"appnum\":\"sca\"",
                "\"isdefault\":true", "custselectrows");
        // Making Copy the default resaves scheme 71 with isdefault cleared.
        has(lines, "saved cad_query_scheme 71 {", "\"isdefault\":false");
    }

    @Test
    void loadsASchemeWithItsStepsAndSelections() {
        // Clicking the second row loads Preset: book 5 brings period 3 as its current period,
        // preset_set turns true, and the two stored steps are padded to five.
        json(expect(scenario(PLUGINS, TWO, "[[\"rowclick\", \"scheme_entry\", 1], [\"print\"]]"), "select entryentity 0"), "data", "{\"scheme_entry\":[{\"seq\":1,\"schemeid_entry\":71,\"schemename_entry\":\"Mine\",\"isdefaultscheme_entry\":true},"
                        + "{\"seq\":2,\"schemeid_entry\":72,\"schemename_entry\":\"Preset\",\"isdefaultscheme_entry\":false}],"
                        + "\"costaccount\":[{\"seq\":1,\"fbasedataid\":5}],\"period\":3,\"schemename_set\":\"Preset\",\"isdefault_set\":false,"
                        + "\"preset_set\":true,\"entryentity\":[{\"seq\":1,\"stepname\":\"10\",\"subentryentity\":[{\"seq\":1,\"settleitem\":80,"
                        + "\"execute\":true,\"calcparam\":\"Default\"}]},{\"seq\":2,\"stepname\":\"20\",\"subentryentity\":[]},"
                        + "{\"seq\":3,\"stepname\":\"30\",\"subentryentity\":[]},{\"seq\":4,\"stepname\":\"40\",\"subentryentity\":[]},"
                        + "{\"seq\":5,\"stepname\":\"50\",\"subentryentity\":[]}]}");
    }

    @Test
    void deletesTheSelectedScheme() {
        // Row 1 is the Preset scheme, so its id 72 is the one deleted.
        expect(scenario(PLUGINS, TWO, "[[\"rowclick\", \"scheme_entry\", 1], [\"op\", \"deletescheme\"], [\"print\"]]"),
                "deleted cad_query_scheme [72]");
    }

    @Test
    void addAndResetStartFromTheFirstSchemeWithDefaults() {
        // addscheme clears the scheme selection to -1, and the printed data shows the five steps
        // back at their defaults.
        json(expect(scenario(PLUGINS, TWO, "[[\"op\", \"addscheme\"], [\"print\"], [\"op\", \"resetcheme\"], [\"print\"]]"),
                "select scheme_entry -1", "op resetcheme"), "data", "{\"preset_set\":false,\"scheme_entry\":[{\"seq\":1,\"schemeid_entry\":71,\"schemename_entry\":\"Mine\",\"isdefaultscheme_entry\":true},"
                        + "{\"seq\":2,\"schemeid_entry\":72,\"schemename_entry\":\"Preset\",\"isdefaultscheme_entry\":false}],"
                        + "\"entryentity\":[{\"stepname\":\"10\",\"subentryentity\":[]},{\"stepname\":\"20\",\"subentryentity\":[]},"
                        + "{\"stepname\":\"30\",\"subentryentity\":[]},{\"stepname\":\"40\",\"subentryentity\":[]},"
                        + "{\"stepname\":\"50\",\"subentryentity\":[]}]}");
    }
}
