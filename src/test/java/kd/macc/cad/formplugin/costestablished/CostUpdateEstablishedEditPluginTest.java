/*
 * Tests the edit plugin of the cost update confirmation bill on the shared cost update data. It
 * covers how opening builds the price, stock and work-in-process rows and how the quick update
 * first starts a roll-up. It also covers the view, export, check and live update buttons and how
 * the bill reacts when the update form returns. Each test builds a scenario from extra data, form
 * parameters and steps.
 */
package kd.macc.cad.formplugin.costestablished;

import static host.Scenario.expect;
import static host.Scenario.has;
import static kd.macc.cad.formplugin.costestablished.CostUpdateData.scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

class CostUpdateEstablishedEditPluginTest {
    /**
     * Opens the confirmation for update bill 1 without the quick update.
     */
    private static final String BILL = "{\"costUpdatePrimaryKey\": [1], \"quickUpdateFlag\": false}";
    /**
     * Extra data for the live update: automatic period-end calculation is switched on, standard
     * cost is initialised for book 11, the book has a current period, and check result 77 holds a
     * result of 2.
     */
    private static final String LIVE = ", \"cad_userdatarecord\": [{\"id\": 1, \"user\": {\"id\": 0}, \"autoendperiodcal\": true}],"
            + "\"sca_startstdcost\": [{\"id\": 1, \"org\": {\"id\": 100}, \"entryentity\": [{\"costaccount\": {\"id\": 11}, \"isinit\": true}]}],"
            + "\"cal_sysctrlentity\": [{\"id\": 1, \"org\": {\"id\": 100}, \"entry\": [{\"costaccount\": {\"id\": 11}, \"currentperiod\": {\"id\": 202601}}]}],"
            + "\"sca_checkresult\": [{\"id\": 77, \"entryentity\": [{\"result\": \"2\"}]}]";

    /**
     * The bill form with the plugin, and base-data references for its two cost types and its
     * currency.
     */
    private static String form(String params) {
        return "{\"id\": \"cad_costupdateestablished\", \"kind\": \"bill\", \"app\": \"sca\", \"params\": " + params + ","
                + "\"plugins\": [\"kd.macc.cad.formplugin.costestablished.CostUpdateEstablishedEditPlugin\"],"
                + "\"refs\": {\"srccosttype\": \"cad_costtype\", \"targetcosttype\": \"cad_costtype\", \"currency\": \"bd_currency\"}}";
    }

    private static String run(String moreData, String params, String steps) {
        return scenario(moreData, form(params), steps);
    }

    @Test
    void openingBuildsTheConfirmationFromTheCosts() {
        // Opening hides the effect period and the storage panel before anything is printed.
        List<String> lines = expect(run("", BILL, "[[\"print\"]]"), "visible effectperiod = false", "visible storflexpanelap = false");
        // The bill number joins the code rule's prefix and its next value of 1. Material 501 goes
        // from 10 to 12.5 with a difference of 2.5. Related material 502 has no target cost and
        // differs by its full 30. Stock of 4 gives 40 to 50, and work in process of 2 gives an old
        // cost of 20.
        has(lines, "data {\"srccosttype\":801,\"currency\":1,\"targetcosttype\":802,\"billno\":\"CBGXE-1\"",
                "{\"seq\":1,\"material\":501,\"keycolid\":901,\"element\":51,\"subelement\":52,\"oldprice\":\"10\",\"newprice\":\"12.5\","
                        + "\"srctype\":\"1\",\"diffprice\":\"2.5\"}", "\"material\":502,\"keycolid\":902", "\"srctype\":\"2\",\"diffprice\":\"30\"",
                "\"qty\":\"4\",\"oldcost\":\"40\",\"newcost\":\"50\",\"diffcost\":\"10\"", "\"proqty\":\"2\",\"prooldcost\":\"20\"");
    }

    @Test
    void quickUpdateRollsUpFirst() {
        // Type 801 has two audited settings: BOM 71 with downward calculation and material 501
        // without it.
        String settings = ", \"cad_bomsetting\": [{\"id\": 1, \"costtype\": {\"id\": 801}, \"status\": \"C\", \"bom\": {\"id\": 71}, \"isdowncalc\": true},"
                + "{\"id\": 2, \"costtype\": {\"id\": 801}, \"status\": \"C\", \"isdowncalc\": false, \"material\": {\"id\": 501}}]";
        // With isPurMat set, opening saves a roll-up task for type 801 covering material 501 and
        // the related 502.
        has(opened(settings, "{\"costUpdatePrimaryKey\": [1], \"quickUpdateFlag\": true, \"isPurMat\": true}"),
                "saved cad_calctaskrecord", "\"taskname\":\"stdcalc\",\"costtype\":801", "\"scopetype\":1", "\"materials\":\"501,502\"");
        // With type 801 given as disabled, the roll-up cannot be called and opening reports that
        // the update should wait for it.
        expect(run(", \"cad_costtype\": [{\"id\": 801, \"enable\": false, \"currency\": {\"id\": 1}}]",
                "{\"costUpdatePrimaryKey\": [1], \"quickUpdateFlag\": true, \"isPurMat\": false}", "[]"),
                "error: 调用卷算接口失败，未能获取到最新的成本信息，请卷算完成后进行更新。");
    }

    private static List<String> opened(String moreData, String params) {
        // Runs the scenario and returns its lines without asserting anything.
        return host.Scenario.run(run(moreData, params, "[]"));
    }

    @Test
    void updatedBillShowsItsConfirmation() {
        // The update bill is already updated into confirmation 7, so opening shows that bill
        // instead of building new rows.
        String data = ", \"cad_costupdateestablished\": [{\"id\": 7, \"billno\": \"E7\"}], \"cad_costupdatenew\": [{\"id\": 1,"
                + "\"targetcosttype\": {\"id\": 801}, \"updatebillid\": 7, \"updatestatus\": \"Y\"}]";
        expect(run(data, BILL, "[[\"print\"]]"), "visible storagecosttab = false", "data {\"id\":7,\"billno\":\"E7\",\"targetcosttype\":801}");
    }

    @Test
    void viewButtonsSwapPanels() {
        // The view button shows the account panel and hides the storage panel.
        expect(run("", BILL, "[[\"click\", \"viewacct\"]]"), "visible viewacctwerah = true", "visible acctpanelap = true",
                "visible storflexpanelap = false");
    }

    @Test
    void exportAllOpensTheExportForTheBill() {
        // Export all asks first; the Yes answer opens the export form with the page, settings key
        // and update bill id.
        expect(run("", BILL, "[[\"click\", \"baritemap_exportall\"], [\"answer\", \"Yes\"]]"),
                "confirm(baritemap_exportall): 将引出全部行数据，点击“确定”开始执行。", "open cad_costupdate_export {\"fileName\":\"更新确认单\","
                        + "\"type\":\"all\",\"pageid\":\"page1\",\"settingkey\":\"cad_costupdateestablished\",\"updatebillid\":1}");
    }

    @Test
    void checkOpensTheCheckListWithTheKeyColumns() {
        // The check opens the task settings with both key columns, 901 and 902, and isAllUpdate
        // false.
        has(host.Scenario.run(run("", BILL, "[[\"click\", \"bar_check\"]]")), "open cad_checktasksetting {\"calcParam\":{",
                "\"isAllUpdate\":false,\"keyColIds\":[901,902],\"srcCostTypeId\":801,\"tarCostTypeId\":802},\"calType\":\"cad_costupdatenew\"}",
                "caption 更新合法性检查列表");
        // An update bill without entry rows has no materials to check.
        expect(run(", \"cad_costupdatenew\": [{\"id\": 1, \"srccosttype\": {\"id\": 801}, \"targetcosttype\": {\"id\": 802}}]", BILL,
                "[[\"click\", \"bar_check\"]]"), "tip: 无待更新的物料，不能进行合法性检查。");
        // The book updates by period, and period 999 does not exist, so the check stops with a
        // message.
        expect(run(", \"cal_bd_costaccount\": [{\"id\": 11, \"updatebyperiod\": true}], \"cad_costupdatenew\": [{\"id\": 1,"
                + "\"srccosttype\": {\"id\": 801}, \"targetcosttype\": {\"id\": 802}, \"isallupdate\": true, \"period\": {\"id\": 999}}]", BILL,
                "[[\"click\", \"bar_check\"]]"), "message: 生效期间有误，请确认该会计期间是否存在。");
    }

    @Test
    void liveUpdateStopsOnFailedPeriodEndChecks() {
        // The cache key joins org, book and current period with ampersands and maps to check
        // result id 77.
        String cache = "{\"context\": {\"user\": 1, \"org\": 100, \"cache\": {\"100&11&202601\": \"77\"}},";
        // replace only works while the scenario text starts with this exact context; if that
        // prefix changes, the cache is silently left out. Cancelling the prompt disables the
        // button and opens check result 77.
        expect(run(LIVE, BILL, "[[\"click\", \"bar_liveupdate\"], [\"answer\", \"Cancel\"]]").replace("{\"context\": {\"user\": 1, \"org\": 100},", cache),
                "confirm(goOnUpdate): 期末成本计算有不通过的检查项，可能导致计算结果不正确。是否继续执行？", "cancelled bar_liveupdate",
                "enable bar_liveupdate = false", "open sca_checkresult {\"custparam\":\"{\\\"checkResultId\\\":\\\"77\\\"}\"}");
        // The same key with the _calOpErrMsg suffix stands for a failed automatic period-end
        // calculation.
        cache = "{\"context\": {\"user\": 1, \"org\": 100, \"cache\": {\"100&11&202601_calOpErrMsg\": \"failed\"}},";
        expect(run(LIVE, BILL, "[[\"click\", \"bar_liveupdate\"]]").replace("{\"context\": {\"user\": 1, \"org\": 100},", cache),
                "tip: 自动执行期末成本计算出错，建议关闭该功能，手工执行期末成本计算。", "cancelled bar_liveupdate");
    }

    @Test
    void liveUpdateOpensTheProgress() {
        // Without an effect time, the live update opens the progress form in mode 2 with effect
        // time 0 and the bill id.
        expect(run("", BILL, "[[\"op\", \"liveupdate\"]]"),
                "open cad_costupdateprogress {\"params\":{\"effectTime\":0,\"opMode\":\"2\"},\"updateBillIds\":[1]}");
        // Once an effect time is set, the bill counts as effective and cannot be updated again.
        expect(run("", BILL, "[[\"set\", \"effecttime\", \"2026-01-01\"], [\"op\", \"liveupdate\"]]"),
                "tip: 已经生效的确认单，不能再次更新成本。");
    }

    @Test
    void finishedUpdateShowsSuccessAndReport() {
        // A successful return disables the live update, shows success and opens the update report.
        expect(run("", BILL, "[[\"return\", \"cost_update\", {\"startprogress\": \"successful\", \"taskid\": \"5\"}]]"),
                "enable bar_liveupdate = false", "success: 成本更新成功。", "open cad_calctaskrecord {} caption 更新报告");
        // For updates from the resource page, the materials listed in resmatbyuseauxpt are
        // reported as failed.
        List<String> lines = expect(run(", \"cad_costupdatenew\": [{\"id\": 1, \"srccosttype\": {\"id\": 801}, \"targetcosttype\": {\"id\": 802},"
                + "\"sourcepage\": \"resource\", \"resmatbyuseauxpt\": \"[\\\"M1\\\"]\"}]", BILL,
                "[[\"return\", \"cost_update\", {\"startprogress\": \"successful\", \"taskid\": \"5\"}]]"),
                "message: 成本更新完成。 资源标准费用价目表不支持物料启用辅助属性场景下的快速更新，以下物料更新失败：[M1]。");
        // In that case the report is not opened.
        host.Scenario.absent(lines, "open cad_calctaskrecord {} caption 更新报告");
    }
}
