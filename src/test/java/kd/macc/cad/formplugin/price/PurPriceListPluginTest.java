/*
 * Runs the purchase price list plugin on the bills built by OutSourcePriceListPluginTest.prices,
 * each given one entry row, plus element, subelement and standard rate data. It covers the list
 * filter, permissions and update dialogs it shares with the outsourcing list. It also covers
 * importing price lists from audited material cost info, the rate settings and rule dialogs, and
 * purchase pricing from contract or order prices under a rule and a mutex.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.ORGS;
import static host.Scenario.expect;
import static host.Scenario.has;

import org.junit.jupiter.api.Test;

class PurPriceListPluginTest {
    private static String scenario(String context, String data, String steps) {
        // The data argument is spliced after the shared tables, inside the same data object.
        return ("{'context': {'user': 1, 'org': 100" + context + "}, 'data': {" + ORGS + ", "
                + OutSourcePriceListPluginTest.prices("cad_purprices", ", 'entryentity': [{'id': 11, 'price': 10}]") + ","
                + "'cad_element': [{'id': 11, 'type': '001'}, {'id': 12, 'type': '002'}],"
                + "'cad_subelement': [{'id': 21, 'type': '001'}, {'id': 22, 'type': '002', 'supmaterielcount': true},"
                + "{'id': 23, 'type': '002', 'supmaterielcount': true}],"
                + "'cad_stdratesetting': [{'id': 60, 'costtype': {'id': 7}, 'entryentity': [{'id': 601, 'subelement': {'id': 22}, 'stdrate': 10}]}]" + data + "},"
                + "'form': {'id': 'cad_purprices', 'kind': 'list', 'app': 'sca', 'plugins': ['kd.macc.cad.formplugin.price.PurPriceListPlugin'],"
                + "'filters': ['costtype.id'], 'columns': ['costtype.name', 'billno', 'businessctrl'], 'controls': {'billlistap': 'BillList'}},"
                + "'steps': " + steps + "}").replace('\'', '"');
    }

    @Test
    void listShowsUnexpiredPricedBillsOfTheCachedCostType() {
        // Only cost type 7's three bills show, with businessctrl filled for purchasable material
        // 31, and the searched 8 is cached.
        expect(scenario("", "", "[['search', {'costtype.id': '8'}], ['cache', 'CostType']]"), "column costtype.id [7 Std, 8 Act] default 7",
                "order billno asc,costtype.name asc", "rows 3", "cell businessctrl[0] = 可采购", "cache CostType = 8");
    }

    @Test
    void actualCostTypesAndMissingPermissionsStopEditing() {
        // With no permitted orgs, sync is cancelled with a permission error while bill 1 still
        // opens. Under cost type 8, new is refused.
        expect(scenario(", 'permOrgs': []", "", "[['click', 'syncosttype'], ['open', 1], ['search', {'costtype.id': '8'}], ['click', 'tblnew']]"),
                "error: 您没有“同步”操作的功能权限，请联系管理员。", "cancelled syncosttype", "open cad_purprices {\"CostType\":\"7\"}",
                "tip: 核算成本属性的成本类型不支持手工编辑。请通过成本更新操作更新物料标准价目表。");
    }

    @Test
    void importMakesPriceListsFromAuditedMaterialCosts() {
        // Three cost infos of source cost type 9, all in status C: material 31 with two rows,
        // material 33 with a BOM setting for cost type 7, and material 34 without enablepur. The
        // code rule supplies bill numbers.
        String data = ", 'cad_costtype': [{'id': 7, 'type': '1', 'name': 'Std', 'enable': true, 'status': 'C'}, {'id': 9, 'number': 'CT9', 'name': 'Src', 'currency': {'id': 2}}],"
                + "'bd_material': [{'id': 31, 'enablepur': true, 'enableproduct': true}, {'id': 33, 'enablepur': true, 'enableproduct': true}, {'id': 34, 'enableproduct': true}],"
                + "'cad_bomsetting': [{'id': 1, 'material': {'id': 33}, 'costtype': {'id': 7}}],"
                + "'cad_matcostinfo': [{'id': 71, 'costtype': {'id': 9}, 'material': {'id': 31}, 'status': 'C', 'entryentity': ["
                + "{'id': 1, 'element': {'id': 11}, 'subelement': {'id': 21}, 'standardcost': 200}, {'id': 2, 'element': {'id': 12}, 'subelement': {'id': 22}, 'standardcost': 20}]},"
                + "{'id': 72, 'costtype': {'id': 9}, 'material': {'id': 33}, 'status': 'C', 'entryentity': [{'id': 3, 'element': {'id': 11}, 'subelement': {'id': 21}}]},"
                + "{'id': 73, 'costtype': {'id': 9}, 'material': {'id': 34}, 'status': 'C', 'entryentity': [{'id': 4, 'element': {'id': 11}, 'subelement': {'id': 21}}]}],"
                + "'bos_coderule': [{'id': 1, 'billformid': 'cad_purprices', 'prefix': 'PP-', 'next': 1}]";
        // Closing the dialog returns source cost type 9, and only the first saved line is checked.
        String saved = expect(scenario("", data, "[['click', 'importfromcostinfo'], ['close', 'importFromCostInfo', {'_entity': 'cad_costtype', 'id': 9}]]"),
                "open cad_importmatcostinfo {\"costType\":\"7\"}", "success: 引入成功").stream().filter(l -> l.startsWith("saved")).findFirst().orElse("");
        // Only material 31 is saved. Costs 200 and 20 become row prices, currency 2 comes from
        // cost type 9, and amount is 220. Subelement 23, also flagged supmaterielcount but without
        // a standard rate, is added with price and rate 0. Dates default to 1900-01-01 and
        // 2999-12-31.
        org.junit.jupiter.api.Assertions.assertTrue(saved.startsWith("saved cad_purprices 900000001 {\"costtype\":7,\"currency\":2,"
                + "\"effectdate\":\"1900-01-01 00:00:00\",\"expdate\":\"2999-12-31 00:00:00\",\"material\":31,\"datasrc\":\"manual\",\"entryentity\":["
                + "{\"seq\":1,\"element\":11,\"subelement\":21,\"price\":200,\"id\":900000002},{\"seq\":2,\"element\":12,\"subelement\":22,\"price\":\"20\","
                + "\"rate\":\"10\",\"id\":900000003},{\"seq\":3,\"element\":12,\"subelement\":23,\"price\":\"0\",\"rate\":\"0\",\"id\":900000004}],"
                + "\"amount\":\"220\",\"billstatus\":\"A\""), saved);
    }

    @Test
    void settingsDialogsOpenForTheCostType() {
        // Both settings dialogs take cost type 7, and the rule dialog's success close shows a
        // message. Under cost type 8, the rule dialog is refused.
        expect(scenario("", "", "[['click', 'stdratesetting'], ['click', 'purpricingrule'], ['close', 'purPricingRule', 'success'],"
                        + "['search', {'costtype.id': '8'}], ['click', 'purpricingrule']]"),
                "open cad_stdratesetting {\"costtype\":\"7\"}", "open cad_purpricingrule {\"costtype\":\"7\"}", "success: 采购取价规则保存成功。",
                "tip: 核算成本类型不能设置取价规则。");
    }

    @Test
    void purchasePricingNeedsARuleAndTheLock() {
        // A rule for cost type 7 and user 1 with level_con '1'.
        String rule = ", 'cad_purpricingrule': [{'id': 1, 'costtype': {'id': 7}, 'user': {'id': 1}, 'level_con': '1'}]";
        // Without any rule, purchase pricing stops with a tip.
        expect(scenario("", "", "[['click', 'purpricing']]"), "tip: 请先设置取价规则。");
        // With the rule but no contracts or orders, each click reports that no source data was
        // found.
        expect(scenario("", rule, "[['click', 'purpricing'], ['click', 'purpricing']]"), "tip: 当前采购取价规则未查询到采购合同或采购订单数据。");
        // A cad_calcmutex row held by user 2 on cost type 7 blocks pricing with an error naming
        // Std.
        expect(scenario("", rule + ", 'cad_calcmutex': [{'id': 1, 'group': 'pricing', 'dataid': 7, 'user': 2}]", "[['click', 'purpricing']]"),
                "error: “Std”正在执行“pricing”，请稍后再试。");
        // Material 33 has contract price 120 and order price 50. Material 34 has contract prices
        // 80, dated 2026-03-01, and 70, dated 2026-01-01.
        String bills = ", 'cad_matdefsubele': [{'id': 1, 'material': {'id': 33}, 'element': {'id': 11}, 'subelement': {'id': 21}},"
                + "{'id': 2, 'material': {'id': 34}, 'element': {'id': 11}, 'subelement': {'id': 21}}],"
                + "'conm_purcontract': [{'id': 1, 'billstatus': 'C', 'biztime': '2026-03-01', 'billentry': [{'id': 1, 'material': {'id': 33}, 'price': 120},"
                + "{'id': 2, 'material': {'id': 34}, 'price': 80}]}, {'id': 2, 'billstatus': 'C', 'biztime': '2026-01-01', 'billentry': [{'id': 3, 'material': {'id': 34}, 'price': 70}]}],"
                + "'pm_purorderbill': [{'id': 1, 'billstatus': 'C', 'biztime': '2026-02-01', 'billentry': [{'id': 1, 'material': {'id': 33}, 'price': 50}]}]";
        // Under level_con '2' and level_order '1', material 33 is expected to take order price 50.
        // Material 34 takes contract price 80, the more recent of its two.
        java.util.List<String> lines = expect(scenario("", rule.replace("'level_con': '1'", "'level_con': '2', 'level_order': '1'") + bills, "[['click', 'purpricing']]"),
                "success: 已取价到最新数据。");
        has(lines, "saved cad_purprices", "\"material\":33", "\"price\":\"50\"", "\"datasrc\":\"pm_purorderbill\"");
        has(lines, "saved cad_purprices", "\"material\":34", "\"price\":\"80\"", "\"datasrc\":\"conm_purcontract\"");
    }

    @Test
    void autoPricingReportsTheServicesResult() {
        // The auto pricing outcomes match the outsourcing list, with the lock named after
        // cad_purprices.
        expect(scenario("", "", "[['click', 'autoprice'], ['close', 'closeBack_doPricing']]"), "success: 没有符合条件的数据。");
        expect(scenario("", ", 'dlock': [{'id': 1, 'number': 'AutoPricing_cad_purprices_7'}]", "[['click', 'autoprice']]"),
                "error: 成本类型【Std】正在进行采购取价，请勿重复操作。");
    }

    @Test
    void quickUpdateNeedsAuditedUnambiguousPrices() {
        // An empty selection is refused, and bills 1 and 3 open one dialog. Bills 1 and 5 fail on
        // material 31's two rules, with a request to reselect.
        expect(scenario("", "", "[['click', 'quickupdate'], ['select', [1, 3]], ['click', 'quickupdate'], ['select', [1, 5]], ['click', 'quickupdate']]"),
                "tip: 请选择要执行的数据。", "open cad_quickapplyupdate {\"costtype\":\"7\",\"sourcePage\":\"purPrice\",\"ids\":[1,3]}",
                "tip: 快速更新失败，“M31/Mat31”指定了多种取价规则，请重选。");
    }

    @Test
    void updateDialogsTakeTheSelection() {
        // Both update operations pass the purchase entity, cost type 7 and the selected id.
        expect(scenario("", "", "[['select', [1]], ['op', 'updatestandcost'], ['op', 'updateeffdate']]"),
                "open cad_updatestandcost {\"entityNum\":\"cad_purprices\",\"costtype\":\"7\",\"ids\":[1]}",
                "open cad_seteffectdate {\"entityNum\":\"cad_purprices\",\"costtype\":\"7\",\"ids\":[1]}");
    }
}
