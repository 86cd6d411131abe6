/*
 * Drives the collection-config edit plugin through one large scenario template and checks field
 * maps, rule rows, pickers, filters, locks, value modes, assist items, status operations and
 * saving. BASE has three slots that formatted fills in order: the form's app, a form fragment and
 * the step list. The fragment either opens stored config 500 or passes new-config parameters. run
 * fills the slots and hands any expected lines to expect, and fresh builds the new-config
 * fragment. Tests that need changed seed data format BASE themselves and apply string replaces
 * before calling expect.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;
import static host.Scenario.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The collection config form with its base class: a fee config, a cost-object config, a material-use config, a stored voucher config. */
class CostCollectConfigEditPluginTest {
    /**
     * Meta gives each bill's fields a type and caption, with a must flag where a field is
     * required. The data seeds account 10 for org 100 on accounting system 77, and dimension 1001
     * with rule codes only. It also seeds dimension 1009 with extension field zz_color, and a
     * preset mapping from im_mdc_mftproorder to aca_matusecollect with its own filter. Two account
     * books, one account view, a customer-valued assist type and two cost drivers follow. Stored
     * config 500 reads gl_voucher and holds assist values 7 and 8.
     */
    private static final String BASE = """
        {"context": {"user": 1, "org": 100},
         "meta": {"cad_costcollectconfig": {"entries": {
             "fieldmapentity": {"fields": {"costfieldname": "text", "costfield": "text", "sourcefieldname": "text", "sourcefield": "text", "formuladesc": "text",
               "formula": "text", "sourcedata": "text", "selectvalue": {"type": "combo", "default": "0"}, "sourcetype": "text"}},
             "costruleinfoentity": {"fields": {"costobjname": "text", "costobjfield": "text", "srcbillname": "text", "srcbillfield": "text", "parsefield": "boolean"}}}},
           "cad_mfgfeebill": {"name": "Fee bill", "fields": {"costcenter": {"type": "basedata", "base": "bos_costcenter", "name": "Cost center", "must": true},
             "expenseitem": {"type": "basedata", "base": "er_expenseitemedit", "name": "Expense item", "must": true},
             "totalamount": {"type": "decimal", "name": "Amount"}, "bookdate": {"type": "date", "name": "Book date", "must": true}}},
           "ap_finapbill": {"name": "Payable", "fields": {"creator": "user", "costcenter": {"type": "basedata", "base": "bos_costcenter", "name": "Dept CC"},
             "usecc": {"type": "basedata", "base": "bos_costcenter", "name": "Use CC"}, "bizdate": {"type": "date", "name": "Biz date"},
             "amount": {"type": "decimal", "name": "Amount"}}},
           "gl_voucher": {"name": "Voucher", "fields": {"billno": "text"}},
           "cad_costobject": {"name": "Cost object", "fields": {"costcenter": {"type": "basedata", "base": "bos_costcenter", "name": "Cost center"},
             "material": {"type": "basedata", "base": "bd_material", "name": "Product"}, "srcbillnumber": {"name": "Source bill no"}}},
           "aca_matusecollect": {"name": "Material use", "fields": {"costcenter": {"type": "basedata", "base": "bos_costcenter", "name": "Cost center", "must": true},
             "material": {"type": "basedata", "base": "bd_material", "name": "Material", "must": true}, "qty": {"type": "decimal", "name": "Qty"}}},
           "im_mdc_mftproorder": {"name": "Issue", "fields": {"billno": {"name": "Bill no"}, "material": {"type": "basedata", "base": "bd_material", "name": "Material"}},
             "entries": {"billentry": {"name": "Rows", "fields": {"manuentryid": {"type": "long", "name": "Order row"},
               "product": {"type": "basedata", "base": "bd_material", "name": "Product"}}}}}},
         "data": {"bos_entityobject": [{"id": "cad_mfgfeebill", "number": "cad_mfgfeebill", "name": "Fee bill"}, {"id": "ap_finapbill", "number": "ap_finapbill"},
             {"id": "gl_voucher", "number": "gl_voucher"}, {"id": "cad_costobject", "number": "cad_costobject"},
             {"id": "aca_matusecollect", "number": "aca_matusecollect", "name": "Material use"}, {"id": "im_mdc_mftproorder", "number": "im_mdc_mftproorder"},
             {"id": 3, "number": "bd_customer", "name": "Customer"}],
           "cal_bd_costaccount": [{"id": 10, "calorg": {"id": 100}, "enable": true, "calsystem": {"id": 77}}],
           "cal_sysctrlentity": [{"id": 1, "entry": [{"costaccount": {"id": 10}, "isenabled": true}]}],
           "sca_startstdcost": [{"id": 1, "org": {"id": 100}, "appnum": "sca", "entryentity": [{"costaccount": {"id": 10}, "isenabled": true}]}],
           "cad_costconfigplan": [{"id": 40, "configinfoentity": []}],
           "cad_costcalcdimension": [{"id": 1001, "calcrule": ",YDDH,YDHH,CP,"}, {"id": 1009, "calcrule": ",CP,", "entryentity": [{"field": "zz_color", "fieldname": "Color"}]}],
           "cad_collconfigpreset": [{"id": 1, "costbill": "aca_matusecollect", "sourcebill": "im_mdc_mftproorder", "calmethod": "RO",
             "fieldentry": [{"costfield": "material", "costfieldname": "Material", "sourcefield": "billentry.product", "sourcefieldname": "Rows.Product"}],
             "ruleentry": [{"costobjfield": "srcbillnumber", "srcbillfield": "billno", "srcbillname": "Bill no"}],
             "filter": "{'filterRow':[{'fieldName':'billno','compareType':'105','logic':'0','value':[{'value':'X'}]}]}"}],
           "gl_accountbook": [{"id": 81, "accountingsys": {"id": 77}, "accounttable": {"id": 91}, "b_entry": [{"b_relatebook": [{"fbasedataid": {"id": 10}}]}]},
             {"id": 82, "accountingsys": {"id": 77}, "accounttable": {"id": 92}, "b_entry": [{"b_relatebook": [{"fbasedataid": {"id": 11}}]}]}],
           "bd_accountview": [{"id": 61, "status": "C", "startdate": "2020-01-01", "enddate": "2999-01-01", "accounttable": {"id": 91}}],
           "bd_asstacttype": [{"id": 1, "flexfield": "f1", "valuetype": "1", "valuesource": {"id": 3}}],
           "bd_customer": [{"id": 7, "name": "Cust A"}, {"id": 8, "name": "Cust B"}],
           "cad_costdriver": [{"id": 31, "enable": "1", "issys": false, "isrelatedwork": true, "islinkresource": false, "iscomplexcd": false, "appnum": "sca",
               "allocclass": "COSTCENTER", "createorg": {"id": 100}, "workactivity": {"id": 95}},
             {"id": 32, "enable": "1", "issys": false, "isrelatedwork": false, "islinkresource": false, "iscomplexcd": false, "appnum": "sca", "allocclass": "MATERIALGROUP"}],
           "cad_costcollectconfig": [{"id": 500, "number": "CFG5", "org": {"id": 100}, "costaccount": {"id": 10}, "costbill": {"id": "cad_mfgfeebill"},
             "sourcebill": {"id": "gl_voucher"}, "calmethod": "RO", "preset": false, "matchcostobj": false, "autogenerateobj": false, "usestatus": "1",
             "assgrp": "{'f1':['7','8']}", "assgrpcondition": "{'f1':'='}", "accountbook": {"id": 81}, "accountviews": [{"fbasedataid": {"id": 61}}],
             "filter_tag": "{'filterRow':[{'fieldName':'billno','compareType':'105','logic':'0','value':[{'value':'V1'}]}]}",
             "fieldmapentity": [{"id": 501, "seq": 1, "selectvalue": "0", "costfield": "costcenter", "costfieldname": "成本中心"}]}],
           "cad_mfgfeebill": [{"id": 1, "collconfig": {"id": 500}}]},
         "form": {"id": "cad_costcollectconfig", "app": "%s", %s "plugins": ["kd.macc.cad.formplugin.basedata.CostCollectConfigEditPlugin"],
           "refs": {"org": "bos_org", "costaccount": "cal_bd_costaccount", "costbill": "bos_entityobject", "sourcebill": "bos_entityobject",
             "costcalcdimension": "cad_costcalcdimension", "accountbook": "gl_accountbook", "accountviews": "bd_accountview"},
           "controls": {"costaccount": "BasedataEdit", "costbill": "BasedataEdit", "costcalcdimension": "BasedataEdit", "sourcedata": "BasedataEdit",
             "costdriver": "BasedataEdit", "workactivity": "BasedataEdit", "accountbook": "BasedataEdit", "accountviews": "BasedataEdit",
             "materialgroupstd": "BasedataEdit", "calmethod": "ComboEdit", "srcdatatype": "ComboEdit", "expenseitemamt": "MulComboEdit",
             "sourcetype": "ItemClassTypeEdit", "filtergrid": "FilterGrid", "fieldmapentity": "EntryGrid", "costruleinfoentity": "EntryGrid"},
           "entryops": {"mapdeleteentry": "fieldmapentity", "ruledeleteentry": "costruleinfoentity"}},
         "steps": %s}
        """;

    /**
     * The first slot takes extra initial values, which must begin with a comma, and the second
     * takes a parameter object; fresh accepts them in the opposite order and swaps them into
     * place.
     */
    private static final String NEW = "\"values\": {\"preset\": false, \"matchcostobj\": false, \"autogenerateobj\": false%s}, \"params\": %s,";
    /**
     * A new fee config on cost bill cad_mfgfeebill with method RO and account 10, tied to config
     * plan 40, which receives the config on save.
     */
    private static final String FEE = "{\"orgId\": 100, \"costAccountId\": 10, \"costBillId\": \"cad_mfgfeebill\", \"calMethod\": \"RO\","
            + " \"type\": \"ADDNEW\", \"configPlanId\": 40}";
    /**
     * A new cost-object config with custom method CU and dimension 1009, so zz_color joins its
     * cost fields.
     */
    private static final String OBJ = "{\"orgId\": 100, \"costBillId\": \"cad_costobject\", \"calMethod\": \"CU\", \"dimensionId\": 1009,"
            + " \"type\": \"ADDNEW\"}";
    /**
     * A new material-use config on dimension 1001, whose calcrule codes produce the rule rows.
     */
    private static final String MAT = "{\"orgId\": 100, \"costBillId\": \"aca_matusecollect\", \"calMethod\": \"RO\", \"dimensionId\": 1001,"
            + " \"type\": \"ADDNEW\"}";
    /**
     * Opens stored config 500 for editing from a config plan at index 2, with usestatus 1, which
     * the disable operation later turns into 0.
     */
    private static final String EDIT = "\"pk\": 500, \"params\": {\"type\": \"EDIT\", \"preset\": false, \"usestatus\": 1,"
            + " \"parentview\": \"costconfigbill\", \"indexinconfigplan\": 2}, \"intParams\": [\"usestatus\", \"indexinconfigplan\"],";

    /**
     * Fills BASE in slot order (app, form, steps) and returns the output lines, so callers can run
     * further has checks.
     */
    private static List<String> run(String app, String form, String steps, String... lines) {
        return expect(BASE.formatted(app, form, steps), lines);
    }

    private static String fresh(String params, String values) {
        return NEW.formatted(values, params);
    }

    @Test
    void sourceChangeRebuildsTheFieldMap() {
        // Changing the source bill rebuilds the map from the fee bill's four fields in meta order.
        // The captions are built-in texts rather than the meta captions, and every selectvalue is
        // the default 0.
        has(run("sca", fresh(FEE, ""), "[[\"set\", \"sourcebill\", \"ap_finapbill\"], [\"print\"]]"), "data ",
                "{\"seq\":1,\"selectvalue\":\"0\",\"costfieldname\":\"成本中心\",\"costfield\":\"costcenter\"},"
                        + "{\"seq\":2,\"selectvalue\":\"0\",\"costfieldname\":\"费用项目\",\"costfield\":\"expenseitem\"},"
                        + "{\"seq\":3,\"selectvalue\":\"0\",\"costfieldname\":\"费用金额\",\"costfield\":\"totalamount\"},"
                        + "{\"seq\":4,\"selectvalue\":\"0\",\"costfieldname\":\"记账日期\",\"costfield\":\"bookdate\"}]");
        // For a source and cost bill pair covered by the preset, the map comes from the preset's
        // field entry, so material maps to billentry.product.
        has(run("aca", fresh(MAT, ""), "[[\"set\", \"sourcebill\", \"im_mdc_mftproorder\"], [\"print\"]]"), "data ",
                "\"fieldmapentity\":[{\"seq\":1,\"selectvalue\":\"0\",\"costfieldname\":\"Material\",\"costfield\":\"material\","
                        + "\"sourcefieldname\":\"Rows.Product\",\"sourcefield\":\"billentry.product\"}]");
    }

    @Test
    void presetCostFieldsTakeTheCaptionOfTheUsersLanguage() {
        // The replace puts a second preset for aca_matusecollect ahead of the first one, giving
        // qty a Chinese caption.
        String json = BASE.formatted("aca", fresh(MAT, ""), "[[\"set\", \"sourcebill\", \"ap_finapbill\"], [\"print\"]]").replace("\"cad_collconfigpreset\": [",
                "\"cad_collconfigpreset\": [{\"id\": 2, \"costbill\": \"aca_matusecollect\", \"fieldentry\": [{\"costfield\": \"qty\", \"costfieldname\": \"数量\"}]},");
        // Under the default language the preset's caption is kept.
        has(expect(json), "data ", "\"costfieldname\":\"数量\",\"costfield\":\"qty\"");
        // Adding lang en_US to the context switches qty to its meta caption Qty.
        has(expect(json.replace("\"org\": 100}", "\"org\": 100, \"lang\": \"en_US\"}")), "data ", "\"costfieldname\":\"Qty\",\"costfield\":\"qty\"");
    }

    @Test
    void newConfigStartsWithTheFieldsOfItsCostBill() {
        // A new fee config lists the bill's meta fields with their meta captions. It also adds
        // manuorg with a built-in caption, although the fee bill's meta has no such field.
        has(run("sca", fresh(FEE, ""), "[[\"print\"]]"), "data ", "\"costfieldname\":\"Cost center\",\"costfield\":\"costcenter\"",
                "\"costfieldname\":\"Expense item\"", "\"costfieldname\":\"Book date\"", "\"costfield\":\"manuorg\",\"costfieldname\":\"生产组织\"");
        // A cost-object config also includes bookdate, material, bomversion and auxpty, plus
        // dimension 1009's extension field zz_color with its dimension caption.
        has(run("sca", fresh(OBJ, ""), "[[\"print\"]]"), "data ", "\"costfield\":\"costcenter\"", "\"costfield\":\"bookdate\"",
                "\"costfield\":\"material\"", "\"costfield\":\"bomversion\"", "\"costfield\":\"auxpty\"",
                "\"costfield\":\"zz_color\",\"costfieldname\":\"Color\"");
    }

    @Test
    void ruleRowsFollowTheDimension() {
        // The first print shows the rule rows built from dimension 1001. After the preset's source
        // bill is chosen, a second print shows them merged with the preset rule entry.
        List<String> lines = run("aca", fresh(MAT, ""), "[[\"print\"], [\"set\", \"sourcebill\", \"im_mdc_mftproorder\"], [\"print\"]]");
        // The three rule codes of dimension 1001 produce these five rows, numbered in order, each
        // with parsefield true.
        has(lines, "data ", "\"costruleinfoentity\":[{\"seq\":1,\"costobjname\":\"源单单号\",\"costobjfield\":\"srcbillnumber\",\"parsefield\":true},"
                + "{\"seq\":2,\"costobjname\":\"源单分录ID\",\"costobjfield\":\"probill\",\"parsefield\":true},"
                + "{\"seq\":3,\"costobjname\":\"产品编码\",\"costobjfield\":\"material\",\"parsefield\":true},"
                + "{\"seq\":4,\"costobjname\":\"物料版本\",\"costobjfield\":\"bomversion\",\"parsefield\":true},"
                + "{\"seq\":5,\"costobjname\":\"辅助属性\",\"costobjfield\":\"auxpty\",\"parsefield\":true}]");
        // The preset rule entry fills the srcbillnumber row with the source field billno and its
        // caption.
        has(lines, "data ", "\"costobjfield\":\"srcbillnumber\",\"parsefield\":true,\"srcbillfield\":\"billno\",\"srcbillname\":\"Bill no\"}");
    }

    @Test
    void pickersOfferFittingFields() {
        // The first picker is pressed before any source bill is chosen, so it only shows the tip.
        // The others open field trees after the source bill is set and rule row 2, the product
        // row, is clicked.
        List<String> lines = run("aca", fresh(MAT, ""), "[[\"button\", \"sourcefieldname\"], [\"button\", \"costfieldname\"],"
                + " [\"set\", \"sourcebill\", \"im_mdc_mftproorder\"], [\"rowclick\", \"costruleinfoentity\", 2], [\"button\", \"srcbillname\"],"
                + " [\"button\", \"costobjname\"], [\"button\", \"srcfieldid\"]]", "tip: 来源单据为空，请先选择来源单据。");
        // The cost field picker lists the cost bill's fields, here those of Material use.
        has(lines, "open cad_colstree_select ", "Qty", "caption 请选择“Material use”字段。");
        // On rule row 2 the source picker lists entry fields with captions in the form Entry.Field
        // and names the row's Product in its caption.
        has(lines, "open cad_colstree_select ", "Rows.Order row", "Rows.Product", "caption 请选择“Product”的映射字段。");
        // The cost-object picker lists cad_costobject fields.
        has(lines, "open cad_colstree_select ", "Cost center", "caption 请选择成本核算对象。");
        // The source ID picker lists header fields of the source bill, such as Bill no.
        has(lines, "open cad_colstree_select ", "Bill no", "caption 请选择来源单据ID字段");
    }

    @Test
    void mustInputRowsStayAndPresetConfigsAreReadOnly() {
        // Row 2 of a cost-object config maps the product, which is required, so its deletion is
        // refused.
        run("sca", fresh(OBJ, ""), "[[\"rowclick\", \"fieldmapentity\", 2], [\"op\", \"mapdeleteentry\"]]",
                "tip: 产品编码为必录字段，不允许删除。", "cancelled mapdeleteentry");
        // In the material-use config, deleting map row 0 (a must field of the cost bill) and rule
        // row 2 (the product) is refused, while rule row 1 is deleted.
        run("aca", fresh(MAT, ""), "[[\"rowclick\", \"fieldmapentity\", 0], [\"op\", \"mapdeleteentry\"], [\"rowclick\", \"costruleinfoentity\", 2],"
                + " [\"op\", \"ruledeleteentry\"], [\"rowclick\", \"costruleinfoentity\", 1], [\"op\", \"ruledeleteentry\"]]",
                "tip: Cost center为必录字段，不允许删除。", "tip: 产品编码为必录字段，不允许删除。", "deleted rows costruleinfoentity [1]");
        // A preset stored config disables the custom disable button.
        run("sca", EDIT.replace("\"preset\": false", "\"preset\": true"), "[]", "enable bar_disable_custom = false");
        // an opened cost-object config is not held to the dimension of a config another user built before
        run("sca", fresh(OBJ, ""), "[]");
        // The replaces make stored config 500 a cost-object config on dimension 1001 and put
        // zz_color in its first map row, and deleting that row must succeed.
        expect(BASE.formatted("sca", EDIT, "[[\"rowclick\", \"fieldmapentity\", 0], [\"op\", \"mapdeleteentry\"]]").replace(
                "\"costbill\": {\"id\": \"cad_mfgfeebill\"}", "\"costbill\": {\"id\": \"cad_costobject\"}, \"costcalcdimension\": {\"id\": 1001}").replace(
                "\"costfield\": \"costcenter\", \"costfieldname\": \"成本中心\"", "\"costfield\": \"zz_color\", \"costfieldname\": \"Color\""),
                "deleted rows fieldmapentity [0]");
        // A new config flagged preset hides save and disables the base info, data range, map and
        // rule sections.
        run("sca", fresh(FEE, "").replace("\"preset\": false", "\"preset\": true"), "[]", "visible bar_save = false",
                "enable fs_baseinfo,datarange,fieldmapentity,costobjectrule,costruleinfoentity = false");
    }

    @Test
    void dataRangeOffersSourceFieldsButUsersAndIsSaved() {
        // The filter grid offers the payable's fields except creator, which is typed user. It
        // starts with a default filter on billstatus and biztype.domain, and saving stores that
        // filter in filter_tag.
        has(run("sca", fresh(FEE, ", \"sourcebill\": {\"id\": \"ap_finapbill\"}"), "[[\"op\", \"save\"]]",
                "filtercolumns filtergrid [costcenter, usecc, bizdate, amount]",
                "filtergrid filtergrid = {\"filterRow\":[{\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"logic\":\"0\","
                        + "\"value\":[{\"value\":\"C\"}]},{\"compareType\":\"105\",\"fieldName\":\"biztype.domain\",\"logic\":\"0\","
                        + "\"value\":[{\"value\":\"5\"}]}]}"),
                "saved cad_costcollectconfig ", "\"filter_tag\":\"{\\\"filterRow\\\":[{\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"billstatus\\\"");
    }

    @Test
    void costObjectRulePanelOnlyWhereRulesApply() {
        // A cost-object config hides both rule panels.
        run("sca", fresh(OBJ, ""), "[]", "visible costobjectrule = false", "visible costobjectruleinfo = false");
        // A material-use config shows the rule info panel.
        run("aca", fresh(MAT, ""), "[]", "visible costobjectruleinfo = true");
    }

    @Test
    void openingSetsHeaderLocksAndFilters() {
        // Opening config 500 lists five calculation methods, locks source bill and number, shows
        // the voucher book fields and enables custom disable. It loads filter_tag into the grid
        // re-serialized with double quotes.
        List<String> lines = run("sca", EDIT, "[[\"print\"]]", "items calmethod [RO Production order, SO Production batch, PZ Product variety,"
                        + " FL Product category, CU Custom]", "enable sourcebill = false", "enable number = false",
                "visible accountbook,bookstype,accountviews,showassgrp,expenseitemamt = true", "enable bar_disable_custom = true",
                "filtergrid filtergrid = {\"filterRow\":[{\"compareType\":\"105\",\"fieldName\":\"billno\",\"logic\":\"0\",\"value\":[{\"value\":\"V1\"}]}]}");
        // usestatus arrives as the integer 1. showassgrp is rebuilt from assgrp: assist type f1
        // takes its values from bd_customer, so ids 7 and 8 become Cust A,Cust B.
        has(lines, "data ", "\"usestatus\":1", "\"showassgrp\":\"Customer = Cust A,Cust B;\"");
        // A new voucher config hides the query log and defaults the filter to ispost 1 with source
        // systems cad, sca, aca and eca.
        run("sca", fresh(FEE, ", \"sourcebill\": {\"id\": \"gl_voucher\"}"), "[]", "visible querylog = false",
                "filtergrid filtergrid = {\"filterRow\":[{\"compareType\":\"105\",\"fieldName\":\"ispost\",\"logic\":\"0\",\"value\":[{\"value\":\"1\"}]},"
                        + "{\"compareType\":\"34\",\"fieldName\":\"sourcesys.number\",\"logic\":\"0\",\"value\":[{\"value\":\"cad\"},"
                        + "{\"value\":\"sca\"},{\"value\":\"aca\"},{\"value\":\"eca\"}]}]}");
        // For the preset's source bill, the preset's filter is loaded into the grid.
        run("aca", fresh(MAT, ", \"sourcebill\": {\"id\": \"im_mdc_mftproorder\"}"), "[]",
                "filtergrid filtergrid = {\"filterRow\":[{\"compareType\":\"105\",\"fieldName\":\"billno\",\"logic\":\"0\",\"value\":[{\"value\":\"X\"}]}]}");
    }

    @Test
    void changingSourceOrBookClearsWhatDependsOnIt() {
        // The account views are set first, and switching the book to 82 must then clear them.
        List<String> lines = run("sca", EDIT, "[[\"set\", \"accountviews\", [61]], [\"set\", \"accountbook\", 82], [\"print\"]]");
        has(lines, "data ", "\"accountbook\":82");
        // No printed data may keep account view rows or an assist text starting with C, the
        // Customer text loaded from config 500.
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("data ") && (l.contains("\"fbasedataid\"") || l.contains("\"showassgrp\":\"C"))));
    }

    @Test
    void pickerReturnsFillTheCurrentRow() {
        // Builds a close step for the source field picker, with %1$s putting the same number into
        // both id and text.
        String cc = "[\"close\", \"billFieldNameCol\", \"[{'id':'f%1$s','text':'F%1$s'}]\"]";
        // Five source fields are returned to row 0, and the fifth is refused because a
        // source-field value may match at most four sources. Row 2's cost field is then replaced
        // by qty, and the source ID picker fills srcfieldid.
        List<String> lines = run("sca", fresh(FEE, ""), "[[\"set\", \"sourcebill\", \"ap_finapbill\"], [\"rowclick\", \"fieldmapentity\", 0], "
                + cc.formatted(1) + ", " + cc.formatted(2) + ", " + cc.formatted(3) + ", " + cc.formatted(4) + ", " + cc.formatted(5) + ","
                + " [\"rowclick\", \"fieldmapentity\", 2], [\"close\", \"costFieldNameCol\", \"[{'id':'qty','text':'Qty'}]\"],"
                + " [\"close\", \"srcFieldIdNameCol\", \"[{'id':'billno','text':'No'}]\"], [\"print\"]]",
                "tip: 成本中心的取值来源为源单字段，最多只能匹配4个来源。");
        // The four accepted picks are joined with commas in both name and field. Row 2 keeps
        // selectvalue 0 but its caption and field become Qty and qty.
        has(lines, "data ", "\"sourcefieldname\":\"F1,F2,F3,F4\",\"sourcefield\":\"f1,f2,f3,f4\"",
                "{\"seq\":3,\"selectvalue\":\"0\",\"costfieldname\":\"Qty\",\"costfield\":\"qty\"}", "\"srcfieldid\":\"billno\"");
        // For a material-use config the two rule pickers fill the cost-object and source columns
        // of the clicked rule row 1.
        has(run("aca", fresh(MAT, ""), "[[\"rowclick\", \"costruleinfoentity\", 1], [\"close\", \"costObjFieldNameCol\", \"[{'id':'lot','text':'Lot'}]\"],"
                + " [\"close\", \"srcFieldNameCol\", \"[{'id':'billno','text':'Bill no'}]\"], [\"print\"]]"), "data ",
                "{\"seq\":2,\"costobjname\":\"Lot\",\"costobjfield\":\"lot\",\"parsefield\":true,\"srcbillname\":\"Bill no\",\"srcbillfield\":\"billno\"}");
    }

    @Test
    void formulaIsEditedOnTheSourceBillFields() {
        // Pressing the formula button before a source bill is chosen only shows the tip. On row 2
        // it opens the formula form for ap_finapbill, whose return stores the whole expression in
        // formula and the exprDesc in formuladesc. Choosing value mode 1 on row 2 enables
        // formuladesc and formula.
        List<String> lines = run("sca", fresh(FEE, ""), "[[\"button\", \"formuladesc\"], [\"set\", \"sourcebill\", \"ap_finapbill\"],"
                + " [\"rowclick\", \"fieldmapentity\", 2], [\"button\", \"formuladesc\"],"
                + " [\"close\", \"formulaCB\", \"{'expression':'amount*2','exprDesc':'Amount*2'}\"], [\"set\", \"selectvalue\", \"1\", 2], [\"print\"]]",
                "tip: 来源单据为空，请先选择来源单据。", "enable formuladesc,formula[2] = true");
        // The formula form receives an empty formula, the source entity and its field captions.
        has(lines, "open cad_calcformula {\"formula\":\"\",\"entitynumber\":\"ap_finapbill\"", "Amount", "Biz date");
        // formula keeps the returned JSON as given, and formuladesc is taken from its exprDesc.
        has(lines, "data ", "\"costfield\":\"totalamount\",\"formula\":\"{'expression':'amount*2','exprDesc':'Amount*2'}\",\"formuladesc\":\"Amount*2\"");
    }

    @Test
    void valueModesFitTheCostField() {
        // Mode 1 on row 0 (cost center) is refused, since formula values support only outsourcing,
        // rework or numeric cost fields. Mode 2 (fixed value) on row 0 offers the cost center's
        // base-data type and enables sourcedata. Mode 2 on row 2 (amount) is refused twice.
        List<String> lines = run("sca", fresh(FEE, ""), "[[\"set\", \"sourcebill\", \"ap_finapbill\"], [\"set\", \"selectvalue\", \"1\", 0],"
                        + " [\"set\", \"selectvalue\", \"2\", 0], [\"set\", \"selectvalue\", \"2\", 2], [\"set\", \"selectvalue\", \"2\", 2], [\"print\"]]",
                "tip: 取值为计算公式时仅支持成本单据字段为委外或返工或数值类型的配置。", "items sourcetype [bos_costcenter Cost center]",
                "tip: 当前成本单据字段不支持取值=固定值类型的配置。", "enable sourcedata[0] = true");
        // Row 0 keeps mode 2 with sourcetype bos_costcenter, while row 2 falls back to 0.
        has(lines, "data ", "{\"seq\":1,\"selectvalue\":\"2\",\"costfieldname\":\"成本中心\",\"costfield\":\"costcenter\",\"sourcetype\":\"bos_costcenter\"}",
                "{\"seq\":3,\"selectvalue\":\"0\",\"costfieldname\":\"费用金额\"");
    }

    @Test
    void accountingItemsComeFromTheirPicker() {
        // The picker returns display text plus a value whose entry rows carry the flexfield, the
        // condition and base-data ids.
        String returned = "{\"express\": \"Customer = Cust A\", \"value\": \"{'entryentity':[{'fieldname':{'flexfield':'f1'},'condition':'=',"
                + "'value':[{'fbasedataid_id':'7'}]}]}\"}";
        // The assist picker opens with account view 61 and org 100, so an account view must be set
        // before the button is pressed.
        List<String> lines = run("sca", fresh(FEE, ", \"sourcebill\": {\"id\": \"gl_voucher\"}"), "[[\"set\", \"accountbook\", 81],"
                + " [\"set\", \"accountviews\", [61]], [\"button\", \"showassgrp\"], [\"return\", \"sca_amortassgrp\", " + returned + "], [\"print\"],"
                + " [\"set\", \"showassgrp\", \"\"], [\"print\"]]", "open sca_amortassgrp {\"accountId\":\"61\",\"orgId\":100}");
        // The return is reduced to assgrp, mapping f1 to its id list, and assgrpcondition, mapping
        // f1 to its condition.
        has(lines, "data ", "\"showassgrp\":\"Customer = Cust A\",\"assgrp\":\"{\\\"f1\\\":[\\\"7\\\"]}\",\"assgrpcondition\":\"{\\\"f1\\\":\\\"=\\\"}\"");
        // After the text is cleared, the data line must end right after an empty showassgrp.
        has(lines, "data ", "\"showassgrp\":\"\"}");
    }

    @Test
    void statusOperationsSavingAndClosing() {
        // The first disable runs with option use_status 0 and reports success, and the second
        // finds the config already disabled. querylog opens the log list filtered by org 100 and
        // number CFG5, and close returns the new usestatus with the plan index.
        run("sca", EDIT, "[[\"op\", \"disable_custom\"], [\"op\", \"disable_custom\"], [\"op\", \"querylog\"], [\"op\", \"close\"]]",
                "option disable_custom {use_status=0, need_execute=1, id=500, parent_view_type=costconfigbill}", "success: 禁用成功",
                "tip: 数据已为禁用状态", "open null {\"showFilter\":false,\"showQuickFilter\":false,\"org\":100,\"billno\":\"CFG5\"} list cad_configbilllog",
                "return {\"usestatus\":0,\"indexinconfigplan\":2}", "closed");
        // Saving a new config closes the form and saves plan 40 with the config's source bill and
        // usestatus 1.
        has(run("sca", fresh(FEE, ""), "[[\"set\", \"sourcebill\", \"ap_finapbill\"], [\"op\", \"save\"]]", "closed"),
                "saved cad_costconfigplan 40 ", "\"sourcebill\":\"ap_finapbill\",\"usestatus\":\"1\"");
    }

    @Test
    void pickersAreLimited() {
        // Account is limited to 10 and cost bill to four numbers, while dimensions must be
        // non-preset and enabled. Cost drivers end up with no rows: driver 31 is tied to a work
        // activity and 32 is MATERIALGROUP. Work activity is 95, driver 31's activity. The book is
        // 81, the one on system 77 relating account 10, and the view is 61 on book 81's table 91.
        run("sca", EDIT, "[[\"f7\", \"costaccount\", \"cal_bd_costaccount\"], [\"f7\", \"costbill\"], [\"f7\", \"costcalcdimension\"],"
                        + " [\"f7\", \"costdriver\", \"cad_costdriver\"], [\"f7\", \"workactivity\"], [\"f7\", \"accountbook\", \"gl_accountbook\"],"
                        + " [\"f7\", \"accountviews\", \"bd_accountview\"]]",
                "f7 costaccount filter id in (10)", "f7 costbill filter number in ('cad_plannedoutputbill','sca_resourceuse','cad_factnedoutputbill','aca_matusecollect')",
                "f7 costcalcdimension filter preset = false AND enable = true",
                "f7 costdriver filter enable = 1; issys = false; isrelatedwork = false; islinkresource = false; iscomplexcd = false; appnum = 'sca';"
                        + " allocclass != 'MATERIALGROUP'", "f7 rows []", "f7 workactivity filter id in (95)", "f7 accountbook filter id in (81)",
                "f7 rows [81]", "f7 rows [61]");
    }
}
