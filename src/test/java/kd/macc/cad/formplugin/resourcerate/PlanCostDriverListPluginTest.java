/*
 * Checks the plan cost driver list. New bills open with the filter values, and the list keeps to
 * app sca with the newest period first. Quantities lose trailing zeros, new needs an accounting
 * org, import collects driver values through a collection scheme, and finished operations reload
 * the list.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.collect;
import static kd.macc.cad.formplugin.resourcerate.RateData.list;
import static kd.macc.cad.formplugin.resourcerate.RateData.q;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlanCostDriverListPluginTest {
    private static final String LIST = list("cad_plancostdriver", "PlanCostDriverListPlugin");
    /** Plan cost driver bill 530 (config 751) of qty 12.5000 with a row of 100.00. */
    private static final String PLAN = q(", 'cad_plancostdriver': [{'id': 530, 'billno': 'D1', 'org': {'id': 100}, 'costaccount': {'id': 10}, 'planscheme': {'id': 7},"
            + " 'period': {'id': 202602}, 'appnum': 'sca', 'collconfig': 751, 'qty': 12.5000, 'entryentity': [{'id': 5301, 'entryqty': 100.00}]}]");

    @Test
    void billOpensWithTheFilterValues() {
        // Filter values are passed as strings, with an empty string for the unset cost center and
        // factory.
        expect(scenario(base(), LIST, "[['op', 'new']]"), "open cad_plancostdriver {\"org\":\"100\",\"costaccount\":\"10\",\"costcenter\":\"\","
                + "\"period\":\"202602\",\"manuorg\":\"\",\"planscheme\":\"7\"}");
    }

    @Test
    void listIsOfTheAppLatestPeriodFirst() {
        expect(scenario(base(), LIST, "[]"), "filter org.id = '100'; costaccount.id = '10'; planscheme.id = '7'; period.id = '202602'; appnum = 'sca'; appnum = 'sca'",
                "order period desc,billno ASC,costcenter.number ASC");
    }

    @Test
    void quantitiesShowWithoutTrailingZeros() {
        // Adding entryentity.id to the list fields brings row quantities in too; 12.5000 shows as
        // 12.5 and 100.00 as 100.
        expect(scenario(base() + PLAN, LIST.replace("[\"billno\"]", "[\"billno\", \"entryentity.id\"]"), "[]"), "cell qty[0] = 12.5", "cell entryqty[0] = 100");
    }

    @Test
    void newNeedsAnAccountingOrg() {
        // The context grants no permitted orgs, so new is refused.
        expect(scenario("{'user': 1, 'org': 100, 'permOrgs': []}", base(), LIST, "[['click', 'tblnew']]"), "tip: 不能新增。核算组织为空", "cancelled tblnew");
    }

    @Test
    void importCollectsTheDriverValuesOfTheAccount() {
        // A collection scheme for cad_plancostdriver yields one bill, and once the report closes
        // the list shows one row. A scheme for another entity leaves none usable.
        expect(scenario(base() + collect("cad_plancostdriver", 41), LIST, "[['click', 'sysimport'], ['close', 'importResult']]"),
                "message: 1 bills collected. View the collection report?", "rows 1");
        expect(scenario(base() + collect("cad_planwork", 41), LIST, "[['click', 'sysimport']]"), "tip: 没有可用的自定义成本动因数值归集方案。");
    }

    @Test
    void configsOfTheSelectedBillsOpen() {
        // Bill 530 points to config 751, so its config list opens.
        expect(scenario(base() + PLAN, LIST, "[['select', [530]], ['click', 'searchconfig']]"), "open cad_costcollectconfig {}");
    }

    @Test
    void aSuccessfulOperationRefreshesTheList() {
        // Audit reloads the list, so a rows line appears twice: once at load and once after the
        // operation.
        List<String> lines = expect(scenario(base() + PLAN, LIST, "[['op', 'audit']]"));
        assertEquals(2, lines.stream().filter(l -> l.startsWith("rows ")).count());
    }

    @Test
    void confirmedForceDeleteAndEffectRun() {
        // On Yes the cached id 530 is force deleted, logged under its number D1 and gone from the
        // list; the second Yes runs the effect operation.
        expect(scenario(base() + PLAN, LIST, "[['putcache', 'forcedelete', '[530]'], ['answer', 'Yes', 'forcedelete'], ['answer', 'Yes', 'tbleffect']]"),
                "log cad_plancostdriver 强制删除操作: 成功强制删除编码为D1， 的自定义成本动因数据", "rows 0", "op effect");
    }
}
