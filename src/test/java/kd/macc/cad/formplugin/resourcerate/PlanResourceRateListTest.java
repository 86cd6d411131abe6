/*
 * Exercises PlanResourceRateList on the cad_resourcplanrate list: filter values passed to new,
 * rate calculation from plan fees and plan resources, the calculation report, publishing rates to
 * a cost type's price list, and calculation of periods picked in the import dialog. data(more)
 * gives main account 10 cost type 801 and appends the fixture. PLAN and RATES reuse KEY so every
 * row shares org, account, scheme, app and period.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.expect;
import static host.Scenario.startsWith;
import static kd.macc.cad.formplugin.resourcerate.RateData.base;
import static kd.macc.cad.formplugin.resourcerate.RateData.list;
import static kd.macc.cad.formplugin.resourcerate.RateData.q;
import static kd.macc.cad.formplugin.resourcerate.RateData.scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlanResourceRateListTest {
    private static final String LIST = list("cad_resourcplanrate", "PlanResourceRateList");
    /**
     * Left without a closing brace so that each row can add its own fields and close the object.
     */
    private static final String KEY = "{'org': {'id': 100}, 'costaccount': {'id': 10}, 'planscheme': {'id': 7}, 'appnum': 'sca', 'period': {'id': 202602}";
    /** Plan fees 300 of center 41 in 2026-02 and its plan resources 61 (10) and 62 (20). */
    private static final String PLAN = q(", 'cad_planfeebill': [" + KEY + ", 'id': 500, 'costcenter': {'id': 41}, 'billstatus': 'C', 'totalamount': 300}],"
            + " 'cad_planresource': [" + KEY + ", 'id': 510, 'costcenter': {'id': 41}, 'resource': {'id': 61}, 'qty': 10},"
            + " " + KEY + ", 'id': 511, 'costcenter': {'id': 41}, 'resource': {'id': 62}, 'qty': 20}]");
    /** Cost account 10 uses cost type 801, whose standard cost type is 802; rates 10 of scheme 7 in 2026-02. */
    private static final String RATES = q(", 'cad_costtype': [{'id': 801, 'costtypeentry': [{'costtype': {'id': 802}, 'costtypeattr': '1'}]},"
            + " {'id': 802, 'name': 'Sim'}], 'cad_resourcplanrate': [" + KEY + ", 'id': 520, 'billno': 'RPR-1', 'costcenter': {'id': 41},"
            + " 'resource': {'id': 61}, 'rate': 10}]");

    private static String data(String more) {
        // Inserts cost type 801 right after the main-account flag, which is what ties account 10
        // to the RATES cost types.
        return base().replace("\"ismainaccount\": true,", "\"ismainaccount\": true, \"costtype\": {\"id\": 801},") + more;
    }

    @Test
    void billOpensWithTheFilterValues() {
        // The open params use the keys the edit form expects, with cost center and manuorg empty.
        expect(scenario(data(""), LIST, "[['op', 'new']]"), "fixed billno = true",
                "open cad_resourcplanrate {\"accountorgId\":\"100\",\"costaccountId\":\"10\",\"costCenterId\":\"\",\"manuorg\":\"\",\"periodId\":\"202602\"}");
    }

    @Test
    void calculationRatesTheCentersFeesOverItsResourceQuantities() {
        // Fee 300 spread over qty 10 + 20 = 30 gives rate 10, so two rates come out. The import
        // operation itself is cancelled, and a log entry and a message report the result.
        List<String> lines = expect(scenario(data(PLAN), LIST, "[['op', 'sysimport'], ['close', 'importResult']]"),
                "cancelled sysimport", "log cad_resourcplanrate 计算: 计算完成，生成2条计划费率。", "message: 计算完成，生成2条计划费率。");
        // Calculation runs behind a progress form whose id is generated, so only the prefix is
        // checked.
        startsWith(lines, "open cad_commonprogress {\"progressId\"");
        // Resource 62 gets amount 200 from qty 20 at rate 10, with qty, amount and rate held as
        // strings.
        host.Scenario.contains(lines, "\"costcenter\":41,\"resource\":62,\"appnum\":\"sca\",\"qty\":\"20\",\"amount\":\"200\",\"rate\":\"10\"");
        // An unconfirmed plan non-production allocation (status A) under the same key makes the
        // calculation ask first, and it goes ahead on Yes.
        String unconfirmed = PLAN + q(", 'cad_plannonprodalloc': [" + KEY + ", 'id': 530, 'allocstatus': 'A'}]");
        expect(scenario(data(unconfirmed), LIST, "[['op', 'sysimport'], ['answer', 'Yes'], ['close', 'importResult']]"),
                "confirm(CONFIRMBACK_DOUNCONFIRM): 2026-02计划非生产分配存在未确认的单据。是否确认进行计算？", "message: 计算完成，生成2条计划费率。");
        // base(true, "1", "1") stops the calculation with a tip.
        expect(scenario(base(true, "1", "1"), LIST, "[['op', 'sysimport']]"), "tip: 计划方案最后启用的期间范围已锁定，不允许操作。");
    }

    @Test
    void reportOpensTheSchemesCalculationReports() {
        // The report list opens on cad_allocreport with the org, account and scheme 7 as string
        // params and isplandata true.
        expect(scenario(data(""), LIST, "[['op', 'allocreport']]"), "open null {\"showFilter\":false,\"showQuickFilter\":false,\"taskname\":\"9\",\"orgId\":\"100\",\"accountId\":\"10\","
                + "\"isplandata\":true,\"planscheme\":\"7\"} caption 计划费率计算报告 list cad_allocreport");
    }

    @Test
    void publishWritesTheRatesToTheChosenCostTypesPriceList() {
        // Clicks publish, returns cost type 802 from the picker, then closes the publish callback.
        String steps = "[['click', 'publish'], ['returnmap', 'select_publish_costType', {'publishcosttype': '802'}], ['close', 'closeBack_doPublish']]";
        // The picker opens on cost type 802 for cad_resourcerate, and the one rate of scheme 7 is
        // published.
        List<String> lines = expect(scenario(data(RATES), LIST, steps), "open cad_synccosttype {\"plan_rate_publish\":\"1\",\"publish_costtype\":[802],"
                + "\"entityname\":\"cad_resourcerate\"} caption 发布到目标成本类型", "success: 成功发布1条计划费率。");
        host.Scenario.contains(lines, "saved cad_resourcerate");
        // A cad_resourcerate row already held by cost type 802 blocks publishing with a tip naming
        // the scheme and its period range.
        String published = RATES + q(", 'cad_resourcerate': [{'id': 1, 'costtype': {'id': 802}, 'pricerule': 1938502639356500992, 'effectdate': '2026-03-01'}]");
        expect(scenario(data(published), LIST, steps),
                "tip: 发布失败，自制资源标准价目表存在计划方案“PS7/Plan 1”，“2026-02-2026-03”已发布的数据，请删除后重新发布。");
        // Setting to false the enable flag that precedes entryentity in the base data makes
        // publish stop at a tip before the picker opens.
        expect(scenario(data(RATES).replace("\"enable\": true, \"entryentity\"", "\"enable\": false, \"entryentity\""), LIST,
                "[['click', 'publish']]"), "tip: 计划方案不能为空。");
        // An existing dlock row named for plan resources and cost type 802 makes the publish fail
        // with an error.
        expect(scenario(data(RATES + q(", 'dlock': [{'id': 1, 'number': 'Publish_cad_planresource_802'}]")), LIST, steps),
                "error: 计划费率正在向自制资源标准价目表的成本类型【Sim】发布，请勿重复操作。");
    }

    @Test
    void periodsPickedInTheImportDialogAreCalculated() {
        // Closing doImport with period 202603 calculates the PLAN fixture moved to 202603, which
        // gives the same two rates.
        expect(scenario(data(PLAN.replace("202602", "202603")), LIST, "[['close', 'doImport', [{'currentperiod': {'id': 202603, 'name': '2026-03'}}]],"
                + " ['close', 'importResult']]"), "message: 计算完成，生成2条计划费率。");
    }
}
