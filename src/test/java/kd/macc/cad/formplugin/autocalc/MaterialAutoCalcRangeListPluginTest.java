/*
 * Exercises the material range list plugin for accounting org 100, whose production orgs 300 and
 * 301 are both related, bound and permitted. The tests cover the production org filter and its
 * cache, import through the range dialog, and roll-up of the selected rows. scenario splices in
 * extra context, the range rows and the steps.
 */
package kd.macc.cad.formplugin.autocalc;

import static host.Scenario.expect;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class MaterialAutoCalcRangeListPluginTest {
    /**
     * Rows 1 and 2 belong to org 300, with row 1 marked as a configured material; row 3 belongs to
     * org 301.
     */
    private static final String RANGES = "{\"id\": 1, \"manuorg\": {\"id\": 300}, \"configmat\": true}, {\"id\": 2, \"manuorg\": {\"id\": 300}},"
            + "{\"id\": 3, \"manuorg\": {\"id\": 301}}";

    /**
     * The context text is appended after permOrgs, so it must be empty or start with a comma.
     */
    private static String scenario(String context, String ranges, String steps) {
        return """
            {"context": {"user": 1, "org": 100, "permOrgs": [100, 300, 301]%s},
             "data": {
              "bos_org": [{"id": 100, "functions": ["10"]}, {"id": 300, "name": "Factory 1", "functions": ["04"]},
                {"id": 301, "name": "Factory 2", "functions": ["04"]}],
              "bos_orgrelation": [{"id": 9901, "fromorg": {"id": 100}, "fromfunction": "10", "toorg": {"id": 300}, "tofunction": "04"}, {"id": 9902, "fromorg": {"id": 100}, "fromfunction": "10", "toorg": {"id": 301}, "tofunction": "04"}],
              "cad_centermanuorg": [{"org": {"id": 100}, "manuorg": {"id": 301}, "billstatus": "C"},
                {"org": {"id": 100}, "manuorg": {"id": 300}, "billstatus": "C"}],
              "cad_autocalcmatrange": [%s]},
             "form": {"id": "cad_autocalcmatrange", "kind": "list", "app": "sca", "controls": {"billlistap": "BillList"},
               "plugins": ["kd.macc.cad.formplugin.autocalc.MaterialAutoCalcRangeListPlugin"], "filters": ["manuorg.name"]},
             "steps": %s}""".formatted(context, ranges, steps);
    }

    @Test
    void productionOrgFilterOffersThePermittedOrgsAndRemembersTheChoice() {
        // The column offers both permitted orgs and defaults to 300. The cached org follows each
        // search, and an empty search leaves the cache empty.
        expect(scenario("", RANGES, """
                [["cache", "manuorg"], ["search", {"manuorg.id": ["301"]}], ["cache", "manuorg"],
                 ["search", {"manuorg.id": []}], ["cache", "manuorg"]]"""),
                "column manuorg.name [300 Factory 1, 301 Factory 2] default 300", "cache manuorg = 300", "cache manuorg = 301", "cache manuorg = ");
    }

    @Test
    void importOpensTheRangeDialogAndReportsWhatItSaved() {
        // Import opens cad_autorange with the cached org 300 as its manuorg parameter. The
        // returned total of 2 comes back as the success tip.
        expect(scenario("", RANGES, "[[\"click\", \"import\"], [\"returnmap\", \"importAutoCalcRangeCallBack\", {\"total\": 2}, [\"total\"]]]"),
                "loading cad_autocalcmatrange", "open cad_autorange {\"entity\":\"cad_autorange\",\"manuorg\":\"300\"} caption 物料卷算范围",
                "hide loading cad_autocalcmatrange", "tip: 成功导入数据2条。");
        // Once the org filter is cleared, import stops at a tip and opens nothing.
        expect(scenario("", RANGES, "[[\"search\", {\"manuorg.id\": []}], [\"click\", \"import\"]]"), "tip: 请先选择生产组织，然后点击“导入”。");
        // Denying the listed permission turns import into an error.
        expect(scenario(", \"deniedPerms\": [\"47156aff000000ac\"]", RANGES, "[[\"click\", \"import\"]]"),
                "error: 无“自动卷算物料范围”的“新增”权限，请联系管理员。");
    }

    @Test
    void rollUpCalculatesTheSelectedRangesOfTheOrg() {
        // A click with no selection only tips. With rows 1, 2 and 3 selected under org 300, two
        // rows are reported, because row 3 belongs to org 301. With the org cleared, the click
        // asks for the production org.
        expect(scenario("", RANGES, """
                [["click", "calculation"], ["select", [1, 2, 3]], ["click", "calculation"],
                 ["search", {"manuorg.id": []}], ["click", "calculation"]]"""),
                "tip: 请选择要卷算的数据。", "hide loading cad_autocalcmatrange", "tip: 卷算成功2条数据。", "tip: 请填写“生产组织”。");
        // Denying the listed permission stops roll-up with an error.
        expect(scenario(", \"deniedPerms\": [\"4730fc9f000025ae\"]", RANGES, "[[\"select\", [1]], [\"click\", \"calculation\"]]"),
                "error: 无“标准成本卷算界面”的“开启卷算”权限，请联系管理员。");
        // Builds 1001 configured rows and selects all of them. The expected error cancels the
        // calculation, so the count limit is checked before any roll-up.
        String many = IntStream.rangeClosed(1, 1001).mapToObj(i -> "{\"id\": " + i + ", \"configmat\": true}").collect(Collectors.joining(","));
        String all = IntStream.rangeClosed(1, 1001).mapToObj(String::valueOf).collect(Collectors.joining(","));
        expect(scenario("", many, "[[\"select\", [" + all + "]], [\"click\", \"calculation\"]]"),
                "error: 配置件数量不能超过1000。", "cancelled calculation");
    }
}
