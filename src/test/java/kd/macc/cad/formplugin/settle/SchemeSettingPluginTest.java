/*
 * Checks the scheme-setting plugin on the workbench built by SettleData. It covers listing and
 * switching schemes, scheme save, delete, add and reset, the unsaved-changes prompts on switch and
 * close, step item rows, the item parameter page and the cost-account lookup. Setting
 * schemename_set makes the form count as changed, and the answer step replies to confirmations.
 */
package kd.macc.cad.formplugin.settle;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.settle.SettleData.SCHEME;
import static kd.macc.cad.formplugin.settle.SettleData.json;
import static kd.macc.cad.formplugin.settle.SettleData.scenario;
import static kd.macc.cad.formplugin.settle.SettleData.scheme;

import org.junit.jupiter.api.Test;

class SchemeSettingPluginTest {
    private static final String PLUGINS = "\"" + SCHEME + "\"";
    private static final String TWO = scheme(71, "Mine", false, true) + "," + scheme(72, "Preset", true, false);
    /**
     * Clicks the first step row (step 10) and adds an item row under it; it runs before each item
     * edit.
     */
    private static final String ADD_ITEM = "[\"rowclick\", \"entryentity\", 0], [\"op\", \"btn_addconfig\"]";

    @Test
    void listsSchemesAndSwitchesWithConfirmation() {
        // Renaming marks the form changed, so clicking row 1 asks before switching: Cancel keeps
        // the current scheme and Yes switches. The opening print shows the default scheme Mine
        // with book 5 and period 3, the book's current period.
        json(expect(scenario(PLUGINS, TWO, "[[\"print\"], [\"set\", \"schemename_set\", \"x\"], [\"rowclick\", \"scheme_entry\", 1],"
                        + "[\"answer\", \"Cancel\"], [\"rowclick\", \"scheme_entry\", 1], [\"answer\", \"Yes\"], [\"print\"]]"), "confirm(switch_1): 检测到您有更改内容，是否不保存直接切换？\r\n若不保存，将丢失这些更改。", "buttons [返回编辑, 直接切换]",
                "select scheme_entry 0"), "data", "{\"scheme_entry\":[{\"seq\":1,\"schemeid_entry\":71,\"schemename_entry\":\"Mine\",\"isdefaultscheme_entry\":true},"
                        + "{\"seq\":2,\"schemeid_entry\":72,\"schemename_entry\":\"Preset\",\"isdefaultscheme_entry\":false}],"
                        + "\"costaccount\":[{\"seq\":1,\"fbasedataid\":5}],\"period\":3,\"schemename_set\":\"Mine\",\"isdefault_set\":true,"
                        + "\"preset_set\":false,\"entryentity\":[{\"seq\":1,\"stepname\":\"10\",\"subentryentity\":[{\"seq\":1,\"settleitem\":80,"
                        + "\"execute\":true,\"calcparam\":\"Default\"}]},{\"seq\":2,\"stepname\":\"20\",\"subentryentity\":[]},{\"seq\":3,\"stepname\":\"30\",\"subentryentity\":[]},"
                        + "{\"seq\":4,\"stepname\":\"40\",\"subentryentity\":[]},{\"seq\":5,\"stepname\":\"50\",\"subentryentity\":[]}]}");
    }

    @Test
    void schemeOperations() {
        // A newly saved scheme gets id 900000001 and becomes current, so deletescheme removes it.
        // addscheme then leaves no scheme row selected.
        expect(scenario(PLUGINS, TWO, "[[\"set\", \"schemename_set\", \"New\"], [\"op\", \"savescheme\"], [\"op\", \"deletescheme\"],"
                        + "[\"op\", \"addscheme\"], [\"op\", \"resetcheme\"]]"),
                "success: 保存成功", "deleted cad_query_scheme [900000001]", "select scheme_entry -1");
        // With no scheme to select, delete only shows a tip.
        expect(scenario(PLUGINS, "", "[[\"op\", \"deletescheme\"]]"), "tip: 请选择要删除的方案。");
    }

    @Test
    void closeAsksWhileChangesAreUnsaved() {
        // Closing while changed asks first: Cancel keeps the form open and Yes closes it.
        expect(scenario(PLUGINS, TWO, "[[\"set\", \"schemename_set\", \"x\"], [\"op\", \"close\"], [\"answer\", \"Cancel\"],"
                        + "[\"op\", \"close\"], [\"answer\", \"Yes\"]]"),
                "confirm(close): 检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "buttons [返回编辑, 直接退出]", "closed");
    }

    @Test
    void stepItems() {
        // The item lookup offers functype 10 items outside app aca, so only 80. Setting parallel
        // before choosing an item gives an error. Item 80 allows parallel and copies its default
        // parameter, its manual-confirm flag and the summary Default. Item 81 cannot run in
        // parallel, so after a tip its flag stays false, and the edits make close ask for
        // confirmation.
        json(expect(scenario(PLUGINS, "", "[" + ADD_ITEM + ", [\"f7\", \"settleitem\", \"cad_settleitem\"], [\"set\", \"parallel\", true],"
                        + "[\"set\", \"settleitem\", 80], [\"set\", \"parallel\", true], " + ADD_ITEM + ", [\"set\", \"settleitem\", 81],"
                        + "[\"set\", \"parallel\", true], [\"print\"], [\"op\", \"close\"]]"),
                "f7 settleitem filter functype = '10' AND appnum != 'aca'", "f7 rows [80]", "error: 请先选择核算执行项。",
                "tip: 此执行项和上一步不能并行。", "confirm(close): 检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。"), "data", "{\"preset_set\":false,\"entryentity\":[{\"seq\":1,\"stepname\":\"10\",\"subentryentity\":[{\"seq\":1,\"functype\":\"10\",\"parallel\":true,"
                        + "\"settleitem\":80,\"defaultparam_tag\":\"{\\\"calcparainfo\\\":\\\"Default\\\"}\",\"mannulconfirm\":true,"
                        + "\"calcparam\":\"Default\"},{\"seq\":2,\"functype\":\"10\",\"settleitem\":81,\"parallel\":false}]},"
                        + "{\"seq\":2,\"stepname\":\"20\",\"subentryentity\":[]},{\"seq\":3,\"stepname\":\"30\",\"subentryentity\":[]},{\"seq\":4,\"stepname\":\"40\",\"subentryentity\":[]},{\"seq\":5,\"stepname\":\"50\",\"subentryentity\":[]}],"
                        + "\"scheme_entry\":[]}");
    }

    @Test
    void parameterPageOfTheItem() {
        // The parameter button needs an item first. With item 80 and one book, the page opens with
        // mulcostaccount false. The JSON it returns replaces defaultparam_tag, and because that
        // JSON has no calcparainfo the summary shows the fixed "set" text.
        json(expect(scenario(PLUGINS, "", "[" + ADD_ITEM + ", [\"button\", \"calcparam\"], [\"set\", \"settleitem\", 80],"
                        + "[\"set\", \"costaccount\", [5]], [\"button\", \"calcparam\"], [\"close\", \"calcparam\", \"{\\\"calcsize\\\":1}\"],"
                        + "[\"print\"]]"),
                "tip: 请先选择核算执行项。", "open aca_calcparam {\"defaultparam\":\"{\\\"calcparainfo\\\":\\\"Default\\\"}\","
                        + "\"settleitemnumber\":\"CH_ITEM_001\",\"mulcostaccount\":false}"), "data", "{\"preset_set\":false,\"costaccount\":[{\"seq\":1,\"fbasedataid\":5}],\"period\":3,\"entryentity\":[{\"seq\":1,\"stepname\":\"10\","
                        + "\"subentryentity\":[{\"seq\":1,\"functype\":\"10\",\"settleitem\":80,\"defaultparam_tag\":\"{\\\"calcsize\\\":1}\","
                        + "\"mannulconfirm\":true,\"calcparam\":\"已设置\"}]},{\"seq\":2,\"stepname\":\"20\",\"subentryentity\":[]},{\"seq\":3,\"stepname\":\"30\",\"subentryentity\":[]},"
                        + "{\"seq\":4,\"stepname\":\"40\",\"subentryentity\":[]},{\"seq\":5,\"stepname\":\"50\",\"subentryentity\":[]}],\"scheme_entry\":[]}");
    }

    @Test
    void costAccountsOfStartedBooksOfTheUsersOrgs() {
        // Books 5 and 6 are both started for sca, but only book 5 belongs to org 100, the user's
        // only permitted org, so only book 5 is offered.
        expect(scenario(PLUGINS, "", "[[\"f7\", \"costaccount\", \"cal_bd_costaccount\"]]"),
                "f7 costaccount filter id in (5,6); id in (5,6) AND calorg in (100)", "f7 rows [5]");
    }
}
