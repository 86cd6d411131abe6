/*
 * Runs scenarios against the route rule bill: cost type picking, the preset route filter, the
 * priority that depends on the route source, product/main route exclusivity, one default rule per
 * cost type, and picking source fields from the route's metadata. The parent list's cache provides
 * cost type "11" for new rules. Saved rule 5 is the default for cost type 12, with source
 * pdm_route. The meta block gives cad_router three fields, and their names feed the filter columns
 * and the field tree.
 */
package kd.macc.cad.formplugin.bom;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class RouteRuleSettingEditTest {
    /**
     * form goes inside the form object as a status/values or pk fragment; steps is the JSON step
     * array.
     */
    private static String scenario(String form, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "meta": {"cad_router": {"name": "Cost route", "fields": {"number": "text",
               "createtime": {"type": "date", "name": "Created"}, "audittime": {"type": "date", "name": "Audited"}}}},
             "data": {"cad_costtype": [{"id": 11, "type": "1"}, {"id": 12, "type": "0"}],
              "cad_routerulesetting": [{"id": 5, "costtype": {"id": 12}, "default": true, "srcroute": "pdm_route"}]},
             "form": {"id": "cad_routerulesetting", "kind": "bill", "app": "sca", %s,
               "parent": {"id": "cad_routerulesetting", "cache": {"costtype": "11"}}, "refs": {"costtype": "cad_costtype"},
               "controls": {"costtype": "BasedataEdit", "filtergrid": "FilterGrid", "routeprioritisation": "FieldEdit"},
               "plugins": ["kd.macc.cad.formplugin.bom.RouteRuleSettingEdit"]},
             "steps": %s}""".formatted(form, steps);
    }

    /**
     * A new rule whose route source is cad_router.
     */
    private static final String NEW = "\"status\": \"ADDNEW\", \"values\": {\"srcroute\": \"cad_router\"}";

    @Test
    void costTypePickerOffersStandardCostTypes() {
        expect(scenario(NEW, "[[\"f7\", \"costtype\", \"cad_costtype\"]]"), "f7 costtype filter id in (11)");
    }

    /**
     * A new rule gets the three router fields as filter columns, a preset two-row status filter,
     * cost type 11 from the parent cache, one blank mapping row and a hidden, empty priority.
     * Saved rule 5 shows no filter columns and needs a priority.
     */
    @Test
    void newRuleTakesTheListsCostTypeAndPresetRangeWhileASavedOneKeepsItsOwn() {
        expect(scenario(NEW, "[[\"print\"]]"), "filtercolumns filtergrid [number, createtime, audittime]",
                "filtergrid filtergrid = {\"filterRow\":[{\"compareType\":\"105\",\"fieldName\":\"status\",\"logic\":\"0\",\"value\":[{\"value\":\"C\"}]},"
                        + "{\"compareType\":\"106\",\"fieldName\":\"processseqtype\",\"logic\":\"0\",\"value\":[{\"value\":\"C\"}]}]}",
                "visible routeprioritisation = false", "data {\"srcroute\":\"cad_router\",\"costtype\":11,\"entryentity\":[{\"seq\":1}],\"routeprioritisation\":\"\"}");
        expect(scenario("\"pk\": 5", "[[\"print\"]]"), "filtercolumns filtergrid []", "mustinput routeprioritisation = true",
                "data {\"id\":5,\"costtype\":12,\"default\":true,\"srcroute\":\"pdm_route\"}");
    }

    /**
     * Switching the source to pdm_route makes the priority required, sets it to "4" and removes
     * all mapping rows.
     */
    @Test
    void otherRouteSourceNeedsAPriorityAndDropsTheMappings() {
        expect(scenario(NEW, "[[\"set\", \"srcroute\", \"pdm_route\"], [\"print\"]]"), "mustinput routeprioritisation = true",
                "data {\"srcroute\":\"pdm_route\",\"costtype\":11,\"entryentity\":[],\"routeprioritisation\":\"4\"}");
    }

    /**
     * Checking main route after product route turns product route off.
     */
    @Test
    void productAndMainRouteExcludeEachOther() {
        expect(scenario(NEW, "[[\"set\", \"productroute\", true], [\"print\"], [\"set\", \"mainroute\", true], [\"print\"]]"),
                "data {\"srcroute\":\"cad_router\",\"costtype\":11,\"entryentity\":[{\"seq\":1}],\"routeprioritisation\":\"\",\"productroute\":true,\"mainroute\":false}",
                "data {\"srcroute\":\"cad_router\",\"costtype\":11,\"entryentity\":[{\"seq\":1}],\"routeprioritisation\":\"\",\"productroute\":false,\"mainroute\":true}");
    }

    /**
     * Cost type 11 has no default rule, so saving a non-default one is cancelled. Clearing the
     * default on rule 5, the only default of 12, is cancelled too.
     */
    @Test
    void eachCostTypeKeepsOneDefault() {
        expect(scenario(NEW, "[[\"op\", \"save\"]]"), "tip: 当前成本类型下没有默认方案，需要勾选默认值。", "cancelled save");
        // Used in the third case: a new default rule for cost type 12, which already has default
        // rule 5.
        String other = "\"status\": \"ADDNEW\", \"values\": {\"srcroute\": \"cad_router\", \"costtype\": {\"id\": 12}, \"default\": true}";
        expect(scenario("\"pk\": 5", "[[\"set\", \"costtype\", 12], [\"set\", \"default\", false], [\"op\", \"save\"]]"),
                "tip: 当前成本类型下没有默认方案，需要勾选默认值。", "cancelled save");
        // Answering Yes to the confirm saves rule 5 with its default cleared.
        expect(scenario(other, "[[\"op\", \"save\"], [\"answer\", \"Yes\"]]"),
                "confirm(confirmCopy): 当前成本类型下已经有默认方案，是否将当前选中方案设为默认方案？",
                "saved cad_routerulesetting 5 {\"id\":5,\"costtype\":12,\"default\":false,\"srcroute\":\"pdm_route\"}");
    }

    /**
     * Closing the picker with a JSON list fills row 0 with the chosen field's text and id. On the
     * next open, the tree holds only audittime, because createtime is now mapped. A reply that is
     * not JSON gives a parse error. With no route source, the button only tips.
     */
    @Test
    void sourceFieldIsPickedFromTheRoutesFieldsNotYetMapped() {
        expect(scenario(NEW, """
                [["button", "srcfieldname"], ["close", "srcFieldNameCol", "[{\\"id\\":\\"createtime\\",\\"text\\":\\"Created\\"}]"],
                 ["print"], ["button", "srcfieldname"], ["close", "srcFieldNameCol", "bad"]]"""),
                "data {\"srcroute\":\"cad_router\",\"costtype\":11,\"entryentity\":[{\"seq\":1,\"srcfieldname\":\"Created\",\"srcfield\":\"createtime\"}],\"routeprioritisation\":\"\"}",
                "open cad_colstree_select {\"jsonTree\":\"{\\\"children\\\":[{\\\"id\\\":\\\"audittime\\\",\\\"parentid\\\":\\\"cad_router\\\",\\\"text\\\":\\\"Audited\\\"}],"
                        + "\\\"id\\\":\\\"cad_router\\\",\\\"parentid\\\":\\\"\\\",\\\"text\\\":\\\"Cost route\\\"}\",\"multi\":false} caption 请选择“成本工艺路线”字段。",
                "error: 参数“bad”返回的数据解析失败：illegal input, offset 1, char b。");
        expect(scenario("\"status\": \"ADDNEW\"", "[[\"button\", \"srcfieldname\"]]"), "tip: BOM来源为空，请先选择BOM来源。");
    }
}
