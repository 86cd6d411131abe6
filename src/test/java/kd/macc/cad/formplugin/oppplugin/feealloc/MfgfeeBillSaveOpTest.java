/*
 * Tests the save operation plug-in of manufacturing fee bills: scenario fills a fixed data block
 * and a bill form for org 100, inserts the header values and the step list with formatted, and
 * each test checks the validation messages or the saved records. In the data, cost center 40 has
 * duty 4 and center 41 duty 5, factory 300 is reachable from org 100 through an org relation and a
 * center mapping while 301 is not, cost object 60 is marked outsourced, and expense item 80 has
 * master id 88.
 */
package kd.macc.cad.formplugin.oppplugin.feealloc;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class MfgfeeBillSaveOpTest {
    /**
     * values is spliced after expenseitem, where the comma is already in place, so it must be a
     * non-empty list of JSON members with no leading comma.
     */
    private static String scenario(String values, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "opplugins": {"cad_mfgfeebill": ["kd.macc.cad.formplugin.oppplugin.feealloc.MfgfeeBillSaveOp"]},
             "data": {"bos_org": [{"id": 100, "functions": ["10"]}, {"id": 300, "functions": ["05"]}, {"id": 301, "functions": ["05"]}],
              "bos_orgrelation": [{"id": 9901, "fromorg": {"id": 100}, "fromfunction": "10", "toorg": {"id": 300}, "tofunction": "04"}],
              "cad_centermanuorg": [{"id": 1, "org": {"id": 100}, "manuorg": {"id": 300}, "billstatus": "C"}],
              "bos_orgduty": [{"id": 4, "number": "4"}, {"id": 5, "number": "5"}],
              "bos_costcenter": [{"id": 40, "orgduty": {"id": 4}}, {"id": 41, "orgduty": {"id": 5}}],
              "bd_srcsys": [{"id": 7, "number": "ACA"}], "cad_costobject": [{"id": 60, "isoutsource": true}, {"id": 61}],
              "er_expenseitemedit": [{"id": 80, "masterid": 88}]},
             "form": {"id": "cad_mfgfeebill", "app": "sca", "refs": {"costcenter": "bos_costcenter", "manuorg": "bos_org",
                      "costobject": "cad_costobject"},
                      "values": {"org": {"id": 100}, "appnum": "sca", "srcsys": {"id": 7}, "expenseitem": {"id": 80}, %s}},
             "steps": %s}""".formatted(values, steps);
    }

    @Test
    void checksBillsBeforeSaveAndSubmit() {
        // The bill starts with mold B, no center, total -5 and factory 301; the steps then set
        // center 40 and submit, then set center 41, mold A, total 0 and manuorg 0 and save again.
        // The expected messages follow that order, and product group 9 stays set throughout.
        expect(scenario("\"totalamount\": -5, \"allocmold\": \"B\", \"manuorg\": {\"id\": 301}, \"productgroup\": {\"id\": 9}",
                        "[[\"op\", \"save\"], [\"set\", \"costcenter\", 40], [\"op\", \"submit\"], [\"set\", \"costcenter\", 41],"
                                + "[\"set\", \"allocmold\", \"A\"], [\"set\", \"totalamount\", 0], [\"set\", \"manuorg\", 0], [\"op\", \"save\"]]"),
                "invalid cad_mfgfeebill 0: 保存失败。当前分配类型为辅助生产分配，成本中心必录。",
                "invalid cad_mfgfeebill 0: 保存失败。手工新增时需要满足：费用金额>0。",
                "invalid cad_mfgfeebill 0: 请检查：1.录入的生产组织是否具有生产职能；2.核算组织是否与生产组织存在委托关系；3.是否具有录入生产组织的权限。",
                "invalid cad_mfgfeebill 0: 提交失败。手工新增时需要满足：费用金额>0。",
                "invalid cad_mfgfeebill 0: 单据头成本中心类型和分配类型不匹配。",
                "invalid cad_mfgfeebill 0: 单据头成本中心不为基本生产类型但设置了产品组。");
    }

    @Test
    void aZeroTotalIsRefused() {
        // Even with a valid center, mold and factory, a total of 0 fails the check that the amount
        // is greater than zero.
        expect(scenario("\"totalamount\": 0, \"costcenter\": {\"id\": 40}, \"allocmold\": \"C\", \"manuorg\": {\"id\": 300}", "[[\"op\", \"save\"]]"),
                "invalid cad_mfgfeebill 0: 保存失败。手工新增时需要满足：费用金额>0。");
    }

    @Test
    void clearsCostObjectByAllocationTypeAndMapsTheExpenseItem() {
        // Expense item 80 is saved as its master id 88, and every save reuses id 900000001. The
        // third save, with the center cleared and mold A, drops both the cost object and the
        // outsource type.
        expect(scenario("\"totalamount\": 5, \"costcenter\": {\"id\": 40}, \"allocmold\": \"C\", \"manuorg\": {\"id\": 300}, \"outsourcetype\": \"1\"",
                        "[[\"set\", \"costobject\", 61], [\"op\", \"save\"], [\"set\", \"costobject\", 60], [\"set\", \"outsourcetype\", \"1\"],"
                                + "[\"op\", \"save\"], [\"set\", \"costcenter\", 0], [\"set\", \"allocmold\", \"A\"], [\"op\", \"save\"]]"),
                "saved cad_mfgfeebill 900000001 {\"org\":100,\"appnum\":\"sca\",\"srcsys\":7,\"expenseitem\":88,\"totalamount\":5,"
                        + "\"costcenter\":40,\"allocmold\":\"C\",\"manuorg\":300,\"costobject\":61,\"id\":900000001}",
                "saved cad_mfgfeebill 900000001 {\"org\":100,\"appnum\":\"sca\",\"srcsys\":7,\"expenseitem\":88,\"totalamount\":5,"
                        + "\"costcenter\":40,\"allocmold\":\"C\",\"manuorg\":300,\"outsourcetype\":\"1\",\"costobject\":60,\"id\":900000001}",
                "saved cad_mfgfeebill 900000001 {\"org\":100,\"appnum\":\"sca\",\"srcsys\":7,\"expenseitem\":88,\"totalamount\":5,"
                        + "\"allocmold\":\"A\",\"manuorg\":300,\"id\":900000001}");
    }
}
