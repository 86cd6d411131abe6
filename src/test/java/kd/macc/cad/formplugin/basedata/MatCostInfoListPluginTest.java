/*
 * Tests the material standard cost list. The fixture has cost types 11 (standard, app cad), 12
 * (type "0", no app) and 13 (standard, app sca), three type-12 cost records with date ranges and
 * costs, and price and resource rate rows on cost types 11 and 12. The tests cover the cost type
 * filter, how search narrows rows and columns, the report buttons on selected rows, the key column
 * upgrade and the price date change, each as one scenario of steps.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.contains;
import static host.Scenario.expect;

import java.util.List;

import org.junit.jupiter.api.Test;

class MatCostInfoListPluginTest {
    /**
     * The list filters on cost type and expdate and starts with seven columns that a search may
     * narrow.
     */
    private static String scenario(String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "data": {"bd_currency": [{"id": 7, "masterid": 70}],
               "cad_costtype": [{"id": 11, "number": "CT01", "name": "Std", "type": "1", "currency": {"id": 7}, "appnum": "cad"},
                 {"id": 12, "number": "CT02", "name": "Act", "type": "0", "currency": {"id": 7}}, {"id": 13, "number": "CT03", "name": "Sca", "type": "1", "appnum": "sca"}],
               "cad_matcostinfo": [
                 {"id": 5, "costtype": {"id": 12}, "material": {"id": 51}, "auxpty": {"id": 81}, "lot": "L1", "effectdate": "2026-01-01", "expdate": "2026-01-31", "entryentity": [{"standardcost": 10, "stepamt": 0}]},
                 {"id": 6, "costtype": {"id": 12}, "material": {"id": 52}, "auxpty": {"id": 82}, "lot": "L2", "effectdate": "2026-02-01", "expdate": "2026-02-05", "entryentity": [{"standardcost": 0, "stepamt": 0}]},
                 {"id": 8, "costtype": {"id": 12}, "material": {"id": 53}, "effectdate": "2026-02-10", "expdate": "2999-12-31", "entryentity": [{"standardcost": 0, "stepamt": 3}]}],
               "cad_purprices": [{"id": 91, "costtype": {"id": 11}, "pricerule": 2002, "effectdate": "2026-01-05 14:30:00", "expdate": "2999-12-31"},
                 {"id": 92, "costtype": {"id": 11}, "pricerule": 2001, "effectdate": "2026-01-05 14:30:00", "expdate": "2026-06-01 10:00:00"},
                 {"id": 93, "costtype": {"id": 12}, "pricerule": 2003, "effectdate": "2026-01-05 14:30:00", "expdate": "2026-06-01 10:00:00"}],
               "cad_resourcerate": [{"id": 95, "costtype": {"id": 11}, "pricerule": 2103, "effectdate": "2026-03-05 08:00:00", "expdate": "2026-06-01 10:00:00"}]},
             "form": {"id": "cad_matcostinfo", "kind": "list", "app": "cad", "plugins": ["kd.macc.cad.formplugin.basedata.MatCostInfoListPlugin"],
               "filters": ["costtype.id", "expdate"], "columns": ["costtype.name", "currency.name", "material.number", "material.name", "matversion.name", "auxpty", "remark"]},
             "steps": %s}""".formatted(steps);
    }

    @Test
    void costTypeFilterOffersTheAppsCostTypes() {
        // Cost type 13 is missing from the column because its app is sca, and the default is 11.
        // The lookup filter allows org 100 or no org and app cad or no app.
        expect(scenario("[[\"f7\", \"costtype.id\", \"cad_costtype\"], [\"search\", {\"costtype.id\": [\"12\"]}], [\"cache\", \"costtype\"]]"),
                "column costtype.id [11 Std, 12 Act] default 11", "f7 costtype.id filter useorg = 100 OR useorg is null; appnum = 'cad' OR appnum is null",
                "f7 rows [11, 12]", "cache costtype = 12");
    }

    @Test
    void actualCostTypeRowsOverlapTheDatesAndHaveACost() {
        // Searching type-12 records for Feb 1 to 28: record 5 ends in January, and record 6
        // overlaps but has zero costs, so only record 8 (Feb 10 onward, stepamt 3) remains. The
        // columns also shrink to four, with name columns fixed.
        expect(scenario("[[\"search\", {\"costtype.id\": [\"12\"], \"expdate\": [\"2026-02-01\", \"2026-02-28\"]}]]"),
                "fixed costtype.name = true", "fixed material.name = true", "columns [costtype.name, currency.name, material.number, material.name]",
                "order costtype,material.number,matversion,auxpty", "rows 1", "row {\"id\":8,\"costtype.name\":\"Act\"}");
        // For standard cost type 11 the search filter adds the condition that either the standard
        // cost or the step amount is non-zero.
        expect(scenario("[[\"search\", {\"costtype.id\": [\"11\"], \"expdate\": [\"2026-02-01\", \"2026-02-28\"]}]]"),
                "filter costtype.id = '11'; entryentity.standardcost != 0 OR entryentity.stepamt != 0");
    }

    @Test
    void reportsOpenForTheSelectedRows() {
        // With nothing selected the first report click only gives a tip.
        List<String> lines = expect(scenario("[[\"click\", \"tbl_mulevel\"], [\"select\", [5, 6]], [\"click\", \"tbl_stdcost\"]]"),
                "tip: 请选择要执行的数据。");
        // Cost type 12 and currency master 70 are taken from the selected records.
        contains(lines, "open cad_matstdcostup {} filter {\"costtype\":12,\"currency\":70,\"searchdate\":");
        // The materials, aux properties and lots of records 5 and 6 are joined in selection order:
        // 51,52, "81,82" and "L1,L2".
        contains(lines, "\"material\":[51,52],\"mulconfiguredcode\":[],\"multracknumber\":[],\"mulprojectnumber\":[],\"mulauxpty\":\"81,82\",\"mullot\":\"L1,L2\"}");
    }

    @Test
    void keyColumnUpgradeAsksAndRebuildsTheCostTypesKeys() {
        // Answering No on cost type 11 cancels the upgrade. Answering Yes on cost type 12 saves
        // record 6 with key 52_0_82_0_0_0_0 and a new keycolid, and saves price row 93, which
        // shares that cost type.
        expect(scenario("[[\"search\", {\"costtype.id\": [\"11\"]}], [\"op\", \"updatekeycol\"], [\"answer\", \"No\"], [\"search\", {\"costtype.id\": [\"12\"]}],"
                        + " [\"op\", \"updatekeycol\"], [\"answer\", \"Yes\"]]"),
                "confirm(confirmCopy): 该操作将会升级当前成本类型下相关的卷算基础资料，初次升级耗时可能较长，确认升级吗？", "cancelled updatekeycol",
                "saved cad_matcostinfo 6 {\"id\":6,\"costtype\":12,\"material\":52,\"auxpty\":82,\"lot\":\"L2\",\"effectdate\":\"2026-02-01\","
                        + "\"expdate\":\"2026-02-05\",\"entryentity\":[{\"standardcost\":0,\"stepamt\":0,\"id\":900000002}],\"keycol\":\"52_0_82_0_0_0_0\",\"keycolid\":900000005}",
                "saved cad_purprices 93 {\"id\":93,\"costtype\":12,\"pricerule\":2003,\"effectdate\":\"2026-01-05 14:30:00\",\"expdate\":\"2026-06-01 10:00:00\","
                        + "\"keycol\":\"0_0_0_0_0_0_0\",\"keycolid\":900000007}", "success: 升级成功。");
    }

    @Test
    void priceDatesOfStandardCostTypesStartAtMidnight() {
        // Time parts of standard cost type 11 price dates are reset to midnight: 91 goes from
        // 14:30 to 00:00, and 95 has both dates reset. 91's date-only expdate stays 2999-12-31.
        List<String> lines = expect(scenario("[[\"click\", \"updatepriceeffexpdate\"]]"),
                "saved cad_purprices 91 {\"id\":91,\"costtype\":11,\"pricerule\":2002,\"effectdate\":\"2026-01-05 00:00:00\",\"expdate\":\"2999-12-31\"}",
                "saved cad_resourcerate 95 {\"id\":95,\"costtype\":11,\"pricerule\":2103,\"effectdate\":\"2026-03-05 00:00:00\",\"expdate\":\"2026-06-01 00:00:00\"}",
                "success: 升级成功。");
        // Row 92 also belongs to cost type 11 but must not be saved.
        host.Scenario.absent(lines, "saved cad_purprices 92");
        // No purprices row other than 91 is saved, so type-12 row 93 is left untouched.
        org.junit.jupiter.api.Assertions.assertTrue(lines.stream().noneMatch(l -> l.startsWith("saved cad_purprices 9")
                && !l.startsWith("saved cad_purprices 91")), String.join("\n", lines));
    }
}
