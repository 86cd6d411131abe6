/*
 * Tests the settle calculation forms through SettleData's scenario builder. The tests cover
 * starting a run from a scheme, refusals before a run, stamping a new form, and a report opening
 * at its current step. A run is the distributcal operation followed by a Yes answer.
 */
package kd.macc.cad.formplugin.settle;

import static host.Scenario.expect;
import static host.Scenario.has;
import static kd.macc.cad.formplugin.settle.SettleData.CALC;
import static kd.macc.cad.formplugin.settle.SettleData.SCHEME;
import static kd.macc.cad.formplugin.settle.SettleData.scenario;
import static kd.macc.cad.formplugin.settle.SettleData.scheme;

import java.util.List;

import org.junit.jupiter.api.Test;

class CalculateSettlePluginTest {
    private static final String PLUGINS = "\"" + SCHEME + "\", \"" + CALC + "\"";
    private static final String MINE = scheme(71, "Mine", false, true);
    /**
     * Two steps spliced into a step array: start the run, then answer Yes.
     */
    private static final String RUN = "[\"op\", \"distributcal\"], [\"answer\", \"Yes\"]";

    @Test
    void savesTheChangedSchemeAndStartsTheRun() {
        // After defaultparam_tag changes, the first run asks to save, and the save fails on the
        // blank name. Once the name is Run, the second run saves and starts.
        List<String> lines = expect(scenario(PLUGINS, MINE, "[[\"rowclick\", \"subentryentity\", 0], [\"set\", \"defaultparam_tag\", \"{}\"],"
                        + "[\"set\", \"schemename_set\", \"\"], " + RUN + ", [\"set\", \"schemename_set\", \"Run\"], " + RUN + "]"),
                "confirm(distributcal): 方案有变动，需要保存后执行，是否保存并执行？是，则原方案保存后执行，否则回到方案界面不执行。",
                "cancelled distributcal", "error: 请填写“方案名称”。", "success: 任务发起成功。", "open cad_settlereport {}");
        // Saved scheme 900000001 is the default, and report 900000003 points at it with status
        // RUN.
        has(lines, "saved cad_query_scheme 900000001 {\"number\":\"Run\"", "\"isdefault\":true");
        has(lines, "saved cad_settlereport 900000003 {\"costaccount\":5,\"org\":100,\"period\":3,\"appnum\":\"sca\",\"scheme\":900000001,"
                + "\"status\":\"RUN\"", "\"functype\":\"10\",\"subentryentity\":[{\"seq\":1,\"settleitem\":80,\"execute\":true");
    }

    @Test
    void refusesRunsTheSchemeCannotStart() {
        // No row is selected, so step 1 row 1 lacks its scheme setting; the message ends with a
        // line separator.
        expect(scenario(PLUGINS, MINE, "[[\"op\", \"distributcal\"]]"),
                "message: “核算步骤”第1步，核算任务项第1行，方案设置不能为空。" + System.lineSeparator());
        expect(scenario(PLUGINS, MINE.replace("\"preset\":false", "\"preset\":true"), "[[\"op\", \"distributcal\"]]"),
                "message: 预置方案未设置成本账簿，如需使用，请另存方案后设置成本账簿。");
        // With no scheme, account 6 belongs to an org the user lacks permission for, so the run is
        // refused.
        expect(scenario(PLUGINS, "", "[[\"set\", \"costaccount\", [6]], [\"set\", \"schemename_set\", \"Run\"], " + RUN + "]"),
                "tip: 无成本账簿【Book B】对应的核算组织的权限，不能发起计算。");
    }

    @Test
    void newFormWithSchemesIsStamped() {
        // Inserts a values member with scheme row 71 before refs, and the data must hold the
        // modification-time text.
        has(expect(scenario("\"" + CALC + "\"", "", "[[\"print\"]]").replace("\"refs\"",
                "\"values\": {\"scheme_entry\": [{\"schemeid_entry\": 71}]}, \"refs\"")), "data ", "\"textfield\":\"修改时间：2023-11-10\"");
    }

    @Test
    void reportOpensAtItsCurrentStep() {
        // Current step "20" matches the second card row, so row 1 is selected, and progress 50
        // fills the bar.
        expect("""
            {"meta": {"cad_settlereport": {"fields": {"currstep": "text", "progress": "integer"}, "entries": {"entryentity": {"fields": {"functype": "text"}},
               "subentryentity": {"parent": "entryentity", "fields": {"substatus": "text"}}}}},
             "data": {"cad_settlereport": [{"id": 1, "status": "RUN", "currstep": "20", "progress": 50, "entryentity": [{"id": 10, "functype": "10",
               "subentryentity": [{"id": 11, "substatus": "SUCC"}]}, {"id": 20, "functype": "20", "subentryentity": [{"id": 21, "substatus": "FAIL"}]}]}]},
             "form": {"id": "cad_settlereport", "kind": "bill", "pk": 1, "plugins": ["kd.macc.cad.formplugin.settle.SettleReportEditPlugin"],
               "controls": {"entryentity": "CardEntry", "subentryentity": "EntryGrid", "progressbarap": "ProgressBar", "countdownap": "CountDown"}},
             "steps": []}""", "select entryentity 1", "percent progressbarap = 50");
    }
}
