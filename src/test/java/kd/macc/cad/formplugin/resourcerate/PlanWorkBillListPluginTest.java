/*
 * Exercises the plan work bill list plugin. The tests cover the filter values passed to a new
 * bill, the list filter and order, the org check on new, collecting bills from process reports
 * through a config, opening the configs of selected bills, and showing row quantities at the
 * unit's precision.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.collect;
import static kd.macc.cad.formplugin.resourcerate.RateData.list;
import static kd.macc.cad.formplugin.resourcerate.RateData.q;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import org.junit.jupiter.api.Test;

class PlanWorkBillListPluginTest {
    private static final String LIST = list("cad_planwork", "PlanWorkBillListPlugin");
    /** Plan work bill 520 (config 751), unit 3 of precision 2 rounding as given, a row of 12.345. */
    private static String work(String precisionAccount) {
        return q(", 'bd_measureunits': [{'id': 3, 'precision': 2, 'precisionaccount': '" + precisionAccount + "'}], 'cad_planwork': [{'id': 520, 'billno': 'W1',"
                + " 'org': {'id': 100}, 'costaccount': {'id': 10}, 'planscheme': {'id': 7}, 'period': {'id': 202602}, 'appnum': 'sca', 'collconfig': 751,"
                + " 'baseunit': {'id': 3}, 'entryentity': [{'id': 5201, 'entryqty': 12.345}]}]");
    }

    @Test
    void billOpensWithTheFilterValues() {
        // Filters with no value are passed as empty strings.
        expect(scenario(base(), LIST, "[['op', 'new']]"), "open cad_planwork {\"org\":\"100\",\"costaccount\":\"10\",\"costcenter\":\"\",\"manuorg\":\"\","
                + "\"period\":\"202602\",\"planscheme\":\"7\"}");
    }

    @Test
    void listIsOfTheAppNewestFirst() {
        // With a multi-factory account, manuorg matches factory 300 or 0.
        expect(scenario(base(true, "1", "0"), list("cad_planwork", "PlanWorkBillListPlugin", "['org.id', 'costaccount.id', 'manuorg.id', 'planscheme.id',"
                        + " 'period.id']"), "[]"),
                "filter org.id = '100'; costaccount.id = '10'; planscheme.id = '7'; period.id = '202602'; manuorg in (300,0); appnum = 'sca'",
                "order bizdate desc,billno desc");
    }

    @Test
    void newNeedsAnOrg() {
        expect(scenario("{'user': 1, 'org': 100, 'permOrgs': []}", base(), LIST, "[['click', 'tblnew']]"), "tip: 不能新增。核算组织为空", "cancelled tblnew");
    }

    @Test
    void importCollectsTheWorkQuantitiesOfTheCostCenters() {
        // Config 751 maps report PR-1's entry into a cad_planwork bill. Its billno joins PR-1 with
        // entry id 801, and its sourcetype is CONFIG.
        expect(scenario(base() + collect("cad_planwork", 41), LIST, "[['click', 'sysimport'], ['close', 'importResult']]"),
                "saved cad_planwork 900000007 {\"org\":100,\"costcenter\":41,\"resource\":61,\"qty\":5,\"appnum\":\"sca\","
                + "\"srcbilltype\":\"sfc_processreportbill\",\"collconfig\":751,\"costaccount\":10,\"planscheme\":7,\"period\":202602,\"billno\":\"PR-1-801\",\"sourcetype\":\"CONFIG\","
                + "\"srcbillid\":800,\"srcentryid\":801,\"id\":900000007}", "message: 1 bills collected. View the collection report?", "rows 1");
        // The config here targets cad_planfeebill, so none fits plan work bills.
        expect(scenario(base() + collect("cad_planfeebill", 41), LIST, "[['click', 'sysimport']]"), "tip: 没有可用的作业数量归集方案。");
    }

    @Test
    void configsOfTheSelectedBillsOpen() {
        expect(scenario(base() + work("1"), LIST, "[['select', [520]], ['click', 'searchconfig']]"), "open cad_costcollectconfig {}");
    }

    @Test
    void rowQuantitiesShowAtTheUnitsPrecision() {
        // Adds entryentity.id so that rows are shown. The target is written in the double-quoted
        // form that list() produces.
        String rows = LIST.replace("[\"billno\"]", "[\"billno\", \"entryentity.id\"]");
        // With precisionaccount '1', 12.345 shows as 12.35 and 0.756 as 0.76; with '2', 12.345
        // shows as 12.34.
        expect(scenario(base() + work("1"), rows, "[]"), "cell entryqty[0] = 12.35");
        expect(scenario(base() + work("2"), rows, "[]"), "cell entryqty[0] = 12.34");
        expect(scenario(base() + work("1").replace("12.345", "0.756"), rows, "[]"), "cell entryqty[0] = 0.76");
    }
}
