/*
 * Checks the filter behaviour shared by the plan bill lists, run through the basic allocation
 * list. It covers default filter columns, lookup limits, searches that keep scheme and period in
 * step with the account, when new and delete are refused, how a new bill opens, and the
 * production-org filter. ManuOrgList puts getManuOrgQFilter's result into the printed filter line.
 */
package kd.macc.cad.formplugin.planfeealloc;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.base;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.list;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.noScheme;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.q;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.scenario;

import org.junit.jupiter.api.Test;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

class PlanOrgAndCostAccountListPluginTest {
    /**
     * Six filter columns, adding manuorg.id and costcenter.id to the four the lists filter on by
     * default.
     */
    static final String SIX = "['org.id', 'costaccount.id', 'manuorg.id', 'planscheme.id', 'period.id', 'costcenter.id']";

    /** A list plug-in that narrows its rows with the production-org filter, as the plan bill lists do. */
    public static class ManuOrgList extends PlanOrgAndCostAccountListPlugin {
        @Override
        public void setFilter(SetFilterEvent e) {
            // When no filter comes back, nothing is added and the filter line lacks a manuorg
            // part.
            QFilter filter = getManuOrgQFilter();
            if (filter != null) {
                e.getQFilters().add(filter);
            }
        }
    }

    /**
     * Opens the basic allocation list with explicit filter columns.
     */
    private static String basic(String data, String filters, String steps) {
        return scenario(data, list("cad_planbasicalloc", "PlanBasicAllocListPlugin", filters), steps);
    }

    private static String basic(String data, String steps) {
        return scenario(data, list("cad_planbasicalloc", "PlanBasicAllocListPlugin"), steps);
    }

    @Test
    void filterPanelDefaultsToTheSchemeAndItsLastEnabledPeriods() {
        // The defaults are org 100 of two orgs, account 10, scheme 7, and 202602, the first of the
        // scheme's two periods.
        expect(basic(base(), "[]"), "column org.id [100 Org A, 200 Org B] default [100]", "column costaccount.id [10 Book A] default 10",
                "column planscheme.id [7 Plan 1] default 7", "column period.id [202602 2026-02, 202603 2026-03] default 202602");
        // A hyperlink whose params carry period 202603 makes that period the default.
        String link = list("cad_planbasicalloc", "PlanBasicAllocListPlugin").replace("\"filters\"",
                q("'params': {'source': 'HyperLink', 'org': 100, 'planscheme': 7, 'period': 202603}, 'filters'"));
        expect(scenario(base(), link, "[]"), "column period.id [202602 2026-02, 202603 2026-03] default 202603");
        // With multi-factory on, the production-org column lists factory 300 but selects none.
        expect(basic(base(true, false), SIX, "[]"), "column manuorg.id [300 Factory 1] default ");
        // Without a scheme, the scheme column is empty and the period default is null.
        expect(basic(noScheme(), "[]"),
                "column planscheme.id [] default ", "column period.id [] default null");
    }

    @Test
    void lookupsAreLimitedToTheOrgSchemeAndProductionOrgs() {
        String f7 = "[['f7', 'costaccount.id', 'cal_bd_costaccount'], ['f7', 'period.id', 'bd_period'], ['f7', 'planscheme.id'],"
                + " ['f7', 'manuorg.id'], ['f7', 'costcenter.id', 'bos_costcenter']]";
        // Lookups offer only account 10, periods 202602 and 202603, scheme 7, factory 300 and cost
        // center 40.
        expect(basic(base(true, false), SIX, f7), "f7 costaccount.id filter id in (10)", "f7 rows [202602, 202603]",
                "f7 planscheme.id filter id in (7)", "f7 manuorg.id filter id in (300)", "f7 rows [40]");
        // Without a scheme, the period lookup falls back to periods from 202602 on with type 1.
        expect(basic(noScheme(), "[['f7', 'period.id']]"),
                "f7 period.id filter id >= 202602 AND periodtype = 1");
    }

    @Test
    void searchKeepsSchemeAndPeriodInStepWithTheAccount() {
        // Period 202604 lies outside the scheme, so the search puts it back to 202602 and caches
        // that. Clearing the account drops account, scheme and period from the filter.
        expect(basic(base(), "[['search', {'org.id': ['100'], 'costaccount.id': '10', 'planscheme.id': '7', 'period.id': '202604'}],"
                        + " ['cache', 'period'], ['search', {'org.id': ['100'], 'costaccount.id': '', 'planscheme.id': '7', 'period.id': '202603'}]]"),
                "filter org.id = '100'; costaccount.id = '10'; planscheme.id = '7'; period.id = '202602'; appnum = 'sca'",
                "cache period = 202602", "filter org.id = '100'; appnum = 'sca'");
        // Switching to org 200 keeps only org and app in the filter, and caches the new org.
        expect(basic(base(), "[['search', {'org.id': ['200'], 'costaccount.id': '10', 'planscheme.id': '7'}], ['cache', 'org']]"),
                "filter org.id = '200'; appnum = 'sca'", "cache org = [\"200\"]");
    }

    @Test
    void newAndDeleteNeedASchemeWhoseLastRangeIsOpen() {
        // Without a scheme, new and delete are cancelled with the tip to choose one.
        expect(basic(noScheme(), "[['op', 'new'], ['op', 'delete', 1]]"),
                "tip: 请先选择计划方案。", "cancelled new", "cancelled delete");
        // With base's second flag set, the tip says the scheme's last enabled range is locked, and
        // both ops are cancelled.
        expect(basic(base(false, true), "[['op', 'new'], ['op', 'delete', 1]]"), "tip: 计划方案最后启用的期间范围已锁定，不允许操作。",
                "cancelled new", "cancelled delete");
    }

    @Test
    void billOpensWithTheOrgAndAccount() {
        // New opens the bill with the org as JSON array text and the account id.
        expect(basic(base(), "[['op', 'new']]"), "open cad_planbasicalloc {\"org\":\"[\\\"100\\\"]\",\"costaccount\":\"10\"}");
    }

    @Test
    void productionOrgFilterCoversPermittedFactoriesAndTheSharedCenter() {
        String probe = ManuOrgList.class.getName();
        // All permitted factories plus 0 enter the production-org filter.
        expect(scenario(base(true, false), list("cad_planbasicalloc", probe, SIX), "[]"), "filter org.id = '100'; costaccount.id = '10';"
                + " planscheme.id = '7'; period.id = '202602'; manuorg in (300,0)");
        // With only org 100 permitted, the filter narrows to 0 alone.
        expect(scenario("{'user': 1, 'org': 100, 'permOrgs': [100]}", base(true, false), list("cad_planbasicalloc", probe, SIX), "[]"),
                "filter org.id = '100'; costaccount.id = '10'; planscheme.id = '7'; period.id = '202602'; manuorg = 0");
    }
}
