/*
 * Checks the standard cost update form, which edits the cost rows of selected price records and
 * writes them back. The target entity sets the layout. For cad_purprices the detail holds rate
 * rows from the rate setting plus a default priced row. For cad_resourcerate the header carries
 * the RATE element with a calc basis, and extra rows go to the ATTA element. For
 * cad_outsourceprice the header carries the OUT element and the calc basis is hidden. Lookups, row
 * edits and the OK button keep to those fixed elements and derive prices from the rates.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class UpdateStandCostEditPluginTest {
    private static final long RATE = 773173188837423104L;
    private static final long OUT = 773173574319126528L;
    private static final long ATTA = 773177371976173568L;

    /**
     * Element type 1 pairs 12 with 22, RATE with 31, ATTA with 41, OUT with 32 and 13 with 51. The
     * rate setting holds 22 at rate 10 and 23 at rate 0, and the target record has one row priced
     * 5. Single quotes become double quotes at the end, so steps passed in may use either.
     */
    private static String scenario(String entity, long id, String steps) {
        return ("{'meta': {'cad_updatestandcost': {'entries': {'entryentity': {'fields': {'calcbasis': 'combo', 'qty': 'decimal',"
                + "'amount': 'decimal', 'standprice': 'decimal', 'element': 'basedata', 'subelement': 'basedata', 'resourceunit': 'basedata'}},"
                + "'subentryentity': {'fields': {'entryelement': 'basedata', 'entrysubelement': 'basedata', 'stdrate': 'decimal',"
                + "'entrystandprice': 'decimal', 'entryqty': 'decimal', 'entryamount': 'decimal'}}}}},"
                + "'data': {'cad_costtype': [{'id': 7, 'type': '1', 'elementtype': {'id': 1}}],"
                + "'cad_elementdetail': [{'id': 1, 'elementtype': {'id': 1}, 'element': {'id': 12}, 'subelement': {'id': 22}},"
                + "{'id': 2, 'elementtype': {'id': 1}, 'element': {'id': " + RATE + "}, 'subelement': {'id': 31}},"
                + "{'id': 3, 'elementtype': {'id': 1}, 'element': {'id': " + ATTA + "}, 'subelement': {'id': 41}},"
                + "{'id': 4, 'elementtype': {'id': 1}, 'element': {'id': " + OUT + "}, 'subelement': {'id': 32}},"
                + "{'id': 5, 'elementtype': {'id': 1}, 'element': {'id': 13}, 'subelement': {'id': 51}}],"
                + "'cad_stdratesetting': [{'id': 60, 'costtype': {'id': 7}, 'entryentity': [{'id': 601, 'element': {'id': 12},"
                + "'subelement': {'id': 22}, 'stdrate': 10}, {'id': 602, 'element': {'id': 12}, 'subelement': {'id': 23}, 'stdrate': 0}]}],"
                + "'" + entity + "': [{'id': " + id + ", 'costtype': {'id': 7}, 'entryentity': [{'id': 11, 'price': 5}]}]},"
                + "'form': {'id': 'cad_updatestandcost', 'kind': 'form', 'plugins': ['kd.macc.cad.formplugin.price.UpdateStandCostEditPlugin'],"
                + "'rawParams': {'costtype': '7', 'entityNum': '" + entity + "', 'ids': [" + id + "]},"
                + "'refs': {'costtype': 'cad_costtype', 'entryelement': 'cad_element', 'entrysubelement': 'cad_subelement',"
                + "'element': 'cad_element', 'subelement': 'cad_subelement', 'resourceunit': 'bd_measureunits'},"
                + "'controls': {'btnok': 'Button', 'subelement': 'BasedataEdit', 'entryelement': 'BasedataEdit', 'entrysubelement': 'BasedataEdit'}},"
                + "'steps': " + steps + "}").replace('\'', '"');
    }

    @Test
    void layoutFollowsTheTargetPriceList() {
        // The zero-rate subelement 23 is left out. The second row carries fixed element and
        // subelement ids with no rate, and its rate cell is locked.
        expect(scenario("cad_purprices", 1, "[['print']]"), "meta advconap1 {\"text\":{\"zh_CN\":\"成本明细信息\"}}",
                "data {\"costtype\":7,\"entryentity\":[],\"subentryentity\":[{\"seq\":1,\"entryelement\":12,\"entrysubelement\":22,\"stdrate\":\"10\"},"
                        + "{\"seq\":2,\"entryelement\":773126985240072192,\"entrysubelement\":773175233367685120}]}", "enable stdrate[1] = false");
        // A resource rate record gets one header row on the RATE element with calc basis 001.
        expect(scenario("cad_resourcerate", 5, "[['print']]"), "meta advconap1 {\"text\":{\"zh_CN\":\"附加制造费用\"}}",
                "data {\"costtype\":7,\"entryentity\":[{\"seq\":1,\"element\":" + RATE + ",\"calcbasis\":\"001\",\"resourceunit\":10}]}");
        // An outsource price hides the calc basis and puts the OUT element with its fixed
        // subelement in the header.
        expect(scenario("cad_outsourceprice", 6, "[['print']]"), "visible calcbasis = false", "meta advconap1 {\"text\":{\"zh_CN\":\"附加费用\"}}",
                "data {\"costtype\":7,\"entryentity\":[{\"seq\":1,\"element\":" + OUT + ",\"subelement\":773176488857077760}]}");
    }

    @Test
    void lookupsKeepToTheFixedElements() {
        // Resource rates limit the header subelement to those paired with RATE (31), the row
        // element to ATTA and the row subelement to ATTA's (41). Outsource prices instead exclude
        // OUT and its subelement 32.
        expect(scenario("cad_resourcerate", 5, "[['f7', 'subelement'], ['f7', 'entryelement'], ['f7', 'entrysubelement']]"),
                "f7 subelement filter id in (31)", "f7 entryelement filter id = " + ATTA, "f7 entrysubelement filter id in (41)");
        expect(scenario("cad_outsourceprice", 6, "[['f7', 'entryelement'], ['f7', 'entrysubelement']]"),
                "f7 entryelement filter id != " + OUT, "f7 entrysubelement filter id not in (32)");
    }

    @Test
    void rowEditingDerivesPricesUnitsAndGuardsRateRows() {
        // A price of 200 on the second row makes the rate row's price 200 × 10% = 20. Deleting the
        // rate row is refused, while deleting the second row passes through as an operation.
        // Subelement 51 on the third row fills element 13 from the element detail and locks its
        // rate.
        expect(scenario("cad_purprices", 1, "[['set', 'entrystandprice', 200, 1], ['rowclick', 'subentryentity', 0], ['op', 'deleteentry'],"
                        + "['rowclick', 'subentryentity', 1], ['op', 'deleteentry'], ['op', 'newentry'], ['set', 'entrysubelement', 51, 2], ['print']]"),
                "tip: 当前行成本要素为附加费率，不支持删除。", "op deleteentry", "cancelled newentry", "enable stdrate[2] = false",
                "data {\"costtype\":7,\"entryentity\":[],\"subentryentity\":[{\"seq\":1,\"entryelement\":12,\"entrysubelement\":22,\"stdrate\":\"10\","
                        + "\"entrystandprice\":\"20\"},{\"seq\":2,\"entryelement\":773126985240072192,\"entrysubelement\":773175233367685120,"
                        + "\"entrystandprice\":\"200\"},{\"seq\":3,\"entrysubelement\":51,\"entryelement\":13}]}");
        // Calc basis 002 makes the amount the editable value and locks the quantity and the unit.
        expect(scenario("cad_resourcerate", 5, "[['rowclick', 'entryentity', 0], ['set', 'calcbasis', '002', 0]]"),
                "enable qty[0] = false", "enable amount[0] = true", "enable resourceunit[0] = false");
    }

    @Test
    void okWritesTheRowsIntoTheSelectedRecords() {
        // The first OK fails because the second row has no price. Once rows are priced 200 and 3,
        // the save replaces the record's rows with rows under new ids and sums the amount 20 + 200
        // + 3 = 223.
        expect(scenario("cad_purprices", 1, "[['button', 'btnok'], ['op', 'newentry'], ['set', 'entrysubelement', 51, 2], ['button', 'btnok'],"
                        + "['set', 'entrystandprice', 200, 1], ['set', 'entrystandprice', 3, 2], ['button', 'btnok']]"),
                "tip: 成本要素或标准单价不能为空。",
                "saved cad_purprices 1 {\"id\":1,\"costtype\":7,\"entryentity\":[{\"seq\":1,\"element\":12,\"subelement\":22,\"price\":\"20\","
                        + "\"rate\":\"10\",\"id\":900000001},{\"seq\":2,\"element\":773126985240072192,\"subelement\":773175233367685120,"
                        + "\"price\":\"200\",\"id\":900000002},{\"seq\":3,\"element\":13,\"subelement\":51,\"price\":\"3\",\"id\":900000003}],"
                        + "\"amount\":\"223\"}", "success: 更新成功", "closed");
        // the zero-rate setting row is not shown: one rate row plus the priced default row is a valid detail, rate rows alone are not
        expect(scenario("cad_purprices", 1, "[['set', 'entrystandprice', 200, 1], ['button', 'btnok']]"), "success: 更新成功");
        // The entryops entry lets deleteentry really remove the second row, which leaves only the
        // rate row, and OK rejects that.
        expect(scenario("cad_purprices", 1, "[['rowclick', 'subentryentity', 1], ['op', 'deleteentry'], ['button', 'btnok']]")
                        .replace("\"controls\":", "\"entryops\": {\"deleteentry\": \"subentryentity\"}, \"controls\":"),
                "tip: 成本明细信息不能为空。");
        // Calc basis 002 needs an amount, so the first OK is refused. After amount 50, the new row
        // with subelement 41 and quantity 2 is saved as attaelement, attasubelement and attaqty,
        // and the header values move onto the record itself.
        expect(scenario("cad_resourcerate", 5, "[['rowclick', 'entryentity', 0], ['set', 'calcbasis', '002', 0], ['set', 'subelement', 31, 0],"
                        + "['button', 'btnok'], ['set', 'amount', 50, 0], ['op', 'newentry'], ['set', 'entrysubelement', 41, 0],"
                        + "['set', 'entryqty', 2, 0], ['button', 'btnok']]"),
                "tip: 计算依据为物料或批次时，金额不能为空。",
                "saved cad_resourcerate 5 {\"id\":5,\"costtype\":7,\"entryentity\":[{\"seq\":1,\"attaelement\":" + ATTA + ",\"attasubelement\":41,"
                        + "\"attaqty\":\"2\",\"id\":900000001}],\"element\":" + RATE + ",\"subelement\":31,\"resourceunit\":11,\"calcbasis\":\"002\","
                        + "\"qty\":\"0\",\"amount\":\"50\"}");
        // An outsource price needs its standard price; once 9 is set, the record's price is 9 and
        // its row list is empty.
        expect(scenario("cad_outsourceprice", 6, "[['button', 'btnok'], ['set', 'standprice', 9, 0], ['button', 'btnok']]"),
                "tip: 成本要素分录必填项不能为空，请检查。", "saved cad_outsourceprice 6 {\"id\":6,\"costtype\":7,\"entryentity\":[],"
                        + "\"element\":" + OUT + ",\"subelement\":773176488857077760,\"price\":\"9\"}");
    }
}
