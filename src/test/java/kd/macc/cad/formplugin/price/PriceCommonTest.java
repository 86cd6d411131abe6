/*
 * Calls PriceCommon's static helpers through call steps and checks their results, and also checks
 * the copy guard through the outsourcing list. The scenario gives user 1 in org 100 five cost
 * types, among them a disabled one and one whose useorg is org 200, plus two bills that differ in
 * rule.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.ORGS;
import static host.Scenario.absent;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class PriceCommonTest {
    /**
     * Each call step names the class, then the method and its arguments, and every caller closes
     * the bracket itself.
     */
    private static final String CALL = "['call', 'kd.macc.cad.formplugin.price.PriceCommon', ";

    private static String scenario(String context, String steps) {
        return ("{'context': {'user': 1, 'org': 100" + context + "}, 'data': {" + ORGS + ","
                + "'cad_costtype': [{'id': 7, 'number': 'CT7', 'name': 'Std', 'type': '1', 'enable': true, 'status': 'C'},"
                + "{'id': 8, 'number': 'CT8', 'name': 'Act', 'type': '0', 'enable': true, 'status': 'C'},"
                + "{'id': 1001, 'number': 'ACA', 'name': 'Aca', 'type': '1', 'enable': true, 'status': 'C'},"
                + "{'id': 9, 'name': 'Off', 'type': '1', 'enable': false, 'status': 'C'},"
                + "{'id': 10, 'name': 'Other', 'type': '1', 'enable': true, 'status': 'C', 'useorg': {'id': 200}}],"
                + "'cad_outsourceprice': [{'id': 5, 'costtype': {'id': 7}, 'pricerule': {'id': 2302}, 'expdate': '2999-12-31'},"
                + "{'id': 6, 'costtype': {'id': 7}, 'pricerule': {'id': 2301}, 'expdate': '2999-12-31'}]},"
                + "'form': {'id': 'cad_outsourceprice', 'kind': 'list', 'app': 'sca', 'plugins': ['kd.macc.cad.formplugin.price.OutSourcePriceListPlugin'],"
                + "'filters': ['costtype.id'], 'controls': {'billlistap': 'BillList'}}, 'steps': " + steps + "}").replace('\'', '"');
    }

    @Test
    void costTypeChoicesKeepToUsableCostTypesOfTheApp() {
        // For app sca the combo lists 7 and 8, and for aca it lists 7 and 1001. Disabled 9 and
        // cost type 10 of org 200 appear in neither list.
        expect(scenario("", "[" + CALL + "'getCostTypeComboItemList', 'sca'], " + CALL + "'getCostTypeComboItemList', 'aca']]"),
                "result [{\"caption\":{\"localeValue\":\"Std\"},\"itemVisible\":true,\"value\":\"7\"},{\"caption\":{\"localeValue\":\"Act\"},\"itemVisible\":true,\"value\":\"8\"}]",
                "result [{\"caption\":{\"localeValue\":\"Std\"},\"itemVisible\":true,\"value\":\"7\"},{\"caption\":{\"localeValue\":\"Aca\"},\"itemVisible\":true,\"value\":\"1001\"}]");
    }

    @Test
    void onlyManuallyPricedRowsAreCopied() {
        // Only bill 5, with rule 2302, is refused.
        java.util.List<String> lines = expect(scenario("", "[['select', [5]], ['click', 'copy'], ['select', [6]], ['click', 'copy']]"),
                "tip: 取价规则为非手工指定的价目表，不允许复制。", "cancelled copy");
        // Counting exactly one cancel shows that bill 6, with rule 2301, is copied without a
        // second cancel.
        org.junit.jupiter.api.Assertions.assertEquals(1, lines.stream().filter("cancelled copy"::equals).count());
    }

    @Test
    void typesPermissionsAndCostTypeOfABill() {
        // Cost type 7 is simulated but not a calc cost type, and bill 5's cost type id comes back
        // as the string 7.
        expect(scenario("", "[" + CALL + "'isSimulatedCostType', '7'], " + CALL + "'isCalcCostType', '7'], " + CALL + "'getCostTypeId', 'cad_outsourceprice', 5]]"),
                "result true", "result false", "result \"7\"");
        // With an empty permOrgs list, the permission check gives false and never true.
        absent(expect(scenario(", 'permOrgs': []", "[" + CALL + "'isPermItemPermission', 1, 'cad_outsourceprice', 'x']]"), "result false"), "result true");
    }
}
