/*
 * Drives the check-item edit form plugin through scripted scenarios and compares the output lines
 * it produces. One shared JSON scenario seeds a coding rule, two business apps and two entity
 * objects. It then opens the cad_checkitem form in app sca with the given field values, parent
 * page and step list. Each test varies only the parent page, the initial values or the steps, so
 * all of them run against the same seeded data.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

class CheckItemEditTest {
    /**
     * parent becomes parent.id, the page the form is opened from. values must be a JSON object
     * literal and steps a JSON array of step arrays, because formatted pastes both in unquoted.
     */
    private static String scenario(String parent, String values, String steps) {
        return """
            {"meta": {"cal_costrecord": {"name": "Cost record", "fields": {"qty": {"type": "decimal", "name": "Qty"}}}},
             "data": {"bos_coderule": [{"id": 1, "billformid": "cad_checkitem", "prefix": "CI", "next": 3}],
               "bos_devportal_bizapp": [{"id": 5, "number": "cal"}, {"id": 6, "number": "bd"}],
               "bos_entityobject": [{"id": "cal_costrecord", "modeltype": "BillFormModel", "bizappid": {"id": 5}},
                 {"id": "bd_x", "modeltype": "BaseFormModel", "bizappid": {"id": 6}}]},
             "form": {"id": "cad_checkitem", "kind": "form", "app": "sca", "plugins": ["kd.macc.cad.formplugin.basedata.CheckItemEdit"],
               "refs": {"bizobject": "bos_entityobject"}, "controls": {"bizobject": "BasedataEdit", "plugin": "TextEdit"},
               "values": %s, "parent": {"id": "%s"}},
             "steps": %s}""".formatted(values, parent, steps);
    }

    /**
     * An item in check mode A that carries a plugin class, which is the starting state for most
     * tests.
     */
    private static final String MODE_A = "{\"ispreset\": false, \"checkmode\": \"A\", \"plugin\": \"x.Check\"}";

    @Test
    void newItemGetsAppAndNumber() {
        // The coding rule has prefix CI and next 3, so a new item is numbered CI3 on open, and
        // appnum takes the form's app sca.
        expect(scenario("bos_list", MODE_A, "[[\"print\"]]"),
                "data {\"ispreset\":false,\"checkmode\":\"A\",\"plugin\":\"x.Check\",\"appnum\":\"sca\",\"number\":\"CI3\"}");
    }

    @Test
    void checkModeSwitchesFieldsAndClearsTheOldMode() {
        // Switching to mode B first shows plugin and makes it required. It then shows bizobject
        // and customfiltertext and hides plugin. The printed data no longer holds the plugin
        // value, so leaving mode A clears it.
        expect(scenario("bos_list", MODE_A, "[[\"set\", \"checkmode\", \"B\"], [\"print\"]]"), "visible plugin = true",
                "mustinput plugin = true", "visible bizobject = true", "visible customfiltertext = true", "visible plugin = false",
                "data {\"ispreset\":false,\"checkmode\":\"B\",\"appnum\":\"sca\",\"number\":\"CI3\"}");
    }

    @Test
    void objectPickerOffersBillsAndBaseDataOfCostApps() {
        // Only cal_costrecord passes: it is a BillFormModel of app cal. bd_x belongs to app bd,
        // which is not in the sca, cad, cal, calx list.
        expect(scenario("bos_list", MODE_A, "[[\"f7\", \"bizobject\", \"bos_entityobject\"]]"),
                "f7 bizobject filter bizappid.number in ('sca','cad','cal','calx') AND modeltype in ('BillFormModel','BaseFormModel')",
                "f7 rows [cal_costrecord]");
    }

    @Test
    void customFilterIsEditedInTheConditionForm() {
        // The value the condition form hands back: the raw expression plus its captioned
        // translation.
        String condition = "{\"expression\":\"qty > 1\",\"exprTran\":\"Qty > 1\"}";
        // Pressing the filter button before any bizobject is chosen gives the error. After a
        // bizobject is chosen, the condition form's return puts exprTran into customfiltertext and
        // the whole JSON into customfilter_tag. Clearing the text then drops customfilter_tag as
        // well. JSON.toJSONString quotes the condition so that the close step receives it as a
        // JSON string.
        List<String> lines = expect(scenario("bos_list", MODE_A, "[[\"button\", \"customfiltertext\"], [\"set\", \"checkmode\", \"B\"],"
                        + " [\"set\", \"bizobject\", \"cal_costrecord\"], [\"button\", \"customfiltertext\"],"
                        + " [\"close\", \"customfiltertext\", " + JSON.toJSONString(condition) + "], [\"print\"],"
                        + " [\"set\", \"customfiltertext\", \"\"], [\"print\"]]"),
                "error: 请选择适用对象。",
                "data {\"ispreset\":false,\"checkmode\":\"B\",\"appnum\":\"sca\",\"number\":\"CI3\",\"bizobject\":\"cal_costrecord\","
                        + "\"customfiltertext\":\"Qty > 1\",\"customfilter_tag\":" + JSON.toJSONString(condition) + "}",
                "data {\"ispreset\":false,\"checkmode\":\"B\",\"appnum\":\"sca\",\"number\":\"CI3\",\"bizobject\":\"cal_costrecord\","
                        + "\"customfiltertext\":\"\"}");
        // The condition form is opened with the entity caption from meta and ends its parameters
        // with the entity number.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("open cad_condition ") && l.contains("Cost record")
                && l.endsWith("\"entityNumber\":\"cal_costrecord\"}")));
    }

    @Test
    void presetItemsAndItemsOpenedOutsideTheListAreReadOnly() {
        // One expected line covers every editable field plus ispreset, so both lock causes must
        // disable exactly the same set.
        String locked = "enable number,name,checkmode,bizobject,customfiltertext,description,errorlog,opsuggestion,plugin,ispreset = false";
        // A preset item opened from the list is locked.
        expect(scenario("bos_list", "{\"ispreset\": true, \"checkmode\": \"A\"}", "[]"), locked);
        // An item opened from cad_checktask instead of bos_list is locked the same way even though
        // it is not preset, and its save button is also hidden.
        expect(scenario("cad_checktask", MODE_A, "[]"), locked, "visible btn_save = false");
    }
}
