/*
 * Checks the cost-driver bill plugin on driver 90 of org 100. It covers editing the formula
 * through the formula dialog, turning stored driver ids back into numbers and limiting cost types
 * to the creating org's. It also covers enabling and showing fields by app, allocation class and
 * copy source, keeping related switches consistent, clearing the formula before an operation and
 * stamping imported rows with the app. Driver 91 has the number CD_ACA000018_sys, and org 100's
 * one cost type is 801.
 */
package kd.macc.cad.formplugin.costdriver;

import static host.Scenario.ORGS;
import static host.Scenario.contains;
import static host.Scenario.expect;

import java.util.List;

import org.junit.jupiter.api.Test;

class CostDriverEditPluginTest {
    /** Driver 90 (with the more fields) of org 100, whose one cost type is 801; driver 91 is the material driver. */
    private static String scenario(String app, String more, String form, String steps) {
        // Written with single quotes and turned into double quotes at the end. ORGS is first
        // switched to single quotes so the whole text is converted the same way. The meta gives
        // the formula field a text type with an empty default.
        return ("{'context': {'user': 1, 'org': 100}, 'meta': {'cad_costdriver': {'fields': {'formula': {'type': 'text', 'default': ''}}}},"
                + " 'data': {" + ORGS.replace('"', '\'') + ", 'cal_bd_costtypeorg': [{'id': 1, 'calorg': {'id': 100}, 'costtype': {'id': 801}, 'bizstatus': '1'}],"
                + " 'cad_costdriver': [{'id': 90, 'number': 'CD1', 'name': 'Hours', 'createorg': {'id': 100}, 'appnum': '" + app + "', 'allocclass': 'COSTCENTER',"
                + " 'formulastr': '', 'isrelatedwork': false, 'islinkresource': false, 'iscomplexcd': false, 'issys': false, 'srccostdriver': 0, 'isjoin': true,"
                + " 'isweight': true, 'enable': '1', 'status': 'C'" + more + "}, {'id': 91, 'number': 'CD_ACA000018_sys', 'name': 'Material', 'appnum': '" + app
                + "', 'enable': '1', 'status': 'C'}]}, 'form': {'id': 'cad_costdriver', 'kind': 'bill', 'app': '" + app + "',"
                + " 'plugins': ['kd.macc.cad.formplugin.costdriver.CostDriverEditPlugin'], " + form + ", 'refs': {'createorg': 'bos_org', 'costtype': 'cad_costtype'},"
                + " 'controls': {'allocclass': 'ComboEdit', 'matchpattern': 'ComboEdit', 'matchreport': 'ComboEdit', 'resourcetype': 'ComboEdit',"
                + " 'resource': 'MulBasedataEdit', 'costtype': 'BasedataEdit'}}, 'steps': " + steps + "}").replace('\'', '"');
    }

    private static String scenario(String more, String steps) {
        // Default case: app "sca", bill opened on pk 90.
        return scenario("sca", more, "'pk': 90", steps);
    }

    @Test
    void formulaIsEditedByNumberAndAMaterialFormulaNeedsACostType() {
        String picked = "\"{\\\"expression\\\": \\\"CD_ACA000018_sys*2\\\", \\\"exprTran\\\": \\\"Material*2\\\"}\"";
        // Clicking formulastr opens the formula dialog with the drivers as tree nodes under the
        // root and an empty expression. A formula that uses CD_ACA000018_sys makes the cost type
        // visible and mandatory.
        List<String> lines = expect(scenario("", "[['button', 'formulastr'], ['close', 'fillFormula', PICKED], ['print']]").replace("PICKED", picked),
                "open cad_formula {\"treenodes\":\"{\\\"children\\\":[{\\\"id\\\":\\\"CD1\\\",\\\"parentid\\\":\\\"1\\\",\\\"text\\\":\\\"Hours\\\"},"
                        + "{\\\"id\\\":\\\"CD_ACA000018_sys\\\",\\\"parentid\\\":\\\"1\\\",\\\"text\\\":\\\"Material\\\"}],\\\"id\\\":\\\"1\\\",\\\"text\\\":\\\"成本动因\\\"}\","
                        + "\"formula\":\"{\\\"description\\\":{},\\\"expression\\\":\\\"\\\"}\"}",
                "visible costtype = true", "mustinput costtype = true");
        contains(lines, "\"formulastr\":\"Material*2\"");
        // The stored formula keeps driver numbers, and both match fields are A. The cost type
        // becomes 801, the only one linked to org 100 in cal_bd_costtypeorg.
        contains(lines, "\"formula\":\"CD_ACA000018_sys*2\",\"matchpattern\":\"A\",\"matchreport\":\"A\",\"costtype\":801}");
    }

    @Test
    void storedFormulaShowsDriverNumbers() {
        // A stored formula that holds driver id 91 is shown with that driver's number, with
        // spacing kept.
        contains(expect(scenario(", 'formula': '91 * 2'", "[['print']]")), "\"formula\":\"CD_ACA000018_sys * 2\"");
    }

    @Test
    void costTypesAreThoseOfTheCreatingOrg() {
        expect(scenario("", "[['f7', 'costtype']]"), "f7 costtype filter id in (801)");
        // Without a creating org, the cost-type lookup reports an error and is cancelled.
        expect(scenario(", 'createorg': null", "[['f7', 'costtype']]"), "error: 请选择创建组织。", "cancelled f7 costtype");
    }

    @Test
    void formFitsTheAppTheClassAndTheCopySource() {
        // In app "sca" with class COSTCENTER, the related-work and linking switches are enabled,
        // issys is disabled, and the cost type and the join, weight and second switches are
        // hidden.
        expect(scenario("", "[]"), "enable isrelatedwork = true", "enable islinkresource,iscomplexcd = true", "enable issys = false", "visible costtype = false",
                "visible ismatgroupcal = false", "visible isjoin,isweight,issecond = false");
        // In app "eca" with class MATERIALGROUP, the related-work and linking switches are
        // disabled and hidden, and material-group calculation is enabled.
        List<String> eca = expect(scenario("eca", ", 'allocclass': 'MATERIALGROUP'", "'pk': 90", "[]"), "enable isrelatedwork = false",
                "enable islinkresource,iscomplexcd = false", "visible isrelatedwork,islinkresource = false", "enable ismatgroupcal = true");
        contains(eca, "MATERIAL 物料 (hidden)");
        // A new bill copied from driver 90 locks the allocation class and the related switches,
        // and shows the join, weight and second switches.
        expect(scenario("sca", "", "'status': 'ADDNEW', 'params': {'copyCostDriverId': 90}, 'values': {'id': 0, 'formula': '', 'islinkresource': false}",
                "[['print']]"), "enable allocclass,isrelatedwork,islinkresource,iscomplexcd,ismatgroupcal = false", "visible isjoin,isweight,issecond = true");
    }

    @Test
    void switchesKeepEachOtherConsistent() {
        // Turning isjoin off turns isweight off as well.
        contains(expect(scenario("", "[['set', 'isjoin', false], ['print']]")), "\"isjoin\":false,\"isweight\":false");
        // Choosing class COSTOBJECT while isrelatedwork is on gives a tip asking to turn the
        // activity switch off first.
        expect(scenario(", 'isrelatedwork': true", "[['set', 'allocclass', 'COSTOBJECT'], ['print']]"),
                "tip: 分配层级为“成本核算对象”时无法关联作业活动，请先关闭作业活动开关再进行操作。");
        // Linking resources shows and requires the match fields and the resource type. Setting
        // matchpattern to B leaves matchreport at A.
        List<String> linked = expect(scenario("", "[['set', 'islinkresource', true], ['set', 'matchpattern', 'B'], ['print']]"),
                "visible matchpattern,matchreport = true", "mustinput matchpattern = true", "visible resourcetype = true", "mustinput resourcetype = true");
        contains(linked, "\"islinkresource\":true,");
        contains(linked, "\"matchpattern\":\"B\",\"matchreport\":\"A\"}");
        // Turning on iscomplexcd turns off isrelatedwork even when a work activity is set.
        contains(expect(scenario(", 'isrelatedwork': true, 'workactivity': {'id': 5}", "[['set', 'iscomplexcd', true], ['print']]")),
                "\"isrelatedwork\":false");
    }

    @Test
    void blankFormulaTextClearsTheFormulaBeforeAnyOperation() {
        // The formula holds driver 91 but the shown formula text is blank, so saving stores an
        // empty formula.
        contains(expect(scenario(", 'formula': '91'", "[['op', 'save']]")), "\"formula\":\"\"");
    }

    @Test
    void importedRowsAreOfTheApp() {
        // An imported row gets the form's app number added.
        expect(scenario("", "[['import', {'number': 'CD9'}]]"), "import accepted {\"number\":\"CD9\",\"appnum\":\"sca\"}");
    }
}
