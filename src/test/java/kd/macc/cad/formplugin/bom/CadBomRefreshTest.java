/*
 * Tests the refresh-BOM dialog: its org pickers, defaults taken from the user's last saved choice,
 * material line counting, and the confirm button. The four-argument scenario() is package-visible
 * so other tests can reuse the fixture with another plugin class and params. record is either
 * empty or one cad_refreshbomrecord JSON object. On confirm, the dialog returns the choice, writes
 * it back into that record, logs against the params' entity, and closes.
 */
package kd.macc.cad.formplugin.bom;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CadBomRefreshTest {
    /** Accounting orgs 100 (multi-factory) and 200, production org 300 under 100; the user's last choice. */
    static String scenario(String plugin, String record, String params, String steps) {
        return """
            {"context": {"user": 1, "org": 100, "permOrgs": [100, 200, 300, 301]},
             "data": {
              "bos_org": [{"id": 100, "functions": ["10"]}, {"id": 200, "functions": ["10"]},
                {"id": 300, "functions": ["04"]}, {"id": 301, "functions": ["04"]}],
              "bos_orgrelation": [{"fromorg": 100, "fromfunction": "10", "toorg": 300, "tofunction": "04"}],
              "cal_bd_costaccount": [{"id": 5, "calorg": {"id": 100}, "enable": true, "enablemulfactory": true}],
              "cad_costtype": [{"id": 11, "name": "Standard", "type": "1"}],
              "cad_refreshbomrecord": [%s]},
             "form": {"id": "cad_refreshbomsetting", "kind": "form", "app": "sca", "params": {%s},
               "controls": {"btnok": "Button", "calorg": "BasedataEdit", "manuorg": "BasedataEdit"},
               "refs": {"calorg": "bos_org", "manuorg": "bos_org"}, "plugins": ["kd.macc.cad.formplugin.bom.%s"]},
             "steps": %s}""".formatted(record, params, plugin, steps);
    }

    /**
     * Saved choice for user 1: calorg 100, manuorg 300, refresh new materials on. Confirm writes
     * back into this record id 9.
     */
    private static final String LAST = "{\"id\": 9, \"user\": 1, \"calorg\": {\"id\": 100}, \"manuorg\": {\"id\": 300}, \"refreshnewmat\": true}";
    /**
     * Cost type 11 supplies the name Standard in the log line. The entity is the log target.
     */
    private static final String PARAMS = "\"costTypeId\": 11, \"entity\": \"cad_routersetting\"";

    private static String scenario(String record, String steps) {
        return scenario("CadBomRefresh", record, PARAMS, steps);
    }

    @Test
    void orgPickersOfferPermittedAccountingOrgsAndTheirProductionOrgs() {
        // calorg offers permitted orgs with function 10, namely 100 and 200. manuorg offers only
        // 300, related to 100, while 301 has no relation. With no saved choice there is no calorg,
        // so an error is shown and the picker is cancelled.
        expect(scenario(LAST, "[[\"f7\", \"calorg\", \"bos_org\"], [\"f7\", \"manuorg\", \"bos_org\"]]"),
                "f7 calorg filter id in (100,200)", "f7 manuorg filter id in (300)");
        expect(scenario("", "[[\"f7\", \"manuorg\", \"bos_org\"]]"), "error: 请填写“核算组织”。", "cancelled f7 manuorg");
    }

    @Test
    void newDialogTakesTheUsersLastChoice() {
        // Changing calorg to 200 drops manuorg 300, which belongs to 100.
        expect(scenario(LAST, "[[\"print\"], [\"set\", \"calorg\", 200], [\"print\"]]"), "visible refreshmatattr = false",
                "data {\"calorg\":100,\"manuorg\":300,\"refreshnewmat\":true}", "data {\"calorg\":200,\"refreshnewmat\":true}");
    }

    @Test
    void materialLinesAreCounted() {
        // sum counts newline-separated lines in material_tag: "M1\nM2\nM3" gives 3. With no saved
        // record, refreshnewmat is false.
        expect(scenario("", "[[\"set\", \"material_tag\", \"M1\\nM2\\nM3\"], [\"set\", \"material\", \"M1\"], [\"print\"]]"),
                "data {\"refreshnewmat\":false,\"material_tag\":\"M1\\nM2\\nM3\",\"material\":\"M1\",\"sum\":3}");
    }

    @Test
    void confirmReturnsTheChoiceRemembersAndLogsIt() {
        // Confirm saves into record 9 rather than creating a new one. Without a calorg it stops at
        // a tip, and nothing is returned.
        expect(scenario(LAST, "[[\"set\", \"material_tag\", \"M1\"], [\"button\", \"btnok\"]]"),
                "return {\"material_tag\":\"M1\",\"refreshNewMat\":true,\"calorgId\":100,\"manuorgId\":300}",
                "saved cad_refreshbomrecord 9 {\"id\":9,\"user\":1,\"calorg\":100,\"manuorg\":300,\"refreshnewmat\":true}",
                "log cad_routersetting 确认: 成本类型：Standard，仅刷新新增物料：打开", "closed");
        expect(scenario("", "[[\"button\", \"btnok\"]]"), "tip: 请填写“核算组织”。");
    }
}
