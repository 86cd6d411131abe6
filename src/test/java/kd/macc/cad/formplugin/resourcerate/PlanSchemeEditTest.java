/*
 * Drives the plan scheme bill plugin through scripted scenarios built on RateData. SAVED opens
 * scheme 7 by its pk, and NEW opens an unsaved bill whose id is 0. Each test passes a data string,
 * a form and steps to expect, together with the output lines it names: lookup filters, tips,
 * errors, saved records and printed data. Variants are made by string replacement on JSON that is
 * already quoted, so every replace target is written with double quotes.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.absent;
import static host.Scenario.expect;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.bill;
import static kd.macc.cad.formplugin.resourcerate.RateData.q;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlanSchemeEditTest {
    /**
     * Refs give the entity each lookup field reads, and controls give each key's control type.
     * SAVED and NEW append to this text, so it stays a bare list of JSON members with no braces.
     */
    private static final String FORM = "'refs': {'mulcalcrule': 'cad_calcrule', 'startperiod': 'bd_period', 'endperiod': 'bd_period', 'org': 'bos_org',"
            + " 'costaccount': 'cal_bd_costaccount'}, 'controls': {'entryentity': 'EntryGrid', 'costaccount': 'BasedataEdit', 'mulcalcrule': 'BasedataEdit',"
            + " 'startperiod': 'BasedataEdit', 'endperiod': 'BasedataEdit'}";
    private static final String SAVED = bill("cad_planscheme", "PlanSchemeEdit", FORM + ", 'pk': 7");
    private static final String NEW = bill("cad_planscheme", "PlanSchemeEdit", FORM + ", 'status': 'ADDNEW', 'values': {'id': 0}");

    /** A plan fee bill of scheme 7 in the period. */
    private static String feeBill(int period) {
        // The leading comma lets this follow base() inside the data object. period is spliced in
        // as a number, so it must be a period id such as 202603.
        return q(", 'cad_planfeebill': [{'id': 500, 'org': {'id': 100}, 'costaccount': {'id': 10}, 'period': {'id': " + period + "}, 'planscheme': {'id': 7}}]");
    }

    @Test
    void lookupsAreLimitedToTheOrgsAccountsRulesAndPlanPeriods() {
        // The start period lookup begins at 202602, the start period of account 10 in
        // cal_sysctrlentity, so 202601 is not among the rows.
        expect(scenario(base(), SAVED, "[['f7', 'costaccount', 'cal_bd_costaccount'], ['f7', 'mulcalcrule'], ['f7', 'startperiod', 'bd_period']]"),
                "f7 costaccount filter id in (10)", "f7 mulcalcrule filter bindbill = 'B'; sourcebilll = 'cad_resourcplanrate'",
                "f7 startperiod filter periodtype.id = 1; isadjustperiod = false; id >= 202602", "f7 rows [202602, 202603, 202604, 202701]");
        // With no account yet, the account lookup filters on id -1, which no record has, and the
        // end period lookup is cancelled.
        expect(scenario(base(), NEW, "[['f7', 'costaccount'], ['f7', 'endperiod']]"), "f7 costaccount filter id = -1",
                "tip: 请先选择成本账簿。", "cancelled f7 endperiod");
    }

    @Test
    void newSchemeTakesTheListsOrgAndAccountAndSavedOneLocksThem() {
        // Puts params ahead of the values member. The ids arrive as strings and are printed as
        // numbers.
        String fromList = NEW.replace("'values'".replace('\'', '"'), q("'params': {'org': '100', 'costaccount': '10'}, 'values'"));
        expect(scenario(base(), fromList, "[['print']]"), "visible enable_custom,disable_custom,close_custom,open_custom = true",
                "data {\"id\":0,\"org\":100,\"costaccount\":10}");
        // Setting org 100 fills account 10, the only account of that org in base().
        expect(scenario(base(), NEW, "[['set', 'org', 100], ['print']]"), "data {\"id\":0,\"org\":100,\"costaccount\":10}");
        expect(scenario(base(), SAVED, "[]"), "enable org,costaccount = false");
    }

    @Test
    void aRuleOfAnotherEnabledSchemeOfTheAccountIsRefused() {
        // Adds rules 5 and 6 and an enabled scheme 8 of the same org and account that already
        // holds rule 5.
        String other = base().replace("'cad_planscheme': [".replace('\'', '"'), q("'cad_calcrule': [{'id': 5}, {'id': 6}], 'cad_planscheme': [{'id': 8,"
                + " 'number': 'PS8', 'name': 'Plan 2', 'org': {'id': 100}, 'costaccount': {'id': 10}, 'enable': true, 'mulcalcrule': [{'fbasedataid': {'id': 5}}]}, "));
        // Rules 6 and 5 give an error that names PS8, and the rule list is left empty.
        List<String> lines = expect(scenario(other, SAVED, "[['set', 'mulcalcrule', [6, 5]], ['print']]"),
                "error: 维护失败，该卷算取价规则已分配给此核算组织+成本账薄下的【PS8】+【Plan 2】了。");
        host.Scenario.contains(lines, "\"mulcalcrule\":[]");
        // Rule 6 alone is held by no other scheme, so no error is raised.
        absent(expect(scenario(other, SAVED, "[['set', 'mulcalcrule', [6]]]")), "error: 维护失败，该卷算取价规则已分配给此核算组织+成本账薄下的【PS8】+【Plan 2】了。");
    }

    @Test
    void aRangeMustRunForwardNotOverlapAndStayInOneYear() {
        // The new row 1 sits beside row 0 (202602..202603). End 202602 overlaps row 0, end 202601
        // is before start 202604, and end 202701 crosses the year; each of these gives its tip,
        // and only end 202604 is kept.
        List<String> lines = expect(scenario(base(), SAVED, "[['addrow', 'entryentity'], ['set', 'endperiod', 202602, 1], ['set', 'startperiod', 202604, 1],"
                        + " ['set', 'endperiod', 202601, 1], ['set', 'endperiod', 202701, 1], ['set', 'endperiod', 202604, 1], ['print']]"),
                "tip: 计划期间范围不能存在重叠或交叉。", "tip: 结束期间不能小于开始期间。", "tip: 计划期间范围不能跨年。");
        host.Scenario.contains(lines, "\"endperiod\":202604,\"startperiod\":202604}");
    }

    @Test
    void enablingSavesTheSchemeAndDisablingAsksWhenPlanBillsExist() {
        // The range is disabled here. Enabling without a selected row only tips; after row 0 is
        // selected, the scheme is saved with enabled '1' and the row's fields are locked.
        expect(scenario(base(false, "0", "0"), SAVED, "[['op', 'enable_custom'], ['rowclick', 'entryentity', 0], ['op', 'enable_custom']]"),
                "tip: 请选择要执行的数据。", "saved cad_planscheme 7 {\"id\":7,\"number\":\"PS7\",\"name\":\"Plan 1\",\"org\":100,\"costaccount\":10,\"enable\":true,"
                        + "\"entryentity\":[{\"id\":71,\"startperiod\":202602,\"endperiod\":202603,\"excutemethod\":\"A\",\"enabled\":\"1\",\"close\":\"0\"}]}",
                "success: 启用成功。", "enable startperiod,endperiod,excutemethod[0] = false");
        // Fee bill 500 falls in 202603, inside the range, so disabling first asks, cancels the
        // click, and disables the range on Yes.
        expect(scenario(base() + feeBill(202603), SAVED, "[['rowclick', 'entryentity', 0], ['click', 'disable_custom'], ['answer', 'Yes']]"),
                "confirm(disable_confirm): 是否反启用？期间内存在计划单据", "cancelled disable_custom", "success: 反启用成功。");
        // Row 0 is already enabled and open, so enabling row 1 as well is refused.
        expect(scenario(base(), NEW.replace("'values': {'id': 0}".replace('\'', '"'), q("'values': {'id': 0, 'entryentity': [{'startperiod': {'id': 202602},"
                + " 'endperiod': {'id': 202602}, 'excutemethod': 'A', 'enabled': '1', 'close': '0'}, {'startperiod': {'id': 202603}, 'endperiod': {'id': 202603}, 'excutemethod': 'A',"
                + " 'enabled': '0', 'close': '0'}]}")), "[['rowclick', 'entryentity', 1], ['op', 'enable_custom']]"),
                "tip: 启用失败。仅允许存在一个已启用未锁定的期间范围。", "cancelled enable_custom");
    }

    @Test
    void lockingNeedsAnEnabledRangeAndUnlockingTheOnlyOpenOne() {
        expect(scenario(base(), SAVED, "[['rowclick', 'entryentity', 0], ['op', 'close_custom'], ['op', 'close_custom'], ['op', 'open_custom']]"),
                "success: 锁定成功。", "tip: 所选行期间范围已锁定。", "success: 取消锁定成功。");
        // The range is disabled, so locking is refused.
        expect(scenario(base(false, "0", "0"), SAVED, "[['rowclick', 'entryentity', 0], ['op', 'close_custom']]"),
                "tip: 锁定失败。所选行期间范围启用才能锁定。");
        String unsaved = NEW.replace("'values': {'id': 0}".replace('\'', '"'), q("'values': {'id': 0, 'entryentity': [{'startperiod': {'id': 202602},"
                + " 'endperiod': {'id': 202602}, 'excutemethod': 'A', 'enabled': '1', 'close': '0'}]}"));
        // On an unsaved bill the lock is applied while the operation is cancelled, so close '1'
        // exists only in the form data.
        expect(scenario(base(), unsaved, "[['rowclick', 'entryentity', 0], ['op', 'close_custom'], ['print']]"), "success: 锁定成功。", "cancelled close_custom",
                "data {\"id\":0,\"entryentity\":[{\"startperiod\":202602,\"endperiod\":202602,\"excutemethod\":\"A\",\"enabled\":\"1\",\"close\":\"1\"}]}");
    }

    @Test
    void anEnabledRangeCannotBeDeleted() {
        expect(scenario(base(), SAVED, "[['rowclick', 'entryentity', 0], ['op', 'deleteentry']]"), "tip: 计划期间已启用，不可删除。", "cancelled deleteentry");
    }

    @Test
    void savedRangesLockOnceEnabledOrPlannedFor() {
        // Appends row 72 (202604) after row 71 at the end of scheme 7's entry list; both rows are
        // disabled.
        String two = base(false, "0", "0").replace("\"close\": \"0\"}]", "\"close\": \"0\"}, {\"id\": 72, \"startperiod\": {\"id\": 202604},"
                + " \"endperiod\": {\"id\": 202604}, \"excutemethod\": \"A\", \"enabled\": \"0\", \"close\": \"0\"}]");
        // The fee bill in 202604 locks row 72, while row 71 has no bill in its periods and stays
        // editable.
        expect(scenario(two + feeBill(202604), SAVED, "[]"), "enable startperiod,endperiod,excutemethod[0] = true",
                "enable startperiod,endperiod,excutemethod[1] = false");
        // With no fee bill and with row 72's end period removed, row 72 is editable.
        expect(scenario(two.replace(" \"endperiod\": {\"id\": 202604},", ""), SAVED, "[]"), "enable startperiod,endperiod,excutemethod[1] = true");
    }
}
