/*
 * Drives the cost configuration plan list plugin through JSON scenarios and checks the filter
 * panel, the list filter and order, row links, and the copy, permission and delete checks.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CostConfigPlanListPluginTest {
    /**
     * params becomes the cad_bgparam rows, empty for none, and app is the list's app. Plans 1, 4
     * and 5 belong to root 100000, plan 2 to org 200 and plan 3 to org 0. Plans 1, 3 and 4 are
     * preset, and plan 1's config 501 is referenced by fee bill 701.
     */
    private static String scenario(String app, String params, String steps) {
        return """
            {"context": {"user": 1, "org": 100000, "permOrgs": [100000, 200]},
             "data": {"bos_org": [{"id": 100000, "number": "ROOT", "name": "Root", "functions": ["10"]}, {"id": 200, "number": "A02", "name": "Org B", "functions": ["10"]}],
               "cad_bgparam": [%s],
               "cad_costconfigplan": [
                 {"id": 1, "number": "P1", "org": 100000, "preset": true, "appnum": "aca", "costbill": "cad_mfgfeebill", "calmethod": "RO",
                   "configinfoentity": [{"id": 11, "costconfig": {"id": 501}, "usestatus": "1"}]},
                 {"id": 2, "number": "P2", "org": 200, "appnum": "aca", "costbill": "cad_mfgfeebill", "calmethod": "RO"},
                 {"id": 3, "number": "P3", "org": 0, "preset": true, "appnum": "aca", "costbill": "cad_costobject"},
                 {"id": 4, "number": "P4", "org": 100000, "preset": true, "appnum": "aca", "costbill": "aca_matalloc"},
                 {"id": 5, "number": "P5", "org": 100000, "appnum": "aca", "costbill": "cad_factnedoutputbill"}],
               "cad_costcollectconfig": [{"id": 501, "number": "CC1"}], "cad_mfgfeebill": [{"id": 701, "collconfig": 501}]},
             "form": {"id": "cad_costconfigplan", "kind": "list", "app": "%s", "caption": "配置方案列表", "mainorg": "org.id",
               "plugins": ["kd.macc.cad.formplugin.basedata.CostConfigPlanListPlugin"],
               "filters": ["org.id", "calmethod", "costbill.number"], "columns": ["number"]},
             "steps": %s}""".formatted(params, app, steps);
    }

    @Test
    void filterPanelOffersTheAppsOrgsMethodsAndCostBills() {
        // The org filter offers both permitted orgs and defaults to 200, although the context org
        // is 100000. The cost bill lookup filters by id over eight bills, and opening a new plan
        // after a search passes the searched bill as a param.
        expect(scenario("aca", "", "[[\"f7\", \"costbill.number\"], [\"search\", {\"org.id\": [\"200\"], \"costbill.number\": [\"cad_mfgfeebill\"]}],"
                        + " [\"open\", null]]"),
                "column org.id [200 Org B, 100000 Root] default [200]",
                "column calmethod [RO Production order, SO Production batch, PZ Product variety, FL Product category, CU Custom] default null",
                "column costbill.number [cad_costobject Cost object, cad_plannedoutputbill Planned output, cad_factnedoutputbill Completed output, "
                        + "sca_resourceuse Resource use, aca_matusecollect Material use collection (actual), cad_mfgfeebill Manufacturing fee, "
                        + "sca_workqtycollec Work quantity collection, sca_diycostdriver Custom cost driver] default null",
                "f7 costbill.number filter id in ('cad_costobject','cad_plannedoutputbill','cad_factnedoutputbill','sca_resourceuse',"
                        + "'aca_matusecollect','cad_mfgfeebill','sca_diycostdriver','sca_workqtycollec')",
                "open cad_costconfigplan {\"costbill\":\"cad_mfgfeebill\"}");
        // Under sca the org column keeps the same choices and default, and only the number column
        // is shown.
        expect(scenario("sca", "", "[]"), "column org.id [200 Org B, 100000 Root] default [200]", "columns [number]");
    }

    @Test
    void rowsArePlansInForceForTheOrg() {
        // With org 200 queried, the filter keeps ids 2, 4 and 5 and then drops 4, giving two rows.
        // With directMatAlloc set to true and the root searched, ids 1, 4, 5 and 3 stay with no
        // exclusion, giving four rows.
        expect(scenario("aca", "", "[]"), "filter id in (2,4,5); appnum = 'aca'; id not in (4)", "order number asc,configinfoentity.costconfig.number asc",
                "rows 2", "row {\"id\":2,\"number\":\"P2\"}", "row {\"id\":5,\"number\":\"P5\"}");
        expect(scenario("aca", "{\"id\": 1, \"key\": \"directMatAlloc\", \"value\": \"true\"}", "[[\"search\", {\"org.id\": [\"100000\"]}]]"),
                "filter id in (1,4,5,3); appnum = 'aca'", "rows 4");
    }

    @Test
    void linksOpenThePlanAndItsConfiguration() {
        // Clicking plan 2's number opens the plan form with isLock false and cancels the default
        // link. Clicking entry 11's config opens it in edit mode from the list. Closing
        // change_usestatus reloads the two rows.
        expect(scenario("aca", "", "[[\"link\", \"number\", 2], [\"link\", \"costconfig_number\", 1, 11], [\"close\", \"change_usestatus\"]]"),
                "open cad_costconfigplan {\"isLock\":false}", "cancelled link number",
                "open cad_costcollectconfig {\"parentview\":\"costconfiglist\",\"type\":\"EDIT\",\"usestatus\":1,\"preset\":true}", "rows 2");
    }

    @Test
    void copyIsCheckedAndConfirmedAndDeleteCleansConfigurations() {
        // In order: copying preset root plan 1 is confirmed, runs, and caches iscopy. Plan 2 fails
        // because org 200 already has a plan. Org-0 plan 3 is refused as preset. With the root
        // queried, plan 1 hits the root-org tip. Deleting plan 1 is cancelled because its config
        // is referenced.
        expect(scenario("aca", "", "[[\"select\", [1]], [\"op\", \"copy\"], [\"answer\", \"Yes\"], [\"cache\", \"iscopy\"], [\"select\", [2]], [\"op\", \"copy\"],"
                        + " [\"select\", [3]], [\"op\", \"copy\"], [\"search\", {\"org.id\": [\"100000\"]}], [\"select\", [1]], [\"op\", \"copy\"], [\"op\", \"delete\", 1]]"),
                "confirm(confirmCopy): 该操作将在在当前查询组织下创建新方案，现有方案将不再适用于当前组织，确认复制吗？", "op copy", "cache iscopy = true",
                "tip: 当前组织下已有配置方案，不允许复制。",
                "tip: 当前方案不允许复制，若需修改，请在相同成本单据+成本计算方法+成本核算维度的非系统预设方案下修改。",
                "tip: 根组织的成本归集配置方案不允许复制修改，请检查查询组织是否是根组织。",
                "tip: 方案的成本归集配置已被成本单据引用，不能删除。", "cancelled delete");
        // The replace narrows permOrgs to the root alone, so copying for org 200 fails on
        // permission.
        expect(scenario("aca", "", "[[\"search\", {\"org.id\": [\"200\"]}], [\"select\", [2]], [\"op\", \"copy\"]]").replace("[100000, 200]", "[100000]"),
                "error: 无“配置方案”的“复制”权限，请联系管理员。");
    }
}
