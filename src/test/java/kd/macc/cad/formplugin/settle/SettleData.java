/*
 * Shared fixtures for the settle tests: plugin class names, a JSON check for printed lines, a
 * builder for stored cad_query_scheme records and the full workbench scenario. A test builds
 * records with scheme and joins them with commas into scenario. It then passes the result to the
 * host's expect and checks the returned lines with json.
 */
package kd.macc.cad.formplugin.settle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/** The calculation workbench form (scheme setting) with its metadata and data, for the settle tests. */
final class SettleData {
    static final String SCHEME = "kd.macc.cad.formplugin.settle.SchemeSettingPlugin";
    static final String CALC = "kd.macc.cad.formplugin.settle.CalculateSettlePlugin";

    private SettleData() {
    }

    /** A printed "data" (or returned JSON text, "return") line equal to the JSON, keys in any order, empty lists and texts left out. */
    static void json(List<String> lines, String kind, String json) {
        // Both sides are parsed with fastjson and compared as maps, so key order is ignored but
        // list order counts. A data line holds JSON after its 5-character prefix. A return line
        // holds a quoted string after its 7-character prefix, parsed once to the text and again to
        // the value. A failure message lists the expected JSON and every printed line.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(kind + " ") && bare(JSON.parse(json)).equals(bare(JSON.parse(
                "data".equals(kind) ? l.substring(5) : (String) JSON.parse(l.substring(7)))))), json + "\n" + String.join("\n", lines));
    }

    /**
     * Removes, in place and recursively, map entries whose value is an empty list or an empty
     * string; a map left empty is kept. For example {"a":[],"b":"","c":{"d":[]}} becomes {"c":{}}.
     */
    private static Object bare(Object v) {
        if (v instanceof Map) {
            ((Map<?, ?>) v).values().removeIf(x -> x instanceof List && ((List<?>) x).isEmpty() || "".equals(x));
            ((Map<?, ?>) v).values().forEach(SettleData::bare);
        } else if (v instanceof List) {
            ((List<?>) v).forEach(SettleData::bare);
        }
        return v;
    }

    /** A stored scheme of user 1 (or a preset) with two step rows, an item in step 10 and book 5. */
    static String scheme(long id, String name, boolean preset, boolean isDefault) {
        // Field values of the saved form: book 5, the scheme name, step 10 holding item 80 run
        // with parameter Default, and an empty step 20.
        String form = "{\"costaccount\":[{\"seq\":1,\"fbasedataid\":{\"id\":5,\"_entity\":\"cal_bd_costaccount\"}}],"
                + "\"schemename_set\":\"" + name + "\",\"entryentity\":[{\"seq\":1,\"stepname\":\"10\",\"subentryentity\":[{\"seq\":1,"
                + "\"settleitem\":{\"id\":80,\"_entity\":\"cad_settleitem\"},\"execute\":true,\"calcparam\":\"Default\"}]},{\"seq\":2,\"stepname\":\"20\"}]}";
        // Presets get creator 9 and other schemes the scenario user 1. The last digit of
        // modifytime is id % 10. The form goes in as a JSON string inside schemestr_tag, itself
        // JSON text, with the first step row recorded as selected.
        return JSON.toJSONString(Map.of("id", id, "name", name, "formid", "cad_calcsettle", "creator", preset ? 9 : 1, "appnum", "sca",
                "preset", preset, "isdefault", isDefault, "modifytime", "2026-01-0" + id % 10,
                "schemestr_tag", JSON.toJSONString(Map.of("custfilters", form, "custselectrows", Map.of("entryentity", new int[]{0})))));
    }

    static String scenario(String plugins, String schemes, String steps) {
        // User 1 works in org 100, the only permitted org. Book 5 (org 100) has current period 3,
        // and book 6 belongs to org 200. The settle items are 80 (sca, parallel, with a parameter
        // page) and 81 (aca, not parallel). The placeholders take the schemes, the plugin list and
        // the steps, in that order.
        return """
            {"context": {"user": 1, "org": 100, "permOrgs": [100]}, "forms": ["aca_calcparam", "cad_settlereport"],
             "meta": {"cad_calcsettle": {
               "fields": {"costaccount": {"type": "mulbasedata", "base": "cal_bd_costaccount"}, "period": {"type": "basedata", "base": "bd_period"},
                          "schemename_set": "text", "isdefault_set": "boolean", "preset_set": {"type": "boolean", "default": false}, "textfield": "text"},
               "entries": {"scheme_entry": {"fields": {"schemeid_entry": "long", "schemename_entry": "text", "isdefaultscheme_entry": "boolean"}},
                 "entryentity": {"fields": {"seq": "integer", "stepname": "text"}},
                 "subentryentity": {"parent": "entryentity", "fields": {"settleitem": {"type": "basedata", "base": "cad_settleitem"},
                   "functype": "text", "execute": "boolean", "exemethod": "text", "mannulconfirm": "boolean", "parallel": "boolean",
                   "defaultparam_tag": "text", "calcparam": "text"}}}}},
             "data": {"bos_org": [{"id": 100, "name": "Org A", "functions": ["10"]}, {"id": 200, "name": "Org B", "functions": ["10"]}],
              "cal_bd_costaccount": [{"id": 5, "name": "Book A", "calorg": {"id": 100}, "enable": true},
                                     {"id": 6, "name": "Book B", "calorg": {"id": 200}, "enable": true}],
              "sca_startstdcost": [{"id": 1, "appnum": "sca", "entryentity": [{"id": 11, "costaccount": {"id": 5}, "isenabled": true},
                                                                            {"id": 12, "costaccount": {"id": 6}, "isenabled": true}]}],
              "bd_period": [{"id": 3, "name": "2026-03"}],
              "cal_sysctrlentity": [{"id": 1, "entry": [{"id": 2, "costaccount": {"id": 5}, "isenabled": true, "currentperiod": {"id": 3}}]}],
              "cad_settleitem": [{"id": 80, "number": "CH_ITEM_001", "functype": "10", "appnum": "sca", "parampage": "aca_calcparam",
                                  "parallel": true, "mannulconfirm": true, "paramismust": true, "defaultparam_tag": "{\\"calcparainfo\\":\\"Default\\"}"},
                                 {"id": 81, "number": "CH_ITEM_002", "functype": "10", "appnum": "aca", "parallel": false}],
              "cad_query_scheme": [%s]},
             "form": {"id": "cad_calcsettle", "kind": "form", "app": "sca", "plugins": [%s],
                      "controls": {"scheme_entry": "EntryGrid", "entryentity": "EntryGrid", "subentryentity": "EntryGrid", "buttonap": "Button",
                                   "calcparam": "Button", "settleitem": "BasedataEdit", "costaccount": "BasedataEdit"},
                      "refs": {"costaccount": "cal_bd_costaccount", "period": "bd_period", "settleitem": "cad_settleitem"}},
             "steps": %s}""".formatted(schemes, plugins, steps);
    }
}
