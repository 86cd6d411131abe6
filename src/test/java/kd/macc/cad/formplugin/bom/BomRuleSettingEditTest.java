/*
 * Tests the BOM rule edit form: its filter grid over the source BOM's fields, the rule that each
 * cost type keeps one default scheme, the byproduct price switch and the source-field picker.
 * scenario() inserts a form fragment, either a status with values or a pk, plus a step array. The
 * meta block describes cad_costbom's fields so the grid and the picker have columns to list. Saved
 * rule 5 belongs to cost type 12, is the default, and holds a filter on number X. The parent cache
 * supplies cost type 11 to new bills.
 */
package kd.macc.cad.formplugin.bom;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class BomRuleSettingEditTest {
    private static String scenario(String form, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "meta": {"cad_costbom": {"name": "Cost BOM", "fields": {"number": "text", "status": "text",
               "createtime": {"type": "date", "name": "Created"}, "audittime": {"type": "date", "name": "Audited"}}}},
             "data": {"cad_costtype": [{"id": 11, "type": "1"}, {"id": 12, "type": "0"}],
              "cad_bomrulesetting": [{"id": 5, "costtype": {"id": 12}, "default": true, "srcbom": "cad_costbom",
                "filter_tag": "{\\"filterRow\\":[{\\"fieldName\\":\\"number\\",\\"value\\":[{\\"value\\":\\"X\\"}]}]}"}]},
             "form": {"id": "cad_bomrulesetting", "kind": "bill", "app": "sca", %s,
               "parent": {"id": "cad_bomrulesetting", "cache": {"costtype": "11"}}, "refs": {"costtype": "cad_costtype"},
               "controls": {"costtype": "BasedataEdit", "filtergrid": "FilterGrid", "bomprioritisation": "FieldEdit"},
               "plugins": ["kd.macc.cad.formplugin.bom.BomRuleSettingEdit"]},
             "steps": %s}""".formatted(form, steps);
    }

    /**
     * Fragment for a fresh bill with source BOM cad_costbom. Its cost type comes from the parent
     * cache.
     */
    private static final String NEW = "\"status\": \"ADDNEW\", \"values\": {\"srcbom\": \"cad_costbom\"}";

    @Test
    void costTypePickerOffersStandardCostTypes() {
        // Of 11 (type 1) and 12 (type 0), only 11 is offered.
        expect(scenario(NEW, "[[\"f7\", \"costtype\", \"cad_costtype\"]]"), "f7 costtype filter id in (11)");
    }

    @Test
    void newRuleTakesTheListsCostTypeAndPresetRangeWhileASavedOneKeepsItsOwn() {
        // A new rule gets a preset grid filter on status C with compare type 105, a hidden
        // priority and one empty entry row. Rule 5 loaded by pk keeps its own filter and cost type
        // 12 rather than the cached 11.
        expect(scenario(NEW, "[[\"print\"]]"), "filtercolumns filtergrid [number, status, createtime, audittime]",
                "filtergrid filtergrid = {\"filterRow\":[{\"compareType\":\"105\",\"fieldName\":\"status\",\"logic\":\"0\",\"value\":[{\"value\":\"C\"}]}]}",
                "visible bomprioritisation = false", "data {\"srcbom\":\"cad_costbom\",\"costtype\":11,\"entryentity\":[{\"seq\":1}],\"bomprioritisation\":\"\"}");
        expect(scenario("\"pk\": 5", "[[\"print\"]]"), "filtergrid filtergrid = {\"filterRow\":[{\"fieldName\":\"number\",\"value\":[{\"value\":\"X\"}]}]}",
                "data {\"id\":5,\"costtype\":12,\"default\":true,\"srcbom\":\"cad_costbom\",\"filter_tag\":"
                        + "\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"number\\\",\\\"value\\\":[{\\\"value\\\":\\\"X\\\"}]}]}\",\"bomprioritisation\":\"\"}");
    }

    @Test
    void otherBomSourceNeedsAPriorityAndDropsTheMappings() {
        // Switching the source to pdm_mftbom makes the priority required and visible, empties the
        // entry rows and sets the priority to "4".
        expect(scenario(NEW, "[[\"set\", \"srcbom\", \"pdm_mftbom\"], [\"print\"]]"), "mustinput bomprioritisation = true",
                "visible bomprioritisation = true", "data {\"srcbom\":\"pdm_mftbom\",\"costtype\":11,\"entryentity\":[],\"bomprioritisation\":\"4\"}");
    }

    @Test
    void byproductRuleOneUsesPurchasePrices() {
        // Price rule "1" sets ispurprices to true, and switching to "2" sets it back to false.
        expect(scenario(NEW, "[[\"set\", \"byproductpricerule\", \"1\"], [\"print\"], [\"set\", \"byproductpricerule\", \"2\"], [\"print\"]]"),
                "data {\"srcbom\":\"cad_costbom\",\"costtype\":11,\"entryentity\":[{\"seq\":1}],\"bomprioritisation\":\"\",\"byproductpricerule\":\"1\",\"ispurprices\":true}",
                "data {\"srcbom\":\"cad_costbom\",\"costtype\":11,\"entryentity\":[{\"seq\":1}],\"bomprioritisation\":\"\",\"byproductpricerule\":\"2\",\"ispurprices\":false}");
    }

    @Test
    void eachCostTypeKeepsOneDefault() {
        // Cost type 11 has no default rule, so a new non-default rule is refused with a tip.
        expect(scenario(NEW, "[[\"op\", \"save\"]]"), "tip: 当前成本类型下没有默认方案，需要勾选默认值。", "cancelled save");
        // A second default rule for cost type 12, where rule 5 is already the default.
        String other = "\"status\": \"ADDNEW\", \"values\": {\"srcbom\": \"cad_costbom\", \"costtype\": {\"id\": 12}, \"default\": true}";
        // Unticking default on rule 5 itself would leave cost type 12 without any default, so the
        // save is cancelled.
        expect(scenario("\"pk\": 5", "[[\"set\", \"costtype\", 12], [\"set\", \"default\", false], [\"op\", \"save\"]]"),
                "tip: 当前成本类型下没有默认方案，需要勾选默认值。", "cancelled save");
        // Answering Yes to the confirmation saves rule 5 with default false, which leaves the new
        // rule as the only default for 12.
        expect(scenario(other, "[[\"op\", \"save\"], [\"answer\", \"Yes\"]]"),
                "confirm(confirmCopy): 当前成本类型下已经有默认方案，是否将当前选中方案设为默认方案？",
                "saved cad_bomrulesetting 5 {\"id\":5,\"costtype\":12,\"default\":false,\"srcbom\":\"cad_costbom\",\"filter_tag\":"
                        + "\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"number\\\",\\\"value\\\":[{\\\"value\\\":\\\"X\\\"}]}]}\"}");
        // Answering No cancels the save.
        expect(scenario(other, "[[\"op\", \"save\"], [\"answer\", \"No\"], [\"op\", \"save\"]]"), "cancelled save");
    }

    @Test
    void sourceFieldIsPickedFromTheBomsFieldsNotYetMapped() {
        // The picker tree is rooted at cad_costbom and lists createtime and audittime. After
        // createtime is picked, row 1 gets srcfield createtime and srcfieldname Created, and the
        // next picker leaves createtime out. A return value that is not JSON ("bad") produces an
        // error that carries the parse message and the raw value.
        expect(scenario(NEW, """
                [["button", "srcfieldname"], ["close", "srcFieldNameCol", "[{\\"id\\":\\"createtime\\",\\"text\\":\\"Created\\"}]"],
                 ["print"], ["button", "srcfieldname"], ["close", "srcFieldNameCol", "bad"]]"""),
                "open cad_colstree_select {\"jsonTree\":\"{\\\"children\\\":[{\\\"id\\\":\\\"createtime\\\",\\\"parentid\\\":\\\"cad_costbom\\\",\\\"text\\\":\\\"Created\\\"},"
                        + "{\\\"id\\\":\\\"audittime\\\",\\\"parentid\\\":\\\"cad_costbom\\\",\\\"text\\\":\\\"Audited\\\"}],\\\"id\\\":\\\"cad_costbom\\\",\\\"parentid\\\":\\\"\\\","
                        + "\\\"text\\\":\\\"Cost BOM\\\"}\",\"multi\":false} caption 请选择“成本BOM”字段。",
                "data {\"srcbom\":\"cad_costbom\",\"costtype\":11,\"entryentity\":[{\"seq\":1,\"srcfieldname\":\"Created\",\"srcfield\":\"createtime\"}],\"bomprioritisation\":\"\"}",
                "open cad_colstree_select {\"jsonTree\":\"{\\\"children\\\":[{\\\"id\\\":\\\"audittime\\\",\\\"parentid\\\":\\\"cad_costbom\\\",\\\"text\\\":\\\"Audited\\\"}],"
                        + "\\\"id\\\":\\\"cad_costbom\\\",\\\"parentid\\\":\\\"\\\",\\\"text\\\":\\\"Cost BOM\\\"}\",\"multi\":false} caption 请选择“成本BOM”字段。",
                "error: 返回的数据解析失败：illegal input, offset 1, char b，参数：bad。");
        // With no source BOM set, the picker is not opened and a tip is shown.
        expect(scenario("\"status\": \"ADDNEW\"", "[[\"button\", \"srcfieldname\"]]"), "tip: BOM来源为空，请先选择BOM来源。");
    }
}
