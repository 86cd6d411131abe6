/*
 * Exercises the outsourcing price bill form plugin through scenarios that share one data set. It
 * holds cost type 7 of type '1', cost type 8 of type '0', and three materials, of which only 31 is
 * outsourceable and created in org 100. Element 12 has subelements 52 and 53, and element 14 has
 * 61. The tests check lookup filters, the defaults of a new bill, fields derived from material and
 * configured code, and the copy rule.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class OutSourcePriceEditPluginTest {
    private static String scenario(String open, String steps) {
        // Single quotes keep the JSON readable in Java, and the final replace turns every one into
        // a double quote, so no value here may contain an apostrophe.
        return ("{'data': {'cad_costtype': [{'id': 7, 'type': '1', 'createorg': {'id': 100}, 'currency': {'id': 1}, 'elementtype': {'id': 1}},"
                + "{'id': 8, 'type': '0', 'createorg': {'id': 100}, 'currency': {'id': 2}, 'elementtype': {'id': 1}, 'usematversion': true}],"
                + "'bd_material': [{'id': 31, 'enableoutsource': true, 'createorg': {'id': 100}}, {'id': 32, 'createorg': {'id': 100}},"
                + "{'id': 33, 'enableoutsource': true, 'createorg': {'id': 200}}],"
                + "'cad_element': [{'id': 12, 'type': '005', 'status': 'C', 'enable': true, 'elementtype': {'id': 1}}, {'id': 14, 'type': '002'}],"
                + "'cad_subelement': [{'id': 52, 'type': '005', 'defaultvalue': true}, {'id': 53, 'type': '005'}, {'id': 61, 'type': '002'}],"
                + "'cad_elementdetail': [{'id': 1, 'elementtype': {'id': 1}, 'element': {'id': 12}, 'subelement': {'id': 52}},"
                + "{'id': 2, 'elementtype': {'id': 1}, 'element': {'id': 12}, 'subelement': {'id': 53}},"
                + "{'id': 3, 'elementtype': {'id': 1}, 'element': {'id': 14}, 'subelement': {'id': 61}}],"
                + "'bd_configuredcode': [{'id': 81, 'material': {'id': 31}}],"
                + "'sm_salorder': [{'id': 1, 'billentry': [{'id': 11, 'material': {'id': 31}, 'configuredcode': {'id': 81}, 'tracknumber': {'id': 91}}]}],"
                + "'cad_outsourceprice': [{'id': 5, 'costtype': {'id': 7}, 'material': {'id': 31}, 'pricerule': {'id': 2302}}]},"
                + "'form': {'id': 'cad_outsourceprice', 'plugins': ['kd.macc.cad.formplugin.price.OutSourcePriceEditPlugin'], " + open + ","
                + "'refs': {'costtype': 'cad_costtype', 'material': 'bd_material', 'configuredcode': 'bd_configuredcode', 'tracknumber': 'bd_tracknumber',"
                + "'element': 'cad_element', 'subelement': 'cad_subelement', 'extelement': 'cad_element', 'extsubelement': 'cad_subelement',"
                + "'pricerule': 'cad_calcrule'},"
                + "'controls': {'costtype': 'BasedataEdit', 'material': 'BasedataEdit', 'matversion': 'BasedataEdit', 'configuredcode': 'BasedataEdit',"
                + "'element': 'BasedataEdit', 'subelement': 'BasedataEdit', 'extsubelement': 'BasedataEdit'}},"
                + "'steps': " + steps + "}").replace('\'', '"');
    }

    /**
     * Opens a new bill with cost type 7 passed as the CostType parameter; the bill takes it as its
     * cost type and disables that field.
     */
    private static final String NEW = "'status': 'ADDNEW', 'params': {'CostType': '7'}";

    @Test
    void lookupsFollowCostTypeMaterialAndRows() {
        // Without a cost type parameter, opening the material lookup is cancelled with a prompt to
        // fill in the cost type first.
        expect(scenario("'status': 'ADDNEW'", "[['f7', 'material']]"), "message: 请填写“成本类型”。", "cancelled f7 material");
        // Once configured code 81 is set, the material lookup narrows to 31, that code's material,
        // and the code lookup narrows to 81. The subelement lookup lists 52 and 53, the details of
        // element 12. The extsubelement lookup leaves out 61, which is already set in row 0.
        expect(scenario(NEW, "[['f7', 'costtype', 'cad_costtype'], ['f7', 'material', 'bd_material'], ['set', 'configuredcode', 81],"
                        + "['f7', 'material'], ['f7', 'configuredcode'], ['f7', 'element'], ['f7', 'subelement'], ['addrow', 'entryentity'],"
                        + "['set', 'extsubelement', 61, 0], ['f7', 'extsubelement']]"),
                "f7 rows [8]", "f7 rows [31]", "f7 material filter enableoutsource = true; createorg = 100 OR useorg = 100; id in (31)",
                "f7 configuredcode filter id in (81)", "f7 element filter type = '005'", "f7 subelement filter id in (52,53)",
                "f7 extsubelement filter type in ('002','003','004'); id not in (61)");
    }

    @Test
    void newAndStoredBillsAreSetUp() {
        // A new bill gets rule 2301, currency 1 from cost type 7, and default element 12 with
        // subelement 52, the one flagged defaultvalue. Its rule, cost type and material version
        // are locked.
        expect(scenario(NEW, "[['print']]"), "enable pricerule = false", "visible supplierinfo = false", "enable costtype = false",
                "enable matversion = false", "mustinput matversion = false",
                "data {\"pricerule\":2301,\"costtype\":7,\"currency\":1,\"element\":12,\"subelement\":52}");
        // A stored bill opened by pk shows the supplier info panel, which a new bill hides.
        expect(scenario("'pk': 5", "[]"), "visible supplierinfo = true");
        // When the bill opens with cost type 8, the toolbar's editing buttons are hidden.
        expect(scenario("'status': 'ADDNEW', 'params': {'CostType': '8'}", "[]"),
                "visible bar_new,bar_del,bar_save,bar_modify,bar_submit,bar_audit,bar_submitandnew = false");
    }

    @Test
    void fieldsFollowTheirSources() {
        // Material 31 fills businessctrl, and configured code 81 brings track number 91 from the
        // sales order line. Switching to cost type 8 takes its currency 2. Extsubelement 61 fills
        // extelement 14 through the element detail, and priceeffectdate is copied to effectdate at
        // midnight. Clearing the material drops businessctrl, configured code and track number but
        // keeps the rest.
        expect(scenario(NEW, "[['set', 'material', 31], ['set', 'configuredcode', 81], ['set', 'costtype', 8], ['addrow', 'entryentity'],"
                        + "['set', 'extsubelement', 61, 0], ['set', 'priceeffectdate', '2026-05-01'], ['print'], ['set', 'material', null], ['print']]"),
                "enable priceeffectdate = true",
                "data {\"pricerule\":2301,\"costtype\":8,\"currency\":2,\"businessctrl\":\"可委外\",\"element\":12,\"subelement\":52,"
                        + "\"material\":31,\"configuredcode\":81,\"tracknumber\":91,\"entryentity\":[{\"seq\":1,\"extsubelement\":61,\"extelement\":14}],"
                        + "\"priceeffectdate\":\"2026-05-01\",\"effectdate\":\"2026-05-01 00:00:00\"}",
                "data {\"pricerule\":2301,\"costtype\":8,\"currency\":2,\"element\":12,\"subelement\":52,"
                        + "\"entryentity\":[{\"seq\":1,\"extsubelement\":61,\"extelement\":14}],"
                        + "\"priceeffectdate\":\"2026-05-01\",\"effectdate\":\"2026-05-01 00:00:00\"}");
    }

    @Test
    void aPickedSubelementSetsItsElementAndStays() {
        // Element 14 does not stay: subelement 53 belongs to element 12, so the bill shows element
        // 12 with 53 kept.
        expect(scenario(NEW, "[['set', 'element', 14], ['set', 'subelement', 53], ['print']]"),
                "data {\"pricerule\":2301,\"costtype\":7,\"currency\":1,\"element\":12,\"subelement\":53}");
    }

    @Test
    void onlyManualPricesAreCopied() {
        // Copying bill 5, whose rule is 2302, is refused and cancelled. Saving it still succeeds,
        // with element 12 and subelement 52 filled in.
        expect(scenario("'pk': 5", "[['click', 'copy'], ['op', 'save']]"), "tip: 取价规则为非手工指定的价目表，不允许复制。", "cancelled copy",
                "saved cad_outsourceprice 5 {\"id\":5,\"costtype\":7,\"material\":31,\"pricerule\":2302,\"element\":12,\"subelement\":52}");
    }
}
