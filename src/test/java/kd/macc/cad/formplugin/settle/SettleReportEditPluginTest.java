/*
 * Checks that the result report sets each item row's operation links from the row's state, and
 * that the countdown reloads the report.
 */
package kd.macc.cad.formplugin.settle;

import static host.Scenario.expect;
import static host.Scenario.startsWith;

import org.junit.jupiter.api.Test;

/** The period-end result report: a running report with a warning row and a running restore-calc row. */
class SettleReportEditPluginTest {
    /**
     * Report 601 for book 15 is running. Row 701 is a warning, not yet confirmed; row 704 is
     * running and carries jump parameters naming a page Task. The steps package each sub row's
     * operation column with four links, then fire the countdown.
     */
    private static final String SCENARIO = """
        {"context": {"user": 1, "org": 110},
         "meta": {"cad_settlereport": {"entries": {"entryentity": {"fields": {"functype": "text"}},
           "subentryentity": {"parent": "entryentity", "fields": {"substatus": "text", "confirm": "boolean"}}}}},
         "data": {"cal_bd_costaccount": [{"id": 15, "calorg": {"id": 110}}], "bd_period": [{"id": 7}],
           "cal_sysctrlentity": [{"id": 1, "entry": [{"id": 2, "costaccount": {"id": 15}, "isenabled": true, "currentperiod": {"id": 7}}]}],
           "cad_settlereport": [{"id": 601, "costaccount": {"id": 15}, "period": {"id": 7}, "status": "RUN", "currstep": "10", "progress": 40,
             "entryentity": [{"id": 610, "functype": "10", "subentryentity": [
               {"id": 701, "settleitem": {"id": 180}, "substatus": "WARN", "exemethod": "SUCCNEXT", "confirm": false},
               {"id": 704, "settleitem": {"id": 1830522918912868352}, "substatus": "RUN", "confirm": false,
                "jumpparam_tag": "{'remarkTag': '{taskRecordId: 880}', 'jumpPages': [{'name': 'Task', 'openType': 'form'}]}"}]}]}]},
         "form": {"id": "cad_settlereport", "app": "sca", "pk": 601, "plugins": ["kd.macc.cad.formplugin.settle.SettleReportEditPlugin"],
           "controls": {"entryentity": "CardEntry", "subentryentity": "EntryGrid", "progressbarap": "ProgressBar", "countdownap": "CountDown"}},
         "steps": [["package", "subentryentity", "operatecolunm", ["confirm", "recalc", "cancel", "link1"]], ["countdown", "countdownap"]]}
        """;

    @Test
    void gridLinksFollowEachRowAndTheCountdownRefreshes() {
        // Row 0 shows confirm. Row 1 shows cancel relabelled as stop calculation, and link1
        // relabelled with the jump page name Task. startsWith checks that the countdown printed a
        // refresh line for report 601.
        startsWith(expect(SCENARIO, "package subentryentity 0 operatecolunm", "link confirm visible = true", "package subentryentity 1 operatecolunm",
                "link cancel caption 停止计算", "link cancel visible = true", "link link1 caption Task", "link link1 visible = true"),
                "refreshed cad_settlereport 601 ");
    }
}
