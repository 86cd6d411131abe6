/*
 * Replays edit scenarios for the cad_resourcerate plugin and checks printed lookup filters, field
 * states, defaults and saved records. Cost type 7 (type '1') has an entry linking it to cost type
 * 8 (type '0'). Cost type 8 is bound to calc org 100, which relates to production org 300. Two
 * work centres share number W1 but belong to orgs 300 and 301. Bill 5 is stored with rule 2103.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class ResourceRateEditPluginTest {
    /**
     * open is inserted raw into the form object, and every single quote becomes a double quote at
     * the end.
     */
    private static String scenario(String open, String steps) {
        return ("{'data': {'cad_costtype': [{'id': 7, 'number': 'CT7', 'type': '1', 'createorg': {'id': 100}, 'currency': {'id': 1},"
                + "'elementtype': {'id': 1}, 'costtypeentry': [{'id': 1, 'costtype': {'id': 8}, 'costtypeattr': '0'}]},"
                + "{'id': 8, 'number': 'CT8', 'type': '0', 'createorg': {'id': 100}, 'currency': {'id': 1}, 'elementtype': {'id': 1}}],"
                + "'cal_bd_costtypeorg': [{'id': 1, 'costtype': {'id': 8}, 'calorg': {'id': 100}, 'bizstatus': '1'}],"
                + "'bos_orgrelation': [{'id': 1, 'fromorg': 100, 'fromfunction': '10', 'toorg': 300, 'tofunction': '04'}],"
                + "'cad_element': [{'id': 15, 'type': '004', 'elementtype': {'id': 1}}, {'id': 16, 'type': '001', 'elementtype': {'id': 1}}, {'id': 17}],"
                + "'cad_subelement': [{'id': 71, 'type': '004', 'defaultvalue': true}, {'id': 72, 'type': '001', 'defaultvalue': true}, {'id': 73, 'type': '003'}],"
                + "'cad_elementdetail': [{'id': 1, 'elementtype': {'id': 1}, 'element': {'id': 15}, 'subelement': {'id': 71}},"
                + "{'id': 2, 'elementtype': {'id': 1}, 'element': {'id': 16}, 'subelement': {'id': 72}},"
                + "{'id': 3, 'elementtype': {'id': 1}, 'element': {'id': 17}, 'subelement': {'id': 73}}],"
                + "'mpdm_workcentre': [{'id': 501, 'number': 'W1', 'createorg': {'id': 300}}, {'id': 502, 'number': 'W1', 'createorg': {'id': 301}}],"
                + "'cad_resourcerate': [{'id': 5, 'costtype': {'id': 7}, 'pricerule': {'id': 2103}, 'subelement': {'id': 71}, 'calcbasis': '001'}]},"
                + "'form': {'id': 'cad_resourcerate', 'app': 'sca', 'plugins': ['kd.macc.cad.formplugin.price.ResourceRateEditPlugin'], " + open + ","
                + "'refs': {'costtype': 'cad_costtype', 'element': 'cad_element', 'subelement': 'cad_subelement', 'attaelement': 'cad_element',"
                + "'attasubelement': 'cad_subelement', 'pricerule': 'cad_calcrule', 'workcenter': 'mpdm_workcentre'},"
                + "'controls': {'element': 'BasedataEdit', 'subelement': 'BasedataEdit', 'attasubelement': 'BasedataEdit', 'workcenter': 'BasedataEdit',"
                + "'resourceunit': 'BasedataEdit', 'calcbasis': 'ComboEdit'}}, 'steps': " + steps + "}").replace('\'', '"');
    }

    /**
     * A new bill with CostType '7' as a string parameter.
     */
    private static final String NEW = "'status': 'ADDNEW', 'params': {'CostType': '7'}";
    /**
     * The common start of the printed data for a new bill: manual source, price rule 2101, cost
     * type 7 and currency 1. Tests append the remaining members and the closing brace.
     */
    private static final String HEAD = "data {\"datasrc\":\"manual\",\"pricerule\":2101,\"costtype\":7,\"currency\":1";

    @Test
    void lookupsKeepToTheCostTypesProductionOrgs() {
        // Element and subelement lookups exclude type 005. Work centres are limited to org 300, so
        // only 501 is listed. The attached subelement lookup leaves out 73, which row 0 already
        // uses.
        expect(scenario(NEW, "[['f7', 'element'], ['f7', 'subelement'], ['f7', 'workcenter', 'mpdm_workcentre'], ['f7', 'resourceunit'],"
                        + "['addrow', 'entryentity'], ['set', 'attasubelement', 73, 0], ['f7', 'attasubelement']]"),
                "f7 element filter type != '005'", "f7 subelement filter type != '005'", "f7 workcenter filter createorg in (300)",
                "f7 rows [501]", "f7 resourceunit filter group.number = 'Quantity'", "f7 attasubelement filter type in ('003'); id not in (73)");
    }

    @Test
    void importKeepsWorkCentersOfTheCostTypesOrgs() {
        // Both import candidates match number W1. With cost type CT7, only 501 from org 300 is
        // kept. An unknown cost type id 9 keeps both 501 and 502.
        expect(scenario(NEW, "[['importbase', 'mpdm_workcentre', 'workcenter', 'number', 'W1', [501, 502], {'costtype': {'number': 'CT7'}}],"
                + "['importbase', 'mpdm_workcentre', 'workcenter', 'number', 'W1', [501, 502], {'costtype': {'id': 9}}]]"),
                "import workcenter [501]", "import workcenter [501, 502]");
    }

    @Test
    void billsAreSetUp() {
        // A new bill locks pricerule and costtype, hides supplier info and prints only the head.
        expect(scenario(NEW, "[['print']]"), "enable pricerule = false", "visible supplierinfo = false", "enable costtype = false", HEAD + "}");
        // Stored bill 5 shows supplierinfo and qty.
        expect(scenario("'pk': 5", "[]"), "visible supplierinfo = true", "visible qty = true");
        // Cost type 8, of type '0', hides every listed editing toolbar item.
        expect(scenario("'status': 'ADDNEW', 'params': {'CostType': '8'}", "[]"),
                "visible bar_new,bar_del,bar_save,bar_modify,bar_submit,bar_audit,bar_submitandnew,bar_more = false");
    }

    @Test
    void subelementDecidesThePricingBasis() {
        // Subelement 72 (type 001) offers only bases 002 and 003 and fills element 16 with no
        // basis. Element 15 switches to subelement 71 with three bases, basis 001 and unit 10.
        // Choosing basis 002 shows amount and sets unit 11.
        expect(scenario(NEW, "[['set', 'subelement', 72], ['print'], ['set', 'element', 15], ['print'], ['set', 'calcbasis', '002'], ['print']]"),
                "items calcbasis [002 物料, 003 批次]", HEAD + ",\"subelement\":72,\"element\":16}",
                "items calcbasis [001 资源工时, 002 物料, 003 批次]", HEAD + ",\"subelement\":71,\"element\":15,\"calcbasis\":\"001\",\"resourceunit\":10,\"entryentity\":[]}",
                "visible amount = true", HEAD + ",\"subelement\":71,\"element\":15,\"calcbasis\":\"002\",\"resourceunit\":11,\"entryentity\":[]}");
    }

    @Test
    void emptyAttachedFeeRowsGoBeforeSave() {
        // Row 0 holds only attached subelement 73 and no amount, so save drops it. Row 1 keeps seq
        // 2 and amount 3. The bill and the row take generated ids.
        expect(scenario(NEW, "[['set', 'subelement', 71], ['set', 'calcbasis', '002'], ['addrow', 'entryentity'], ['set', 'attasubelement', 73, 0],"
                        + "['addrow', 'entryentity'], ['set', 'attaamt', 3, 1], ['op', 'save']]"),
                "saved cad_resourcerate 900000001 {\"datasrc\":\"manual\",\"pricerule\":2101,\"costtype\":7,\"currency\":1,\"subelement\":71,"
                        + "\"element\":15,\"calcbasis\":\"002\",\"resourceunit\":11,\"entryentity\":[{\"seq\":2,\"attaamt\":3,\"id\":900000002}],\"id\":900000001}");
    }

    @Test
    void otherFieldsAndCopy() {
        // The price effect date field is reported locked, and the date set is copied into
        // effectdate with a midnight time.
        expect(scenario(NEW, "[['set', 'workcenter', 501], ['set', 'priceeffectdate', '2026-05-01'], ['print']]"), "enable priceeffectdate = false",
                HEAD + ",\"workcenter\":501,\"priceeffectdate\":\"2026-05-01\",\"effectdate\":\"2026-05-01 00:00:00\"}");
        // Bill 5 uses rule 2103, not the manual 2101, so copy is refused.
        expect(scenario("'pk': 5", "[['click', 'copy']]"), "tip: 取价规则为非手工指定的价目表，不允许复制。");
        // Picking cost type 7 by hand on a new bill gives the same head as opening with the
        // parameter.
        expect(scenario("'status': 'ADDNEW'", "[['set', 'costtype', 7], ['print']]"), HEAD + "}");
    }
}
