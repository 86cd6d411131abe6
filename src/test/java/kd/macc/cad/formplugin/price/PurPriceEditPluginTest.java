/*
 * Drives the purchase price bill form plugin with cost type 7 in org 100 and two materials. The
 * data holds elements 11 and 12 with subelements 21, 22 and 24, a standard rate of 10 on
 * subelement 22, and a default subelement row for material 31. The tests follow how lookups narrow
 * and how new and stored bills are set up. They also cover how a material fills in default rows
 * and how a rate row is priced from the first row's price.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class PurPriceEditPluginTest {
    private static String scenario(String open, String steps) {
        // Subelement 22 is the only one flagged supmaterielcount and the only one with a standard
        // rate, and rows using it are the rate-priced rows below.
        return ("{'data': {'bd_currency': [{'id': 1, 'priceprecision': 2}],"
                + "'cad_costtype': [{'id': 7, 'type': '1', 'createorg': {'id': 100}, 'currency': {'id': 1}, 'elementtype': {'id': 1}}],"
                + "'cal_bd_costtypeorg': [{'id': 1, 'costtype': {'id': 7}, 'calorg': {'id': 100}, 'bizstatus': '1'}],"
                + "'bd_material': [{'id': 31, 'enablepur': true}, {'id': 32}], 'bd_configuredcode': [{'id': 81, 'material': {'id': 32}}],"
                + "'sm_salorder': [{'id': 1, 'billentry': [{'id': 11, 'material': {'id': 32}, 'configuredcode': {'id': 81}, 'tracknumber': {'id': 91}}]}],"
                + "'cad_element': [{'id': 11, 'type': '001', 'elementtype': {'id': 1}}, {'id': 12, 'type': '002', 'elementtype': {'id': 1}}],"
                + "'cad_subelement': [{'id': 21, 'type': '001', 'defaultvalue': true, 'enable': true},"
                + "{'id': 22, 'type': '002', 'supmaterielcount': true, 'enable': true}, {'id': 24, 'type': '002', 'enable': true}],"
                + "'cad_elementdetail': [{'id': 1, 'elementtype': {'id': 1}, 'element': {'id': 11}, 'subelement': {'id': 21}},"
                + "{'id': 2, 'elementtype': {'id': 1}, 'element': {'id': 12}, 'subelement': {'id': 22}},"
                + "{'id': 3, 'elementtype': {'id': 1}, 'element': {'id': 12}, 'subelement': {'id': 24}}],"
                + "'cad_stdratesetting': [{'id': 60, 'costtype': {'id': 7}, 'entryentity': [{'id': 601, 'subelement': {'id': 22}, 'stdrate': 10}]}],"
                + "'cad_matdefsubele': [{'id': 1, 'org': {'id': 100}, 'material': {'id': 31}, 'element': {'id': 11}, 'subelement': {'id': 21}}],"
                + "'cad_purprices': [{'id': 5, 'costtype': {'id': 7}, 'material': {'id': 31}, 'pricerule': {'id': 2003}, 'entryentity': ["
                + "{'id': 51, 'element': {'id': 11}, 'subelement': {'id': 21}, 'price': 100}, {'id': 52, 'element': {'id': 12}, 'subelement': {'id': 24}, 'price': 0}]}]},"
                + "'form': {'id': 'cad_purprices', 'plugins': ['kd.macc.cad.formplugin.price.PurPriceEditPlugin'], " + open + ","
                + "'refs': {'costtype': 'cad_costtype', 'material': 'bd_material', 'configuredcode': 'bd_configuredcode', 'tracknumber': 'bd_tracknumber',"
                + "'element': 'cad_element', 'subelement': 'cad_subelement', 'currency': 'bd_currency', 'pricerule': 'cad_calcrule'},"
                + "'controls': {'costtype': 'BasedataEdit', 'material': 'BasedataEdit', 'matversion': 'BasedataEdit', 'configuredcode': 'BasedataEdit',"
                + "'element': 'BasedataEdit', 'subelement': 'BasedataEdit'}}, 'steps': " + steps + "}").replace('\'', '"');
    }

    private static final String NEW = "'status': 'ADDNEW', 'params': {'CostType': '7'}";
    /**
     * Shared start of a new bill's data once material 31 is set: manual source, rule 2001,
     * businessctrl from the purchasable material, and a first row with element 11 and subelement
     * 21. Each test appends the rest.
     */
    private static final String ROWS = "data {\"datasrc\":\"manual\",\"pricerule\":2001,\"costtype\":7,\"currency\":1,\"businessctrl\":\"可采购\","
            + "\"entryentity\":[{\"seq\":1,\"element\":11,\"subelement\":21";

    @Test
    void lookupsFollowMaterialAndRows() {
        // The cost type lookup leaves out type '1'. With configured code 81, the material lookup
        // narrows to 32 and the code lookup to 81. After material 31, row 0's subelement lookup
        // keeps 21 but excludes 21 and 22, and row 1's element lookup is fixed to 12.
        expect(scenario(NEW, "[['f7', 'costtype'], ['set', 'configuredcode', 81], ['f7', 'material'], ['f7', 'configuredcode'],"
                        + "['set', 'material', 31], ['f7', 'subelement', null, 0], ['f7', 'element', null, 1]]"),
                "f7 costtype filter type not in '1'", "f7 material filter enablepur = true; id in (32)", "f7 configuredcode filter id in (81)",
                "f7 subelement filter id in (21); id not in (21,22)", "f7 element filter id = 12");
    }

    @Test
    void newAndStoredBillsAreSetUp() {
        // A new bill starts with rule 2001, currency 1 from cost type 7, no rows and amount 0.
        // Here the cost type field is disabled under the key COSTTYPE.
        expect(scenario(NEW, "[['print']]"), "enable pricerule = false", "visible supplierinfo = false", "enable COSTTYPE = false",
                "enable matversion = false", "data {\"datasrc\":\"manual\",\"pricerule\":2001,\"costtype\":7,\"currency\":1,\"entryentity\":[],\"amount\":\"0\"}");
        // Stored bill 5 shows only row 51; row 52, priced 0, is absent, and amount 100 sums the
        // rows that remain.
        expect(scenario("'pk': 5", "[['print']]"), "visible supplierinfo = true",
                "data {\"id\":5,\"costtype\":7,\"material\":31,\"pricerule\":2003,\"entryentity\":[{\"id\":51,\"element\":11,\"subelement\":21,\"price\":100}],\"amount\":\"100\"}");
    }

    @Test
    void materialBringsItsDefaultRows() {
        // Material 31 brings row 1 (element 11, subelement 21) from its cad_matdefsubele default
        // and row 2 (element 12, subelement 22), and it unlocks priceeffectdate.
        expect(scenario(NEW, "[['set', 'material', 31], ['print']]"), "enable priceeffectdate = true",
                ROWS + "},{\"seq\":2,\"element\":12,\"subelement\":22}],\"amount\":\"0\",\"material\":31}");
    }

    @Test
    void supplierCalculatedRowsArePricedByRate() {
        // Row 2's price is row 1's price times the rate as a percent: 200 × 10 / 100 = 20, for
        // amount 220. A rate of 15 gives 30 and amount 230. Rate is locked on row 1 and price on
        // row 2.
        expect(scenario(NEW, "[['set', 'material', 31], ['set', 'price', 200, 0], ['print'], ['set', 'rate', 15, 1], ['print']]"),
                "enable rate[0] = false", "enable price[1] = false",
                ROWS + ",\"price\":200},{\"seq\":2,\"element\":12,\"subelement\":22,\"rate\":\"10\",\"price\":\"20\"}],\"amount\":\"220\",\"material\":31}",
                ROWS + ",\"price\":200},{\"seq\":2,\"element\":12,\"subelement\":22,\"rate\":15,\"price\":\"30\"}],\"amount\":\"230\",\"material\":31}");
    }

    @Test
    void fieldsFollowTheirSources() {
        // Configured code 81 fills material 32 and track number 91. Only the rate row for
        // subelement 22 appears, priced 0. Setting subelement 24 on the added row fills element 12
        // and unlocks that row's rate.
        expect(scenario(NEW, "[['set', 'configuredcode', 81], ['addrow', 'entryentity'], ['set', 'subelement', 24, 1],"
                        + "['set', 'priceeffectdate', '2026-05-01'], ['print']]"),
                "enable rate[1] = true", "data {\"datasrc\":\"manual\",\"pricerule\":2001,\"costtype\":7,\"currency\":1,\"entryentity\":["
                        + "{\"seq\":1,\"element\":12,\"subelement\":22,\"rate\":\"10\",\"price\":\"0\"},{\"seq\":2,\"subelement\":24,\"element\":12}],"
                        + "\"amount\":\"0\",\"configuredcode\":81,\"material\":32,\"tracknumber\":91,\"priceeffectdate\":\"2026-05-01\","
                        + "\"effectdate\":\"2026-05-01 00:00:00\"}");
    }

    @Test
    void onlyManualPricesAreCopied() {
        // Stored bill 5, with rule 2003, cannot be copied.
        expect(scenario("'pk': 5", "[['click', 'copy']]"), "tip: 取价规则为非手工指定的价目表，不允许复制。", "cancelled copy");
    }
}
