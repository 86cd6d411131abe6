/*
 * Tests the cost update request bill with CostUpdateNewEditPlugin: lookups that depend on the
 * header, row fields that follow material, group and configured code, and the three scope flags
 * that switch one another. It also covers entry and save checks, the wizard opened on audit, and
 * quick-update bills that open locked. DATA extends the shared cost types. Scenarios declare the
 * entry's basedata fields in meta and chain steps onto SET_TYPES, which picks source 801, target
 * 802 and one row.
 */
package kd.macc.cad.formplugin.costupdatebill;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CostUpdateNewEditPluginTest {
    /**
     * The replace target matches only the closing text of cost type 802, since 801 has more fields
     * after its currency. So 802 gains isallupdate true and a third cost type, 803, is appended
     * without that flag. Cost account 11 updates by period here. Material 501 has versions
     * enabled, configured code 71 belongs to it, and group 41 sits under standard 1.
     */
    private static final String DATA = CostUpdateNewListPluginTest.COST_TYPES.replace("\"currency\": {\"id\": 1}}]",
            "\"currency\": {\"id\": 1}, \"isallupdate\": true}, {\"id\": 803, \"name\": \"Other\", \"type\": \"0\", \"currency\": {\"id\": 1}}]") + """
            , "cal_bd_costaccount": [{"id": 11, "updatebyperiod": true}],
            "cal_bd_costtypeorg": [{"id": 1, "costtype": {"id": 802}, "costaccount": {"id": 11}, "bizstatus": "1"}],
            "bd_material": [{"id": 501, "number": "M1", "isenablematerialversion": true}],
            "bd_configuredcode": [{"id": 71, "material": {"id": 501}}],
            "bd_materialgroup": [{"id": 41, "standard": {"id": 1}, "createorg": {"id": 100}}],
            "cad_userdatarecord": [{"id": 5, "user": {"id": 1}, "audittoconfirm": true}]""";

    /**
     * form is appended right after refs inside the form object, so it must start with a comma or
     * be empty, as NEW and ", \"pk\": 1" do.
     */
    private static String scenario(String moreData, String form, String steps) {
        return "{\"context\": {\"user\": 1, \"org\": 100}, \"meta\": {\"cad_costupdatenew\": {\"entries\": {\"entryentity\": {\"fields\": "
                + "{\"material\": \"basedata\", \"matgrp\": \"basedata\", \"configuredcode\": \"basedata\"}}}}}, \"data\": {" + DATA + moreData + "}, \"form\": {\"id\": \"cad_costupdatenew\","
                + "\"kind\": \"bill\", \"app\": \"sca\", \"plugins\": [\"kd.macc.cad.formplugin.costupdatebill.CostUpdateNewEditPlugin\"],"
                + "\"entryops\": {\"newentry\": \"entryentity\"}, \"controls\": {\"srccosttype\": \"BasedataEdit\", \"targetcosttype\": \"BasedataEdit\","
                + "\"attachtargetcosttype\": \"MulBasedataEdit\", \"material\": \"BasedataEdit\", \"matversion\": \"BasedataEdit\","
                + "\"period\": \"BasedataEdit\", \"matgrp\": \"BasedataEdit\", \"matgrpstd\": \"BasedataEdit\", \"configuredcode\": \"BasedataEdit\"},"
                + "\"refs\": {\"srccosttype\": \"cad_costtype\", \"targetcosttype\": \"cad_costtype\", \"material\": \"bd_material\","
                + "\"configuredcode\": \"bd_configuredcode\", \"matgrp\": \"bd_materialgroup\", \"matgrpstd\": \"bd_materialgroupstandard\", \"period\": \"bd_period\"}" + form + "},"
                + "\"steps\": " + steps + "}";
    }

    private static final String NEW = ", \"values\": {\"isspecifymaterial\": false, \"iscalccurlevel\": false, \"isallupdate\": false}";
    /**
     * The array is left open: callers append further steps and the closing bracket. Row steps use
     * the form [action, field, value or form id, row index].
     */
    private static final String SET_TYPES = "[[\"set\", \"srccosttype\", 801], [\"set\", \"targetcosttype\", 802], [\"addrow\", \"entryentity\"], ";

    @Test
    void pickersFollowTheHeader() {
        // Before a source is chosen, the target lookup gives a tip and is cancelled. With source
        // 801 the target filter excludes 801 and matches currency 1, and the attached-target
        // filter excludes the chosen 802. The period lookup is cancelled until target 802 is set,
        // then filtered to id -1.
        expect(scenario("", NEW, "[[\"f7\", \"targetcosttype\"], [\"f7\", \"srccosttype\", \"cad_costtype\"], [\"set\", \"srccosttype\", 801],"
                + "[\"f7\", \"targetcosttype\", \"cad_costtype\"], [\"f7\", \"attachtargetcosttype\", \"cad_costtype\"], [\"f7\", \"period\"],"
                + "[\"set\", \"targetcosttype\", 802], [\"f7\", \"period\"]]"), "tip: 请选择源成本类型。", "cancelled f7 targetcosttype", "f7 rows [801]",
                "f7 targetcosttype filter enable = true AND status = 'C' AND (useorg = 100 OR useorg is null); currency = 1; id != 801",
                "f7 rows [802]", "f7 attachtargetcosttype filter enable = true AND status = 'C' AND (useorg = 100 OR useorg is null); currency = 1;"
                        + " id not in (802)", "cancelled f7 period", "f7 period filter id = -1");
        // Row 0's group lookup needs a group standard first. With standard 1 it yields group 41.
        // Changing the standard while a group is set raises a message. A material lookup on a row
        // that already has a group is cancelled.
        expect(scenario("", NEW, SET_TYPES + "[\"f7\", \"matgrp\", null, 0], [\"set\", \"matgrpstd\", 1], [\"f7\", \"matgrp\", \"bd_materialgroup\", 0],"
                + "[\"set\", \"matgrp\", 41, 0], [\"f7\", \"matgrpstd\"], [\"f7\", \"material\", null, 0]]"), "tip: 请选择物料分类标准。",
                "f7 rows [41]", "message: 请清空“物料分类编码”后再选择“物料分类标准”", "tip: 已存在物料分类，请勿重复选择。", "cancelled f7 material");
    }

    @Test
    void rowFieldsFollowMaterialGroupAndCode() {
        // Setting configured code 71 fills its material 501 and turns on isspecifymaterial and
        // iscalccurlevel. It enables matversion, with the lookup limited to material 501, and
        // disables auxprop and matgrp. Clearing the material empties the row and re-enables
        // matgrp.
        expect(scenario("", NEW, SET_TYPES + "[\"set\", \"configuredcode\", 71, 0], [\"print\"], [\"f7\", \"matversion\", null, 0],"
                + "[\"f7\", \"matgrp\", null, 0], [\"set\", \"material\", null, 0], [\"print\"]]"), "enable matversion[0] = true",
                "enable auxprop[0] = false", "enable matgrp[0] = false", "data {\"isspecifymaterial\":true,\"iscalccurlevel\":true,\"isallupdate\":false,\"srccosttype\":801,"
                        + "\"entryentity\":[{\"seq\":1,\"configuredcode\":71,\"material\":501}],\"targetcosttype\":802}",
                "f7 matversion filter material = 501", "tip: 已存在物料，请勿重复选择。", "enable matgrp[0] = true",
                "data {\"isspecifymaterial\":true,\"iscalccurlevel\":true,\"isallupdate\":false,\"srccosttype\":801,\"entryentity\":[{\"seq\":1}],"
                        + "\"targetcosttype\":802}");
    }

    @Test
    void scopeFlagsFollowEachOther() {
        // With target 802, whose record has isallupdate true, the flag shows and the period
        // becomes visible and required. Turning isallupdate off switches isspecifymaterial on.
        expect(scenario("", NEW, "[[\"set\", \"srccosttype\", 801], [\"set\", \"targetcosttype\", 802], [\"set\", \"isallupdate\", true], [\"print\"],"
                + "[\"set\", \"isallupdate\", false], [\"print\"]]"), "visible period = true", "mustinput period = true", "visible isallupdate = true",
                "data {\"isspecifymaterial\":false,\"iscalccurlevel\":false,\"isallupdate\":true,\"srccosttype\":801,\"entryentity\":[],\"targetcosttype\":802}",
                "data {\"isspecifymaterial\":true,\"iscalccurlevel\":false,\"isallupdate\":false,\"srccosttype\":801,\"entryentity\":[],\"targetcosttype\":802}");
        // Without a source, a tip is shown. iscalccurlevel can only be set while isspecifymaterial
        // is on, so the final print keeps it false and isallupdate ends true.
        expect(scenario("", NEW, "[[\"set\", \"isspecifymaterial\", true], [\"set\", \"iscalccurlevel\", true], [\"set\", \"isspecifymaterial\", false],"
                + "[\"set\", \"iscalccurlevel\", true], [\"print\"]]"), "tip: 请填写源成本类型。", "tip: 仅当勾选指定物料更新时，才能勾选仅更新本层。",
                "data {\"isspecifymaterial\":false,\"iscalccurlevel\":false,\"isallupdate\":true,\"entryentity\":[]}");
        // Target 803 has no isallupdate in its record, so the flag is hidden and isspecifymaterial
        // is disabled.
        expect(scenario("", NEW, "[[\"set\", \"srccosttype\", 801], [\"set\", \"targetcosttype\", 803]]"), "visible isallupdate = false",
                "enable isspecifymaterial = false");
    }

    @Test
    void rowsNeedASource() {
        // Adding an entry with no source gives an error, and the preloaded row is removed, leaving
        // entryentity empty.
        expect(scenario("", ", \"values\": {\"entryentity\": [{\"seq\": 1}]}", "[[\"click\", \"addentry\"], [\"print\"]]"),
                "error: 指定物料前请先选择“源成本类型”。", "data {\"entryentity\":[],\"isallupdate\":false,\"isspecifymaterial\":true,\"iscalccurlevel\":false}");
    }

    @Test
    void currentLevelNeedsAMaterialToSave() {
        // Submitting with no material rows is refused with a tip and the submit is cancelled. The
        // data stays unchanged.
        expect(scenario("", NEW, "[[\"set\", \"srccosttype\", 801], [\"set\", \"targetcosttype\", 802], [\"op\", \"submit\"], [\"print\"]]"),
                "tip: 保存失败，仅更新本层，需要指定相应物料。", "cancelled submit",
                "data {\"isspecifymaterial\":true,\"iscalccurlevel\":false,\"isallupdate\":false,\"srccosttype\":801,\"entryentity\":[],\"targetcosttype\":802}");
    }

    @Test
    void auditOpensTheWizard() {
        // Auditing stored bill 1 opens the wizard with its id as both costUpdatePrimaryKey and
        // costupdateid, passing its iscalccurlevel along.
        expect(scenario(", \"cad_costupdatenew\": [{\"id\": 1, \"srccosttype\": {\"id\": 801}, \"targetcosttype\": {\"id\": 802}, \"iscalccurlevel\": false}]",
                ", \"pk\": 1", "[[\"op\", \"audit\"]]"),
                "open cad_updatewizard {\"quickUpdateFlag\":false,\"costUpdatePrimaryKey\":[1],\"iscalccurlevel\":false,\"costupdateid\":1}");
    }

    @Test
    void quickBillsOpenLocked() {
        // A bill flagged isquickupdate opens with period and isallupdate shown, and every scope
        // flag and contentpanelflex disabled.
        expect(scenario(", \"cad_costupdatenew\": [{\"id\": 1, \"srccosttype\": {\"id\": 801}, \"targetcosttype\": {\"id\": 802}, \"isquickupdate\": true,"
                + "\"period\": {\"id\": 202601}, \"isallupdate\": false}]", ", \"pk\": 1", "[]"), "visible period = true", "visible isallupdate = true",
                "enable isspecifymaterial = false", "enable iscalccurlevel = false", "enable isallupdate = false", "enable contentpanelflex = false");
    }
}
