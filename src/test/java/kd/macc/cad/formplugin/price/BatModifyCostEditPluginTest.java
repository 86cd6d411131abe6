/*
 * Drives the batch cost-price form through scripted steps and checks its printed output. It covers
 * header defaults and lookups, the query that loads saved price bills into a tree grid, and
 * editing material rows and their subelement rows. It also covers save, clear, import, export,
 * cost update and the update report. Material rows have pid 0, and each subelement row points to
 * its material row. A material row's prices are the sums of its children's prices.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.contains;
import static host.Scenario.expect;
import static host.Scenario.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

class BatModifyCostEditPluginTest {
    /**
     * Field descriptor for a basedata field on the named base table, filled in by ref.
     */
    private static final String REF = "{'type': 'basedata', 'base': '%s'}";

    private static String ref(String base) {
        return String.format(REF, base);
    }

    /** Org 100 (multi-factory when asked) with storage orgs 300 and 301; cost account 10 maps factory 300 to the actual cost type 8, whose source is 7. */
    private static String scenario(String context, boolean multiFactory, String data, String steps) {
        // context goes inside the context object and must start with a comma. data goes just
        // before the closing bracket of the cad_batmodifyprice table, so it can add bills or close
        // that table and open another, which the last bracket then closes. Every single quote
        // becomes a double quote, so no text may hold an apostrophe.
        return ("{'context': {'user': 1, 'org': 100" + context + "},"
                + "'meta': {'cad_batmodifypricerpt': {'fields': {'org': " + ref("bos_org") + ", 'storageorg': {'type': 'mulbasedata', 'base': 'bos_org'},"
                + "'costaccount': " + ref("cal_bd_costaccount") + ", 'currency': " + ref("bd_currency") + "},"
                + "'entries': {'treeentryentity': {'fields': {'pid': 'long', 'material': " + ref("bd_material") + ", 'configuredcode': " + ref("bd_configuredcode")
                + ", 'tracknumber': " + ref("bd_tracknumber") + ", 'keycolid': " + ref("cad_keycol") + ", 'entrystorageorg': " + ref("bos_org")
                + ", 'costtype': " + ref("cad_costtype") + ", 'element': " + ref("cad_element") + ", 'subelement': " + ref("cad_subelement")
                + ", 'oldprice': 'decimal', 'price': 'decimal'}}}},"
                + "'cad_batmodifyprice': {'fields': {'isupdate': {'type': 'text', 'default': '0'}, 'org': " + ref("bos_org") + ", 'storageorg': " + ref("bos_org")
                + ", 'costtype': " + ref("cad_costtype") + ", 'costaccount': " + ref("cal_bd_costaccount") + ", 'material': " + ref("bd_material")
                + ", 'keycolid': " + ref("cad_keycol") + "}, 'entries': {'entryentity': {'table': 'T_CAD_BATMODIFYPRICEENTRY', 'fields': {'element': " + ref("cad_element")
                + ", 'subelement': " + ref("cad_subelement") + "}}}}},"
                + "'data': {'bos_org': [{'id': 100, 'number': 'A01', 'name': 'Org A', 'functions': ['10']},"
                + "{'id': 300, 'number': 'F01', 'name': 'Factory 1', 'functions': ['05']}, {'id': 301, 'number': 'F02', 'name': 'Factory 2', 'functions': ['05']}],"
                + "'bos_orgrelation': [{'id': 1, 'fromorg': 100, 'fromfunction': '10', 'toorg': 300, 'tofunction': '05'},"
                + "{'id': 2, 'fromorg': 100, 'fromfunction': '10', 'toorg': 301, 'tofunction': '05'}],"
                + "'cal_bd_costaccount': [{'id': 10, 'number': 'CA1', 'calorg': {'id': 100}, 'enable': true, 'ismainaccount': true, 'currency': {'id': 1},"
                + "'enablemulfactory': " + multiFactory + "}],"
                + "'cal_sysctrlentity': [{'id': 1, 'entry': [{'id': 1, 'costaccount': {'id': 10}, 'isenabled': true, 'isendinit': true}]}],"
                + "'cal_bd_costtypeorg': [{'id': 1, 'calorg': {'id': 100}, 'costaccount': {'id': 10}, 'storageorgunit': {'id': " + (multiFactory ? 300 : 0) + "},"
                + "'costtype': {'id': 8}, 'bizstatus': '1', 'effectdate': '2020-01-01', 'invaliddate': '2999-12-31'}],"
                + "'cad_costtype': [{'id': 7, 'name': 'Std', 'type': '1'}, {'id': 8, 'name': 'Acc', 'type': '0',"
                + "'costtypeentry': [{'id': 1, 'costtype': {'id': 7}, 'costtypeattr': '1'}]}],"
                + "'bd_material': [{'id': 31, 'number': 'M31', 'name': 'Mat31'}, {'id': 32, 'number': 'M32', 'name': 'Mat32'}],"
                + "'cad_keycol': [{'id': 950, 'keycol': '31_0_0_0_0_0_0', 'material': 31}],"
                + "'cad_element': [{'id': 11, 'number': 'E11'}, {'id': 12, 'number': 'E12'}], 'cad_subelement': [{'id': 21, 'number': 'S21'}, {'id': 22, 'number': 'S22'}],"
                + "'cad_elementdetail': [{'id': 1, 'element': {'id': 11}, 'subelement': {'id': 21}}, {'id': 2, 'element': {'id': 12}, 'subelement': {'id': 22}}],"
                + "'cad_matdefsubele': [{'id': 1, 'org': {'id': 100}, 'material': {'id': 31}, 'element': {'id': 11}, 'subelement': {'id': 21}}],"
                + "'cad_matcostinfo': [{'id': 1, 'costtype': {'id': 8}, 'keycolid': 950, 'material': {'id': 31}, 'effectdate': '2020-01-01', 'expdate': '2999-12-31',"
                + "'entryentity': [{'id': 1, 'subelement': {'id': 21}, 'standardcost': 100}, {'id': 2, 'subelement': {'id': 22}, 'standardcost': 10}]}],"
                + "'cad_batmodifyprice': [{'id': 1, 'org': {'id': 100}, 'costaccount': {'id': 10}, 'isupdate': '0', 'source': 'A', 'material': {'id': 31},"
                + "'keycolid': {'id': 950}" + (multiFactory ? ", 'storageorg': {'id': 300}" : "")
                + ", 'entryentity': [{'id': 11, 'element': {'id': 11}, 'subelement': {'id': 21}, 'price': 120}]}" + data + "]},"
                + "'form': {'id': 'cad_batmodifypricerpt', 'kind': 'form', 'app': 'sca', 'plugins': ['kd.macc.cad.formplugin.price.BatModifyCostEditPlugin'],"
                + "'entryops': {'newentry': 'treeentryentity', 'insertentry': 'treeentryentity', 'deleteentry': 'treeentryentity'},"
                + "'controls': {'treeentryentity': 'TreeEntryGrid', 'org': 'BasedataEdit', 'storageorg': 'MulBasedataEdit', 'entrystorageorg': 'BasedataEdit',"
                + "'costaccount': 'BasedataEdit', 'element': 'BasedataEdit', 'subelement': 'BasedataEdit', 'configuredcode': 'BasedataEdit',"
                + "'tracknumber': 'BasedataEdit', 'costtype': 'BasedataEdit'}}, 'steps': " + steps + "}").replace('\'', '"');
    }

    /**
     * Expected tree for bill 1: a material 31 row with cost type 7 and one child for subelement
     * 21. The arguments are the parent id, an optional fragment, the child id and the parent id
     * again. Old price 100 is subelement 21's standard cost, and 120 is bill 1's price.
     */
    private static final String PARENT = "{\"seq\":1,\"id\":%d,\"pid\":0,\"material\":31,\"keycolid\":950,%s\"costtype\":7,\"oldprice\":\"100\",\"price\":\"120\"},"
            + "{\"id\":%d,\"pid\":%d,\"element\":11,\"subelement\":21,\"oldprice\":\"100\",\"price\":\"120\"}";

    @Test
    void headerDefaultsAndLookups() {
        // Multi-factory run: the storage-org field shows, and bill 1 loads as rows 900000007 and
        // 900000008. Lookups keep to org 100, factories 300 and 301, account 10, cost type 7, and
        // entry storage org 300 once chosen. The subelement lookup on child row 1 leaves out 21,
        // which is already used.
        expect(scenario("", true, "", "[['print'], ['f7', 'org'], ['f7', 'storageorg'], ['f7', 'costaccount'], ['f7', 'costtype'], ['set', 'storageorg', [300]],"
                        + "['f7', 'entrystorageorg'], ['f7', 'subelement', null, 1]]"),
                "visible storageorg = true", "data {\"org\":100,\"storageorg\":[],\"costaccount\":10,\"treeentryentity\":["
                        + String.format(PARENT, 900000007, "\"entrystorageorg\":300,", 900000008, 900000007) + "],\"currency\":1}",
                "f7 org filter id in (100)", "f7 storageorg filter id in (300,301)", "f7 costaccount filter id in (10)", "f7 costtype filter id in (7)",
                "f7 entrystorageorg filter id in (300)", "f7 subelement filter id not in (21)", "visible entrystorageorg = false");
        // With permOrgs empty, the cost-type lookup is cancelled with the tip to choose an
        // accounting org.
        expect(scenario(", 'permOrgs': []", false, "", "[['f7', 'costtype']]"), "tip: 请选择核算组织。", "cancelled f7 costtype");
    }

    @Test
    void queryLoadsTheRowsAndNeedsTheHeader() {
        // Query shows the flex panel and toolbar and reloads bill 1, with no entry storage org in
        // single-factory mode.
        expect(scenario("", false, "", "[['query'], ['print']]"), "visible flexpanelap,toolbarap = true",
                "data {\"org\":100,\"storageorg\":[],\"costaccount\":10,\"treeentryentity\":[" + String.format(PARENT, 900000009, "", 900000010, 900000009)
                        + "],\"currency\":1}");
        // With no permitted org, the query is refused with the tip that the accounting org is
        // required.
        expect(scenario(", 'permOrgs': []", false, "", "[['query']]"), "tip: “核算组织”不能为空。", "query refused");
    }

    @Test
    void aNewSubelementRowOfASingleFactoryOrgGetsItsOldPrice() {
        // Inserting a child under row 0 with subelement 22 fills element 12 and old price 10. The
        // parent's old price rises from 100 to 110.
        has(expect(scenario("", false, "", "[['query'], ['rowclick', 'treeentryentity', 0], ['op', 'insertentry'], ['set', 'subelement', 22, 2], ['print']]")),
                "data ", "\"costtype\":7,\"oldprice\":\"110\"", "\"subelement\":22,\"element\":12,\"oldprice\":\"10\"}");
    }

    @Test
    void treeRowsFollowMaterialSubelementAndPrices() {
        // Row 1 is a child, so insertentry there is refused and newentry is suggested. A new row 2
        // with material 31 gets two children, and its own price fields are disabled. Deleting row
        // 2 removes it together with its children.
        List<String> lines = expect(scenario("", true, "", "[['set', 'storageorg', [300]], ['rowclick', 'treeentryentity', 1], ['op', 'insertentry'],"
                        + "['rowclick', 'treeentryentity', 0], ['op', 'newentry'], ['set', 'material', 31, 2], ['set', 'price', 50, 3], ['set', 'price', 7, 4],"
                        + "['rowclick', 'treeentryentity', 2], ['op', 'deleteentry'], ['print']]"),
                "enable advconbardelrow = false", "tip: 选中行已经为成本子要素行，请选择“增行”。", "cancelled insertentry",
                "enable element,subelement,price,oldprice[2] = false", "deleted rows treeentryentity [2]");
        // the new parent and its two children are gone: only the first parent and its child stay
        String last = lines.get(lines.size() - 1);
        // Splitting on the pid key yields one piece more than there are rows, so 3 pieces means
        // two rows.
        assertTrue(last.startsWith("data ") && last.split("\"pid\":").length == 3, last);
        // Without the delete, new parent 900000011 sums its children: price 50 + 7 = 57 and old
        // price 10 + 100 = 110.
        expect(scenario("", true, "", "[['set', 'storageorg', [300]], ['rowclick', 'treeentryentity', 0], ['op', 'newentry'], ['set', 'material', 31, 2],"
                        + "['set', 'price', 50, 3], ['set', 'price', 7, 4], ['print']]"),
                "data {\"org\":100,\"storageorg\":[{\"seq\":1,\"fbasedataid\":300}],\"costaccount\":10,\"treeentryentity\":["
                        + String.format(PARENT, 900000009, "\"entrystorageorg\":300,", 900000010, 900000009).replaceFirst("\"price\":\"120\"}$", "\"price\":\"120\",\"seq\":2}")
                        + ",{\"seq\":3,\"id\":900000011,\"pid\":0,\"entrystorageorg\":300,\"costtype\":7,\"material\":31,\"oldprice\":\"110\",\"price\":\"57\"},"
                        + "{\"id\":900000012,\"pid\":900000011,\"subelement\":22,\"element\":12,\"oldprice\":\"10\",\"price\":\"50\"},"
                        + "{\"id\":900000013,\"pid\":900000011,\"subelement\":21,\"element\":11,\"oldprice\":\"100\",\"price\":\"7\"}],\"currency\":1}");
    }

    @Test
    void saveReplacesTheBillsOfTheHeader() {
        // Material 32 has no cost info and no children, so the first save fails. With subelement
        // 21 at price 30, the save deletes bill 1 and saves a bill for 32 with a new key column,
        // old price 0 and amount 30.
        expect(scenario("", true, "", "[['set', 'storageorg', [300]], ['rowclick', 'treeentryentity', 0], ['op', 'newentry'], ['set', 'material', 32, 2],"
                        + "['op', 'save'], ['rowclick', 'treeentryentity', 2], ['op', 'insertentry'], ['set', 'subelement', 21, 3], ['set', 'price', 30, 3], ['op', 'save']]"),
                "tip: 保存失败，存在物料没有成本子要素信息，请补充成本子要素。", "deleted cad_batmodifyprice [1]",
                "saved cad_batmodifyprice 900000016 {\"isupdate\":\"0\",\"org\":100,\"storageorg\":300,\"costtype\":7,\"costaccount\":10,\"currency\":1,"
                        + "\"material\":32,\"configuredcode\":0,\"tracknumber\":0,\"keycol\":\"32_0_0_0_0_0_0\",\"keycolid\":900000012,\"datasrc\":\"manual\","
                        + "\"source\":\"A\",\"pricerule\":2001,\"entryentity\":[{\"seq\":1,\"element\":11,\"subelement\":21,\"oldprice\":\"0\",\"price\":\"30\","
                        + "\"id\":900000017}],\"amount\":\"30\",\"id\":900000016}", "success: 保存成功。");
        // A second material 31 row under the same storage org and cost type is a duplicate, so the
        // save is cancelled.
        expect(scenario("", true, "", "[['set', 'storageorg', [300]], ['rowclick', 'treeentryentity', 0], ['op', 'newentry'], ['set', 'material', 31, 2], ['op', 'save']]"),
                "message: 库存组织[Factory 1]+成本类型[Std]+物料[Mat31]重复，请删除重复数据后再操作。", "cancelled save");
    }

    @Test
    void clearDeletesTheBillsAndTheRows() {
        // Clear deletes bill 1 and empties the grid. deleteentry then runs on the empty grid.
        expect(scenario("", false, "", "[['op', 'clear'], ['print'], ['op', 'deleteentry']]"), "deleted cad_batmodifyprice [1]",
                "data {\"org\":100,\"storageorg\":[],\"costaccount\":10,\"treeentryentity\":[],\"currency\":1}");
    }

    @Test
    void importNormalisesTheImportedBillsAndExportWritesTheGrid() throws Exception {
        // Adds bill 2 for material 32, with one priced subelement row and one row holding only a
        // price. It then closes the bill table and opens an import template table with two fields.
        String imported = ", {'id': 2, 'org': {'id': 100}, 'costaccount': {'id': 10}, 'isupdate': '0', 'source': 'A', 'material': {'id': 32},"
                + "'entryentity': [{'id': 76, 'subelement': {'id': 22}, 'price': 5}, {'id': 77, 'price': 3}]}],"
                + "'bos_importtemplate': [{'id': 1623811133456850944, 'name': 'BatTpl', 'fields': ['material.number', 'entryentity.price'], 'captions': ['M', 'P']}";
        // The replace adds a create-table statement for the entry table ahead of the form.
        // importdata opens the import start form for cad_batmodifyprice.
        List<String> lines = expect(scenario("", true, imported, "[['set', 'storageorg', [300]], ['op', 'importdata'], ['close', 'batmodifyprice_import'],"
                        + "['print'], ['op', 'exportlist']]").replace("\"form\":", "\"sql\": [\"create table T_CAD_BATMODIFYPRICEENTRY (FENTRYID bigint)\"], \"form\":"),
                "open bos_importstart {\"ServiceAppId\":\"sca\",\"CheckRightAppId\":\"sca\",\"BillFormId\":\"cad_batmodifyprice\",\"OperateKey\":\"importdata\","
                        + "\"RealPermissionEntityId\":\"cad_batmodifyprice\",\"OperateName\":\"引入数据\"}", "sql 1");
        // The imported row reaches the grid with old price 0, since material 32 has no cost info.
        contains(lines, "\"oldprice\":\"0\",\"price\":\"5\"}");
        // Bill 2 is saved with element 12 and the header's currency, storage org 300, cost type 7
        // and key column. Its amount is 5, so the price-3 row with no subelement is not summed.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("saved cad_batmodifyprice 2 {") && l.contains("{\"id\":76,\"subelement\":22,\"price\":5,\"element\":12}")
                && l.contains("\"currency\":1,\"storageorg\":300,\"costtype\":7,\"keycol\":\"32_0_0_0_0_0_0\"") && l.endsWith("\"amount\":\"5\"}")), String.join("\n", lines));
        // The file name joins the prefix, the template name, and today's month and day numbers
        // without padding.
        String file = "预置_BatTpl_" + LocalDate.now().getMonthValue() + LocalDate.now().getDayOfMonth() + ".xlsx";
        // With no matching line, the fallback leaves an empty path after its 9 characters, so
        // opening the workbook fails.
        String download = lines.stream().filter(l -> l.startsWith("download ") && l.endsWith(file)).findFirst().orElse("download ");
        try (Workbook wb = WorkbookFactory.create(new File(download.substring(9)))) {
            StringBuilder rows = new StringBuilder();
            // A cell of column 1 ends a row with a semicolon, and other cells end with a bar.
            // Cells that do not exist add nothing.
            wb.getSheetAt(0).forEach(r -> r.forEach(c -> rows.append(c).append(c.getColumnIndex() == 1 ? ";" : "|")));
            // Keys, then captions, then M31 with price 120, then its child with only a price, then
            // M32.
            assertTrue(rows.toString().startsWith("material.number|entryentity.price;M|P;M31|120;120;M32|"), rows.toString());
        }
    }

    @Test
    void updateRunsDirectlyOrThroughThePeriodDialog() {
        // Direct update saves an update bill from cost type 7 to 8 with status Y and one entry for
        // material 31.
        expect(scenario("", true, "", "[['set', 'storageorg', [300]], ['op', 'directupdate']]"),
                "saved cad_costupdatenew 900000015 {\"srccosttype\":7,\"targetcosttype\":8,\"period\":0,\"updatestatus\":\"Y\",\"entryentity\":[{\"seq\":1,"
                        + "\"material\":31,\"keycolid\":950,\"batmodifyprice\":900000011,\"id\":900000016}],\"billno\":\"UPD-7-8\",\"id\":900000015}",
                "success: 更新成功。");
        // With updatebyperiod on, the wizard first opens the period dialog, and returning period
        // 202603 opens the update bill.
        expect(scenario("", true, "", "[['set', 'storageorg', [300]], ['op', 'updatewizard'],"
                        + "['returnmap', 'batmodifyprice_period', {'periodid': 202603, 'operatekey': 'updatewizard'}]]")
                        .replace("\"ismainaccount\": true", "\"ismainaccount\": true, \"updatebyperiod\": true"),
                "open cad_batmodifyperiod {\"operatekey\":\"updatewizard\",\"org\":100,\"costaccount\":10}", "open cad_costupdatenew {\"pkid\":900000013}");
        // The fragment closes the bill table and adds a mutex row where user 2 holds group update
        // on cost type 8, so the update fails with an error naming Acc.
        expect(scenario("", true, "], 'cad_calcmutex': [{'id': 1, 'group': 'update', 'dataid': 8, 'user': 2}", "[['set', 'storageorg', [300]], ['op', 'directupdate']]"),
                "error: “Acc”正在执行“update”，请稍后再试。");
        // With the permission in deniedPerms refused, direct update stops with the no-permission
        // tip.
        expect(scenario(", 'deniedPerms': ['4730fc9f000004ae']", true, "", "[['op', 'directupdate']]"), "tip: 无该功能操作权限，请联系管理员。");
        // Unfinished update bill UP-9, from 7 to 8 and holding material 31, blocks the update with
        // a message naming it.
        expect(scenario("", true, "], 'cad_costupdatenew': [{'id': 5, 'billno': 'UP-9', 'srccosttype': {'id': 7}, 'targetcosttype': {'id': 8},"
                        + "'updatestatus': 'N', 'entryentity': [{'id': 1, 'material': {'id': 31}}]}", "[['set', 'storageorg', [300]], ['op', 'directupdate']]"),
                "message: 本次更新中存在未完成的更新申请单：UP-9，请删除后再进行此操作。");
    }

    @Test
    void updateReportListsTheTargetCostTypes() {
        // The report opens the task record list for user 1 and target cost type 8.
        expect(scenario("", true, "", "[['op', 'updatereport']]"),
                "open bos_list {\"source\":\"update\",\"userid\":1,\"targetcosttypeids\":[8]} caption 更新报告 list cad_calctaskrecord");
    }
}
