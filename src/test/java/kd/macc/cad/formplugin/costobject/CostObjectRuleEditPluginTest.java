/*
 * Runs the cost object rule bill form with CostObjectRuleEditPlugin through scripted scenarios and
 * lists the output lines each one must produce. scenario builds the whole input as one JSON text:
 * a context of user 1 and org 100, and seed records for one org, user, cost center, calculation
 * dimension and rule. It also holds a cost object that points at rule 700, the form definition,
 * and the step list. Each test changes only the app, the opening parameters and the steps. NEW
 * opens a blank bill, "pk": 700 opens the stored rule, and explicit org and center ids preset the
 * header.
 */
package kd.macc.cad.formplugin.costobject;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CostObjectRuleEditPluginTest {
    /**
     * app is spliced into form.app inside quotes, and form is a raw "key": value fragment placed
     * right after kind, so it must not start with a comma. steps must be a JSON array of step
     * arrays, and "[]" only opens the form. Rule 700 is already referenced by cost object 1 in the
     * seed data.
     */
    private static String scenario(String app, String form, String steps) {
        return "{\"context\": {\"user\": 1, \"org\": 100}, \"data\": {"
                + "\"bos_org\": [{\"id\": 100, \"number\": \"A01\", \"name\": \"Org A\", \"functions\": [\"10\"]}],"
                + "\"bos_user\": [{\"id\": 1, \"number\": \"u1\", \"name\": \"User 1\"}],"
                + "\"bos_costcenter\": [{\"id\": 500, \"number\": \"CC01\", \"name\": \"Center 1\", \"accountorg\": {\"id\": 100}, \"enable\": \"1\"}],"
                + "\"cad_costcalcdimension\": [{\"id\": 1100, \"number\": \"D9\", \"calcrule\": \",CR_CPBM,CR_GGXH,\", \"entryentity\": [{\"field\": \"lot\", \"fieldname\": \"Lot\"}]}],"
                + "\"cad_costobjectrule\": [{\"id\": 700, \"accountorg\": {\"id\": 100}, \"costcenter\": {\"id\": 500}, \"biztype\": \"RO\", \"rule\": \"SN\", \"auditor\": 1}],"
                + "\"cad_costobject\": [{\"id\": 1, \"org\": {\"id\": 100}, \"costcenter\": {\"id\": 500}, \"costobjectrule\": {\"id\": 700}}]},"
                + "\"form\": {\"id\": \"cad_costobjectrule\", \"kind\": \"bill\", \"app\": \"" + app + "\", " + form + ","
                + "\"plugins\": [\"kd.macc.cad.formplugin.costobject.CostObjectRuleEditPlugin\"],"
                + "\"refs\": {\"accountorg\": \"bos_org\", \"costcenter\": \"bos_costcenter\", \"costcalcdimension\": \"cad_costcalcdimension\"},"
                + "\"controls\": {\"costcenter\": \"BasedataEdit\", \"accountorg\": \"BasedataEdit\", \"costcalcdimension\": \"BasedataEdit\", \"biztype\": \"ComboEdit\","
                + " \"rule\": \"ComboEdit\", \"objrule\": \"ComboEdit\", \"objrulename\": \"ComboEdit\", \"rulenumberext\": \"ComboEdit\", \"rulenameext\": \"ComboEdit\"}},"
                + "\"steps\": " + steps + "}";
    }

    /**
     * The values are the text "null", not JSON null. By contrast, newRuleDefaults passes "100" and
     * "500", and its printed data then carries accountorg 100 and costcenter 500.
     */
    private static final String NEW = "\"params\": {\"accountorg\": \"null\", \"costcenter\": \"null\"}";

    @Test
    void lookupFilters() {
        // The cost center lookup is limited to id 500, the one cost center whose accountorg is org
        // 100. After costcenter is set to 500, the org lookup narrows to id 100, the org of that
        // center. The dimension lookup shows no org or center terms.
        expect(scenario("aca", NEW, "[[\"f7\", \"costcenter\"], [\"set\", \"costcenter\", 500], [\"f7\", \"accountorg\"], [\"f7\", \"costcalcdimension\"]]"),
                "f7 costcenter filter accountorg = 0; orgduty = 4; id in (500)", "f7 accountorg filter id = 100; id in (100)",
                "f7 costcalcdimension filter preset = false AND enable = true");
    }

    @Test
    void calculationMethodsOfTheApp() {
        // With no steps, only the opening is checked. Under the eca app the method list holds
        // exactly SW, SP and CU.
        expect(scenario("eca", NEW, "[]"), "items biztype [SW Service work, SP Service project, CU Custom]");
    }

    @Test
    void newRuleDefaults() {
        // Under eca a new bill starts with biztype, rule and sotype all SW, objrule CR_SRC, and
        // dimension 1004. The preset org and center come straight from the params.
        expect(scenario("eca", "\"params\": {\"accountorg\": \"100\", \"costcenter\": \"500\"}", "[[\"print\"]]"),
                "data {\"rulecase\":\"源单编码-源单行号\",\"rulenamecase\":\"成本计算方法-源单编码-源单行号\",\"accountorg\":100,\"costcenter\":500,\"biztype\":\"SW\",\"rule\":\"SW\",\"sotype\":\"SW\",\"objrule\":\"CR_SRC\",\"objrulename\":\"CRN_SRC\",\"costcalcdimension\":1004}");
    }

    @Test
    void ruleInUseIsLockedOnOpen() {
        // Opened in sca, the stored rule gets its extension item lists. Its header fields are
        // disabled and the pno fields hidden. The expectations list "enable biztype = false" a
        // second time, on its own.
        expect(scenario("sca", "\"pk\": 700", "[]"), "items rulenumberext [CR_CPBM Material number, CR_GGXH Model]",
                "items rulenameext [CRN_CPMC Material name, CRN_GGXH Model]", "enable accountorg,costcenter,biztype,rule,sotype = false",
                "visible pnorule,pnoruleass,pnorulecase = false", "enable biztype = false");
    }

    @Test
    void changingTheMethodResetsRuleTypeAndCodeParts() {
        // Switching the method to SO narrows rule to the single item PN and shows the pno fields.
        // The print proves rule, sotype, pnorule, objrule, objrulename and the dimension (now
        // 1002) were all reset along with it.
        expect(scenario("aca", NEW, "[[\"set\", \"biztype\", \"SO\"], [\"print\"]]"), "items rule [PN Production number]",
                "visible pnorule,pnoruleass,pnorulecase = true",
                "data {\"rulecase\":\"源单编码-源单行号\",\"rulenamecase\":\"成本计算方法-源单编码-源单行号\",\"biztype\":\"SO\",\"rule\":\"PN\",\"sotype\":\"SB\","
                        + "\"pnorule\":\"NO\",\"objrule\":\"CR_PRO\",\"objrulename\":\"CRN_PRO\",\"costcalcdimension\":1002}");
    }

    @Test
    void dimensionGivesTheExtensionsOfACustomRule() {
        // Values are comma-wrapped lists. For CU, choosing dimension 1100 joins its calcrule
        // ",CR_CPBM,CR_GGXH," with its entry field lot, giving ",CR_CPBM,CR_GGXH,lot," in both ext
        // fields. The lot item is expected disabled. Setting rulenumberext to ",lot," then also
        // changes rulenameext to ",lot,", as the second print shows.
        expect(scenario("aca", NEW, "[[\"set\", \"biztype\", \"CU\"], [\"set\", \"costcalcdimension\", 1100], [\"print\"], [\"set\", \"rulenumberext\", \",lot,\"], [\"print\"]]"),
                "items rulenameext [CR_CPBM Material number, CR_GGXH Model, lot Lot]", "disabled item lot", "enable costcalcdimension = true",
                "data {\"rulecase\":\"源单编码-源单行号\",\"rulenamecase\":\"成本计算方法-源单编码-源单行号\",\"biztype\":\"CU\",\"rule\":\"CU\","
                        + "\"rulenumberext\":\",CR_CPBM,CR_GGXH,lot,\",\"rulenameext\":\",CR_CPBM,CR_GGXH,lot,\",\"objrule\":\"CR_CEN\",\"objrulename\":\"CRN_CEN\",\"costcalcdimension\":1100}",
                "data {\"rulecase\":\"源单编码-源单行号\",\"rulenamecase\":\"成本计算方法-源单编码-源单行号\",\"biztype\":\"CU\",\"rule\":\"CU\","
                        + "\"rulenumberext\":\",lot,\",\"rulenameext\":\",lot,\",\"objrule\":\"CR_CEN\",\"objrulename\":\"CRN_CEN\",\"costcalcdimension\":1100}");
    }

    @Test
    void auditShowsTheAuditor() {
        // After audit, the printed rule keeps its stored fields, reports dimension 1001, and gains
        // billstatus C.
        expect(scenario("aca", "\"pk\": 700", "[[\"op\", \"audit\"], [\"print\"]]"),
                "data {\"id\":700,\"accountorg\":100,\"costcenter\":500,\"biztype\":\"RO\",\"rule\":\"SN\",\"auditor\":1,\"costcalcdimension\":1001,\"billstatus\":\"C\"}");
    }
}
