/*
 * Tests the cost calculation dimension form against preset dimension 1, whose first row uses
 * extension field zz_color. The helper takes the app, an optional pk fragment and the steps. With
 * the fragment the stored record is opened; without it the form opens as a new, non-preset record.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CostCalcDimensionEditPluginTest {
    /**
     * A non-empty form fragment must end with a comma, because it is pasted straight before
     * plugins.
     */
    private static String scenario(String app, String form, String steps) {
        return """
            {"meta": {"cad_costobject": {"name": "Cost object", "fields": {"material": "basedata", "zz_color": {"name": "Color", "ext": true},
                 "zz_size": {"name": "Size", "ext": true}}}},
             "data": {"cad_costcalcdimension": [{"id": 1, "preset": true, "entryentity": [{"id": 11, "seq": 1, "fieldname": "Color", "field": "zz_color"},
                 {"id": 12, "seq": 2}]}]},
             "form": {"id": "cad_costcalcdimension", "app": "%s", %s "plugins": ["kd.macc.cad.formplugin.basedata.CostCalcDimensionEditPlugin"],
               "controls": {"entryentity": "EntryGrid", "calcrule": "ComboEdit"}, "entryops": {"deleteentry": "entryentity"}},
             "steps": %s}""".formatted(app, form, steps);
    }

    @Test
    void presetDimensionIsLockedExceptTheLevelInEca() {
        // A preset record in sca locks number, name, level and calcrule and hides save.
        expect(scenario("sca", "\"pk\": 1,", "[]"), "enable number,name,level,calcrule = false", "visible bar_save = false");
        // In eca the same preset record keeps level editable and shows save.
        expect(scenario("eca", "\"pk\": 1,", "[]"), "enable level = true", "visible bar_save = true");
        // Without the pk the new record is not preset, so nothing is locked.
        expect(scenario("sca", "", "[]"), "enable number,name,level,calcrule = true", "visible bar_save = true");
    }

    @Test
    void pickerOffersUnusedExtensionFieldsOfTheCostObject() {
        // zz_color is taken by row 0, so the cost-object tree offers only zz_size, and the choice
        // lands in the clicked row 1 (id 12).
        expect(scenario("sca", "\"pk\": 1,", "[[\"button\", \"fieldname\"], [\"rowclick\", \"entryentity\", 1],"
                        + " [\"close\", \"fieldNameCol\", \"[{'id':'zz_size','text':'Size'}]\"], [\"print\"]]"),
                "open cad_colstree_select {\"jsonTree\":\"{\\\"children\\\":[{\\\"id\\\":\\\"zz_size\\\",\\\"parentid\\\":\\\"cad_costobject\\\","
                        + "\\\"text\\\":\\\"Size\\\"}],\\\"id\\\":\\\"cad_costobject\\\",\\\"parentid\\\":\\\"\\\",\\\"text\\\":\\\"Cost object\\\"}\","
                        + "\"multi\":false} caption 成本核算对象",
                "data {\"id\":1,\"preset\":true,\"entryentity\":[{\"id\":11,\"seq\":1,\"fieldname\":\"Color\",\"field\":\"zz_color\"},"
                        + "{\"id\":12,\"seq\":2,\"fieldname\":\"Size\",\"field\":\"zz_size\"}]}");
    }

    @Test
    void ruleIsRequiredOnlyWithoutDimensionFields() {
        // Clearing row 0's name also drops its field, which leaves no row with a field, so
        // calcrule becomes required. Naming row 1 lifts that requirement. Deleting row 1 through
        // deleteentry is allowed.
        expect(scenario("sca", "\"pk\": 1,", "[[\"set\", \"fieldname\", \"\", 0], [\"print\"], [\"set\", \"fieldname\", \"x\", 1],"
                        + " [\"rowclick\", \"entryentity\", 1], [\"op\", \"deleteentry\"]]"),
                "data {\"id\":1,\"preset\":true,\"entryentity\":[{\"id\":11,\"seq\":1,\"fieldname\":\"\"},{\"id\":12,\"seq\":2}]}",
                "mustinput calcrule = true", "mustinput calcrule = false", "deleted rows entryentity [1]");
    }
}
