/*
 * Covers the product group edit form, whose layout and row rules depend on the group type, the app
 * and whether cost objects reference the group. SAVED gives group 7 two products and two
 * referencing cost objects, which drives the refusal paths. The steps edit rows, answer confirms,
 * open lookups and save, and the expected tips, enable flags and printed data show how each change
 * carries through.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class ProductGroupEditTest {
    /**
     * Cost objects 81 and 82 both point at group 7, so every scenario on pk 7 treats the group as
     * referenced.
     */
    private static final String SAVED = """
        "cad_productintogroup": [{"id": 7, "number": "PG7", "grouptype": "1", "unauditflag": "1", "calorg": {"id": 100},
          "entryentity": [{"id": 71, "material": {"id": 51}, "producttype": "C", "alloctype": "1"}, {"id": 72, "material": {"id": 52}, "producttype": "A", "alloctype": "2"}]}],
        "cad_costobject": [{"id": 81, "billno": "CO-1", "name": "Obj 1", "productgroup": 7}, {"id": 82, "billno": "CO-2", "name": "Obj 2", "productgroup": 7}]""";

    /**
     * app picks the app, form adds either params with values or a pk, and groupType is the parent
     * list's cached group type. meta describes the completion output bill, with grade as basedata
     * and remark as text, which the save checks use for srcfield.
     */
    private static String scenario(String app, String form, String groupType, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "meta": {"cad_factnedoutputbill": {"fields": {"grade": {"type": "basedata", "base": "bd_grade"}, "remark": "text"}}},
             "data": {"bos_org": [{"id": 100}], "bd_material": [{"id": 51, "name": "Mat 51", "isenablematerialversion": true}, {"id": 52, "name": "Mat 52"}],
               "bd_invtype": [{"id": 61, "isforwardamount": true, "enable": "1"}, {"id": 62, "isforwardamount": true, "enable": "1"}, {"id": 63, "isforwardamount": false, "enable": "1"}],
               "cad_elementdetail": [{"id": 1, "subelement": 91, "element": 95}], "cad_subelement": [{"id": 91, "type": "003"}, {"id": 92, "type": "001"}], %s},
             "form": {"id": "cad_productintogroup", "app": "%s", %s, "plugins": ["kd.macc.cad.formplugin.basedata.ProductGroupEdit"],
               "refs": {"material": "bd_material", "groupcategory": "bd_invtype", "subelement": "cad_subelement", "calorg": "bos_org", "createorg": "bos_org", "useorg": "bos_org"},
               "controls": {"matversion": "BasedataEdit", "groupcategory": "BasedataEdit", "subelement": "BasedataEdit", "entryentity": "EntryGrid",
                 "grouptype": "ComboEdit", "producttype": "ComboEdit", "alloctype": "ComboEdit", "groupfield": "ItemClassTypeEdit"},
               "parent": {"id": "list", "cache": {"grouptype": "%s"}}},
             "steps": %s}""".formatted(SAVED, app, form, groupType, steps);
    }

    /**
     * A new bill has id 0 and currentOrg 100.
     */
    private static String newOne(String groupType, String values, String steps) {
        return scenario("cad", "\"params\": {\"currentOrg\": \"100\"}, \"values\": {\"id\": 0, " + values + "}", groupType, steps);
    }

    private static final String ROWS = "\"entryentity\": [{\"seq\": 1}, {\"seq\": 2}]";

    @Test
    void layoutFollowsTheGroupTypeAndReferencedRowsAreLocked() {
        // For group type 2 the org fields default to 100 and calorg is locked. The type comes from
        // the parent cache, the category column is shown and groupfield is required.
        expect(newOne("2", ROWS, "[[\"print\"]]"), "enable calorg = false", "visible productweight = false", "visible groupcategory = true",
                "mustinput groupfield = true", "data {\"id\":0,\"entryentity\":[{\"seq\":1},{\"seq\":2}],\"calorg\":100,\"createorg\":100,\"useorg\":100,\"grouptype\":\"2\"}");
        // In app sca, saved group 7 loses add row and fixedamt, shows product weight, and locks
        // row 1's product fields and row 0's weight.
        expect(scenario("sca", "\"pk\": 7", "2", "[]"), "enable addrow2 = false", "visible fixedamt = false", "visible productweight = true",
                "enable material,matversion,auxpty,producttype[1] = false", "tips grouptype = 主联副：用于处理主联副业务的成本核算。", "enable weight[0] = false");
    }

    @Test
    void switchingTheGroupTypeClearsTheProductsUnlessReferenced() {
        // The first change is cancelled and has no effect. The confirmed one empties the rows,
        // sets alloctype to 2 and locks it.
        expect(newOne("1", ROWS, "[[\"set\", \"grouptype\", \"2\"], [\"answer\", \"Cancel\"], [\"set\", \"grouptype\", \"2\"], [\"answer\", \"OK\"], [\"print\"]]"),
                "confirm(grouptypeChange): 切换分组依据将清空当前产品信息，请确认是否继续？", "enable alloctype = false",
                "data {\"id\":0,\"entryentity\":[],\"calorg\":100,\"createorg\":100,\"useorg\":100,\"grouptype\":\"2\",\"alloctype\":\"2\"}");
        // The referenced group refuses the switch, lists CO-1 and CO-2, and keeps its data.
        expect(scenario("cad", "\"pk\": 7", "1", "[[\"set\", \"grouptype\", \"2\"], [\"answer\", \"OK\"], [\"print\"]]"),
                "message(grouptypeRefused): 产品组已经被成本核算对象“CO-1；CO-2”引用，不能切换分组依据。",
                "data {\"id\":7,\"number\":\"PG7\",\"grouptype\":\"1\",\"unauditflag\":\"1\",\"calorg\":100,\"entryentity\":[{\"id\":71,\"material\":51,"
                        + "\"producttype\":\"C\",\"alloctype\":\"1\"},{\"id\":72,\"material\":52,\"producttype\":\"A\",\"alloctype\":\"2\"}]}");
    }

    @Test
    void rowRulesCheckProductAllocationAndWeight() {
        // Trace: product type on empty row 1 asks for a product. Material 51 enables matversion
        // (51 has versions) and disables auxpty, and type A enables the weight grid. Alloc type 3
        // is refused and 2 is kept. Weight 100 is refused, so weight stays 1. Subelement 91 fills
        // element 95 from cad_elementdetail and locks fixedamt, and allocweight 5 is kept.
        expect(newOne("1", ROWS, "[[\"set\", \"producttype\", \"A\", 1], [\"set\", \"material\", 51, 0], [\"set\", \"producttype\", \"A\", 0],"
                        + " [\"set\", \"alloctype\", \"3\", 0], [\"set\", \"alloctype\", \"2\", 0], [\"set\", \"weight\", 100, 0], [\"set\", \"subelement\", 91, 0],"
                        + " [\"set\", \"allocweight\", 5, 0], [\"print\"]]"),
                "tip: 请选择产品。", "enable matversion[0] = true", "enable auxpty[0] = false", "enable weightentry = true",
                "tip: 产品类型为主产品或联产品时，分配类型不能指定为定额。", "tip: 手工新增权重范围为：0<权重<100。", "enable fixedamt[0] = false",
                "data {\"id\":0,\"entryentity\":[{\"seq\":1,\"material\":51,\"producttype\":\"A\",\"alloctype\":\"2\",\"weight\":1,\"subelement\":91,\"element\":95,"
                        + "\"allocweight\":5},{\"seq\":2}],\"calorg\":100,\"createorg\":100,\"useorg\":100,\"grouptype\":\"1\"}");
        // Under group type 2 the added row takes material 52 and weight 1. Its weight range allows
        // 0, unlike type 1, and alloc type 1 is refused, so the row keeps no alloc type.
        expect(newOne("2", "\"entryentity\": [{\"seq\": 1, \"material\": {\"id\": 52}}]", "[[\"addrow\", \"entryentity\"], [\"set\", \"weight\", 100, 1],"
                        + " [\"set\", \"alloctype\", \"1\", 1], [\"print\"]]"),
                "tip: 手工新增权重范围为：0≤权重<100。", "tip: 分组依据为等级，分配类型只能为手工指定。",
                "data {\"id\":0,\"entryentity\":[{\"seq\":1,\"material\":52},{\"seq\":2,\"material\":52,\"weight\":1}],\"calorg\":100,"
                        + "\"createorg\":100,\"useorg\":100,\"grouptype\":\"2\"}");
    }

    @Test
    void importedRowsAreManualAndCopiesAreNotReferenced() {
        // An imported row is marked MANUAL. A copy keeps number, type, org and product rows but
        // drops ids and unauditflag, so it is no longer referenced.
        expect(scenario("cad", "\"pk\": 7", "1", "[[\"import\", {\"material\": 51}], [\"op\", \"copy\"], [\"print\"]]"),
                "import accepted {\"material\":51,\"source\":\"MANUAL\"}", "data {\"number\":\"PG7\",\"grouptype\":\"1\",\"calorg\":100,"
                        + "\"entryentity\":[{\"material\":51,\"producttype\":\"C\",\"alloctype\":\"1\"},{\"material\":52,\"producttype\":\"A\",\"alloctype\":\"2\"}]}");
    }

    @Test
    void lookupsOfferTheRowsVersionsAndUnusedCategories() {
        // The version lookup filters on the row's material 51. The category lookup keeps enabled
        // forward-amount categories not already on a row, so 61 is used, 63 fails the flag and
        // only 62 remains.
        expect(newOne("2", "\"groupfield\": \"bd_invtype\", \"entryentity\": [{\"seq\": 1, \"material\": {\"id\": 51}, \"groupcategory\": {\"id\": 61}}]",
                        "[[\"f7\", \"matversion\", null, 0], [\"f7\", \"groupcategory\", \"bd_invtype\"]]"),
                "f7 matversion filter material = 51", "f7 groupcategory filter isforwardamount = true AND enable = '1' AND id not in (61)", "f7 rows [62]");
    }

    @Test
    void saveChecksTheGradeFields() {
        // Save checks in order: empty groupfield; grade groupfield without srcfield; srcfield
        // absent from the meta; remark being text rather than basedata. With grade set, save
        // finally succeeds with new id 900000001.
        expect(newOne("2", ROWS, "[[\"op\", \"save\"], [\"set\", \"groupfield\", \"bd_grade\"], [\"op\", \"save\"], [\"set\", \"srcfield\", \"nofield\"],"
                        + " [\"op\", \"save\"], [\"set\", \"srcfield\", \"remark\"], [\"op\", \"save\"], [\"set\", \"srcfield\", \"grade\"], [\"op\", \"save\"]]"),
                "tip: 分组依据为等级时，分组字段不能为空。", "tip: 当分组字段为二开项时，源单字段不能为空。", "tip: 请检查源单字段名称，完工产量归集单中不存在此字段。",
                "tip: 源单字段在完工产量归集单中须为基础资料类型。", "saved cad_productintogroup 900000001 {\"id\":900000001,\"entryentity\":[],\"calorg\":100,\"createorg\":100,"
                        + "\"useorg\":100,\"grouptype\":\"2\",\"groupfield\":\"bd_grade\",\"srcfield\":\"grade\"}");
        // A weight detail row whose subelement 92 has type 001 may not carry a fixed amount, so
        // save is cancelled with a message naming the row.
        expect(newOne("1", "\"entryentity\": [{\"seq\": 1, \"weightentry\": [{\"seq\": 1, \"subelement\": {\"id\": 92}, \"fixedamt\": 5}]}]", "[[\"op\", \"save\"]]"),
                "message: 联产品分配权重明细第1行“成本子要素”为物料或物料费用类型，不允许录入固定金额。\n", "cancelled save");
    }

    @Test
    void referencedGroupsAndProductsCannotBeDeleted() {
        // Delete on the referenced group names Obj 1 and is cancelled, and deleting a product row
        // lists both billnos. Clicking row 1 (type A) enables the weight grid, while row 0 (type
        // C) is refused a new weight row.
        expect(scenario("cad", "\"pk\": 7", "1", "[[\"click\", \"bar_delete\"], [\"rowclick\", \"entryentity\", 1], [\"op\", \"deleteentry\"],"
                        + " [\"rowclick\", \"entryentity\", 0], [\"op\", \"newweightentry\"]]"),
                "message: 产品组“PG7”已经被成本核算对象“Obj 1”引用。", "cancelled bar_delete", "enable weightentry = true",
                "message: 产品组已经被成本核算对象“CO-1；CO-2”引用，不能删除产品信息。", "cancelled deleteentry",
                "tip: 只有产品类型为“联产品”时，允许设置联产品分配权重明细。", "cancelled newweightentry");
    }
}
