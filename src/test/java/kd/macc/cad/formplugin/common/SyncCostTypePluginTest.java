/*
 * Checks the dialog that copies selected bills to another standard cost type, and its publish mode
 * that only returns the chosen cost type. The scenario holds four cost types and one audited
 * purchase-price bill on cost type 7. It also holds a rate setting for cost type 8 and a code rule
 * numbering new price bills. Each test changes only the form params and the steps.
 */
package kd.macc.cad.formplugin.common;

import static host.Scenario.expect;
import static host.Scenario.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SyncCostTypePluginTest {
    private static String scenario(String params, String steps) {
        return """
            {"context": {"user": 1, "org": 100}, "data": {
              "cad_costtype": [{"id": 7, "type": "1", "currency": {"id": 1}}, {"id": 8, "type": "1", "currency": {"id": 1}},
                               {"id": 9, "type": "1", "currency": {"id": 2}}, {"id": 6, "type": "0", "currency": {"id": 1}}],
              "cad_subelement": [{"id": 20, "type": "001"}, {"id": 21, "type": "002", "supmaterielcount": true},
                                 {"id": 23, "type": "002"}],
              "cad_purprices": [{"id": 1, "billno": "P1", "costtype": {"id": 7}, "billstatus": "C", "auditor": {"id": 5},
                "entryentity": [{"id": 11, "subelement": {"id": 20}, "price": 50}, {"id": 12, "subelement": {"id": 21}, "price": 1},
                                {"id": 13, "subelement": {"id": 23}, "price": 3}]}],
              "cad_stdratesetting": [{"id": 40, "costtype": {"id": 8}, "entryentity": [{"id": 41, "subelement": {"id": 21}, "stdrate": 8}]}],
              "bos_coderule": [{"id": 90, "billformid": "cad_purprices", "prefix": "PP", "next": 5}]},
             "form": {"id": "cad_synccosttype", "kind": "form", "plugins": ["kd.macc.cad.formplugin.common.SyncCostTypePlugin"],
                      "controls": {"costtype": "BasedataEdit", "submit": "Button"}, "refs": {"costtype": "cad_costtype"},
                      "params": %s}, "steps": %s}""".formatted(params, steps);
    }

    /**
     * Params as opened from a list: the entity to copy and the ids of the selected bills, here
     * bill 1, which sits on cost type 7.
     */
    private static final String COPY = "{\"entityname\": \"cad_purprices\", \"costtype\": [1]}";

    @Test
    void copiesBillsToTheTargetCostTypeWithNewPrices() {
        // createtime differs between runs, so it is removed from every line before comparing. The
        // three submits get: no cost type, an empty-cost-type tip; cost type 9 (currency 2 against
        // 7's currency 1), the currency tip; cost type 8, success.
        List<String> lines = run(scenario(COPY, "[[\"button\", \"submit\"], [\"set\", \"costtype\", 9], [\"button\", \"submit\"],"
                + "[\"set\", \"costtype\", 8], [\"button\", \"submit\"]]")).stream()
                .map(l -> l.replaceAll("\"createtime\":\"[^\"]*\",", "")).toList();
        // The copy gets billno PP5 from the code rule's prefix and next number, status A and the
        // context user as creator. Entries keep sub-elements 20 (price 50) and 23 (price 3).
        // Sub-element 21, flagged supmaterielcount, takes rate 8 from cost type 8's rate setting
        // and price 4, so the amount is 50 + 4 + 3 = 57.
        List.of("tip: 成本类型为空",
                "tip: 目标成本类型与当前成本类型币种不一致，请重新选择。", "success: 操作成功。",
                "saved cad_purprices 900000001 {\"billno\":\"PP5\",\"costtype\":8,\"billstatus\":\"A\",\"entryentity\":["
                + "{\"subelement\":20,\"price\":50,\"id\":900000002},{\"subelement\":21,\"price\":\"4\",\"rate\":\"8\",\"id\":900000003},"
                + "{\"subelement\":23,\"price\":3,\"id\":900000004}],\"id\":900000001,\"creator\":1,\"creator_id\":1,"
                + "\"pricerule\":2001,\"datasrc\":\"manual\",\"amount\":\"57\"}")
                .forEach(l -> assertTrue(lines.contains(l), l + "\n" + String.join("\n", lines)));
    }

    @Test
    void publishReturnsTheChosenCostType() {
        // In publish mode the lookup lists only the cost types named in publish_costtype.
        // Submitting returns the chosen id as the string "9" and closes without copying.
        expect(scenario("{\"plan_rate_publish\": \"1\", \"entityname\": \"cad_purprices\", \"publish_costtype\": [8, 9]}",
                "[[\"f7\", \"costtype\", \"cad_costtype\"], [\"set\", \"costtype\", 9], [\"button\", \"submit\"]]"),
                "f7 rows [8, 9]", "return {\"publishcosttype\":\"9\"}", "closed");
    }

    @Test
    void lookupOffersOtherStandardCostTypesOfTheSameCurrency() {
        // The filter keeps standard types (type '1') other than the bill's own type 7, in currency
        // 1, usable by org 100 or by no org. That leaves only 8, because 9 has currency 2 and 6
        // has type '0'.
        expect(scenario(COPY, "[[\"f7\", \"costtype\", \"cad_costtype\"]]"),
                "f7 costtype filter type = '1'; id != 7; currency = 1; useorg = 100 OR useorg is null", "f7 rows [8]");
    }
}
