/*
 * Replays list scenarios for the cad_resourceout list plugin. It checks the cost type filter
 * column, the cached cost type, toolbar clicks, the dialogs opened and the records saved. scenario
 * merges the shared ORGS data with cost types 7 (type '1', versioned) and 8 (type '0'), plus
 * resources, materials, routes, route and BOM settings, and four bills. Bills 1 to 3 belong to
 * cost type 7, bill 3 is unaudited (status A) with rule 2203, and bill 4 belongs to cost type 8.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.ORGS;
import static host.Scenario.expect;
import static host.Scenario.has;

import org.junit.jupiter.api.Test;

class ResourceOutListPluginTest {
    /**
     * context and data are spliced in after existing members, so any non-empty value must begin
     * with a comma.
     */
    private static String scenario(String context, String data, String steps) {
        return ("{'context': {'user': 1, 'org': 100" + context + "}, 'data': {" + ORGS + ","
                + "'cad_costtype': [{'id': 7, 'number': 'CT7', 'name': 'Std', 'type': '1', 'enable': true, 'status': 'C', 'isuseversion': true},"
                + "{'id': 8, 'number': 'CT8', 'name': 'Act', 'type': '0', 'enable': true, 'status': 'C'}],"
                + "'mpdm_resources': [{'id': 601, 'number': 'RS1', 'material': {'id': 31}, 'status': 'C', 'enable': true},"
                + "{'id': 602, 'number': 'RS2', 'material': {'id': 32}, 'status': 'C', 'enable': true}, {'id': 603, 'number': 'RS3'}],"
                + "'bd_material': [{'id': 31, 'masterid': 31, 'status': 'C', 'enable': true}, {'id': 32, 'masterid': 32, 'status': 'C', 'enable': true}],"
                + "'cad_router': [{'id': 801, 'number': 'RT1', 'processtype': 'A', 'processentry': [{'id': 1, 'actentryentity': [{'id': 11, 'actresource': {'id': 601}}]}]},"
                + "{'id': 802, 'number': 'RT2', 'processtype': 'B', 'processentry': [{'id': 2, 'actentryentity': [{'id': 12, 'actresource': {'id': 602}}]}]}],"
                + "'cad_routersetting': [{'id': 1, 'router': {'id': 801}, 'costtype': {'id': 7}, 'routertype': 'A', 'status': 'C', 'materialentry': [{'id': 1, 'material': {'id': 31}}]},"
                + "{'id': 2, 'router': {'id': 802}, 'costtype': {'id': 7}, 'routertype': 'B', 'status': 'C', 'materialentry': [{'id': 2, 'material': {'id': 32}}]}],"
                + "'cad_bomsetting': [{'id': 1, 'bom': {'id': 901}, 'material': {'id': 31}, 'costtype': {'id': 7}, 'status': 'C', 'isdowncalc': true}],"
                + "'cad_resourceout': ["
                + "{'id': 1, 'billno': 'R1', 'costtype': {'id': 7}, 'resource': {'id': 601}, 'billstatus': 'C', 'pricerule': {'id': 2201}, 'effectdate': '2026-01-01', 'expdate': '2999-12-31'},"
                + "{'id': 2, 'billno': 'R2', 'costtype': {'id': 7}, 'resource': {'id': 602}, 'billstatus': 'C', 'pricerule': {'id': 2201}, 'effectdate': '2026-01-01', 'expdate': '2999-12-31'},"
                + "{'id': 3, 'billno': 'R3', 'costtype': {'id': 7}, 'resource': {'id': 603}, 'billstatus': 'A', 'pricerule': {'id': 2203}, 'effectdate': '2026-01-01', 'expdate': '2999-12-31'},"
                + "{'id': 4, 'billno': 'R4', 'costtype': {'id': 8}, 'resource': {'id': 603}, 'billstatus': 'C', 'pricerule': {'id': 2203}, 'effectdate': '2026-01-01', 'expdate': '2999-12-31'}]"
                + data + "}, 'form': {'id': 'cad_resourceout', 'kind': 'list', 'app': 'sca', 'plugins': ['kd.macc.cad.formplugin.price.ResourceOutListPlugin'],"
                + "'filters': ['costtype.id'], 'columns': ['costtype.name', 'billno', 'resource.number', 'effectdate'], 'controls': {'billlistap': 'BillList'}},"
                + "'steps': " + steps + "}").replace('\'', '"');
    }

    @Test
    void listShowsTheCachedCostTypesRates() {
        // The cost type column defaults to 7, and its lookup offers ids 7 and 8. After searching
        // for 8, the CostType cache holds 8.
        expect(scenario("", "", "[['f7', 'costtype.id'], ['search', {'costtype.id': '8'}], ['cache', 'CostType']]"),
                "column costtype.id [7 Std, 8 Act] default 7", "fixed resource.number = true", "order resource.number asc,element.name asc,subelement.name asc",
                "rows 3", "f7 costtype.id filter id in (7,8)", "cache CostType = 8");
    }

    @Test
    void actualCostTypesAreReadOnlyAndSyncOpensTheDialog() {
        // Opening bill 1 passes the filtered cost type as the string CostType, and sync passes the
        // selected ids. Under cost type 8 (type '0'), new is refused with a tip and bill 4 opens
        // only in VIEW status.
        expect(scenario("", "", "[['open', 1], ['select', [1]], ['click', 'syncosttype'], ['search', {'costtype.id': '8'}], ['click', 'tblnew'], ['open', 4]]"),
                "open cad_resourceout {\"CostType\":\"7\"}", "open cad_synccosttype {\"entityname\":\"cad_resourceout\",\"costtype\":[1]}",
                "tip: 核算成本属性的成本类型不支持手工编辑。请通过成本更新操作更新外协资源标准费率价目表。", "  pk 4 VIEW");
    }

    @Test
    void copyItemCopiesOnlyManuallyPricedRates() {
        // Bill 3 uses rule 2203, so its copy is refused and cancelled. Bill 1 uses rule 2201 and
        // copies. The count below therefore requires exactly one cancel line.
        java.util.List<String> lines = expect(scenario("", "", "[['select', [3]], ['click', 'tblcopy'], ['select', [1]], ['click', 'tblcopy']]"),
                "tip: 取价规则为非手工指定的价目表，不允许复制。", "cancelled tblcopy");
        org.junit.jupiter.api.Assertions.assertEquals(1, lines.stream().filter("cancelled tblcopy"::equals).count());
    }

    @Test
    void quickUpdateSplitsReferencedAndFreeResources() {
        // With nothing selected, a tip asks for at least one record. For bills 1 and 2, only
        // material 31 is sent as resourceMatIds, and the dialog's callback map is reported as
        // success. Selecting 1 and 3 fails the status check on unaudited R3. Bill 2 alone leaves
        // nothing to update.
        expect(scenario("", "", "[['click', 'quickupdate'], ['select', [1, 2]], ['click', 'quickupdate'],"
                        + "['returnmap', 'closedcallback_quickupdate', {'result': 'success', 'msg': 'ok'}], ['select', [1, 3]], ['click', 'quickupdate'],"
                        + "['select', [2]], ['click', 'quickupdate']]"),
                "tip: 请选择至少一条外协资源标准费率价目表记录执行快速更新。",
                "open cad_quickapplyupdate_md {\"costtype\":\"7\",\"sourcePage\":\"resource\",\"resourceformid\":\"cad_resourceout\",\"ids\":[1,2],"
                        + "\"resourceMatIds\":[31],\"resourcesByNoRef\":[],\"resourceMatByUseAuxp\":[]}", "success: ok",
                "message: 单据状态校验未通过。 以下单据未审核，请重新选择，单据编号为：[R3]。", "tip: 没有需要更新的资源，无需更新。");
    }

    @Test
    void purchasePricingRuleAndPricing() {
        // Closing the rule dialog with 'success' shows a saved message. Pricing with no rule rows
        // stops at a tip to set the rule first.
        expect(scenario("", "", "[['click', 'purpricingrule'], ['close', 'purPricingRule', 'success'], ['click', 'purpricing']]"),
                "open cad_purpricingrule_res {\"costtype\":\"7\"}", "success: 采购取价规则保存成功。", "tip: 请先设置取价规则。");
        // A rule row exists, but there is no contract or order data, so pricing reports that none
        // was found.
        expect(scenario("", ", 'cad_purpricingrule_res': [{'id': 1, 'costtype': {'id': 7}, 'user': {'id': 1}, 'level_con': '1'}]", "[['click', 'purpricing']]"),
                "tip: 当前采购取价规则未查询到采购合同或采购订单数据。");
        // Cost type 8 has no isuseversion, so purchase pricing errors. Being type '0', it also
        // refuses rule setup.
        expect(scenario("", "", "[['search', {'costtype.id': '8'}], ['click', 'purpricing'], ['click', 'purpricingrule']]"),
                "error: 成本类型未启用“卷算不按物料版本计算”，不能进行采购取价，请检查。", "tip: 核算成本类型不能设置取价规则。");
        // The rule sets level_con 1 and level_order 2 and prices by material with basis 002 and
        // unit 11. Material 31 has a contract price 12 and an order price 15. Material 32 has only
        // an order price 9.
        java.util.List<String> lines = expect(scenario("", ", 'cad_purpricingrule_res': [{'id': 1, 'costtype': {'id': 7}, 'user': {'id': 1}, 'level_con': '1',"
                + "'level_order': '2', 'res_mat': 'material', 'subelement': {'id': 41}, 'element': {'id': 42}, 'calcbasis': '002', 'resourceunit': {'id': 11}}],"
                + "'conm_purcontract': [{'id': 1, 'billstatus': 'C', 'biztime': '2026-03-01', 'billentry': [{'id': 1, 'material': {'id': 31}, 'price': 12}]}],"
                + "'pm_purorderbill': [{'id': 1, 'billstatus': 'C', 'biztime': '2026-04-01', 'billentry': [{'id': 1, 'material': {'id': 31}, 'price': 15},"
                + "{'id': 2, 'material': {'id': 32}, 'price': 9}]}]", "[['click', 'purpricing']]"), "success: 已取价到最新数据。");
        // Bill 1 (resource 601, material 31) takes the contract's 12 as amount rather than the
        // order's 15, and records the contract as source.
        has(lines, "saved cad_resourceout 1 ", "\"calcbasis\":\"002\"", "\"amount\":\"12\"", "\"datasrc\":\"conm_purcontract\"");
        // Bill 2 (material 32) has no contract price and takes the order's 9.
        has(lines, "saved cad_resourceout 2 ", "\"amount\":\"9\"", "\"datasrc\":\"pm_purorderbill\"");
    }

    @Test
    void autoPricingReportsTheServicesResult() {
        // Closing the pricing callback with no result reports that no data matched.
        expect(scenario("", "", "[['click', 'autoprice'], ['close', 'closeBack_doPricing']]"), "success: 没有符合条件的数据。");
        // Cost type 8, of type '0', cannot be auto priced.
        expect(scenario("", "", "[['search', {'costtype.id': '8'}], ['click', 'autoprice']]"), "tip: 该成本类型为核算成本，不能进行自动取价。");
        // A dlock row numbered with the form id and cost type 7 stops the run as already in
        // progress, naming cost type Std.
        expect(scenario("", ", 'dlock': [{'id': 1, 'number': 'AutoPricing_cad_resourceout_7'}]", "[['click', 'autoprice']]"),
                "error: 成本类型【Std】正在进行采购取价，请勿重复操作。");
    }

    @Test
    void upgradeExpiresDerivedRatesFromToday() {
        // The first click upgrades and the second finds nothing left to upgrade.
        java.util.List<String> lines = expect(scenario("", "", "[['click', 'updateexpdate'], ['click', 'updateexpdate']]"), "success: 升级成功。", "tip: 没有可升级的数据。");
        // Exactly two saved lines must appear across both clicks. The full output is passed as the
        // failure message.
        org.junit.jupiter.api.Assertions.assertEquals(2, lines.stream().filter(l -> l.startsWith("saved cad_resourceout")).count(), lines.toString());
    }

    @Test
    void updateDialogsTakeTheSelection() {
        // Both ops open their dialog with the entity name, the filtered cost type as a string and
        // the selected ids.
        expect(scenario("", "", "[['select', [1]], ['op', 'updatestandcost'], ['op', 'updateeffdate']]"),
                "open cad_updatestandcost {\"entityNum\":\"cad_resourceout\",\"costtype\":\"7\",\"ids\":[1]}",
                "open cad_seteffectdate {\"entityNum\":\"cad_resourceout\",\"costtype\":\"7\",\"ids\":[1]}");
    }
}
