/*
 * Runs the outsourcing price list plugin over shared data built by prices. It checks the cost type
 * filter and its cache, which rows and columns the list shows, and the guards on new, sync, auto
 * pricing, quick update and the update dialogs. The cost type chosen in the filter, 7 by default,
 * goes into each dialog the buttons open, and switching the search to 8 makes several buttons
 * refuse.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.ORGS;
import static host.Scenario.absent;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class OutSourcePriceListPluginTest {
    /**
     * Builds cost types, a cost type org, materials and five bills under the given entity name,
     * appending more to each bill so the purchase list test can reuse them. Bill 2 is in status A,
     * bill 3 carries a track number, and bill 4 uses cost type 8. Bill 5 shares material 31 and
     * keycolid 901 with bill 1, but it has rule 2302 and expdate 2026-02-01.
     */
    static String prices(String entity, String more) {
        return ("'cad_costtype': [{'id': 7, 'number': 'CT7', 'name': 'Std', 'type': '1', 'enable': true, 'status': 'C', 'currency': {'id': 1}},"
                + "{'id': 8, 'number': 'CT8', 'name': 'Act', 'type': '0', 'enable': true, 'status': 'C', 'currency': {'id': 1}}],"
                + "'cal_bd_costtypeorg': [{'id': 1, 'costtype': {'id': 7}, 'calorg': {'id': 100}, 'bizstatus': '1'}],"
                + "'bd_material': [{'id': 31, 'number': 'M31', 'name': 'Mat31', 'enableoutsource': true, 'enablepur': true}, {'id': 32, 'number': 'M32', 'name': 'Mat32'}],"
                + "'" + entity + "': [{'id': 1, 'billno': 'B1', 'costtype': {'id': 7}, 'material': {'id': 31}, 'billstatus': 'C', 'keycolid': 901, 'keycol': 'k1',"
                + "'pricerule': {'id': 2301}, 'effectdate': '1900-01-01', 'expdate': '2999-12-31'" + more + "},"
                + "{'id': 2, 'billno': 'B2', 'costtype': {'id': 7}, 'material': {'id': 32}, 'billstatus': 'A', 'keycolid': 902, 'keycol': 'k2',"
                + "'pricerule': {'id': 2301}, 'effectdate': '2026-01-01', 'expdate': '2999-12-31'" + more + "},"
                + "{'id': 3, 'billno': 'B3', 'costtype': {'id': 7}, 'material': {'id': 32}, 'tracknumber': {'id': 91}, 'billstatus': 'C', 'keycolid': 903,"
                + "'keycol': 'k3', 'pricerule': {'id': 2301}, 'effectdate': '2026-01-01', 'expdate': '2999-12-31'" + more + "},"
                + "{'id': 4, 'billno': 'B4', 'costtype': {'id': 8}, 'material': {'id': 31}, 'billstatus': 'C', 'keycolid': 904, 'keycol': 'k4',"
                + "'pricerule': {'id': 2301}, 'effectdate': '2026-01-01', 'expdate': '2999-12-31'" + more + "},"
                + "{'id': 5, 'billno': 'B5', 'costtype': {'id': 7}, 'material': {'id': 31}, 'billstatus': 'C', 'keycolid': 901, 'keycol': 'k5',"
                + "'pricerule': {'id': 2302}, 'effectdate': '2026-01-01', 'expdate': '2026-02-01'" + more + "}]").replace('\'', '"');
    }

    private static String scenario(String app, String data, String steps) {
        return ("{'data': {" + ORGS + ", " + prices("cad_outsourceprice", "") + data + "},"
                + "'form': {'id': 'cad_outsourceprice', 'kind': 'list', 'app': '" + app + "', 'plugins': ['kd.macc.cad.formplugin.price.OutSourcePriceListPlugin'],"
                + "'filters': ['costtype.id'], 'columns': ['costtype.name', 'billno', 'material.number', 'businessctrl', 'remark', 'expdate'],"
                + "'controls': {'billlistap': 'BillList'}}, 'steps': " + steps + "}").replace('\'', '"');
    }

    @Test
    void costTypeFilterIsCachedAndUnexpiredPricesShown() {
        // Three of the five bills are listed for default cost type 7: bill 4 has cost type 8, and
        // bill 5 has the early expdate. The searched 8 is stored under the CostType cache key.
        expect(scenario("sca", "", "[['f7', 'costtype.id', 'cad_costtype'], ['search', {'costtype.id': '8'}], ['cache', 'CostType']]"),
                "column costtype.id [7 Std, 8 Act] default 7", "rows 3", "f7 rows [7, 8]", "cache CostType = 8",
                "order billno asc,costtype.name asc,entryentity.extelement.number asc,entryentity.extsubelement.number asc");
        // Under app aca, the cost type column offers only 7 and the quickupdate button is hidden.
        expect(scenario("aca", "", "[]"), "column costtype.id [7 Std] default 7", "visible quickupdate = false");
    }

    @Test
    void listShowsOutsourcingAndOpenEndedDates() {
        // Businessctrl and remark are left out of the shown columns, yet the businessctrl cell is
        // still filled for outsourceable material 31. An expdate of 2999-12-31 shows as null.
        expect(scenario("sca", "", "[]"), "fixed costtype.name = true", "columns [costtype.name, billno, material.number, expdate]",
                "cell businessctrl[0] = 可委外", "cell expdate[0] = null");
    }

    @Test
    void actualCostTypesAreReadOnly() {
        // Under cost type 7, new opens a bill carrying that cost type. After the search switches
        // to 8, new is refused with a tip and bill 4 opens in VIEW status.
        expect(scenario("sca", "", "[['click', 'tblnew'], ['open', 3], ['search', {'costtype.id': '8'}], ['click', 'tblnew'], ['open', 4]]"),
                "open cad_outsourceprice {\"CostType\":\"7\"}", "tip: 核算成本属性的成本类型不支持手工编辑。请通过成本更新操作更新产品委外标准价目表。",
                "cancelled tblnew", "  pk 4 VIEW");
    }

    @Test
    void syncOpensTheDialogWithThePermission() {
        // The sync dialog receives the entity name and the selected ids under the costtype key.
        expect(scenario("sca", "", "[['select', [1, 3]], ['click', 'syncosttype']]"),
                "open cad_synccosttype {\"entityname\":\"cad_outsourceprice\",\"costtype\":[1,3]}");
    }

    @Test
    void autoPricingRunsOncePerCostType() {
        // When the auto pricing dialog closes with nothing to price, a success message says that
        // no data matched.
        expect(scenario("sca", "", "[['click', 'autoprice'], ['close', 'closeBack_doPricing']]"), "success: 没有符合条件的数据。");
        // A dlock row named after the entity and cost type 7 makes auto pricing fail with an error
        // naming cost type Std.
        expect(scenario("sca", ", 'dlock': [{'id': 1, 'number': 'AutoPricing_cad_outsourceprice_7'}]", "[['click', 'autoprice']]"),
                "error: 成本类型【Std】正在进行采购取价，请勿重复操作。");
        // Auto pricing is refused with a tip for cost type 8.
        expect(scenario("sca", "", "[['search', {'costtype.id': '8'}], ['click', 'autoprice']]"), "tip: 该成本类型为核算成本，不能进行自动取价。");
    }

    @Test
    void quickUpdateNeedsAuditedUnambiguousPrices() {
        // Bills 1 and 3 are in status C and on one rule, so one dialog opens with both ids.
        expect(scenario("sca", "", "[['select', [1, 3]], ['click', 'quickupdate']]"),
                "open cad_quickapplyupdate {\"costtype\":\"7\",\"sourcePage\":\"outSource\",\"ids\":[1,3]}");
        // With isAttTargetCostType set to '1', the same selection opens a separate dialog for each
        // bill.
        expect(scenario("sca", ", 'cad_bgparam': [{'id': 1, 'key': 'isAttTargetCostType', 'value': '1'}]", "[['select', [1, 3]], ['click', 'quickupdate']]"),
                "open cad_quickapplyupdate {\"costtype\":\"7\",\"sourcePage\":\"outSource\",\"ids\":[1]}",
                "open cad_quickapplyupdate {\"costtype\":\"7\",\"sourcePage\":\"outSource\",\"ids\":[3]}");
        // absent confirms that a lone selection does not also open a dialog with an empty id list.
        absent(expect(scenario("sca", ", 'cad_bgparam': [{'id': 1, 'key': 'isAttTargetCostType', 'value': '1'}]", "[['select', [1]], ['click', 'quickupdate']]"),
                "open cad_quickapplyupdate {\"costtype\":\"7\",\"sourcePage\":\"outSource\",\"ids\":[1]}"),
                "open cad_quickapplyupdate {\"costtype\":\"7\",\"sourcePage\":\"outSource\",\"ids\":[]}");
        // Selecting bill 2 fails because it is in status A. Bills 1 and 5 fail because material 31
        // carries both rule 2301 and rule 2302.
        expect(scenario("sca", "", "[['select', [1, 2]], ['click', 'quickupdate'], ['select', [1, 5]], ['click', 'quickupdate']]"),
                "tip: 快速更新失败，存在未审核的产品委外标准价目表。", "tip: 快速更新失败，“M31/Mat31”指定了多种取价规则。");
    }

    @Test
    void updateDialogsTakeTheSelection() {
        // Both update operations pass the entity, the cost type and the selected ids, and the
        // close callback between them does not lose the selection.
        expect(scenario("sca", "", "[['select', [1]], ['op', 'updatestandcost'], ['close', 'updateStandCostBack'], ['op', 'updateeffdate']]"),
                "open cad_updatestandcost {\"entityNum\":\"cad_outsourceprice\",\"costtype\":\"7\",\"ids\":[1]}",
                "open cad_seteffectdate {\"entityNum\":\"cad_outsourceprice\",\"costtype\":\"7\",\"ids\":[1]}");
        // With nothing selected, the operation is cancelled with a tip.
        expect(scenario("sca", "", "[['op', 'updatestandcost']]"), "tip: 请选择要执行的数据。", "cancelled updatestandcost");
    }
}
