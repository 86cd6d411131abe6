/*
 * Replays list scenarios for cad_resourcerate with two list plugins loaded together. It checks
 * filter columns, the cost type cache, opened dialogs, tips and saved records. Cost type 7 (type
 * '1') is linked to cost type 9, and cost type 8 is type '0'. Two resources carry materials 31 and
 * 32, and only one route is set for cost type 7. A code rule has prefix RR-. Of the four bills,
 * bill 3 is unaudited with rule 2103, and bill 4 belongs to cost type 8.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.ORGS;
import static host.Scenario.expect;
import static host.Scenario.has;

import org.junit.jupiter.api.Test;

class ResourceRateListPluginTest {
    /**
     * data is appended after the bill array, so any extra entries must start with a comma.
     */
    static String scenario(String data, String steps) {
        return ("{'data': {" + ORGS + ","
                + "'cad_costtype': [{'id': 7, 'number': 'CT7', 'name': 'Std', 'type': '1', 'enable': true, 'status': 'C',"
                + "'costtypeentry': [{'id': 1, 'costtype': {'id': 9}, 'costtypeattr': '0'}]},"
                + "{'id': 8, 'number': 'CT8', 'name': 'Act', 'type': '0', 'enable': true, 'status': 'C'}, {'id': 9, 'type': '0'}],"
                + "'mpdm_resources': [{'id': 601, 'number': 'RS1', 'name': 'Res1', 'material': {'id': 31}, 'status': 'C', 'enable': true},"
                + "{'id': 602, 'number': 'RS2', 'name': 'Res2', 'material': {'id': 32}, 'status': 'C', 'enable': true}],"
                + "'bd_material': [{'id': 31, 'number': 'M31', 'masterid': 31, 'status': 'C', 'enable': true, 'isuseauxpty': true}, {'id': 32, 'masterid': 32}],"
                + "'cad_router': [{'id': 801, 'number': 'RT1', 'processtype': 'A', 'processentry': [{'id': 1, 'actentryentity': [{'id': 11, 'actresource': {'id': 601}}]}]}],"
                + "'cad_routersetting': [{'id': 1, 'router': {'id': 801}, 'costtype': {'id': 7}, 'routertype': 'A', 'status': 'C',"
                + "'materialentry': [{'id': 1, 'material': {'id': 31}}]}],"
                + "'cad_bomsetting': [{'id': 1, 'bom': {'id': 901}, 'material': {'id': 31}, 'costtype': {'id': 7}, 'status': 'C', 'isdowncalc': true}],"
                + "'bos_coderule': [{'id': 1, 'billformid': 'cad_resourcerate', 'prefix': 'RR-', 'next': 1}],"
                + "'cad_resourcerate': ["
                + "{'id': 1, 'billno': 'R1', 'costtype': {'id': 7}, 'resource': {'id': 601}, 'workcenter': {'id': 501}, 'billstatus': 'C', 'pricerule': {'id': 2101},"
                + "'effectdate': '2026-01-01', 'expdate': '2999-12-31'},"
                + "{'id': 2, 'billno': 'R2', 'costtype': {'id': 7}, 'resource': {'id': 602}, 'workcenter': {'id': 501}, 'billstatus': 'C', 'pricerule': {'id': 2101},"
                + "'effectdate': '2026-01-01', 'expdate': '2999-12-31'},"
                + "{'id': 3, 'billno': 'R3', 'costtype': {'id': 7}, 'resource': {'id': 602}, 'workcenter': {'id': 501}, 'billstatus': 'A', 'pricerule': {'id': 2103},"
                + "'effectdate': '2026-01-01', 'expdate': '2999-12-31'},"
                + "{'id': 4, 'billno': 'R4', 'costtype': {'id': 8}, 'resource': {'id': 602}, 'workcenter': {'id': 501}, 'billstatus': 'C', 'pricerule': {'id': 2101},"
                + "'effectdate': '2026-01-01', 'expdate': '2999-12-31'}]" + data + "},"
                + "'form': {'id': 'cad_resourcerate', 'kind': 'list', 'app': 'sca', 'plugins': ['kd.macc.cad.formplugin.price.ResourceRateListPlugin',"
                + "'kd.macc.cad.formplugin.price.ResourceRateUpdateListPlugin'], 'filters': ['costtype.id'], 'columns': ['costtype.name', 'billno', 'resource.number'],"
                + "'controls': {'billlistap': 'BillList'}}, 'steps': " + steps + "}").replace('\'', '"');
    }

    /**
     * Binds cost type 9 under calc org 100 to two cost accounts, 10 and 11, giving the
     * several-account-books case.
     */
    private static final String ACCOUNTS = ", 'cal_bd_costtypeorg': [{'id': 1, 'costtype': {'id': 9}, 'calorg': {'id': 100}, 'costaccount': {'id': 10}, 'bizstatus': '1'},"
            + "{'id': 2, 'costtype': {'id': 9}, 'calorg': {'id': 100}, 'costaccount': {'id': 11}, 'bizstatus': '1'}]";

    @Test
    void listShowsTheCachedCostTypesRates() {
        // The filter defaults to cost type 7. Searching for 8 stores 8 in the CostType cache.
        expect(scenario("", "[['search', {'costtype.id': '8'}], ['cache', 'CostType']]"), "column costtype.id [7 Std, 8 Act] default 7",
                "fixed resource.number = true", "order resource.number asc,element.name asc,subelement.name asc", "rows 3", "cache CostType = 8");
    }

    @Test
    void actualCostTypesAreReadOnly() {
        // Opening bill 1 passes cost type 7 as a string. Under cost type 8, new is refused and
        // bill 4 opens in VIEW status.
        expect(scenario("", "[['open', 1], ['search', {'costtype.id': '8'}], ['click', 'tblnew'], ['open', 4]]"),
                "open cad_resourcerate {\"CostType\":\"7\"}", "tip: 核算成本属性的成本类型不支持手工编辑。请通过成本更新操作更新自制资源标准费率价目表。", "  pk 4 VIEW");
    }

    @Test
    void syncOpensTheDialog() {
        // Sync passes the form id and the list of selected ids.
        expect(scenario("", "[['select', [1]], ['click', 'syncosttype']]"), "open cad_synccosttype {\"entityname\":\"cad_resourcerate\",\"costtype\":[1]}");
    }

    @Test
    void purchasePricingRuleAndPricing() {
        // Without rule rows, pricing stops at a tip to set the rule first.
        expect(scenario("", "[['click', 'purpricingrule'], ['click', 'purpricing']]"), "open cad_purpricingrule_res {\"costtype\":\"7\"}",
                "tip: 请先设置取价规则。");
        // A rule with no contract or order data reports that nothing was found.
        expect(scenario(", 'cad_purpricingrule_res': [{'id': 1, 'costtype': {'id': 7}, 'user': {'id': 1}, 'level_con': '1'}]", "[['click', 'purpricing']]"),
                "tip: 当前采购取价规则未查询到采购合同或采购订单数据。");
        // Only level_order is set, to 1, pricing by material with basis 001 and unit 10. Material
        // 31 has order prices 15 and 11 on two orders. Material 32 has a contract price 12 and an
        // order price 9.
        java.util.List<String> lines = expect(scenario(", 'cad_purpricingrule_res': [{'id': 1, 'costtype': {'id': 7},"
                + "'user': {'id': 1}, 'level_order': '1', 'res_mat': 'material', 'subelement': {'id': 41}, 'element': {'id': 42}, 'calcbasis': '001', 'resourceunit': {'id': 10}}],"
                + "'conm_purcontract': [{'id': 1, 'billstatus': 'C', 'biztime': '2026-03-01', 'billentry': [{'id': 1, 'material': {'id': 32}, 'price': 12}]}],"
                + "'pm_purorderbill': [{'id': 1, 'billstatus': 'C', 'biztime': '2026-04-01', 'billentry': [{'id': 1, 'material': {'id': 31}, 'price': 15}]},"
                + "{'id': 2, 'billstatus': 'C', 'biztime': '2026-01-01', 'billentry': [{'id': 2, 'material': {'id': 31}, 'price': 11}, {'id': 3, 'material': {'id': 32}, 'price': 9}]}]",
                "[['click', 'purpricing']]"), "success: 已取价到最新数据。");
        // Bill 1 (resource 601, material 31) takes qty 15 from the order with the later biztime,
        // not 11.
        has(lines, "saved cad_resourcerate 1 ", "\"calcbasis\":\"001\"", "\"qty\":\"15\"", "\"datasrc\":\"pm_purorderbill\"");
        // Bill 3 (resource 602, material 32) is saved with the order's 9. With level_con unset,
        // the contract's 12 is not used.
        has(lines, "saved cad_resourcerate 3 ", "\"qty\":\"9\"", "\"datasrc\":\"pm_purorderbill\"");
    }

    @Test
    void autoPricingStopsOnlyForUnsupportedRulesOfSeveralAccounts() {
        // With two account books, rule 2103 in cost type 7's enabled plan blocks auto pricing with
        // a tip naming Rate rule.
        expect(scenario(ACCOUNTS + ", 'cad_calcrule': [{'id': 2103, 'name': 'Rate rule'}], 'cad_calcruleplan': [{'id': 1, 'costtype': {'id': 7}, 'enable': true,"
                + "'selfresourceentry': [{'id': 1, 'seresrule': {'id': 2103}}]}]", "[['click', 'autopricing']]"),
                "tip: 取价失败。成本类型对应多套成本账簿时，不支持使用取价规则：Rate rule。");
        // Two books without such a plan rule let pricing run, and closing the callback reports no
        // price change.
        expect(scenario(ACCOUNTS, "[['click', 'autopricing'], ['close', 'closeBack_doPricing']]"), "success: 取价完成，价格未发生变动，无需更新。");
        // A cad_bgparam row for resourceRateForIPrice also lets pricing run to the same message.
        expect(scenario(", 'cad_bgparam': [{'id': 1, 'key': 'resourceRateForIPrice', 'value': '2'}]", "[['click', 'autopricing'], ['close', 'closeBack_doPricing']]"),
                "success: 取价完成，价格未发生变动，无需更新。");
        // Cost type 8, of type '0', cannot be auto priced.
        expect(scenario("", "[['search', {'costtype.id': '8'}], ['click', 'autopricing']]"), "tip: 该成本类型为核算成本，不能进行自动取价。");
        // A dlock row numbered with the form id and cost type 7 stops the run as already in
        // progress.
        expect(scenario(", 'dlock': [{'id': 1, 'number': 'AutoPricing_cad_resourcerate_7'}]", "[['click', 'autopricing']]"),
                "error: 成本类型【Std】正在进行采购取价，请勿重复操作。");
    }

    @Test
    void updateDialogsTakeTheSelection() {
        // Both ops open their dialog with the entity name, the filtered cost type as a string and
        // the selected ids.
        expect(scenario("", "[['select', [1]], ['op', 'updatestandcost'], ['op', 'updateeffdate']]"),
                "open cad_updatestandcost {\"entityNum\":\"cad_resourcerate\",\"costtype\":\"7\",\"ids\":[1]}",
                "open cad_seteffectdate {\"entityNum\":\"cad_resourcerate\",\"costtype\":\"7\",\"ids\":[1]}");
    }
}
