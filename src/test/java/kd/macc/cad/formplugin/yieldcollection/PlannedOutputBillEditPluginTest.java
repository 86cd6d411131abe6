/*
 * Drives the planned output bill edit plugin through scripted form sessions. In the fixture, org
 * 100 is a single-factory accounting org, while org 200 has multi-factory cost account 10, a
 * relation to production org 300, and cost center 502. newBill opens a fresh bill in aca with cost
 * center 500. The pk form opens saved bills 5 and 6, both sourced from order entry 9001. Tests
 * cover lookups, duplicate numbers, initial layout, cascades, import checks and search-up.
 */
package kd.macc.cad.formplugin.yieldcollection;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class PlannedOutputBillEditPluginTest {
    /**
     * The form fragment goes in unquoted after the app key and must be a single key/value pair.
     */
    private static String scenario(String app, String form, String steps) {
        return "{\"context\": {\"user\": 1, \"org\": 100}, \"data\": {"
                + "\"bos_org\": [{\"id\": 100, \"number\": \"A01\", \"functions\": [\"10\"]}, {\"id\": 200, \"number\": \"A02\", \"functions\": [\"10\"]},"
                + " {\"id\": 300, \"number\": \"F01\", \"functions\": [\"05\"]}, {\"id\": 301, \"number\": \"F02\", \"functions\": [\"05\"]}],"
                + "\"bos_costcenter\": [{\"id\": 500, \"number\": \"CC01\", \"accountorg\": {\"id\": 100}}, {\"id\": 502, \"number\": \"CC03\", \"accountorg\": {\"id\": 200}}],"
                + "\"bd_material\": [{\"id\": 800, \"number\": \"M01\", \"baseunit\": {\"id\": 70}, \"isenablematerialversion\": true, \"isuseauxpty\": false}],"
                + "\"cad_costobject\": [{\"id\": 1, \"billno\": \"CO-1\", \"material\": {\"id\": 800}}],"
                + "\"cal_bd_costaccount\": [{\"id\": 10, \"calorg\": {\"id\": 200}, \"enable\": true, \"enablemulfactory\": true}],"
                + "\"bos_orgrelation\": [{\"id\": 9901, \"fromorg\": {\"id\": 200}, \"fromfunction\": \"10\", \"toorg\": {\"id\": 300}, \"tofunction\": \"04\"}],"
                + "\"cad_centermanuorg\": [{\"id\": 1, \"org\": {\"id\": 200}, \"manuorg\": {\"id\": 300}, \"billstatus\": \"C\", \"entryentity\": [{\"costcenter\": {\"id\": 502}}]}],"
                + "\"bos_orgrelation\": [{\"id\": 1, \"fromorg\": {\"id\": 200}, \"fromfunction\": \"10\", \"toorg\": {\"id\": 300}, \"tofunction\": \"04\"}],"
                + "\"cad_plannedoutputbill\": [{\"id\": 5, \"billno\": \"PO-5\", \"accountorg\": {\"id\": 100}, \"source\": \"3\", \"sourcebill\": 9001, \"srcbilltype\": {\"id\": \"pom_mftorder\"}},"
                + " {\"id\": 6, \"billno\": \"PO-6\", \"accountorg\": {\"id\": 200}, \"source\": \"3\", \"sourcebill\": 9001, \"fromlogid\": 77, \"srcbilltype\": {\"id\": \"pom_xmftorderlog\"}}]},"
                + "\"meta\": {\"cad_plannedoutputbill\": {\"fields\": {\"bizdate\": \"date\", \"srctransmittime\": \"date\"}}},"
                + "\"form\": {\"id\": \"cad_plannedoutputbill\", \"kind\": \"bill\", \"app\": \"" + app + "\", " + form + ","
                + "\"refs\": {\"accountorg\": \"bos_org\", \"costcenter\": \"bos_costcenter\", \"costobject\": \"cad_costobject\", \"material\": \"bd_material\","
                + " \"manuorg\": \"bos_org\", \"baseunit\": \"bd_measureunits\", \"auxpty\": \"bd_flexauxprop\"},"
                + "\"controls\": {\"costcenter\": \"BasedataEdit\", \"costobject\": \"BasedataEdit\", \"manuorg\": \"BasedataEdit\"},"
                + "\"plugins\": [\"kd.macc.cad.formplugin.yieldcollection.PlannedOutputBillEditPlugin\"]}, \"steps\": " + steps + "}";
    }

    private static String newBill(String steps) {
        return scenario("aca", "\"params\": {\"accountorg\": \"\", \"costcenter\": 500}", steps);
    }

    @Test
    void lookupFilters() {
        // The cost object lookup is scoped to org 100 and cost center 500. Once the cost center is
        // cleared, the cost object and production org lookups are refused with tips.
        expect(newBill("[[\"f7\", \"costcenter\"], [\"f7\", \"costobject\"], [\"f7\", \"manuorg\"], [\"set\", \"costcenter\", null], [\"f7\", \"costobject\"], [\"f7\", \"manuorg\"]]"),
                "f7 costcenter filter accountorg != 0; orgduty = 4; accountorg = 100",
                "f7 costobject filter org = 100; costcenter = 500; billstatus = 'C'; bizstatus = 'A'", "f7 manuorg filter id in ()",
                "tip: 先确认成本中心后再选择成本核算对象。", "cancelled f7 costobject", "tip: 请选择核算组织。", "cancelled f7 manuorg");
        // A multi-factory org with no production org chosen offers the cost centers of all the production orgs the user may use.
        expect(newBill("[[\"set\", \"costcenter\", 502], [\"f7\", \"costcenter\"]]"), "f7 costcenter filter accountorg != 0; orgduty = 4; id in (502)");
    }

    @Test
    void duplicateBillNumberStopsTheSave() {
        // PO-5 already exists, so submit is cancelled with an error naming it.
        expect(newBill("[[\"set\", \"billno\", \"PO-5\"], [\"click\", \"bar_submit\"]]"), "error: 操作失败，单据“PO-5”已存在，请修改。", "cancelled bar_submit");
    }

    @Test
    void newAndCollectedBillsAreSetUp() {
        // The printed data shows account org 100, taken from the user context. The org stays
        // editable, while cost center and aux property are locked.
        expect(newBill("[[\"print\"]]"), "enable accountorg = true", "enable costcenter = false", "enable auxpty = false",
                "data {\"accountorg\":100,\"costcenter\":500,\"appnum\":\"aca\"}");
        // Bill 6 has source 3 and belongs to multi-factory org 200, so new is hidden, its main
        // fields are locked, and production org is shown and required.
        expect(scenario("sca", "\"pk\": 6", "[]"), "visible bar_new = false",
                "enable billno,bizdate,planneddate,costcenter,costobject,manuorg,qty = false", "mustinput manuorg = true", "visible manuorg = true");
    }

    @Test
    void fieldCascades() {
        // Cost object 1 fills in material 800, base unit 70 and quantity 0, and bizdate is copied
        // to srctransmittime. Cost center 502 moves the account org to 200, whose multi-factory
        // account shows the production org. The material's version flag shows bomversion, and its
        // aux-property flag being off hides auxpty.
        expect(newBill("[[\"set\", \"costobject\", 1], [\"set\", \"bizdate\", \"2026-05-01\"], [\"set\", \"costcenter\", 502], [\"print\"]]"),
                "visible bomversion = true", "visible auxpty = false", "visible manuorg = true",
                "data {\"accountorg\":200,\"costcenter\":502,\"appnum\":\"aca\",\"costobject\":1,\"material\":800,\"baseunit\":70,\"qty\":0,"
                        + "\"bizdate\":\"2026-05-01 00:00:00\",\"srctransmittime\":\"2026-05-01 00:00:00\"}");
    }

    @Test
    void importedRowsAreCheckedAndCompleted() {
        // The first two rows are accepted, gaining appnum, source 1 and base unit 70, plus
        // srctransmittime when bizdate is given. A02 with F01 passes through the relation from 200
        // to 300. The remaining rows are each refused: F02 has no relation, A02 without a
        // production org is multi-factory, and then a missing org, a missing material and the
        // unknown M09.
        expect(newBill("[[\"import\", {\"accountorg\": {\"number\": \"A01\"}, \"material\": {\"number\": \"M01\"}, \"bizdate\": \"2026-05-01\"}],"
                        + " [\"import\", {\"accountorg\": {\"number\": \"A02\"}, \"manuorg\": {\"number\": \"F01\"}, \"material\": {\"number\": \"M01\"}}],"
                        + " [\"import\", {\"accountorg\": {\"number\": \"A02\"}, \"manuorg\": {\"number\": \"F02\"}, \"material\": {\"number\": \"M01\"}}],"
                        + " [\"import\", {\"accountorg\": {\"number\": \"A02\"}, \"material\": {\"number\": \"M01\"}}],"
                        + " [\"import\", {\"material\": {\"number\": \"M01\"}}], [\"import\", {\"accountorg\": {\"number\": \"A01\"}}],"
                        + " [\"import\", {\"accountorg\": {\"number\": \"A01\"}, \"material\": {\"number\": \"M09\"}}]]"),
                "import accepted {\"accountorg\":{\"number\":\"A01\"},\"material\":{\"number\":\"M01\"},\"bizdate\":\"2026-05-01\",\"appnum\":\"aca\",\"source\":\"1\","
                        + "\"srctransmittime\":\"2026-05-01\",\"baseunit\":70}",
                "import accepted {\"accountorg\":{\"number\":\"A02\"},\"manuorg\":{\"number\":\"F01\"},\"material\":{\"number\":\"M01\"},\"appnum\":\"aca\",\"source\":\"1\",\"baseunit\":70}",
                "import cancelled: 导入失败：生产组织与核算组织没有委托关系，不能导入。", "import cancelled: 导入失败，当前核算组织已启用多工厂，请填写生产组织。",
                "import cancelled: 导入失败：核算组织未填写，不能导入。", "import cancelled: 导入失败：产品编码未填写，不能导入。",
                "import cancelled: 导入失败，产品编码不存在，不能导入。");
        // A02 is refused for multi-factory even with no material given, while A01 without a
        // material was refused for the material, so the multi-factory check comes first.
        expect(newBill("[[\"import\", {\"accountorg\": {\"number\": \"A02\"}}]]"), "import cancelled: 导入失败，当前核算组织已启用多工厂，请填写生产组织。");
    }

    @Test
    void searchUpOpensTheSource() {
        // Bill 5's source type opens directly. Bill 6 comes from pom_xmftorderlog, which opens as
        // a list filtered to its fromlogid 77.
        expect(scenario("aca", "\"pk\": 5", "[[\"click\", \"searchup\"]]"), "open pom_mftorder {}");
        expect(scenario("aca", "\"pk\": 6", "[[\"click\", \"searchup\"]]"),
                "open bos_list {\"useorgIdFilter\":[\"\"]} list pom_xmftorderlog filter id in (77)");
        expect(newBill("[[\"click\", \"searchup\"]]"), "tip: 该单据不是来源内部系统引入，不能上查。");
    }
}
