/*
 * Runs the cost-object list with CostObjectListPlugin over the cost centers of orgs 100 and 200,
 * one rule, one collect config and a work order with two rows. It checks the list's buttons: new,
 * business close, create by rule with its collection report, search up, key column recalculation
 * and the two data upgrades. It also checks filters and layout per app. The upgrade tests pass SQL
 * that creates the tables they touch, and several tests start with CC500, a search on org 100 and
 * center 500.
 */
package kd.macc.cad.formplugin.costobject;

import static host.Scenario.ORGS;
import static host.Scenario.absent;
import static host.Scenario.contains;
import static host.Scenario.expect;
import static host.Scenario.startsWith;

import java.util.List;

import org.junit.jupiter.api.Test;

class CostObjectListPluginTest {
    /**
     * Object 1 already covers work order row 9001 through collect config 750, which leaves only
     * row 9002 for create by rule. Center 501 has no rule, and center 502 belongs to org 200.
     */
    private static final String DATA = ORGS + ","
            + "\"bos_costcenter\": [{\"id\": 500, \"number\": \"CC01\", \"name\": \"Center 1\", \"accountorg\": {\"id\": 100}, \"orgduty\": 4, \"enable\": \"1\"},"
            + "{\"id\": 501, \"number\": \"CC02\", \"name\": \"Center 2\", \"accountorg\": {\"id\": 100}, \"orgduty\": 4, \"enable\": \"1\"},"
            + "{\"id\": 502, \"number\": \"CC03\", \"name\": \"Center 3\", \"accountorg\": {\"id\": 200}, \"orgduty\": 4, \"enable\": \"1\"}],"
            + "\"bd_material\": [{\"id\": 800, \"number\": \"M01\", \"name\": \"Gear\"}],"
            + "\"cad_costobjectrule\": [{\"id\": 700, \"accountorg\": {\"id\": 100}, \"costcenter\": {\"id\": 500}, \"biztype\": \"RO\", \"sotype\": \"PB\","
            + " \"status\": \"C\", \"enable\": \"1\", \"costcalcdimension\": {\"id\": 1001}, \"rulenumberext\": \",CR_CPBM,\"}],"
            + "\"cad_costcollectconfig\": [{\"id\": 750, \"org\": {\"id\": 100}, \"costbill\": \"cad_costobject\", \"sourcebill\": {\"id\": \"pom_mftorder\"},"
            + " \"sourceentry\": \"treeentryentity\", \"costcalcdimension\": {\"id\": 1001}, \"fieldmapentity\": ["
            + "{\"costfield\": \"costcenter\", \"sourcefield\": \"treeentryentity.costcenter\"}, {\"costfield\": \"material\", \"sourcefield\": \"treeentryentity.material\"}]}],"
            + "\"pom_mftorder\": [{\"id\": 900, \"billno\": \"MO-1\", \"org\": {\"id\": 300}, \"treeentryentity\": ["
            + "{\"id\": 9001, \"costcenter\": {\"id\": 500}, \"material\": {\"id\": 800}}, {\"id\": 9002, \"costcenter\": {\"id\": 500}, \"material\": {\"id\": 800}}]}],"
            + "\"cad_costobject\": [{\"id\": 1, \"billno\": \"CO-1\", \"org\": {\"id\": 100}, \"costcenter\": {\"id\": 500}, \"biztype\": \"RO\", \"sotype\": \"WPB\","
            + " \"bookdate\": \"2026-01-05\", \"probill\": 9001, \"isoutsource\": false, \"material\": {\"id\": 800}, \"collconfig\": 750},"
            + "{\"id\": 2, \"billno\": \"CO-2\", \"org\": {\"id\": 100}, \"costcenter\": {\"id\": 501}, \"biztype\": \"SO\", \"bookdate\": \"2026-02-05\"}]";

    private static String scenario(String context, String app, String steps, String sql) {
        // context text is added inside the context object and must start with a comma, as with
        // deniedPerms or permOrgs; sql is the body of a JSON array of statements given with the
        // run.
        return "{\"context\": {\"user\": 1, \"org\": 100" + context + "}, \"data\": {" + DATA + "}, \"sql\": [" + sql + "],"
                + "\"form\": {\"id\": \"cad_costobject\", \"kind\": \"list\", \"app\": \"" + app + "\","
                + "\"plugins\": [\"kd.macc.cad.formplugin.costobject.CostObjectListPlugin\"], \"controls\": {\"billlistap\": \"BillList\"},"
                + "\"filters\": [\"org.name\", \"manuorg.name\", \"costcenter.name\"],"
                + "\"columns\": [\"billno\", \"isactfeenocal\", \"bizstatus\", \"producenum\", \"manuorg.name\"]}, \"steps\": " + steps + "}";
    }

    private static String scenario(String app, String steps) {
        return scenario("", app, steps, "");
    }

    private static final String CC500 = "[\"search\", {\"org.id\": [\"100\"], \"costcenter.id\": [\"500\"]}]";

    @Test
    void newNeedsCostCenterAndRuleAndPassesTheChoice() {
        // New needs a chosen cost center, and center 501 has no rule, so both clicks are cancelled
        // with tips. With center 500 the new bill opens with the chosen org and center and is not
        // cancelled.
        expect(scenario("aca", "[[\"click\", \"tblnew\"]]"), "tip: 成本中心不能为空。", "cancelled tblnew");
        expect(scenario("aca", "[[\"search\", {\"org.id\": [\"100\"], \"costcenter.id\": [\"501\"]}], [\"click\", \"tblnew\"]]"),
                "tip: 没有可用的成本核算对象规则。", "cancelled tblnew");
        List<String> lines = expect(scenario("aca", "[" + CC500 + ", [\"click\", \"tblnew\"], [\"op\", \"new\"]]"),
                "open cad_costobject {\"org\":\"100\",\"costcenter\":\"500\"}");
        absent(lines, "cancelled tblnew");
        // Of the two chosen centers only 500 belongs to org 100, so only it is cached.
        expect(scenario("aca", "[[\"search\", {\"org.id\": [\"100\"], \"costcenter.id\": [\"500\", \"502\"]}], [\"cache\", \"multiselectcostcenters\"]]"),
                "cache multiselectcostcenters = [500]");
    }

    @Test
    void businessCloseNeedsSelectedRows() {
        expect(scenario("sca", "[[\"click\", \"bar_bizunclose\"]]"), "tip: 请选择要执行的数据。", "cancelled bar_bizunclose");
    }

    @Test
    void createByRuleImportsNewSourceRowsAndOffersTheReport() {
        // One new object for row 9002 is collected and a progress form opens; answering Yes opens
        // the collection report for the run.
        List<String> lines = expect(scenario("aca", "[" + CC500 + ", [\"click\", \"newbyrulecover\"], [\"close\", \"importResult\"], [\"answer\", \"Yes\"]]"),
                "confirm(showReport): 1 bills collected. View the collection report?",
                "open cad_colreport {\"id\":\"900000004\"} caption 成本核算对象归集报告");
        // The new object takes config 750, rule 700 with its biztype and sotype, and number
        // CC01-M01 from its center and material.
        contains(lines, "\"collconfig\":750,\"probill\":9002,\"srcbillnumber\":\"MO-1\",\"costobjectrule\":700,\"biztype\":\"RO\",\"sotype\":\"PB\",\"bizstatus\":\"A\",\"billstatus\":\"C\",\"billno\":\"CC01-M01\"");
        startsWith(lines, "open cad_commonprogress {\"progressId\":");
        // Denying this permission id in the context blocks create by rule with an error.
        expect(scenario(", \"deniedPerms\": [\"47156aff000000ac\"]", "aca", "[[\"click\", \"newbyrulecover\"]]", ""),
                "error: 无“成本核算对象”的“新增”权限，请联系管理员。");
        expect(scenario("aca", "[[\"search\", {\"org.id\": [\"100\"], \"costcenter.id\": [\"501\"]}], [\"click\", \"newbyrulecover\"]]"),
                "tip: 没有可用的成本核算对象规则。");
    }

    @Test
    void searchUpReportAndConfig() {
        // Search up with no selection gives a tip; after object 1 is selected it opens its work
        // order. The config and report buttons open their own lists.
        expect(scenario("aca", "[[\"click\", \"uplook\"], [\"select\", [1]], [\"click\", \"uplook\"], [\"click\", \"searchconfig\"], [\"click\", \"colreport\"]]"),
                "tip: 请选择要上查的数据。", "open pom_mftorder {}", "open cad_costcollectconfig {}",
                "open bos_list {\"appnum\":\"aca\",\"org\":\"100\",\"colobj\":\"costobject\"} caption 成本核算对象归集报告 list cad_colreport");
    }

    @Test
    void recalculatesKeyColumnsOfTheSelection() {
        // Only selected object 2 gets a new key column record, 900000003, with the key shown;
        // object 1 is not saved.
        List<String> lines = expect(scenario("aca", "[[\"select\", [2]], [\"click\", \"recalkeycol\"]]"),
                "saved cad_costobject 2 {\"id\":2,\"billno\":\"CO-2\",\"org\":100,\"costcenter\":501,\"biztype\":\"SO\",\"bookdate\":\"2026-02-05\",\"keycol\":900000003}",
                "saved cad_keycol 900000003 {\"keycol\":\"0_0_0_0_0_0_0\",\"id\":900000003}", "success: 重算完成。");
        absent(lines, "saved cad_costobject 1 {\"id\":1");
        // An empty permOrgs leaves no accounting org, so recalculation stops with a tip.
        expect(scenario(", \"permOrgs\": []", "aca", "[[\"click\", \"recalkeycol\"]]", ""), "tip: 核算组织不能为空。");
    }

    /** The tables of the production org upgrade, cost object 1 of org 300, planned output bill 10 without one. */
    private static String upgradeTables() {
        // Each table gets only the columns the upgrade reads. The loops add empty tables grouped
        // by whether they carry a production org, a cost object, or both.
        String sql = "\"create table t_cad_costobject (fid bigint, fmanuorgid bigint)\", \"insert into t_cad_costobject values (1, 300)\","
                + "\"create table t_cad_plannedoutputbill (fid bigint, fcostobjectid bigint, fmanuorgid bigint)\", \"insert into t_cad_plannedoutputbill values (10, 1, 0)\"";
        for (String t : new String[]{"t_cad_factnedoutputbill", "t_sca_matusecollect", "t_sca_resourceuse"}) {
            sql += ", \"create table " + t + " (fid bigint, fmanuorgid bigint)\"";
        }
        for (String t : new String[]{"t_cad_factnedoutputentry", "t_sca_matusecollectentry", "t_sca_resourceuseentry"}) {
            sql += ", \"create table " + t + " (fid bigint, fcostobjectid bigint)\"";
        }
        for (String t : new String[]{"t_sca_matalloc", "t_sca_absorbadjust", "t_sca_finishdiffbill", "t_sca_unabsorbdiff"}) {
            sql += ", \"create table " + t + " (fid bigint, fcostobjectid bigint, fmanuorgid bigint)\"";
        }
        return sql;
    }

    @Test
    void dataUpgradesFillProductionOrgAndOutsourceFlag() {
        // The first upgrade reports sql 1 and success, and the outsource upgrade saves object 1
        // with isoutsource true and manuorg 300. A second upgrade then finds nothing left to
        // upgrade.
        expect(scenario("", "sca", "[[\"click\", \"updatedata\"], [\"click\", \"updatedataforisoutsource\"], [\"click\", \"updatedata\"]]", upgradeTables()),
                "sql 1", "success: 生产组织数据升级成功。", "tip: 没有需要升级的成本核算对象。",
                "saved cad_costobject 1 {\"id\":1,\"billno\":\"CO-1\",\"org\":100,\"costcenter\":500,\"biztype\":\"RO\",\"sotype\":\"PB\",\"bookdate\":\"2026-01-05\","
                        + "\"probill\":9001,\"isoutsource\":true,\"material\":800,\"collconfig\":750,\"manuorg\":300}");
    }

    @Test
    void aFailedUpgradeRollsBackItsSql() {
        // The extra rows put object 2 in factory 301 and give output bill 20 entries for objects 1
        // and 2, which sit in factories 300 and 301; with these rows the upgrade is expected to
        // fail.
        String sql = upgradeTables() + ", \"insert into t_cad_costobject values (2, 301)\", \"insert into t_cad_factnedoutputbill values (20, 0)\","
                + "\"insert into t_cad_factnedoutputentry values (20, 1), (20, 2)\"";
        // After the failure the sql step reads planned output bill 10, which must still hold
        // manuorg 0 because the work was rolled back.
        List<String> lines = expect(scenario("", "sca", "[[\"click\", \"updatedata\"], [\"sql\", \"select fid, fmanuorgid from t_cad_plannedoutputbill\"]]", sql),
                "sql 1", "rolled back", "sqlrow {\"fid\":10,\"fmanuorgid\":0}");
        startsWith(lines, "error: 升级失败：");
    }

    @Test
    void listFiltersAndLayoutFollowTheApp() {
        // In sca the status column gets two options, and the filter keeps to org 100's centers 500
        // and 501 with biztype RO or SO. Center 502 of org 200 is ignored, so the cached center is
        // empty.
        expect(scenario("sca", "[[\"search\", {\"org.id\": [\"100\"], \"costcenter.id\": [\"502\"]}], [\"cache\", \"costcenter\"]]"),
                "column bizstatus [A 未结算, B 已结算] default null", "columns [billno, bizstatus, producenum]",
                "filter org.id = '100'; biztype in ('RO','SO'); costcenter in (500,501)", "order bookdate desc,billno desc",
                "visible tblnew,importdata,importdetails = false", "cache costcenter = ");
        // eca hides search up and shows only the number column.
        expect(scenario("eca", "[]"), "visible uplook = false", "columns [billno]");
        // aca hides the upgrade button and caches all of org 100's centers as strings.
        expect(scenario("aca", "[[\"cache\", \"costcenterset\"]]"), "visible updatedata = false",
                "columns [billno, producenum]", "cache costcenterset = [\"500\",\"501\"]");
    }
}
