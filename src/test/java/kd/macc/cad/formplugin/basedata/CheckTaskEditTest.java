/*
 * Exercises the check-task edit plugin against one stored preset task, id 7, whose two rows point
 * at check items 1 and 2; only item 1 is preset. The helper changes only the form's app and the
 * steps, so the same task is judged under sca or under aca. Items 1 to 3 belong to sca and item 4
 * to aca, which is what the picker filter relies on.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CheckTaskEditTest {
    private static String scenario(String app, String steps) {
        return """
            {"data": {"cad_checkitem": [{"id": 1, "appnum": "sca", "ispreset": true}, {"id": 2, "appnum": "sca"}, {"id": 3, "appnum": "sca"},
                 {"id": 4, "appnum": "aca"}],
               "cad_checktask": [{"id": 7, "ispreset": true, "entryentity": [{"id": 71, "checkitem": {"id": 1}}, {"id": 72, "checkitem": {"id": 2}}]}]},
             "form": {"id": "cad_checktask", "kind": "form", "app": "%s", "pk": 7, "plugins": ["kd.macc.cad.formplugin.basedata.CheckTaskEdit"],
               "controls": {"checkitem": "BasedataEdit", "caltype": "ComboEdit"}},
             "steps": %s}""".formatted(app, steps);
    }

    @Test
    void calcTypesDependOnTheApp() {
        // Under aca the calculation-type combo lists four entries, including both period-end
        // variants.
        expect(scenario("aca", "[]"), "items caltype [cad_stdcalcnew Standard cost calculation, aca_terminalcalwizards Period-end cost calculation, "
                + "sca_factcostreduction Actual cost restore, aca_terminalcalwizards_in Period-end cost calculation (in-process)]");
    }

    @Test
    void presetTaskAndPresetItemRowsAreLocked() {
        // Only row 0 is locked, because only item 1 is preset. The header's caltype and
        // description are locked because the task itself is preset. The printed data shows row
        // references reduced to ids.
        expect(scenario("sca", "[[\"print\"]]"), "enable caltype,description = false", "enable checkitem[0] = false",
                "enable ischange[0] = false", "data {\"id\":7,\"ispreset\":true,\"entryentity\":[{\"id\":71,\"checkitem\":1},"
                        + "{\"id\":72,\"checkitem\":2}],\"appnum\":\"sca\"}");
    }

    @Test
    void itemPickerOffersUnusedItemsOfTheApp() {
        // Items 1 and 2 are already used by the task and item 4 belongs to aca, so item 3 is the
        // only one offered.
        expect(scenario("sca", "[[\"f7\", \"checkitem\", \"cad_checkitem\"]]"), "f7 checkitem filter appnum = 'sca' AND id not in (1,2)",
                "f7 rows [3]");
    }

    @Test
    void rowsWithPresetItemsCannotBeDeleted() {
        // Deleting rows 1 and 0 together is refused as a whole because row 0 holds preset item 1.
        // Deleting row 1 alone then goes through.
        expect(scenario("sca", "[[\"delrow\", \"entryentity\", [1, 0]], [\"delrow\", \"entryentity\", [1]]]"),
                "tip: 删除失败，系统预置的合法性检查项不允许删除。", "cancelled delrow entryentity", "deleted rows entryentity [1]");
    }
}
