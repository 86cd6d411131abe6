/*
 * Checks the cost-driver list plugin: which columns it shows and fixes per app, its app filter and
 * order, and the import and export permission checks on the searched org. It also checks that
 * opening a row passes the selected driver to the bill. The list holds one driver, 90, of the
 * given app.
 */
package kd.macc.cad.formplugin.costdriver;

import static host.Scenario.ORGS;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CostDriverListPluginTest {
    /**
     * Quotes are written single and turned double at the end, with ORGS switched to single first
     * so all of it is converted alike.
     */
    private static String scenario(String context, String app, String steps) {
        return ("{'context': " + context + ", 'data': {" + ORGS.replace('"', '\'') + ", 'cad_costdriver': [{'id': 90, 'number': 'CD1', 'appnum': '" + app + "'}]},"
                + " 'form': {'id': 'cad_costdriver', 'kind': 'list', 'app': '" + app + "', 'plugins': ['kd.macc.cad.formplugin.costdriver.CostDriverListPlugin'],"
                + " 'filters': ['useorg.id'], 'columns': ['number', 'name', 'isrelatedwork', 'workactivity.name', 'islinkresource']}, 'steps': " + steps + "}")
                .replace('\'', '"');
    }

    private static String scenario(String app, String steps) {
        return scenario("{'user': 1, 'org': 100}", app, steps);
    }

    @Test
    void workColumnsAreHiddenInEcaAndCodeAndNameFixed() {
        // In "eca", the related-work, activity and link-resource columns are dropped, and number
        // and name are fixed.
        expect(scenario("eca", "[]"), "fixed number = true", "fixed name = true", "columns [number, name]");
        expect(scenario("sca", "[]"), "columns [number, name, isrelatedwork, workactivity.name, islinkresource]");
    }

    @Test
    void listIsOfTheAppSystemDriversFirst() {
        // Rows are limited to the form's app and ordered with issys descending, so system drivers
        // come first, then by number.
        expect(scenario("sca", "[]"), "filter appnum = 'sca'", "order issys desc,number", "rows 1");
    }

    @Test
    void importAndExportNeedTheirPermissionOnTheSearchedOrg() {
        // The context denies both permission ids, which the error lines show as the import and
        // export permissions.
        String denied = "{'user': 1, 'org': 100, 'deniedPerms': ['4730fc9f000003ae', '4730fc9f000004ae']}";
        // After a search on org 100, both denied operations report their error and are cancelled.
        expect(scenario(denied, "sca", "[['search', {'useorg.id': '100'}], ['op', 'importdata'], ['op', 'exportlist']]"),
                "error: 没有“成本动因-导入”操作的功能权限。", "cancelled importdata", "error: 没有“成本动因-导出”操作的功能权限。", "cancelled exportlist");
        // Without a searched org, import goes ahead despite the denied permissions, and so it does
        // when nothing is denied.
        expect(scenario(denied, "sca", "[['op', 'importdata']]"), "op importdata");
        expect(scenario("sca", "[['search', {'useorg.id': '100'}], ['op', 'importdata']]"), "op importdata");
    }

    @Test
    void theSelectedDriverIsPassedToTheBill() {
        // The driver opened from the selection is passed to the bill as copyCostDriverId.
        expect(scenario("sca", "[['select', [90]], ['open', 90]]"), "open cad_costdriver {\"copyCostDriverId\":90}");
    }
}
