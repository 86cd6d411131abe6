/*
 * Replays scenarios against the cad_resourceout edit plugin and checks what it prints: lookup
 * filters, field enabling and visibility, defaulted data and saved records. scenario shares one
 * data set across tests. It has cost type 7 (type '1', with srcroute cad_router) and cost type 8
 * (type '0'), and a relation from org 100 to production org 300. It also has elements and
 * subelements of types 004, 005 and 003, two materials, two routes, and stored bill 5 with price
 * rule 2203. Each test passes the form's open state and the steps to run.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.expect;
import static host.Scenario.has;

import org.junit.jupiter.api.Test;

class ResourceOutEditPluginTest {
    /**
     * open is inserted as raw members of the form object (status, params or pk). Every single
     * quote becomes a double quote at the end, so no value may carry a quote of its own.
     */
    private static String scenario(String open, String steps) {
        return ("{'data': {'cad_costtype': [{'id': 7, 'type': '1', 'createorg': {'id': 100}, 'currency': {'id': 1}, 'elementtype': {'id': 1},"
                + "'srcroute': 'cad_router'}, {'id': 8, 'type': '0', 'createorg': {'id': 100}, 'currency': {'id': 1}, 'elementtype': {'id': 1}}],"
                + "'bos_orgrelation': [{'id': 1, 'fromorg': 100, 'fromfunction': '10', 'toorg': 300, 'tofunction': '04'}],"
                + "'cal_bd_costtypeorg': [{'id': 1, 'costtype': {'id': 7}, 'calorg': {'id': 100}, 'bizstatus': '1'}],"
                + "'cad_element': [{'id': 15, 'type': '004', 'elementtype': {'id': 1}}, {'id': 16, 'type': '005', 'elementtype': {'id': 1}}, {'id': 17}],"
                + "'cad_subelement': [{'id': 71, 'type': '004', 'defaultvalue': true}, {'id': 72, 'type': '005', 'defaultvalue': true}, {'id': 73, 'type': '003'}],"
                + "'cad_elementdetail': [{'id': 1, 'elementtype': {'id': 1}, 'element': {'id': 15}, 'subelement': {'id': 71}},"
                + "{'id': 2, 'elementtype': {'id': 1}, 'element': {'id': 16}, 'subelement': {'id': 72}},"
                + "{'id': 3, 'elementtype': {'id': 1}, 'element': {'id': 17}, 'subelement': {'id': 73}}],"
                + "'bd_material': [{'id': 31, 'createorg': {'id': 300}}, {'id': 32, 'createorg': {'id': 200}}],"
                + "'cad_router': [{'id': 401, 'createorg': {'id': 100}, 'manuorg': {'id': 300}, 'status': 'C', 'enable': true, 'processtype': 'A',"
                + "'processentry': [{'id': 1, 'machiningtype': '1002'}]}, {'id': 402, 'createorg': {'id': 200}, 'status': 'C', 'enable': true,"
                + "'processtype': 'A', 'processentry': [{'id': 2, 'machiningtype': '1003'}]}],"
                + "'cad_resourceout': [{'id': 5, 'costtype': {'id': 7}, 'pricerule': {'id': 2203}, 'subelement': {'id': 71}, 'calcbasis': '001'}]},"
                + "'form': {'id': 'cad_resourceout', 'plugins': ['kd.macc.cad.formplugin.price.ResourceOutEditPlugin'], " + open + ","
                + "'refs': {'costtype': 'cad_costtype', 'material': 'bd_material', 'element': 'cad_element', 'subelement': 'cad_subelement',"
                + "'attaelement': 'cad_element', 'attasubelement': 'cad_subelement', 'pricerule': 'cad_calcrule', 'manuorg': 'bos_org', 'route': 'cad_router'},"
                + "'controls': {'element': 'BasedataEdit', 'subelement': 'BasedataEdit', 'attasubelement': 'BasedataEdit', 'material': 'BasedataEdit',"
                + "'resourceunit': 'BasedataEdit', 'manuorg': 'BasedataEdit', 'route': 'BasedataEdit', 'calcbasis': 'ComboEdit'}},"
                + "'steps': " + steps + "}").replace('\'', '"');
    }

    /**
     * A new bill opened with CostType '7' passed as a string parameter. Most tests start from this
     * state.
     */
    private static final String NEW = "'status': 'ADDNEW', 'params': {'CostType': '7'}";

    @Test
    void lookupsFollowTheCostTypeAndItsProductionOrgs() {
        // Material and route lookups also list their rows. Only material 31, created by org 300,
        // passes, and only route 401, whose manuorg is 300. Org 300 comes from the relation of
        // cost type 7's org 100. The attached subelement lookup leaves out 73, which row 0 already
        // uses.
        expect(scenario(NEW, "[['f7', 'element'], ['f7', 'subelement'], ['f7', 'material', 'bd_material'], ['f7', 'resourceunit'],"
                        + "['f7', 'manuorg'], ['f7', 'route', 'cad_router'], ['set', 'manuorg', 300], ['f7', 'route'], ['addrow', 'entryentity'],"
                        + "['set', 'attasubelement', 73, 0], ['f7', 'attasubelement']]"),
                "f7 element filter type in ('004','005')", "f7 subelement filter type in ('004','005')", "f7 rows [31]",
                "f7 resourceunit filter group.number = 'Quantity'", "f7 manuorg filter id in (300)", "f7 rows [401]",
                "f7 route filter manuorg = 300; status = 'C'; enable = true; processtype in ('A','B'); processentry.machiningtype in ('1002','1003')",
                "f7 attasubelement filter type in ('003'); id not in (73)");
        // Without a CostType parameter, the manuorg lookup is cancelled with a tip asking for the
        // cost type first.
        expect(scenario("'status': 'ADDNEW'", "[['f7', 'manuorg']]"), "tip: 请先选择“成本类型”", "cancelled f7 manuorg");
    }

    @Test
    void billsAreSetUp() {
        // A new bill takes price rule 2201 with manual source, plus cost type 7's currency 1 and
        // srcroute. Pricerule and costtype are locked and supplier info is hidden.
        expect(scenario(NEW, "[['print']]"), "enable pricerule = false", "visible supplierinfo = false", "enable costtype = false",
                "data {\"datasrc\":\"manual\",\"pricerule\":2201,\"srcroute\":\"cad_router\",\"costtype\":7,\"currency\":1}");
        // Opening stored bill 5 keeps its rule 2203 and basis 001 and shows supplierinfo and qty.
        expect(scenario("'pk': 5", "[['print']]"), "visible supplierinfo = true", "visible qty = true",
                "data {\"id\":5,\"costtype\":7,\"pricerule\":2203,\"subelement\":71,\"calcbasis\":\"001\",\"srcroute\":\"cad_router\"}");
        // For cost type 8, of type '0', every listed editing toolbar item is hidden.
        expect(scenario("'status': 'ADDNEW', 'params': {'CostType': '8'}", "[]"),
                "visible bar_new,bar_del,bar_save,bar_modify,bar_submit,bar_audit,bar_submitandnew,bar_more = false");
        // Setting costtype by hand on a new bill also fills its currency, here 1.
        has(expect(scenario("'status': 'ADDNEW'", "[['set', 'costtype', 7], ['print']]")), "data ", "\"costtype\":7,\"currency\":1");
    }

    @Test
    void subelementDecidesThePricingBasis() {
        // Subelement 71 (type 004) leads back through the element detail to element 15. It offers
        // three bases and defaults basis 001 with unit 10. Choosing element 16 swaps in subelement
        // 72, basis 002 and unit 11. Clearing the element drops subelement, element, basis and
        // unit, and locks calcbasis.
        expect(scenario(NEW, "[['set', 'subelement', 71], ['print'], ['set', 'element', 16], ['print'], ['set', 'element', null], ['print']]"),
                "items calcbasis [001 资源工时, 002 物料, 003 批次]", "visible attaqty = true",
                "data {\"datasrc\":\"manual\",\"pricerule\":2201,\"srcroute\":\"cad_router\",\"costtype\":7,\"currency\":1,\"subelement\":71,"
                        + "\"element\":15,\"calcbasis\":\"001\",\"resourceunit\":10,\"entryentity\":[]}",
                "data {\"datasrc\":\"manual\",\"pricerule\":2201,\"srcroute\":\"cad_router\",\"costtype\":7,\"currency\":1,\"subelement\":72,"
                        + "\"element\":16,\"calcbasis\":\"002\",\"resourceunit\":11,\"entryentity\":[]}",
                "enable calcbasis = false",
                "data {\"datasrc\":\"manual\",\"pricerule\":2201,\"srcroute\":\"cad_router\",\"costtype\":7,\"currency\":1,\"entryentity\":[]}");
    }

    @Test
    void emptyAttachedFeeRowsGoBeforeSave() {
        // Row 0 holds only attached subelement 73 and no amount, so save drops it. Row 1 survives
        // with seq 2 and amount 4. Both the bill and the row get generated ids.
        expect(scenario(NEW, "[['set', 'subelement', 72], ['addrow', 'entryentity'], ['set', 'attasubelement', 73, 0], ['addrow', 'entryentity'],"
                        + "['set', 'attaamt', 4, 1], ['op', 'save']]"),
                "saved cad_resourceout 900000001 {\"datasrc\":\"manual\",\"pricerule\":2201,\"srcroute\":\"cad_router\",\"costtype\":7,\"currency\":1,"
                        + "\"subelement\":72,\"element\":16,\"calcbasis\":\"002\",\"resourceunit\":11,\"entryentity\":[{\"seq\":2,\"attaamt\":4,"
                        + "\"id\":900000002}],\"id\":900000001}");
    }

    @Test
    void routeChangesClearTheOperation() {
        // Setting manuorg after a route blanks operationdesc, processseq and operationno, even
        // though operationdesc was just set to x.
        expect(scenario(NEW, "[['set', 'route', 401], ['set', 'operationdesc', 'x'], ['set', 'manuorg', 300], ['print']]"),
                "data {\"datasrc\":\"manual\",\"pricerule\":2201,\"srcroute\":\"cad_router\",\"costtype\":7,\"currency\":1,\"operationdesc\":\"\","
                        + "\"manuorg\":300,\"processseq\":\"\",\"operationno\":\"\"}");
    }

    @Test
    void otherFieldsAndCopy() {
        // The price effect date is copied into effectdate with a midnight time, and choosing
        // material 31 enables auxpty.
        expect(scenario(NEW, "[['set', 'priceeffectdate', '2026-05-01'], ['set', 'material', 31], ['print']]"), "enable auxpty = true",
                "data {\"datasrc\":\"manual\",\"pricerule\":2201,\"srcroute\":\"cad_router\",\"costtype\":7,\"currency\":1,"
                        + "\"priceeffectdate\":\"2026-05-01\",\"effectdate\":\"2026-05-01 00:00:00\",\"material\":31}");
        // Bill 5's rule 2203 is not the manual rule 2201 that new bills get, so the copy item is
        // refused with a tip.
        expect(scenario("'pk': 5, 'itemops': {'bar_copy': 'copy'}", "[['click', 'bar_copy']]"), "tip: 取价规则为非手工指定的价目表，不允许复制。");
    }
}
