/*
 * Checks the check-task list plugin for each app. The caltype filter column starts with four
 * calculation types, types that belong to the other app are removed, and the rows are restricted
 * to tasks of the current app.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CheckTaskListTest {
    /**
     * The filter starts with the shared standard type, one sca type and two aca types; the app
     * decides which of them survive.
     */
    private static String scenario(String app) {
        return """
            {"data": {"cad_checktask": [{"id": 1, "appnum": "sca"}, {"id": 2, "appnum": "aca"}]},
             "form": {"id": "cad_checktask", "kind": "list", "app": "%s",
               "plugins": ["kd.macc.cad.formplugin.basedata.CheckTaskList"],
               "filters": [{"caltype": ["cad_stdcalcnew", "sca_finishcalwizards", "aca_terminalcalwizards", "aca_terminalcalwizards_in"]}]}}"""
                .formatted(app);
    }

    @Test
    void calcTypesOfTheOtherAppAreDropped() {
        // Under sca both aca types are removed, leaving the standard type and the sca finishing
        // type, with no default value.
        expect(scenario("sca"), "column caltype [cad_stdcalcnew cad_stdcalcnew, sca_finishcalwizards sca_finishcalwizards] default null");
        expect(scenario("aca"), "column caltype [cad_stdcalcnew cad_stdcalcnew, aca_terminalcalwizards aca_terminalcalwizards, "
                + "aca_terminalcalwizards_in aca_terminalcalwizards_in] default null");
    }

    @Test
    void listShowsTasksOfTheApp() {
        // Of the two stored tasks only id 2 belongs to aca.
        expect(scenario("aca"), "filter appnum = 'aca'", "rows 1", "row {\"id\":2}");
    }
}
