/*
 * Runs scenarios against the standard cost roll-up archive list: which cost types its filter
 * offers per app, and how deleting a selected archive takes those below it in its tree path. DATA
 * is shared with the edit plugin test. It holds six archives under cost type 801, in names R1 and
 * R2.
 */
package kd.macc.cad.formplugin.calc;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CadStdCalcRecordListPluginTest {
    /**
     * Each treepath lists material ids from the root down, split by "/". Archive 3 (501/502/503)
     * is therefore below archive 2 (501/502), but archive 6 (501/5021) is not.
     */
    static final String DATA = """
            "cad_costtype": [{"id": 801, "number": "S2", "name": "Standard", "type": "1", "enable": true, "status": "C"},
                 {"id": 1001, "number": "S1", "name": "Actual cost", "type": "1", "enable": true, "status": "C"},
                 {"id": 802, "number": "T", "name": "Target", "type": "0", "enable": true, "status": "C"}],
               "cad_stdcalcrecord": [{"id": 1, "costtype": {"id": 801}, "name": "R1", "material": 501, "treepath": "501"},
                 {"id": 2, "costtype": {"id": 801}, "name": "R1", "material": 502, "treepath": "501/502"},
                 {"id": 3, "costtype": {"id": 801}, "name": "R1", "material": 503, "treepath": "501/502/503"},
                 {"id": 4, "costtype": {"id": 801}, "name": "R1", "material": 504, "treepath": "501/504"},
                 {"id": 6, "costtype": {"id": 801}, "name": "R1", "material": 5021, "treepath": "501/5021"},
                 {"id": 5, "costtype": {"id": 801}, "name": "R2", "material": 503, "treepath": "501/502/503"}]""";

    private static String scenario(String app, String steps) {
        return """
            {"context": {"user": 1, "org": 100}, "data": {%s},
             "form": {"id": "cad_stdcalcrecord", "kind": "list", "app": "%s", "plugins": ["kd.macc.cad.formplugin.calc.CadStdCalcRecordListPlugin"],
               "controls": {"billlistap": "BillList"}, "filters": ["costtype.id"], "columns": ["name"]},
             "steps": %s}""".formatted(DATA, app, steps);
    }

    /**
     * Under sca, the column offers only 801, even though the picker also returns 1001. Under aca,
     * 1001 comes first and is the default.
     */
    @Test
    void costTypeFilterOffersStandardCostTypes() {
        expect(scenario("sca", "[[\"cache\", \"costtype\"], [\"f7\", \"costtype.id\", \"cad_costtype\"]]"),
                "column costtype.id [801 Standard] default 801", "cache costtype = 801",
                "f7 costtype.id filter type = '1'; useorg = 100 OR useorg is null", "f7 rows [801, 1001]");
        expect(scenario("aca", "[]"), "column costtype.id [1001 Actual cost, 801 Standard] default 1001");
    }

    /**
     * Deleting 2 removes 2 and 3, reports 2 rows and leaves 4 of the 6. Selecting unknown id 9
     * ends in the no-data tip.
     */
    @Test
    void deleteTakesTheArchivesBelowInTheBomTree() {
        expect(scenario("sca", "[[\"click\", \"tbldel\"], [\"select\", [2]], [\"click\", \"tbldel\"], [\"answer\", \"Yes\"],"
                + "[\"select\", [9]], [\"click\", \"tbldel\"], [\"answer\", \"Yes\"]]"),
                "confirm(confirmClose): 删除该物料维度下的档案，会同步删除其关联BOM树下所有物料维度档案，是否继续？",
                "deleted cad_stdcalcrecord [2, 3]", "success: 成功删除卷算档案2条。", "rows 4", "tip: 没有需要删除的数据。");
    }
}
