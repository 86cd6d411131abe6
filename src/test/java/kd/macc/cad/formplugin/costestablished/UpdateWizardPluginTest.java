/*
 * Opens the cad_updatewizard form with UpdateWizardPlugin over the cost update data from
 * CostUpdateData and checks what the form shows and does. The checks cover the bill header labels,
 * the pre-update progress and the limit read from t_im_invdbparam, and the next step that takes a
 * calc mutex on the target cost type and runs the update. They also cover the export and report
 * links. PreUpdateCalcTaskTest uses scenario, BILL and SQL too, so changes to their shape affect
 * both classes.
 */
package kd.macc.cad.formplugin.costestablished;

import static host.Scenario.expect;
import static host.Scenario.has;

import java.util.List;

import org.junit.jupiter.api.Test;

class UpdateWizardPluginTest {
    /**
     * JSON body of the form's controls map, built once in the static block: two progress bars, the
     * guidecontent tab, nine labels and six bill lists.
     */
    private static final String CONTROLS;

    static {
        StringBuilder sb = new StringBuilder("\"progresspre\": \"ProgressBar\", \"progress\": \"ProgressBar\", \"guidecontent\": \"Tab\"");
        for (String label : "labbillno labsrccosttype labtarcosttype labattcosttype labcurrency labeffecttime lblpretip lblprepencent lblpencent".split(" ")) {
            sb.append(", \"").append(label).append("\": \"Label\"");
        }
        // Each letter becomes a list id, so cspabn gives billlistapc, billlistaps, billlistapp,
        // billlistapa, billlistapb and billlistapn; the tests check filters on billlistapc,
        // billlistapp and billlistapa.
        for (char list : "cspabn".toCharArray()) {
            sb.append(", \"billlistap").append(list).append("\": \"BillList\"");
        }
        CONTROLS = sb.toString();
    }

    static String scenario(String moreData, String params, String steps) {
        String form = "{\"id\": \"cad_updatewizard\", \"kind\": \"form\", \"app\": \"sca\", \"params\": " + params + ","
                + "\"plugins\": [\"kd.macc.cad.formplugin.costestablished.UpdateWizardPlugin\"], \"controls\": {" + CONTROLS + "}}";
        // Every run starts on tab tabpageap. The leading bracket of steps is dropped so its items
        // follow that first step: [["wait", ...]] gives [["tab", ...], ["wait", ...]], while a
        // bare [] (length 2) just closes the array. The replace puts the sql array in front of the
        // data object so that t_im_invdbparam exists in every run.
        return CostUpdateData.scenario(moreData, form, "[[\"tab\", \"guidecontent\", \"tabpageap\"]"
                + (steps.length() > 2 ? ", " + steps.substring(1) : "]")).replace("\"data\": {", "\"sql\": [" + SQL + "], \"data\": {");
    }

    /**
     * Creates the parameter table the wizard reads; one test inserts a cad_costupdate_maxrows row
     * by replacing this string with a longer one.
     */
    static final String SQL = "\"create table t_im_invdbparam (fkey varchar(50), fvalue varchar(50))\"";
    static final String BILL = "{\"costupdateid\": 1, \"quickUpdateFlag\": false, \"isPurMat\": false}";
    /**
     * Left without its closing bracket, so callers append further steps or just ].
     */
    private static final String PRE_DONE = "[[\"wait\", \"preprogress\", \"100\"], [\"progress\", \"progresspre\"]";

    @Test
    void openingShowsTheBillAndRunsThePreUpdate() {
        // After preprogress 100 and a progress tick, btnnext is expected to be disabled first and
        // then enabled, and billlistapc is filtered on confirmation 900000006.
        expect(scenario("", BILL, PRE_DONE + "]"), "label labbillno = U1", "label labsrccosttype = Standard",
                "label labtarcosttype = Actual", "visible labattcosttype = false", "label labcurrency = Yuan",
                "visible labeleffecttime,labeffecttime = false", "enable btnnext = false", "list billlistapc filter id = 900000006",
                "visible flexpreresult = true", "enable btnnext = true");
        // With empty params there is no bill, so the lists filter on id 0.
        expect(scenario("", "{}", "[]"), "list billlistapc filter id = 0", "list billlistapp filter id = 0");
    }

    @Test
    void preUpdateTicksShowTheStep() {
        expect(scenario("", "{}", "[[\"progress\", \"progresspre\"]]"), "label lblpretip = 正在进行中..", "label lblprepencent = 0%",
                "progress progresspre 0");
        // A max rows value of 1 in t_im_invdbparam makes next refuse: both buttons are disabled,
        // the limit message is shown and btnnext is disabled.
        expect(scenario("", BILL, PRE_DONE + ", [\"button\", \"btnnext\"]]").replace(SQL, SQL + ", \"insert into t_im_invdbparam values "
                + "('cad_costupdate_maxrows', '1')\""), "enable btnprerun,btnnext = false", "message: 请在T_IM_INVDBPARAM表配置更新最大量。", "disabled btnnext");
    }

    @Test
    void nextLocksTheCostTypesAndStartsTheUpdate() {
        // A full next run with the progress wait at 100 lists four step rows, the first and fourth
        // with runresult A. It also saves a cad_calcmutex row in group update for target cost type
        // 802.
        List<String> lines = expect(scenario("", BILL, PRE_DONE + ", [\"button\", \"btnnext\"], [\"wait\", \"progress\", \"100\"], [\"print\"]]"), "visible flexresult = false",
                "enable btncomplate = false");
        has(lines, "data {\"entryentity\":[{\"seq\":1,\"stepname\":\"差异计算\",\"runresult\":\"A\"},{\"seq\":2,\"stepname\":\"合法性检查\"",
                "{\"seq\":4,\"stepname\":\"库存成本更新\",\"runresult\":\"A\"}]}");
        has(lines, "saved cad_calcmutex ", "\"group\":\"update\",\"dataid\":802");
        // An existing mutex on 802 held by user 2 blocks the run with an error naming the cost
        // type, and the update progress never starts.
        expect(scenario(", \"cad_calcmutex\": [{\"id\": 1, \"group\": \"update\", \"dataid\": 802, \"user\": 2}]", BILL,
                PRE_DONE + ", [\"button\", \"btnnext\"], [\"tab\", \"guidecontent\", \"tabpageap1\"], [\"progress\", \"progress\"], [\"print\"]]"),
                "error: “Actual”正在执行“update”，请稍后再试。", "progress progress not started");
        // Adding this id to deniedPerms in the org context makes next cancel with a permission
        // tip.
        expect(scenario("", BILL, PRE_DONE + ", [\"button\", \"btnnext\"]]").replace("\"org\": 100}", "\"org\": 100, \"deniedPerms\": [\"4730fc9f000004ae\"]}"),
                "tip: 没有此操作的功能权限，请联系管理员。", "cancelled btnnext");
    }

    @Test
    void updateTicksMarkTheStepsAndFinish() {
        // Walks the whole wizard: pre-update, next, the update tab, the update wait at 100, a
        // progress tick and the finish button.
        String steps = PRE_DONE + ", [\"button\", \"btnnext\"], [\"tab\", \"guidecontent\", \"tabpageap1\"], [\"wait\", \"progress\", \"100\"],"
                + "[\"progress\", \"progress\"], [\"button\", \"btncomplate\"]]";
        // Finishing opens the cad_calctaskrecord report with its caption and then closes the
        // wizard.
        expect(scenario("", BILL, steps), "percent progress = 100", "enable btnrun = false", "enable btncomplate = true",
                "list billlistapa filter id = 900000006", "visible flexresult = true", "open cad_calctaskrecord {} caption 更新报告", "closed");
        // Giving cost type 802 a named cad_costtype row and waiting on tip_fail makes the update
        // report an error and stop the bar.
        expect(scenario(", \"cad_costtype\": [{\"id\": 802, \"name\": \"Actual\"}]", BILL, PRE_DONE + ", [\"button\", \"btnnext\"],"
                + "[\"tab\", \"guidecontent\", \"tabpageap1\"], [\"wait\", \"tip_fail\"], [\"progress\", \"progress\"]]"),
                "error: 成本更新出错：源成本类型不存在。。", "stopped progress");
    }

    @Test
    void exportAndReportsNeedAConfirmation() {
        // Export opens cad_costupdate_export with updatebillid 1, and the storage report opens
        // cad_storageinforpt filtered on costupdateid 1.
        expect(scenario("", BILL, PRE_DONE + ", [\"click\", \"exportexcel\"], [\"click\", \"storageinforpt\"]]"),
                "open cad_costupdate_export {\"fileName\":\"预更新数据导出\",\"type\":\"all\",\"pageid\":\"page1\",\"settingkey\":\"cad_updatewizard\","
                        + "\"updatebillid\":1}", "open cad_storageinforpt {\"costupdateid\":1} filter {\"costupdateid\":1}");
        // With no key columns there is nothing to export, so export only shows a tip; cancel then
        // closes the form.
        expect(scenario(", \"cad_keycol\": []", BILL, "[[\"wait\", \"preprogress\", \"100\"], [\"click\", \"exportexcel\"], [\"button\", \"btncancel\"]]"),
                "tip: 没有需要引出的数据。", "closed");
    }
}
