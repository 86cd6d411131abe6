/*
 * Opens the cad_costobject bill with CostObjectEditPlugin over org 100, its two cost centers, two
 * materials, two cost object rules and one work order. The tests check lookup filters, the rule
 * and fields filled on a new bill, and field states per app. They also check how a picked work
 * order row fills the source and builds number and name, the confirm before outsource or rework
 * clears the source, product groups, and search up. newOne opens a new bill for one cost center,
 * while scenario takes any form fragment, such as the pk of a saved object.
 */
package kd.macc.cad.formplugin.costobject;

import static host.Scenario.ORGS;
import static host.Scenario.contains;
import static host.Scenario.expect;
import static host.Scenario.startsWith;

import java.util.List;

import org.junit.jupiter.api.Test;

class CostObjectEditPluginTest {
    /**
     * Rule 700 is tied to cost center 500 with biztype RO, and rule 701 only to org 100 with
     * biztype SO. Work order MO-1 has row 9001 for center 500 and material 800, whose BOM 950 has
     * version 960. Material 801 has a price-affecting aux property and sits in product group 60.
     */
    private static final String DATA = ORGS + ","
            + "\"bos_costcenter\": [{\"id\": 500, \"number\": \"CC01\", \"name\": \"Center 1\", \"accountorg\": {\"id\": 100}},"
            + "{\"id\": 501, \"number\": \"CC02\", \"name\": \"Center 2\", \"accountorg\": {\"id\": 100}}],"
            + "\"bd_material\": [{\"id\": 800, \"number\": \"M01\", \"name\": \"Gear\", \"masterid\": 800, \"isenablematerialversion\": true, \"modelnum\": \"X1\"},"
            + "{\"id\": 801, \"number\": \"M02\", \"name\": \"Shaft\", \"isuseauxpty\": true, \"auxptyentry\": [{\"auxpty\": {\"id\": 40}, \"isaffectprice\": true}]}],"
            + "\"cad_costobjectrule\": [{\"id\": 700, \"accountorg\": {\"id\": 100}, \"costcenter\": {\"id\": 500}, \"biztype\": \"RO\", \"rule\": \"SN\", \"sotype\": \"PB\","
            + " \"status\": \"C\", \"enable\": \"1\", \"costcalcdimension\": {\"id\": 1001}, \"rulenumberext\": \"CR_CPBM,CR_GGXH\", \"rulenameext\": \"CRN_CPMC\", \"objruleass\": \"CO\"},"
            + "{\"id\": 701, \"accountorg\": {\"id\": 100}, \"biztype\": \"SO\", \"rule\": \"PN\", \"sotype\": \"SB\", \"status\": \"C\", \"enable\": \"1\", \"rulenumberext\": \",material,\", \"rulenameext\": \"\"}],"
            + "\"cad_costcollectconfig\": [{\"id\": 750, \"org\": {\"id\": 100}, \"costbill\": \"cad_costobject\", \"sourcebill\": {\"id\": \"pom_mftorder\"}, \"sourceentry\": \"treeentryentity\","
            + " \"costcalcdimension\": {\"id\": 1001}, \"fieldmapentity\": [{\"costfield\": \"costcenter\", \"sourcefield\": \"treeentryentity.costcenter\"}]}],"
            + "\"pom_mftorder\": [{\"id\": 900, \"billno\": \"MO-1\", \"org\": {\"id\": 300}, \"treeentryentity\": [{\"id\": 9001, \"seq\": 1, \"costcenter\": {\"id\": 500},"
            + " \"material\": {\"id\": 800}, \"bomid\": {\"id\": 950}, \"beginbookdate\": \"2026-03-01\"}]}],"
            + "\"pom_mftorder_f7\": [{\"id\": 9001, \"headbillno\": \"MO-1\", \"entryseq\": 1, \"material\": {\"id\": 800}}],"
            + "\"pdm_mftbom\": [{\"id\": 950, \"version\": {\"id\": 960}}],"
            + "\"cad_productintogroup\": [{\"id\": 60, \"calorg\": {\"id\": 100}, \"grouptype\": \"1\", \"entryentity\": [{\"material\": {\"id\": 801}, \"producttype\": \"P\"}]}],"
            + "\"cal_bd_costaccount\": [{\"id\": 10, \"calorg\": {\"id\": 100}, \"enable\": true, \"enablemulfactory\": true}],"
            + "\"cad_costobject\": [{\"id\": 1, \"billno\": \"CO-1\", \"org\": {\"id\": 100}, \"costcenter\": {\"id\": 500}, \"biztype\": \"RO\", \"probill\": 9001, \"isoutsource\": false},"
            + "{\"id\": 2, \"billno\": \"CU-1\", \"org\": {\"id\": 100}, \"costcenter\": {\"id\": 501}, \"biztype\": \"CU\", \"originype\": \"MANUAL\", \"material\": {\"id\": 801}}]";

    private static String scenario(String app, String form, String steps) {
        // form is a JSON fragment spliced into the form object, either params for a new bill or a
        // pk to open a saved one; refs map each base data field to its entity.
        return "{\"context\": {\"user\": 1, \"org\": 100}, \"data\": {" + DATA + "},"
                + "\"form\": {\"id\": \"cad_costobject\", \"kind\": \"bill\", \"app\": \"" + app + "\", " + form + ","
                + "\"plugins\": [\"kd.macc.cad.formplugin.costobject.CostObjectEditPlugin\"], \"values\": {\"isoutsource\": false, \"isrework\": false},"
                + "\"refs\": {\"org\": \"bos_org\", \"costcenter\": \"bos_costcenter\", \"material\": \"bd_material\", \"manuorg\": \"bos_org\","
                + " \"costobjectrule\": \"cad_costobjectrule\", \"bomversion\": \"bd_bomversion\", \"auxpty\": \"bd_flexauxprop\", \"productgroup\": \"cad_productintogroup\"},"
                + "\"controls\": {\"material\": \"BasedataEdit\", \"bomversion\": \"BasedataEdit\", \"manuorg\": \"BasedataEdit\", \"productgroup\": \"BasedataEdit\","
                + " \"srcbillnumber\": \"TextEdit\", \"producenum\": \"TextEdit\"}}, \"steps\": " + steps + "}";
    }

    private static String newOne(String costCenter, String steps) {
        return scenario("sca", "\"params\": {\"org\": \"100\", \"costcenter\": \"" + costCenter + "\"}", steps);
    }

    @Test
    void lookupFilters() {
        // Material 801 limits the BOM version lookup. Org 100 has a multi-factory account but no
        // related factory, so the production org lookup gets an empty id list.
        expect(newOne("501", "[[\"set\", \"material\", 801], [\"f7\", \"material\"], [\"f7\", \"bomversion\"], [\"f7\", \"manuorg\"]]"),
                "f7 material filter enableproduct = true OR enableoutsource = true", "f7 bomversion filter material = 801",
                "f7 manuorg filter id in ()");
        // Without an org param the production org lookup is cancelled with a tip.
        expect(scenario("sca", "\"params\": {}", "[[\"f7\", \"manuorg\"]]"), "tip: 请选择核算组织。", "cancelled f7 manuorg");
    }

    @Test
    void newObjectTakesTheRuleOfItsCostCenter() {
        // Center 501 has no rule of its own, so org-level rule 701 supplies biztype SO, rule PN
        // and sotype SB, and producenum starts at 000001.
        startsWith(expect(newOne("501", "[[\"print\"]]"), "enable productgroup = false", "visible manuorg = true"),
                "data {\"isoutsource\":false,\"isrework\":false,\"org\":100,\"costcenter\":501,\"costobjectrule\":701,\"biztype\":\"SO\","
                        + "\"rule\":\"PN\",\"sotype\":\"SB\",\"producenum\":\"000001\",\"bookdate\":");
    }

    @Test
    void fieldStateOnOpenFollowsMethodAndApp() {
        // In app eca an opened bill hides uplook and multipartcc and locks material, BOM version
        // and aux property. It also requires production org and source bill number.
        expect(scenario("eca", "\"pk\": 1", "[]"), "visible uplook = false", "visible multipartcc = false",
                "enable material,bomversion,auxpty = false", "mustinput manuorg = true", "visible manuorg = true",
                "mustinput srcbillnumber = true", "visible isoutsource = true");
        expect(newOne("501", "[]"), "visible bar_new = false", "enable weight = false", "mustinput producenum = true", "enable producenum = true");
    }

    @Test
    void pickedWorkOrderFillsTheSourceAndRenamesTheObject() {
        // Picking row 9001 fills the source from MO-1 row 1, material 800, BOM version 960 from
        // BOM 950, and both dates from the row's begin date. With rule 700 the number becomes
        // CO-CC01-MO-1-1-M01-X1 and the name Center 1-MO-1-1-Gear.
        expect(newOne("500", "[[\"button\", \"srcbillnumber\"], [\"close\", \"getProBill\", [9001]], [\"print\"]]"),
                "open bos_list {} list pom_mftorder_f7 filter id in (9001)",
                "data {\"isoutsource\":false,\"isrework\":false,\"org\":100,\"costcenter\":500,\"costobjectrule\":700,\"biztype\":\"RO\",\"rule\":\"SN\","
                        + "\"sotype\":\"PB\",\"bookdate\":\"2026-03-01 00:00:00\",\"probill\":9001,\"srcbillnumber\":\"MO-1\",\"srcbillrow\":1,\"material\":800,"
                        + "\"bomversion\":960,\"srcbilltype\":\"pom_mftorder\",\"createtime\":\"2026-03-01 00:00:00\",\"billno\":\"CO-CC01-MO-1-1-M01-X1\",\"name\":\"Center 1-MO-1-1-Gear\"}");
        // With isoutsource true the source button gives an error instead of opening the work order
        // list.
        expect(newOne("500", "[[\"set\", \"isoutsource\", true], [\"button\", \"srcbillnumber\"]]"), "error: 委外工单没有权限查看，请联系管理员。");
        // Row 9002 is not in the lookup data; setting material 801 afterwards still enables the
        // aux property.
        expect(newOne("500", "[[\"button\", \"srcbillnumber\"], [\"close\", \"getProBill\", [9002]], [\"set\", \"material\", 801]]"), "enable auxpty = true");
    }

    @Test
    void numberAndNameFollowMaterialAndProductionNumber() {
        // Material 801 has a price-affecting aux property and no material versions, so aux
        // property is enabled and BOM version disabled.
        expect(newOne("501", "[[\"set\", \"material\", 801], [\"set\", \"producenum\", \"P9\"], [\"print\"]]"),
                "enable auxpty = true", "enable bomversion = false");
        // Saving manual CU object 2 builds number CC02-M02 from the center and material numbers
        // and name Center 2-Shaft from their names.
        expect(scenario("sca", "\"pk\": 2", "[[\"op\", \"save\"]]"), "saved cad_costobject 2 {\"id\":2,\"billno\":\"CC02-M02\",\"org\":100,\"costcenter\":501,"
                + "\"biztype\":\"CU\",\"originype\":\"MANUAL\",\"material\":801,\"name\":\"Center 2-Shaft\"}");
    }

    @Test
    void outsourceAndReworkSwitchAskBeforeClearingTheSource() {
        // Both switches ask first: answering No leaves isoutsource false, and answering Yes keeps
        // isrework true.
        startsWith(expect(newOne("500", "[[\"set\", \"srcbillnumber\", \"X\"], [\"set\", \"isoutsource\", true], [\"answer\", \"No\"],"
                        + " [\"set\", \"isrework\", true], [\"answer\", \"Yes\"], [\"print\"]]"),
                "confirm(isoutsourceconfirm): 切换委外将清空源单信息，是否确认切换？", "confirm(isreworkconfirm): 切换返工将清空源单信息，是否确认切换？"),
                "data {\"isoutsource\":false,\"isrework\":true,\"org\":100,\"costcenter\":500,\"costobjectrule\":700,\"biztype\":\"RO\",\"rule\":\"SN\",\"sotype\":\"PB\",\"bookdate\":");
    }

    @Test
    void productGroupGivesTheProductType() {
        List<String> lines = expect(newOne("501", "[[\"set\", \"material\", 801], [\"f7\", \"productgroup\"], [\"set\", \"productgroup\", 60], [\"print\"]]"));
        // The group lookup filters on the org, the material and group type 1, with a bound on
        // effect date.
        startsWith(lines, "f7 productgroup filter calorg = 100; entryentity.material = 801; grouptype = '1'; effectdate <= ");
        // Choosing group 60 adds producenum 000001 to the number and name and copies producttype P
        // from the group's entry for material 801.
        contains(lines, "\"productgroup\":60,\"billno\":\"CC02-M02-000001\",\"name\":\"Center 2-Shaft-000001\",\"producttype\":\"P\"}");
    }

    @Test
    void searchUpOpensTheWorkOrder() {
        // Object 1 has probill 9001, so search up opens the work order; a new bill has none and
        // gets a tip.
        expect(scenario("sca", "\"pk\": 1", "[[\"click\", \"uplook\"]]"), "open pom_mftorder {}");
        expect(newOne("500", "[[\"click\", \"uplook\"]]"), "tip: 没有关联的数据。");
    }
}
