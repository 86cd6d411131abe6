/*
 * Covers the material standard cost edit form: how a record is shown, how its report buttons open
 * the cost reports, and how save writes a key column record. The fixture holds cost type 11, which
 * uses currency 7 (master id 70) and has no material versions, and record 5 with three cost rows.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.contains;
import static host.Scenario.expect;

import java.util.List;

import org.junit.jupiter.api.Test;

class MatCostInfoEditPluginTest {
    /**
     * The record text goes straight before "material" with its own trailing comma, so passing an
     * empty string yields a record with no cost type.
     */
    private static String scenario(String record, String steps) {
        return """
            {"data": {"bd_currency": [{"id": 7, "masterid": 70}],
               "cad_costtype": [{"id": 11, "type": "1", "currency": {"id": 7}, "usematversion": false}],
               "cad_matcostinfo": [{"id": 5, %s "material": {"id": 51}, "auxpty": {"id": 81}, "lot": "L1",
                 "entryentity": [{"standardcost": 10, "stepamt": 0}, {"standardcost": 0, "stepamt": 0}, {"standardcost": 2, "stepamt": 1}]}]},
             "form": {"id": "cad_matcostinfo", "pk": 5, "plugins": ["kd.macc.cad.formplugin.basedata.MatCostInfoEditPlugin"],
               "refs": {"currency": "bd_currency"}, "controls": {"matversion": "BasedataEdit"}},
             "steps": %s}""".formatted(record, steps);
    }

    private static final String COST_TYPE = "\"costtype\": {\"id\": 11},";

    @Test
    void recordShowsTheSumAndCurrencyAndDropsEmptyRows() {
        // The middle row, with both costs zero, is dropped. stdprice 12 is 10 + 2 from the
        // standardcost of the kept rows; stepamt is not added. Currency 7 comes from the cost
        // type, and matversion is disabled and optional because usematversion is false.
        expect(scenario(COST_TYPE, "[[\"print\"]]"), "enable matversion = false", "mustinput matversion = false",
                "data {\"id\":5,\"costtype\":11,\"material\":51,\"auxpty\":81,\"lot\":\"L1\",\"entryentity\":[{\"standardcost\":10,\"stepamt\":0,\"id\":900000001},"
                        + "{\"standardcost\":2,\"stepamt\":1,\"id\":900000003}],\"stdprice\":\"12\",\"currency\":7}");
    }

    @Test
    void reportButtonsOpenTheCostReportsOfTheMaterial() {
        List<String> lines = expect(scenario(COST_TYPE, "[[\"click\", \"bar_mulevel\"], [\"click\", \"bar_stdcost\"]]"));
        // Report filters carry the currency's master id 70, not 7. searchdate varies, so only the
        // text around it is matched.
        contains(lines, "open cad_matstdcostdown {} filter {\"costtype\":11,\"currency\":70,\"searchdate\":");
        contains(lines, "\"materials\":[51],\"mulconfiguredcode\":[],\"multracknumber\":[],\"mulprojectnumber\":[],\"mulauxpty\":\"81\",\"mullot\":\"L1\"}");
        contains(lines, "open cad_matstdcostup {} filter {\"costtype\":11,\"currency\":70,\"searchdate\":");
        contains(lines, ",\"material\":[51],");
        // Without a cost type the report click is cancelled with a tip.
        expect(scenario("", "[[\"click\", \"bar_mulevel\"]]"), "tip: 请选择成本类型。", "cancelled bar_mulevel");
    }

    @Test
    void saveSetsTheKeyColumn() {
        // The key column is built from material 51 and auxpty 81, with 0 in every other position:
        // 51_0_81_0_0_0_0.
        expect(scenario(COST_TYPE, "[[\"op\", \"save\"]]"),
                "saved cad_keycol 900000004 {\"keycol\":\"51_0_81_0_0_0_0\",\"material\":51,\"auxproperty\":81,\"tracknumber\":0,\"configuredcode\":0,\"id\":900000004}");
    }
}
