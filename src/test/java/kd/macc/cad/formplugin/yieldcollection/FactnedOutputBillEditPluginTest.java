/*
 * Drives the completed-output bill edit plugin through scripted form sessions against one shared
 * JSON fixture of orgs, cost centers, a material, standard costs, a planned output and one saved
 * bill. Each test fills in the fixture's app, form-opening fragment and step list, and passes the
 * result to expect together with the output lines the session should print. Where a printed data
 * line is long, contains checks one line of the returned output instead. The scripts cover lookup
 * filters, initial layout, header cascades, standard cost rows, planned output rows, save, import
 * and search-up.
 */
package kd.macc.cad.formplugin.yieldcollection;

import static host.Scenario.contains;
import static host.Scenario.expect;

import java.util.List;

import org.junit.jupiter.api.Test;

class FactnedOutputBillEditPluginTest {
    /**
     * The three %s placeholders take, in order, the app number, a raw form fragment such as params
     * or pk, and the JSON step list. Cost account 10 of org 100 leads through policy 30 to period
     * type 31 and so to period 40, which covers March 2026. Cost type 20's effective result for
     * material 800 holds the standard prices that the cost rows use.
     */
    private static final String SCENARIO = """
            {"context": {"user": 1, "org": 100},
             "meta": {"cad_factnedoutputbill": {"fields": {"completeqty": "decimal", "bookdate": "date"}, "entries": {"entryentity": {"fields": {"qty": "decimal", "lastqty": "decimal", "plannedoutput": {"type": "basedata", "base": "cad_plannedoutputbill"}, "costobject": {"type": "basedata", "base": "cad_costobject"}}}, "entrycost": {"fields": {"stdprice": "decimal", "amount": "decimal"}}}}},
             "data": {
              "bos_org": [{"id": 100, "number": "A01", "functions": ["10"]}, {"id": 300, "number": "F01", "functions": ["05"]}],
              "bos_costcenter": [{"id": 500, "number": "CC01", "accountorg": {"id": 100}, "orgduty": 4, "enable": "1"}, {"id": 501, "number": "CC02", "accountorg": {"id": 100}, "orgduty": 4, "enable": "1"}],
              "bd_material": [{"id": 800, "number": "M01", "baseunit": {"id": 70}, "isenablematerialversion": true, "isuseauxpty": false, "enablelot": true, "enable": true, "status": "C", "enableproduct": true}],
              "bd_warehouse": [{"id": 60, "isopenlocation": false}, {"id": 61, "isopenlocation": true, "entryentity": [{"location": {"id": 62}}]}],
              "sca_startstdcost": [{"id": 1, "org": {"id": 100}, "appnum": "sca", "entryentity": [{"costaccount": {"id": 10}, "isenabled": true}]}],
              "cal_bd_costaccount": [{"id": 10, "calorg": {"id": 100}, "costtype": {"id": 20}, "calpolicy": {"id": 30}, "enablemulfactory": false}],
              "cal_bd_calpolicy": [{"id": 30, "periodtype": {"id": 31}}],
              "bd_period": [{"id": 40, "periodtype": {"id": 31}, "begindate": "2026-03-01", "enddate": "2026-03-31"}],
              "cad_costtype": [{"id": 20, "number": "CT"}],
              "cad_calceffectiveresult": [{"id": 1, "costtype": {"id": 20}, "material": {"id": 800}, "effectdate": "2026-01-01", "expdate": "2026-12-31", "ismaindata": 1, "entryentity": [{"datatype": "2", "element": {"id": 1}, "subelement": {"id": 2}, "stdprice": 1.25}, {"datatype": "3", "element": {"id": 1}, "subelement": {"id": 2}, "stdprice": 0.3}, {"datatype": "1", "element": {"id": 1}, "subelement": {"id": 3}, "stdprice": 9}]}],
              "cad_costobject": [{"id": 1, "costcenter": {"id": 500}, "material": {"id": 800}, "bomversion": 0, "configuredcode": {"id": 91}, "tracknumber": {"id": 92}, "projectnumber": {"id": 93}, "lot": "L1"}],
              "cad_plannedoutputbill": [{"id": 7, "billno": "PO-7", "costcenter": {"id": 500}, "material": {"id": 800}, "billstatus": "C", "wipqty": 30, "closestatu": "0", "auxpty": 0, "costobject": {"id": 1}}],
              "cad_plannedoutputbillf7": [{"id": 7}],
              "cad_factnedoutputbill": [{"id": 9, "billno": "FO-9", "org": {"id": 100}, "costcenter": {"id": 500}, "sourcebill": 9001, "srcbilltype": {"id": "pom_mftorder"}}]},
             "form": {"id": "cad_factnedoutputbill", "kind": "bill", "app": "%s", %s, "values": {"entryentity": [{"qty": 0}]},
              "refs": {"org": "bos_org", "costcenter": "bos_costcenter", "material": "bd_material", "manuorg": "bos_org", "warehouse": "bd_warehouse", "location": "bd_location", "version": "bd_materialversion", "auxpty": "bd_flexauxprop", "baseunit": "bd_measureunits", "wareinorg": "bos_org", "plannedoutput": "cad_plannedoutputbill", "costobject": "cad_costobject", "configuredcode": "bd_configuredcode", "tracknumber": "bd_tracknumber", "project": "bd_project", "srcbilltype": "bos_entityobject"},
              "controls": {"location": "BasedataEdit", "version": "BasedataEdit", "costcenter": "BasedataEdit", "material": "BasedataEdit", "plannedoutput": "BasedataEdit", "manuorg": "BasedataEdit", "warehouse": "BasedataEdit"},
              "plugins": ["kd.macc.cad.formplugin.yieldcollection.FactnedOutputBillEditPlugin"]},
             "steps": %s}
            """;

    /**
     * The form fragment is spliced in unquoted between the app and values keys, so it must be one
     * complete key/value pair with no trailing comma.
     */
    private static String scenario(String app, String form, String steps) {
        return SCENARIO.formatted(app, form, steps);
    }

    /**
     * A new bill in the sca app, opened with org 100 passed as a string and with cost center 500.
     */
    private static String newBill(String steps) {
        return scenario("sca", "\"params\": {\"org\": \"100\", \"costcenter\": 500}", steps);
    }

    @Test
    void lookupFilters() {
        // The location lookup is refused while no warehouse is chosen. Warehouse 61 has locations
        // turned on and lists only location 62, so its filter becomes id in (62). The planned
        // output lookup is refused until a material is set. After that, its filter adds cost
        // object 1, the only cost object for cost center 500 and material 800.
        expect(newBill("[[\"f7\", \"location\"], [\"set\", \"warehouse\", 61], [\"f7\", \"location\"], [\"f7\", \"material\"], [\"f7\", \"manuorg\"],"
                        + " [\"f7\", \"plannedoutput\"], [\"set\", \"material\", 800], [\"f7\", \"version\"], [\"f7\", \"plannedoutput\"], [\"f7\", \"costcenter\"]]"),
                "tip: 先确认仓库后再选择仓位。", "cancelled f7 location", "f7 location filter id in (62)",
                "f7 material filter id in (800); enable = true; status = 'C'; enableproduct = true OR enableoutsource = true", "f7 manuorg filter id in ()",
                "tip: 先确认产品后再选择计划生产数量归集。", "f7 version filter status = 'C'; material = 800",
                "f7 plannedoutput filter id not in (); costcenter.id = 500; billstatus = 'C'; material.id = 800; wipqty > 0; closestatu = '0'; auxpty = 0; costobject in (1)",
                "f7 costcenter filter orgduty = 4; accountorg = 100");
    }

    @Test
    void newAndCollectedBillsAreSetUp() {
        // Opened in aca with only a cost center, the bill still takes org 100 from the user
        // context and copies it to wareinorg. The printed data shows a single empty entry row.
        expect(scenario("aca", "\"params\": {\"costcenter\": 500}", "[[\"print\"]]"), "mustinput warehouse = true", "enable org = false",
                "enable costcenter = false", "enable addbtn = false", "visible advconap1 = false", "visible srcauditdate = false", "visible plannedoutput = false",
                "visible manuorg = false", "data {\"entryentity\":[{\"seq\":1}],\"org\":100,\"costcenter\":500,\"wareinorg\":100,\"appnum\":\"aca\"}");
        // Bill 9 carries a source bill and a source type, and opening it disables the base info
        // field set.
        expect(scenario("sca", "\"pk\": 9", "[]"), "enable fs_baseinfo,fieldsetpanelap = false");
    }

    @Test
    void headerCascades() {
        // Material 800 enables version and batch and fills in base unit 70 and a zero complete
        // quantity. Warehouse 60 has locations off, so location is disabled. After the cost center
        // changes to 501 and the material is set again, entrycost still holds a single row. Its
        // stdprice of 1.55 is 1.25 from the datatype 2 row plus 0.3 from the datatype 3 row of
        // subelement 2. The datatype 1 row for subelement 3, priced at 9, does not enter it.
        expect(scenario("sca", "\"params\": {\"costcenter\": 500}", "[[\"set\", \"bookdate\", \"2026-03-10\"], [\"set\", \"material\", 800], [\"set\", \"warehouse\", 60],"
                        + " [\"set\", \"costcenter\", 501], [\"set\", \"material\", 800], [\"print\"]]"),
                "enable location = false", "enable version = true", "enable batch = true",
                "data {\"entryentity\":[{\"seq\":1}],\"org\":100,\"costcenter\":501,\"wareinorg\":100,\"material\":800,\"baseunit\":70,\"completeqty\":\"0\",\"appnum\":\"sca\","
                        + "\"bookdate\":\"2026-03-10 00:00:00\",\"entrycost\":[{\"seq\":1,\"costaccount\":10,\"period\":40,\"costtype\":20,\"element\":1,"
                        + "\"subelement\":2,\"stdprice\":\"1.55\",\"amount\":\"0\",\"srcsyncdate\":\"2026-03-10 00:00:00\"}],\"warehouse\":60}");
    }

    @Test
    void standardCostRowsFollowMaterialAndQuantity() {
        // The amount is the complete quantity times the standard price, rounded to two places: 2.5
        // × 1.55 = 3.875, printed as 3.88.
        List<String> lines = expect(newBill("[[\"set\", \"bookdate\", \"2026-03-10\"], [\"set\", \"material\", 800], [\"set\", \"completeqty\", 2.5], [\"print\"]]"));
        contains(lines, "\"entrycost\":[{\"seq\":1,\"costaccount\":10,\"period\":40,\"costtype\":20,\"element\":1,\"subelement\":2,\"stdprice\":\"1.55\","
                + "\"amount\":\"3.88\",\"srcsyncdate\":\"2026-03-10 00:00:00\"}]");
    }

    @Test
    void plannedOutputsFillTheEntryAndTheHeader() {
        // Choosing planned output 7 on row 0 fills in its cost object 1, a last quantity of 0, and
        // a row quantity equal to the complete quantity of 3.
        List<String> lines = expect(newBill("[[\"set\", \"material\", 800], [\"set\", \"completeqty\", 3], [\"set\", \"plannedoutput\", 7, 0], [\"print\"]]"));
        contains(lines, "{\"entryentity\":[{\"seq\":1,\"plannedoutput\":7,\"lastqty\":\"0\",\"costobject\":1,\"qty\":\"3\"}]");
        // The header takes the configured code, track number, project and lot from cost object 1.
        contains(lines, "\"configuredcode\":91,\"tracknumber\":92,\"project\":93,\"lot\":\"L1\"}");
        // Once row 0 alone holds the full 3, picking a planned output on a new second row only
        // brings a message that the total already equals the completed quantity.
        expect(newBill("[[\"set\", \"material\", 800], [\"set\", \"completeqty\", 3], [\"set\", \"qty\", 3, 0], [\"addrow\", \"entryentity\"],"
                + " [\"set\", \"plannedoutput\", 7, 1], [\"print\"]]"), "message: 合计已经等于完工数量了。");
    }

    @Test
    void saveRetakesTheOrgWhenQuantitiesAddUp() {
        // With the row quantity equal to the complete quantity, the org that was changed to 200 is
        // back at 100 after the save.
        List<String> lines = expect(scenario("sca", "\"params\": {\"costcenter\": 500}",
                "[[\"set\", \"material\", 800], [\"set\", \"completeqty\", 3], [\"set\", \"qty\", 3, 0], [\"set\", \"org\", 200], [\"click\", \"bar_save\"], [\"print\"]]"));
        contains(lines, "\"org\":100,");
    }

    @Test
    void importedRowsAreCheckedAndCompleted() {
        // The first imported row is accepted and gains completetype EXCEL, the app number, and a
        // bookdate copied from bizdate. The following rows are refused, in turn, for a missing
        // org, a missing cost center, and production org F01, for which the fixture holds no
        // relation to the accounting org.
        expect(newBill("[[\"set\", \"bookdate\", \"2026-03-10\"], [\"set\", \"material\", 800], [\"set\", \"completeqty\", 2],"
                        + " [\"import\", {\"org\": {\"number\": \"A01\"}, \"costcenter\": {\"number\": \"CC01\"}, \"bizdate\": \"2026-03-10\"}], [\"print\"],"
                        + " [\"import\", {\"costcenter\": {\"number\": \"CC01\"}}], [\"import\", {\"org\": {\"number\": \"A01\"}}],"
                        + " [\"import\", {\"org\": {\"number\": \"A01\"}, \"costcenter\": {\"number\": \"CC01\"}, \"manuorg\": {\"number\": \"F01\"}}]]"),
                "import accepted {\"org\":{\"number\":\"A01\"},\"costcenter\":{\"number\":\"CC01\"},\"bizdate\":\"2026-03-10\",\"completetype\":\"EXCEL\","
                        + "\"appnum\":\"sca\",\"bookdate\":\"2026-03-10\"}",
                "import cancelled: 导入失败，核算组织不能为空。", "import cancelled: 导入失败，成本中心不能为空。",
                "import cancelled: 导入失败，生产组织与核算组织没有委托关系，不能导入。");
    }

    @Test
    void searchUpOpensTheSource() {
        // Bill 9 names pom_mftorder as its source type, so search-up opens that form. A new bill
        // has no source and only gets a tip.
        expect(scenario("sca", "\"pk\": 9", "[[\"click\", \"searchup\"]]"), "open pom_mftorder {}");
        expect(newBill("[[\"click\", \"searchup\"]]"), "tip: 该单据不是来源内部系统引入，不能上查。");
    }
}
