/*
 * Checks the progress dialog plugin, which reads a progress record cached under the progressId
 * param and shows it on each bar tick. Each test changes that record through calls to the helper's
 * set or clear methods between ticks. The expected output covers label updates, the bar
 * percentage, hiding the parent list's loading state, returning a value and closing. The cached
 * record starts with 7 of 9 rows complete.
 */
package kd.macc.cad.formplugin.common;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CommonProgressPluginTest {
    /**
     * One "progress" step on the bar control, which makes the plugin read the cached record again.
     */
    private static final String TICK = "[\"progress\", \"progressbarap\"]";

    /**
     * callback is raw JSON text placed inside the form object, so a non-empty value must end with
     * a comma.
     */
    private static String scenario(String callback, String steps) {
        return """
            {"context": {"user": 1, "org": 100, "cache": {"p1": "{\\"opContent\\":\\"Import\\",\\"unit\\":\\"rows\\",\\"total\\":9,\\"complete\\":7}"}},
             "form": {"id": "cad_commonprogress", "kind": "form", "plugins": ["kd.macc.cad.formplugin.common.CommonProgressPlugin"],
                      "params": {"progressId": "p1"}, "parent": {"id": "cad_list"}, %s
                      "controls": {"progressbarap": "ProgressBar", "total": "Label", "complete": "Label", "lblopcontent": "Label",
                                   "lbl_unit_total": "Label", "lbl_unit_complete": "Label", "lblsuccess": "Label", "lblerror": "Label"}},
             "steps": %s}""".formatted(callback, steps);
    }

    private static String set(String dto) {
        return "[\"call\", \"kd.macc.cad.common.helper.ProgressHelper\", \"setProgressParam\", \"p1\", " + dto + "]";
    }

    @Test
    void showsCountsThenCountsDownAndCloses() {
        // The first tick shows 7 of 9 as 77, from 7/9 ≈ 77.8 dropped to a whole number. After the
        // record reaches 9 of 9, the bar shows 99, and the following tick hides the parent's
        // loading state and closes the dialog.
        expect(scenario("", "[" + TICK + ", " + set("{\"total\": 9, \"complete\": 9, \"durationTimes\": 0}") + ", " + TICK + ", "
                        + TICK + "]"),
                "label lblopcontent = Import", "label lbl_unit_total = rows", "label complete = 7", "progress progressbarap 77",
                "label complete = 9", "progress progressbarap 99", "hide loading cad_list", "closed");
        // A record with only a success text shows the message panel and sets the bar to 100. The
        // tick after that reports the not-found message instead of closing.
        expect(scenario("", "[" + set("{\"success\": \"Done\"}") + ", " + TICK + ", " + TICK + "]"),
                "label lblsuccess = Done", "visible flexpanelap_message,lblsuccess = true", "progress progressbarap 100",
                "label lblerror = 未找到进度信息。");
    }

    @Test
    void errorsGoBackToTheParentOrShowHere() {
        // With a callback set, an error is handed back to the parent as the return value and the
        // dialog closes. Without any record, the dialog shows the not-found message on its own
        // label.
        expect(scenario("\"callback\": \"prog\",", "[" + set("{\"error\": \"Failed\"}") + ", " + TICK + "]"),
                "hide loading cad_list", "return \"Failed\"", "closed");
        expect(scenario("", "[[\"call\", \"kd.macc.cad.common.helper.ProgressHelper\", \"clearProgressParam\", \"p1\"], " + TICK + "]"),
                "label lblerror = 未找到进度信息。", "progress progressbarap 100");
    }
}
