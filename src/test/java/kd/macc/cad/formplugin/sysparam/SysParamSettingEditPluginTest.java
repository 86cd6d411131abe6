/*
 * Tests the system parameter setting plugin, whose form holds four entry grids: account
 * parameters, time ranges, business ranges and settings. Each case builds one JSON scenario from
 * shared metadata, controls, references and master data. Before building, scenario writes the
 * plugin's static count field through reflection: 0 for the first-opening upgrade case and 1 for
 * every other case. Cases cover the upgrade, loading stored rows, app-specific layout, per-row
 * behaviour of each grid, and saving and closing with confirmations.
 */
package kd.macc.cad.formplugin.sysparam;

import static host.Scenario.ORGS;
import static host.Scenario.expect;
import static host.Scenario.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

class SysParamSettingEditPluginTest {
    /**
     * This suffix is appended to a field key so that entry() reads the field as basedata on
     * bos_org.
     */
    private static final String ORG = ":basedata:bos_org";
    /**
     * Metadata of the four entries, with each field list expanded by entry().
     */
    private static final String META = "{\"cad_sysparamsetting\": {\"entries\": {"
            + entry("accountparamlist", "org" + ORG + ",costaccount:basedata:cal_bd_costaccount,isupdatebyperiod,reductstrategy,assistant,restoredimension,"
                    + "restorecalcrange,restoregetdatarange:mulbasedata:cal_bd_costaccount")
            + "," + entry("timelist", "actorg" + ORG + ",importperiodscope,ispreviousoneton,timeshow")
            + "," + entry("paramlist", "accountorg" + ORG + ",costcenter:basedata:bos_costcenter,transactiontype,plancollecttype,plancollectrange,"
                    + "completetype,billrange,resourceusetype,resourcerange,matcollectway,matcollectrange,warehousepoint")
            + "," + entry("settingparmlist", "settingorg" + ORG + ",effectcontrol,hourexpense,startbomrouterule") + "}}}";
    /**
     * Field keys mapped to control types; controls() adds groups of keys that share one type.
     */
    private static final String CONTROLS = "{\"paramlist\": \"EntryGrid\", \"accountparamlist\": \"EntryGrid\", \"advconap1\": \"AdvContainer\","
            + "\"restoregetdatarange\": \"MulBasedataEdit\", \"transactiontype\": \"MulBasedataEdit\"" + controls("ComboEdit",
            "plancollectrange,billrange,matcollectrange,resourcerange,completetype,matcollectway,resourceusetype,effectcontrol,restorecalcrange")
            + controls("BasedataEdit", "costcenter,actorg,accountorg,org,costaccount,settingorg") + "}";
    /**
     * The base entity behind each lookup field.
     */
    private static final String REFS = "{\"org\": \"bos_org\", \"actorg\": \"bos_org\", \"accountorg\": \"bos_org\", \"settingorg\": \"bos_org\","
            + "\"costaccount\": \"cal_bd_costaccount\", \"costcenter\": \"bos_costcenter\", \"restoregetdatarange\": \"cal_bd_costaccount\"}";
    /** Saved parameters of org 100 in sca: cost account 10, time range, business range, setting. */
    private static final String SAVED = "\"cad_sysparam\": ["
            + "{\"id\": 1, \"tab\": \"costaccounttabpage\", \"appnum\": \"sca\", \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"isupdatebyperiod\": true, \"restoredimension\": \"ORG\", \"restorecalcrange\": \"WIPCOM,PURINBILL\", \"restoregetdatarange\": [{\"fbasedataid\": {\"id\": 11}}]},"
            + "{\"id\": 2, \"tab\": \"costaccumultabpage\", \"appnum\": \"sca\", \"actorg\": {\"id\": 100}, \"importperiodscope\": \"currentmonth,,currentmonth\", \"ispreviousoneton\": true},"
            + "{\"id\": 3, \"tab\": \"costaccumultabpage\", \"appnum\": \"sca\", \"accountorg\": {\"id\": 100}, \"plancollecttype\": \"OBJECTRULE\", \"plancollectrange\": \",SCGD,\", \"completetype\": \"OBJECTRULE\", \"billrange\": \",WIPCOMPELETE,\", \"resourceusetype\": \"MANUAL\", \"matcollectway\": \"INNERSYSIMPORT\", \"matcollectrange\": \",PRO_GET,\", \"warehousepoint\": true},"
            + "{\"id\": 4, \"tab\": \"settingtabpage\", \"appnum\": \"sca\", \"actorg\": {\"id\": 100}, \"effectcontrol\": \"sca_proallocstd\"}],"
            + "\"sca_costrecovry\": [{\"id\": 50, \"costaccount\": {\"id\": 10}}]";
    /**
     * Step that adds a business range row with these starting values.
     */
    private static final String NEW_BIZ = "[\"addrow\", \"paramlist\", {\"plancollecttype\": \"OBJECTRULE\", \"completetype\": \"OBJECTRULE\", \"resourceusetype\": \"OBJECTRULE\", \"matcollectway\": \"INNERSYSIMPORT\"}]";
    /**
     * Step that adds an account parameter row with restore dimension ACCOUNT and range WIPCOM.
     */
    private static final String NEW_ACC = "[\"addrow\", \"accountparamlist\", {\"restoredimension\": \"ACCOUNT\", \"restorecalcrange\": \"WIPCOM\"}]";

    /** An entry's fields, each "key" (text) or "key:type:base". */
    private static String entry(String key, String fields) {
        StringBuilder out = new StringBuilder();
        for (String f : fields.split(",")) {
            // Appending ":text:" makes p[1] and p[2] always exist. "timeshow" splits to [timeshow,
            // text, ""], while "costaccount:basedata:cal_bd_costaccount" splits to [costaccount,
            // basedata, cal_bd_costaccount, text, ""]. The limit -1 keeps the trailing empty part.
            String[] p = (f + ":text:").split(":", -1);
            // Only the first field goes without a leading comma.
            out.append(out.length() == 0 ? "" : ", ").append("\"" + p[0] + "\": {\"type\": \"" + p[1] + "\", \"base\": \"" + p[2] + "\"}");
        }
        return "\"" + key + "\": {\"fields\": {" + out + "}}";
    }

    private static String controls(String type, String keys) {
        // Each comma becomes the end of one pair and the start of the next. For "a,b" with type T
        // this returns , "a": "T", "b": "T", which can follow the literal pairs.
        return ", \"" + keys.replace(",", "\": \"" + type + "\", \"") + "\": \"" + type + "\"";
    }

    /**
     * app sets the form's app (sca, aca or eca here). data is appended raw inside the data object,
     * so it must be empty or start with a comma.
     */
    private static String scenario(String app, String data, String steps, boolean upgrade) throws ReflectiveOperationException {
        Field count = SysParamSettingEditPlugin.class.getDeclaredField("count");
        count.setAccessible(true);
        // The null receiver means count must be a static int. Its value persists across tests in
        // the same JVM, so every scenario call sets it again.
        count.setInt(null, upgrade ? 0 : 1);
        // Master data: cost account 10 belongs to org 100 and accounts 11 and 12 to org 200.
        // Account 10's current period is 202603 (2026, number 3), and 202602 is the period before
        // it. Cost center 40 belongs to org 100, and rules 20 (RO, no cost center) and 21 (SO,
        // cost center 40) are both for org 100.
        return "{\"context\": {\"user\": 1, \"org\": 100}, \"meta\": " + META + ", \"data\": {" + ORGS + ","
                + "\"cal_bd_costaccount\": [{\"id\": 10, \"number\": \"B1\", \"name\": \"Book A\", \"calorg\": {\"id\": 100}, \"enable\": true},"
                + "{\"id\": 11, \"number\": \"B2\", \"name\": \"Book B\", \"calorg\": {\"id\": 200}, \"enable\": true},"
                + "{\"id\": 12, \"number\": \"B3\", \"name\": \"Book C\", \"calorg\": {\"id\": 200}, \"enable\": true}],"
                + "\"cal_sysctrlentity\": [{\"id\": 30, \"entry\": [{\"costaccount\": {\"id\": 10}, \"isenabled\": true, \"currentperiod\": {\"id\": 202603}}]}],"
                + "\"bd_period\": [{\"id\": 202602, \"periodtype\": 1, \"periodyear\": 2026, \"periodnumber\": 2, \"isadjustperiod\": false}, {\"id\": 202603, \"periodtype\": 1, \"periodyear\": 2026, \"periodnumber\": 3}],"
                + "\"bos_costcenter\": [{\"id\": 40, \"name\": \"Center 1\", \"accountorg\": {\"id\": 100}}],"
                + "\"cad_costobjectrule\": [{\"id\": 20, \"accountorg\": {\"id\": 100}, \"biztype\": \"RO\", \"enable\": \"1\"},"
                + "{\"id\": 21, \"accountorg\": {\"id\": 100}, \"costcenter\": {\"id\": 40}, \"biztype\": \"SO\", \"enable\": \"1\"}]" + data + "},"
                + "\"form\": {\"id\": \"cad_sysparamsetting\", \"kind\": \"form\", \"app\": \"" + app + "\", \"controls\": " + CONTROLS + ", \"refs\": " + REFS + ","
                + "\"plugins\": [\"kd.macc.cad.formplugin.sysparam.SysParamSettingEditPlugin\"]}, \"steps\": " + steps + "}";
    }

    private static String data(List<String> lines) {
        // Keeps the last "data " line, so a case with several print steps checks the final state;
        // it returns "" when nothing was printed.
        return lines.stream().filter(l -> l.startsWith("data ")).reduce((a, b) -> b).orElse("");
    }

    @Test
    void firstOpeningUpgradesRulesTimeScopesAndBizRanges() throws Exception {
        // Three stored rows use old range codes and an old time scope field. Rows 5 and 6 are
        // expected back with renamed codes, and row 7 with its effectcontrol cut down to
        // sca_proallocstd.
        String old = ",\"cad_sysparam\": [{\"id\": 5, \"tab\": \"costaccumultabpage\", \"appnum\": \"sca\", \"accountorg\": {\"id\": 200}, \"billrange\": \",WIPCOMPELETEBACK,\", \"matcollectrange\": \",PRO_ADD,WTL,\"},"
                + "{\"id\": 6, \"tab\": \"costaccumultabpage\", \"appnum\": \"sca\", \"accountorg\": {\"id\": 100}, \"billrange\": \",PRODUCTCOMPELETEBACK,\", \"matcollectway\": \"MANUALENTER\"},"
                + "{\"id\": 7, \"actorg\": {\"id\": 100}, \"effectcontrol\": \"sca_proallocstd,aca_subelementandmat\", \"importtimescope\": \"previousmonth,nextmonth,currentmonth\"}]";
        List<String> lines = host.Scenario.run(scenario("sca", old, "[]", true));
        // Both cost object rules in the data belong to org 100, so an RO rule numbered CR-000100
        // is expected to be saved for org 200.
        has(lines, "saved cad_costobjectrule", "\"number\":\"CR-000100\",\"name\":\"Org B\",\"accountorg\":200,\"biztype\":\"RO\"");
        // Row 7's scope "previousmonth,nextmonth,currentmonth" is expected as
        // "currentmonth,previousonlymonth" with ispreviousoneton set.
        assertTrue(lines.contains("saved cad_sysparam 7 {\"id\":7,\"actorg\":100,\"effectcontrol\":\"sca_proallocstd\",\"importtimescope\":\"currentmonth,previousonlymonth\",\"ispreviousoneton\":true}"));
        has(lines, "saved cad_sysparam 5 ", "\"billrange\":\",WIPCOMPELETE,\",\"matcollectrange\":\",PRO_GET,WLL,\"");
        has(lines, "saved cad_sysparam 6 ", "\"billrange\":\",PRODUCTCOMPELETE,\"");
    }

    @Test
    void loadsSavedParametersOfPermittedOrgs() throws Exception {
        // After loading, the get-data range of the account row stays editable, the business row's
        // resource range and warehouse point are locked, and the accountorg column is fixed.
        String d = data(expect(scenario("sca", "," + SAVED, "[[\"print\"]]", false), "enable restoregetdatarange[0] = true",
                "enable resourcerange[0] = false", "enable warehousepoint[0] = false", "column paramlist.accountorg isFixed = true"));
        // Stored row 1 has no assistant, yet the loaded row shows direct.
        assertTrue(d.contains("\"accountparamlist\":[{\"seq\":1,\"org\":100,\"costaccount\":10,\"isupdatebyperiod\":true,\"assistant\":\"direct\",\"restoredimension\":\"ORG\",\"restorecalcrange\":\"WIPCOM,PURINBILL\",\"restoregetdatarange\":[{\"seq\":1,\"fbasedataid\":11}]}],\"appnum\":\"sca\""), d);
        // The stored scope "currentmonth,,currentmonth" shows as "currentmonth", and timeshow
        // 2026-03 matches period 202603 of org 100's cost account 10.
        assertTrue(d.contains("\"importperiodscope\":\"currentmonth\",\"ispreviousoneton\":true,\"timeshow\":\"2026-03\""), d);
        // warehousepoint, stored as true in row 3, is expected to load as false.
        assertTrue(d.contains("\"warehousepoint\":false,\"plancollectrange\":\",SCGD,\""), d);
    }

    @Test
    void layoutFollowsTheApp() throws Exception {
        // In aca, matcollectway offers four items, settingorg becomes mandatory, and the listed
        // account fields and containers are hidden.
        expect(scenario("aca", "", "[]", false), "items matcollectway [INNERSYSIMPORT By cost object rule, TPLIMPORT 模版引入, APIINTERFACE API, MANUALENTER Manual entry]",
                "mustinput settingorg = true", "visible hourexpense = false", "visible advconap2 = false",
                "visible isupdatebyperiod,isallupdate,reductstrategy,outsourceprice,restorecalcrange,restoregetdatarange,startbomrouterule,reductrestorekeycol = false");
        // In sca, effectcontrol offers only sca_proallocstd, and completetype marks three of its
        // four items hidden.
        expect(scenario("sca", "", "[]", false), "items effectcontrol [sca_proallocstd Product allocation standard]",
                "items completetype [OBJECTRULE By cost object rule, EXCEL Excel import (hidden), API API (hidden), MANUAL Manual entry (hidden)]");
        // In eca, effectcontrol offers sca_diycostdriver, and advconap1 is expanded and cannot be
        // collapsed.
        expect(scenario("eca", "", "[]", false), "items effectcontrol [sca_diycostdriver Custom cost driver]",
                "collapse advconap1 = false", "collapseable advconap1 = false");
    }

    @Test
    void businessRangeRowsFollowTheCostCalcMethod() throws Exception {
        // Row 0 gets org 100 and is printed while it matches rule 20 (RO), then again after cost
        // center 40, which matches rule 21 (SO). Row 1 gets org 200, which has no rule, so an
        // error names that org. Row 1's cost center lookup excludes 40, already used by row 0.
        List<String> lines = expect(scenario("sca", "", "[" + NEW_BIZ + ", [\"set\", \"accountorg\", 100, 0], [\"print\"],"
                        + "[\"set\", \"costcenter\", 40, 0], [\"print\"], " + NEW_BIZ + ", [\"set\", \"accountorg\", 200, 1],"
                        + "[\"rowclick\", \"paramlist\", 1, \"billrange\"], [\"f7\", \"costcenter\", \"bos_costcenter\", 1], [\"print\"]]", false),
                "items billrange [WIPCOMPELETE Production completion receipt (hidden), WWGRK Outsourcing completion receipt (hidden), PRODUCTCOMPELETE Product receipt]",
                "enable transactiontype[0] = false", "error: 请维护核算组织“Org B”的成本核算对象规则，然后设置单据范围。",
                "f7 costcenter filter id not in (40); accountorg = 200; orgduty = 4");
        // The first print shows row 0 under the RO rule, before the cost center is set.
        String ro = lines.stream().filter(l -> l.startsWith("data ")).findFirst().get();
        assertTrue(ro.contains("\"plancollectrange\":\",SCGD,\",\"billrange\":\",WIPCOMPELETE,\",\"resourcerange\":\",PROCESSREPORT,PROCESSADJUST,MFTORDERREPORT,\",\"matcollectrange\":\",PRO_GET,\""), ro);
        // The last print shows row 0's ranges after cost center 40 is set, while row 1 keeps only
        // its starting values plus org 200.
        String d = data(lines);
        assertTrue(d.contains("\"resourceusetype\":\"MANUAL\",\"matcollectway\":\"INNERSYSIMPORT\",\"accountorg\":100,\"plancollectrange\":\",WGRK,\",\"billrange\":\",PRODUCTCOMPELETE,\",\"matcollectrange\":\",GET_OUTSTORAGE,\",\"costcenter\":40"), d);
        assertTrue(d.contains("{\"seq\":2,\"plancollecttype\":\"OBJECTRULE\",\"completetype\":\"OBJECTRULE\",\"resourceusetype\":\"OBJECTRULE\",\"matcollectway\":\"INNERSYSIMPORT\",\"accountorg\":200}"), d);
    }

    @Test
    void timeRangeRowsShowTheirPeriods() throws Exception {
        // Setting the scope before the org gives the tip; once org 100 is set, the two-month scope
        // is shown.
        String d = data(expect(scenario("sca", "", "[[\"addrow\", \"timelist\"], [\"set\", \"importperiodscope\", \"currentmonth\", 0],"
                + "[\"set\", \"actorg\", 100, 0], [\"set\", \"importperiodscope\", \"previousonlymonth,currentmonth\", 0], [\"print\"]]", false),
                "tip: 请选择核算组织。"));
        // previousonlymonth and currentmonth are shown as 2026-02 and 2026-03, which are periods
        // 202602 and 202603.
        assertTrue(d.contains("\"timelist\":[{\"seq\":1,\"timeshow\":\"2026-02,2026-03\""), d);
    }

    @Test
    void restoreRowsKeepRangesConsistentAndMutual() throws Exception {
        String data = ",\"cal_sysctrlentity\": [{\"id\": 30, \"entry\": [{\"costaccount\": {\"id\": 10}, \"isenabled\": true}]}]";
        // Row 0 (org 100, book 10) sets range TRANSDIRBILL,PURINBILL, its book lookup offers only
        // 10, and its get-data lookup excludes books of org 100. Row 1 is org 200 with book 11.
        // Widening row 0's get-data range to 11 and 12 brings a tip. Row 2 has no org, so its book
        // lookup gives a tip and is cancelled.
        List<String> lines = expect(scenario("sca", data, "[" + NEW_ACC + ", [\"set\", \"costaccount\", 10, 0], [\"set\", \"restoredimension\", \"ORG\", 0],"
                        + "[\"set\", \"restorecalcrange\", \"TRANSDIRBILL,PURINBILL\", 0], [\"set\", \"reductstrategy\", \"ITEMIZED\", 0],"
                        + "[\"rowclick\", \"accountparamlist\", 0, \"restorecalcrange\"], [\"f7\", \"costaccount\", \"cal_bd_costaccount\", 0],"
                        + NEW_ACC + ", [\"set\", \"org\", 200, 1], [\"set\", \"costaccount\", 11, 1], [\"set\", \"restoredimension\", \"ORG\", 1],"
                        + "[\"set\", \"restorecalcrange\", \"PURINBILL\", 1], [\"rowclick\", \"accountparamlist\", 0, \"x\"],"
                        + "[\"f7\", \"restoregetdatarange\", null, 0], [\"set\", \"restoregetdatarange\", [11], 0], [\"print\"],"
                        + "[\"set\", \"restoregetdatarange\", [11, 12], 0], " + NEW_ACC + ", [\"set\", \"org\", null, 2], [\"f7\", \"costaccount\", null, 2]]", false),
                "items restorecalcrange [WIPCOM Completion receipt (hidden), TRANSDIRBILL Transfer bill (hidden), PURINBILL Purchase receipt]",
                "f7 costaccount filter id in (10)", "f7 restoregetdatarange filter id in (11); calorg != 100",
                "tip: 采购入库取数范围不能选择相同核算组织下的成本账簿。", "tip: 请选择核算组织。", "cancelled f7 costaccount");
        String d = data(lines);
        // Row 0's range is expected as WIPCOM,PURINBILL rather than TRANSDIRBILL,PURINBILL, and
        // its get-data range stays [11], not [11, 12].
        assertTrue(d.contains("\"restorecalcrange\":\"WIPCOM,PURINBILL\",\"org\":100,\"costaccount\":10,\"restoregetdatarange\":[{\"seq\":1,\"fbasedataid\":11}],\"reductstrategy\":\"ITEMIZED\",\"isupdatebyperiod\":true"), d);
        // Row 1, never given a get-data range, is expected to hold book 10 of row 0's org.
        assertTrue(d.contains("\"org\":200,\"costaccount\":11,\"restoregetdatarange\":[{\"seq\":1,\"fbasedataid\":10}]"), d);
    }

    @Test
    void saveAsksAboutChangesThenReplacesTheParameters() throws Exception {
        // Changing row 0's assistant and update-by-period makes op_save ask for confirmation and
        // be cancelled. Answering Yes deletes stored records 1 to 3, saves new ones and logs each
        // change.
        List<String> lines = expect(scenario("sca", "," + SAVED, "[[\"set\", \"assistant\", \"mutual\", 0], [\"set\", \"isupdatebyperiod\", false, 0],"
                        + "[\"op\", \"op_save\"], [\"answer\", \"Yes\"]]", false),
                "confirm(confirmChange): 第1行“Book A”成本账簿，辅助分配方法由“Direct allocation”修改为“Reciprocal allocation ，”。 请确认",
                "cancelled op_save", "deleted cad_sysparam [1]", "deleted cad_sysparam [2]", "deleted cad_sysparam [3]", "success: 保存成功。",
                "log cad_sysparamsetting 保存修改: 核算组织【A01/Org A】成本账簿【B1/Book A】的“按期进行成本更新”状态由【开启】修改为【关闭】。",
                "log cad_sysparamsetting 保存修改: 第1行“Book A”成本账簿，【Org A】的【Book A】的辅助分配方法，由Direct allocation 修改为 Reciprocal allocation ； 操作成功");
        has(lines, "saved cad_sysparam 9", "\"assistant\":\"mutual\"");
    }

    @Test
    void saveRefusesInconsistentRanges() throws Exception {
        // A second time range row for org 100, which stored record 2 already covers, is refused.
        expect(scenario("sca", "," + SAVED, "[[\"addrow\", \"timelist\"], [\"set\", \"actorg\", 100, 1], [\"op\", \"op_save\"]]", false),
                "error: 保存失败：核算组织【Org A】已维护了时间范围，不需再维护。。");
        // Changing the restore dimension of Book A is refused after the confirmation is answered.
        expect(scenario("sca", "," + SAVED, "[[\"set\", \"restoredimension\", \"ACCOUNT\", 0], [\"op\", \"op_save\"], [\"answer\", \"Yes\"]]", false),
                "error: 保存失败：成本账簿[Book A]已进行成本还原计算，不能变更还原计算维度。。");
        // A settings row without an org is refused, and the message names row 2.
        expect(scenario("sca", "," + SAVED, "[[\"addrow\", \"settingparmlist\"], [\"op\", \"op_save\"]]", false),
                "tip: 保存失败：成本配置中第2行核算组织未填写。");
    }

    @Test
    void closeAsksWhileChangesAreUnsaved() throws Exception {
        // After an unsaved change and a refused save, closing asks for confirmation and is
        // cancelled; answering Yes closes the form.
        expect(scenario("sca", "," + SAVED, "[[\"set\", \"restoredimension\", \"ACCOUNT\", 0], [\"op\", \"op_save\"], [\"answer\", \"Yes\"], [\"click\", \"bar_close\"], [\"answer\", \"Yes\"]]", false),
                "confirm(confirmClose): 检测到您有更改内容，是否不保存直接退出？", "cancelled bar_close", "closed");
    }
}
