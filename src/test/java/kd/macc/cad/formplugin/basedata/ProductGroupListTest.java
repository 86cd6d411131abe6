/*
 * Tests the product group list: sca-only layout, the accounting org filter and the params it
 * passes to new bills, the enable filter turned into date conditions, and force delete. Three
 * groups in org 100 differ in group type and expiry; PG3 has no expdate.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.ORGS;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class ProductGroupListTest {
    /**
     * The user's org is 100, which is also the accounting org of every group.
     */
    private static final String ORG_A = "\"org\": 100";

    /**
     * context adds the given org settings to user 1, and ORGS supplies org records to the data.
     */
    private static String scenario(String app, String context, String steps) {
        return """
            {"context": {"user": 1, %s},
             "data": {%s, "cad_productintogroup": [
               {"id": 1, "number": "PG1", "calorg": 100, "grouptype": "1", "effectdate": "2020-01-01", "expdate": "2999-12-31"},
               {"id": 2, "number": "PG2", "calorg": 100, "grouptype": "2", "effectdate": "2020-01-01", "expdate": "2021-01-01"},
               {"id": 3, "number": "PG3", "calorg": 100, "grouptype": "1", "effectdate": "2020-01-01"}]},
             "form": {"id": "cad_productintogroup", "kind": "list", "app": "%s", "plugins": ["kd.macc.cad.formplugin.basedata.ProductGroupList"],
               "controls": {"billlistap": "BillList"}, "filters": ["calorg.name", "useorg.id", {"grouptype": ["1", "2", "3"]}, "enable"], "columns": ["number"]},
             "steps": %s}""".formatted(context, ORGS, app, steps);
    }

    @Test
    void scaShowsOnlyMainJointByGroups() {
        // App sca hides the maintenance buttons and narrows the group type filter to "1", leaving
        // the two type-1 groups.
        expect(scenario("sca", ORG_A, "[]"), "visible tblnew,tbldel,tblsubmit,tblaudit,tbldisable,importdata,importdetails,importentry,importgrade,forcedelete = false",
                "column grouptype [1 1] default null", "rows 2");
    }

    @Test
    void orgFilterDefaultsToTheAccountingOrgAndPassesTheSearchToNewBills() {
        // User org 300 is not offered, so the filter defaults to 100. After a search for orgs 100
        // and 200 with type 2, a new bill gets the first org, the multi-org flag and the type.
        expect(scenario("cad", "\"org\": 300", "[[\"f7\", \"calorg.name\"], [\"search\", {\"calorg.id\": [\"100\", \"200\"], \"grouptype\": [\"2\"]}], [\"open\", null]]"),
                "column calorg.name [100 Org A, 200 Org B] default 100", "column grouptype [1 1, 2 2, 3 3] default null", "f7 calorg.name filter ",
                "open cad_productintogroup {\"currentOrg\":\"100\",\"isMulOrg\":\"true\",\"useorgId\":\"100\",\"grouptype\":\"2\"}");
        // With org 200 and no search, the new bill gets only org 200, with no multi-org flag or
        // type.
        expect(scenario("cad", "\"org\": 200", "[[\"open\", null]]"), "column calorg.name [100 Org A, 200 Org B] default 200",
                "open cad_productintogroup {\"currentOrg\":\"200\",\"useorgId\":\"200\"}");
        // When the user's only permitted org is 300, there is no accounting org and new is
        // refused.
        expect(scenario("cad", "\"org\": 300, \"permOrgs\": [300]", "[[\"click\", \"tblnew\"]]"),
                "error: 核算组织为空，不能新增。", "cancelled tblnew");
    }

    @Test
    void enableFilterBecomesEffectiveDates() {
        // Enabled means in date: PG1 expires in 2999 and PG3 has no expdate.
        expect(scenario("cad", ORG_A, "[[\"search\", {\"enable\": [\"1\"]}]]"), "rows 2", "row {\"id\":1,\"number\":\"PG1\"}", "row {\"id\":3,\"number\":\"PG3\"}");
        // Disabled picks PG2, which expired in 2021.
        expect(scenario("cad", ORG_A, "[[\"search\", {\"enable\": [\"0\"]}]]"), "rows 1", "row {\"id\":2,\"number\":\"PG2\"}");
    }

    @Test
    void forceDeleteAsksThenLogsAndDeletes() {
        // Force delete without a selection only tips. With rows 2 and 3 it confirms, logs both
        // numbers, deletes them and leaves one row.
        expect(scenario("cad", ORG_A, "[[\"click\", \"forcedelete\"], [\"select\", [2, 3]], [\"click\", \"forcedelete\"], [\"answer\", \"Yes\"]]"),
                "tip: 请选择要操作的行。", "confirm(forcedelete): 此次删除可能会导致有效期间不连续，是否继续？",
                "log cad_productintogroup 强制删除操作: 已强制删除编码为PG2，PG3，的产品组数据。", "deleted cad_productintogroup [2, 3]", "rows 1");
    }
}
