/*
 * Tests the cost-volume dimension form. Its name is built from the chosen dimension codes. Entry
 * fields come only from the extension fields of cad_keycol through the field-tree picker, which
 * opens with one field per row.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CosVolCalcDimensionEditPluginTest {
    /**
     * Row 11 already uses zz_color and row 12 is empty. Meta marks zz_color and zz_size as
     * extension fields, while lot is a plain one and never offered.
     */
    private static String scenario(String steps) {
        return """
            {"meta": {"cad_keycol": {"name": "Key columns", "fields": {"lot": "text", "zz_color": {"name": "Color", "ext": true},
                 "zz_size": {"name": "Size", "ext": true}}}},
             "data": {"cad_cosvoldimension": [{"id": 1, "entryentity": [{"id": 11, "fieldname": "Color", "field": "zz_color"}, {"id": 12}]}]},
             "form": {"id": "cad_cosvoldimension", "pk": 1, "plugins": ["kd.macc.cad.formplugin.basedata.CosVolCalcDimensionEditPlugin"],
               "controls": {"entryentity": "EntryGrid"}},
             "steps": %s}""".formatted(steps);
    }

    @Test
    void fieldsComeFromThePickerOnly() {
        // The tree leaves out zz_color because row 11 uses it, so only zz_size is offered, and the
        // picker's return fills the clicked row 1 (id 12). Typing a name into row 0 clears both
        // its name and its field. An unparsable return reports the parse error together with the
        // raw input.
        expect(scenario("[[\"button\", \"fieldname\"], [\"rowclick\", \"entryentity\", 1],"
                        + " [\"close\", \"fieldNameCol\", \"[{'id':'zz_size','text':'Size'}]\"], [\"set\", \"fieldname\", \"typed\", 0],"
                        + " [\"close\", \"fieldNameCol\", \"oops\"], [\"print\"]]"),
                "open cad_colstree_select {\"jsonTree\":\"{\\\"children\\\":[{\\\"id\\\":\\\"zz_size\\\",\\\"parentid\\\":\\\"cad_keycol\\\","
                        + "\\\"text\\\":\\\"Size\\\"}],\\\"id\\\":\\\"cad_keycol\\\",\\\"parentid\\\":\\\"\\\",\\\"text\\\":\\\"Key columns\\\"}\","
                        + "\"multi\":false} caption 请选择卷算维度数据表中的“二开”字段。",
                "error: 返回的数据解析失败：illegal input, offset 1, char o， 参数：oops",
                "data {\"id\":1,\"entryentity\":[{\"id\":11},{\"id\":12,\"fieldname\":\"Size\",\"field\":\"zz_size\"}]}");
    }

    @Test
    void nameListsTheChosenDimensions() {
        // The comma-wrapped codes lot and project become two names joined by a full-width
        // semicolon. An empty dimension removes name entirely.
        expect(scenario("[[\"set\", \"dimension\", \",lot,project,\"], [\"print\"], [\"set\", \"dimension\", \"\"], [\"print\"]]"),
                "data {\"id\":1,\"entryentity\":[{\"id\":11,\"fieldname\":\"Color\",\"field\":\"zz_color\"},{\"id\":12}],"
                        + "\"dimension\":\",lot,project,\",\"name\":\"批号；项目号\"}",
                "data {\"id\":1,\"entryentity\":[{\"id\":11,\"fieldname\":\"Color\",\"field\":\"zz_color\"},{\"id\":12}],\"dimension\":\"\"}");
    }
}
