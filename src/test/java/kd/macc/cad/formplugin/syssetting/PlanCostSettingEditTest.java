/*
 * Runs the plan cost setting bill plugin in app sca. A new setting takes an org from the permitted
 * orgs and saves an empty filter. An existing setting loads its stored order filter. Save refuses
 * a second setting for an org and refuses a missing org.
 */
package kd.macc.cad.formplugin.syssetting;

import static host.Scenario.ORGS;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class PlanCostSettingEditTest {
    /**
     * context is raw JSON so that cases can set permOrgs. form is inserted before plugins, so it
     * must be empty or end with a comma.
     */
    private static String scenario(String context, String form, String settings, String steps) {
        return "{\"context\": " + context + ", \"meta\": {\"pom_mftorder\": {\"fields\": {\"billno\": \"text\", \"planstatus\": \"combo\", \"billstatus\": \"combo\"}}},"
                + "\"data\": {" + ORGS + ", \"cad_plancost_setting\": " + settings + "},"
                + "\"form\": {\"id\": \"cad_plancost_setting\", \"kind\": \"bill\", \"app\": \"sca\", " + form
                + "\"plugins\": [\"kd.macc.cad.formplugin.syssetting.PlanCostSettingEdit\"],"
                + "\"controls\": {\"org\": \"BasedataEdit\", \"filtergrid\": \"FilterGrid\"}, \"refs\": {\"org\": \"bos_org\"}}, \"steps\": " + steps + "}";
    }

    @Test
    void newSettingTakesTheFirstPermittedOrgByNumber() {
        // The context org 300 is not among permOrgs [200, 100]. The org lookup is limited to those
        // two ids, and the saved org is 100 rather than 200, the first one listed.
        expect(scenario("{\"user\": 1, \"org\": 300, \"permOrgs\": [200, 100]}", "", "[]", "[[\"f7\", \"org\", null], [\"op\", \"save\"]]"),
                "enable org = false", "f7 org filter id in (200,100)",
                "saved cad_plancost_setting 900000001 {\"org\":100,\"filter_tag\":\"{\\\"filterRow\\\":[]}\",\"id\":900000001}");
    }

    @Test
    void orderFilterOffersOrderColumnsAndLoadsTheStoredCondition() {
        // The stored billno condition has no value, and the grid shows it with an empty value
        // list.
        expect(scenario("{\"user\": 1, \"org\": 100}", "\"pk\": 1,", "[{\"id\": 1, \"org\": {\"id\": 100}, \"filter_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billno\\\",\\\"compareType\\\":\\\"67\\\"}]}\"}]", "[]"),
                "filtercolumns filtergrid [billno, billstatus]", "filtergrid filtergrid = {\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"billno\",\"value\":[]}]}");
    }

    @Test
    void saveRefusesASecondSettingOfTheOrg() {
        // Org 200 from the params already has setting 2, so save is refused.
        expect(scenario("{\"user\": 1, \"org\": 100}", "\"params\": {\"org\": \"200\"},", "[{\"id\": 2, \"org\": {\"id\": 200}}]", "[[\"op\", \"save\"]]"),
                "tip: 保存失败，当前核算组织已经维护了计划成本配置规则。", "cancelled save");
        // With no permitted orgs the org stays empty, so save is refused.
        expect(scenario("{\"user\": 1, \"org\": 300, \"permOrgs\": []}", "", "[]", "[[\"op\", \"save\"]]"), "tip: 请选择核算组织。", "cancelled save");
    }
}
