/*
 * Exercises PlanPeriodControlEdit on the cad_planperiod bill, covering lookup filters, field
 * locking, checks on period ranges, and the enable, disable, close, open and delete-row actions.
 * SAVED opens stored bill 9 and NEW opens an unsaved bill with id 0. Both share the FORM reference
 * and control map. data(...) builds bill 9 with two entry rows: the enable and close flags of the
 * first row vary per test, and the second row is never enabled.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.bill;
import static kd.macc.cad.formplugin.resourcerate.RateData.q;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import org.junit.jupiter.api.Test;

class PlanPeriodControlEditTest {
    /**
     * Maps each header and entry field to its base-data entity and control type, which the lookup
     * and enable checks depend on.
     */
    private static final String FORM = "'refs': {'startperiod': 'bd_period', 'endperiod': 'bd_period', 'org': 'bos_org', 'costaccount': 'cal_bd_costaccount'},"
            + " 'controls': {'entryentity': 'EntryGrid', 'costaccount': 'BasedataEdit', 'startperiod': 'BasedataEdit', 'endperiod': 'BasedataEdit'}";
    private static final String SAVED = bill("cad_planperiod", "PlanPeriodControlEdit", FORM + ", 'pk': 9");
    private static final String NEW = bill("cad_planperiod", "PlanPeriodControlEdit", FORM + ", 'status': 'ADDNEW', 'values': {'id': 0}");

    /** Period control 9 of org 100 / account 10 with ranges 2026-02..03 (enabled, closed as given) and 2026-04 (not enabled). */
    private static String data(boolean enabled, boolean closed, String more) {
        // Row 91 spans 202602..202603 and row 92 spans 202604 alone. The more text is appended
        // after the closing bracket of the cad_planperiod array, so it must begin with a comma.
        return base() + q(", 'cad_planperiod': [{'id': 9, 'org': {'id': 100}, 'costaccount': {'id': 10}, 'entryentity': [{'id': 91, 'startperiod': {'id': 202602},"
                + " 'endperiod': {'id': 202603}, 'enable': " + enabled + ", 'close': " + closed + "}, {'id': 92, 'startperiod': {'id': 202604},"
                + " 'endperiod': {'id': 202604}, 'enable': false, 'close': false}]}]" + more);
    }

    @Test
    void lookupsAreLimitedToTheOrgsAccountsAndTheAccountsPeriods() {
        // The account lookup is limited to account 10. The period lookup keeps type 1
        // non-adjustment periods, and the rows shown run from 202601 to 202701.
        expect(scenario(data(true, false, ""), SAVED, "[['f7', 'costaccount'], ['f7', 'startperiod', 'bd_period']]"), "f7 costaccount filter id in (10)",
                "f7 startperiod filter periodtype.id = 1; isadjustperiod = false", "f7 rows [202601, 202602, 202603, 202604, 202701]");
        // On a new bill with no account, the account filter id = -1 matches nothing, and the
        // period lookup is cancelled with a tip.
        expect(scenario(base(), NEW, "[['f7', 'costaccount'], ['f7', 'startperiod']]"), "f7 costaccount filter id = -1",
                "tip: 请先选择成本账簿。", "cancelled f7 startperiod");
    }

    @Test
    void newBillTakesTheListsValuesAndSavedOneLocksOrgAccountAndEnabledRanges() {
        // Inserts the org and account params a list would pass, just ahead of the values block.
        String fromList = NEW.replace("\"values\"", q("'params': {'org': '100', 'costaccount': '10'}, 'values'"));
        // A new bill hides the four range action buttons, takes org 100 and account 10 from the
        // params, and starts with an empty entry.
        expect(scenario(base(), fromList, "[['print']]"), "visible tblenable,tbldisable,tblclose_custom,tblopen = false",
                "data {\"id\":0,\"entryentity\":[],\"org\":100,\"costaccount\":10}");
        // The saved bill shows the buttons and locks org and account. Start and end are locked
        // only on row 0, which is enabled, and row 1 stays editable.
        expect(scenario(data(true, false, ""), SAVED, "[]"), "visible tblenable,tbldisable,tblclose_custom,tblopen = true",
                "enable org,costaccount = false", "enable startperiod,endperiod[0] = false", "enable startperiod,endperiod[1] = true");
    }

    @Test
    void aRangeMustRunForwardAndNotOverlap() {
        // Row 1 start 202603 falls inside row 0's 202602..202603, which gives the overlap error.
        // Start 202701 is later than row 1's end of 202604, which gives the end-before-start
        // error.
        expect(scenario(data(true, false, ""), SAVED, "[['set', 'startperiod', 202603, 1], ['set', 'startperiod', 202701, 1], ['print']]"),
                "error: 期间范围不能存在重叠或交叉。", "error: 结束期间不能小于开始期间。");
    }

    @Test
    void enablingSavesAtOnceAndDisablingAsksWhenPlanBillsExist() {
        // Enabling row 0 saves bill 9 at once with row 91 enabled. Enabling row 1 then fails
        // because row 0 is enabled and not closed, so only one enabled, unclosed range may exist.
        expect(scenario(data(false, false, ""), SAVED, "[['rowclick', 'entryentity', 0], ['op', 'enable'], ['rowclick', 'entryentity', 1], ['op', 'enable']]"),
                "saved cad_planperiod 9 {\"id\":9,\"org\":100,\"costaccount\":10,\"entryentity\":[{\"id\":91,\"startperiod\":202602,\"endperiod\":202603,"
                        + "\"enable\":true,\"close\":false},{\"id\":92,\"startperiod\":202604,\"endperiod\":202604,\"enable\":false,\"close\":false}]}",
                "success: 启用成功。", "error: 启用失败。已存在已启用未关闭的期间范围。");
        // A cad_planwork bill in 202603 lies inside row 0's range. Disabling therefore asks first,
        // cancels the original click, and completes on Yes.
        String planned = data(true, false, ", 'cad_planwork': [{'id': 600, 'org': {'id': 100}, 'costaccount': {'id': 10}, 'period': {'id': 202603}}]");
        expect(scenario(planned, SAVED, "[['rowclick', 'entryentity', 0], ['click', 'tbldisable'], ['answer', 'Yes']]"),
                "confirm(disable_confirm): 是否反启用？期间内存在计划单据", "cancelled tbldisable", "success: 反启用成功。");
    }

    @Test
    void closingNeedsAnEnabledRangeAndReopeningTheOnlyOpenOne() {
        // Row 0, which is enabled, closes and then reopens. Closing row 1 fails because that row
        // was never enabled.
        expect(scenario(data(true, false, ""), SAVED, "[['rowclick', 'entryentity', 0], ['op', 'close_custom'], ['op', 'open'],"
                + " ['rowclick', 'entryentity', 1], ['op', 'close_custom']]"),
                "success: 关闭成功。", "success: 反关闭成功。", "error: 关闭失败。所选行期间范围启用才能关闭。");
    }

    @Test
    void anEnabledRangeCannotBeDeleted() {
        // Deleting enabled row 0 raises an error and cancels the delete-row action.
        expect(scenario(data(true, false, ""), SAVED, "[['rowclick', 'entryentity', 0], ['op', 'deleteentry']]"),
                "error: 计划期间已启用，不可删除。", "cancelled deleteentry");
    }
}
