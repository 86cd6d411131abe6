/*
 * Covers PlanResourceBillListPlugin on the cad_planresource list: filter values passed to new,
 * list filtering and order, guards on creating, collection import with its report, opening source
 * bills, the report list, and the collection configs. LIST widens the default column list with
 * cost center number and resource name. BILLS holds one collected bill with source and config and
 * one bill that was entered by hand.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.expect;
import static host.Scenario.startsWith;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.collect;
import static kd.macc.cad.formplugin.resourcerate.RateData.list;
import static kd.macc.cad.formplugin.resourcerate.RateData.q;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlanResourceBillListPluginTest {
    /**
     * Replaces the single billno column so that three columns are checked as fixed.
     */
    private static final String LIST = list("cad_planresource", "PlanResourceBillListPlugin").replace("[\"billno\"]",
            "[\"billno\", \"costcenter.number\", \"resource.name\"]");
    /** Plan resource bills 510 (from process report 800, config 751) and 511 (entered). */
    private static final String BILLS = q(", 'cad_planresource': [{'id': 510, 'billno': 'R1', 'srcbilltype': 'sfc_processreportbill', 'srcbillid': 800,"
            + " 'collconfig': 751}, {'id': 511, 'billno': 'R2', 'srcbilltype': '0', 'srcbillid': 0}]");

    @Test
    void billOpensWithTheFilterValues() {
        // New opens the bill with the list's org, account, period and scheme, while manuorg and
        // costcenter are left empty.
        expect(scenario(base(), LIST, "[['op', 'new']]"), "open cad_planresource {\"org\":\"100\",\"costaccount\":\"10\",\"manuorg\":\"\",\"costcenter\":\"\","
                + "\"period\":\"202602\",\"planscheme\":\"7\"}");
    }

    @Test
    void listIsOfTheAppNewestFirst() {
        // The list is limited to appnum sca on top of the four header filters, and is ordered by
        // bizdate and then billno, newest first.
        expect(scenario(base(), LIST, "[]"), "fixed billno = true", "fixed costcenter.number = true", "fixed resource.name = true",
                "filter org.id = '100'; costaccount.id = '10'; planscheme.id = '7'; period.id = '202602'; appnum = 'sca'", "order bizdate desc,billno desc");
    }

    @Test
    void creatingNeedsAnAccountingOrg() {
        // With no permitted orgs, both new and import are cancelled, but only new shows the tip.
        expect(scenario("{'user': 1, 'org': 100, 'permOrgs': []}", base(), LIST, "[['click', 'tblnew'], ['click', 'sysimport']]"),
                "tip: 不能新增。核算组织为空", "cancelled tblnew", "cancelled sysimport");
    }

    @Test
    void importCollectsThePlanResourcesAndOffersTheReport() {
        // Import collects from the collect fixture for center 40. Closing the result asks whether
        // to view the report, and Yes opens it.
        List<String> lines = expect(scenario(base() + collect("cad_planresource", 40), LIST, "[['click', 'sysimport'], ['close', 'importResult'], ['answer', 'Yes']]"),
                "confirm(showReport): 1 bills collected. View the collection report?");
        // The collected bill takes resource, qty, source and config from the fixture, and scheme,
        // period and account from the list filter, with billno PR-1-801 and sourcetype CONFIG.
        host.Scenario.contains(lines, "\"costcenter\":40,\"resource\":61,\"qty\":5,\"appnum\":\"sca\",\"srcbilltype\":\"sfc_processreportbill\",\"collconfig\":751,"
                + "\"costaccount\":10,\"planscheme\":7,\"period\":202602,\"billno\":\"PR-1-801\",\"sourcetype\":\"CONFIG\",\"srcbillid\":800");
        // The report id is generated, so only its prefix is checked.
        startsWith(lines, "open cad_colreport {\"id\":\"9000000");
        // base(false, "1", "1") turns import into a tip and no collection.
        expect(scenario(base(false, "1", "1"), LIST, "[['click', 'sysimport']]"), "tip: 计划方案最后启用的期间范围已锁定，不允许操作。");
        // Plain base() data without the collect fixture stops at a tip before collecting.
        expect(scenario(base(), LIST, "[['click', 'sysimport']]"), "tip: 没有可用的成本核算对象规则。");
    }

    @Test
    void sourcesOpenPerTypeButEnteredOnesAreSkipped() {
        // Of 510 and 511 only 510 has a source, so just report 800 opens and 511 is skipped
        // without a tip.
        expect(scenario(base() + BILLS, LIST, "[['select', [510, 511]], ['click', 'searchup']]"), "open sfc_processreportbill {}");
        // Selecting only the entered bill gives a tip.
        expect(scenario(base() + BILLS, LIST, "[['select', [511]], ['click', 'searchup']]"), "tip: 所选择的记录没有来源单据号。");
    }

    @Test
    void reportListShowsThePlanResourceCollections() {
        // The report opens as a bos_list of cad_colreport filtered to app sca, org 100 and
        // collection object planresource.
        expect(scenario(base(), LIST, "[['click', 'colreport']]"), "open bos_list {\"appnum\":\"sca\",\"org\":\"100\",\"colobj\":\"planresource\"}"
                + " caption 计划资源归集报告 list cad_colreport");
    }

    @Test
    void configsOfTheSelectedBillsOpen() {
        // Bill 510's config 751 opens in cad_costcollectconfig.
        expect(scenario(base() + BILLS, LIST, "[['select', [510]], ['click', 'searchconfig']]"), "open cad_costcollectconfig {}");
    }
}
