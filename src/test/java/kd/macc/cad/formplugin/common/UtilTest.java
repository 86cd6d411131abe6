/*
 * Checks the static helpers of Util by calling them directly as scenario steps and comparing what
 * they return or do to the form. The context is user 1 in org 200 with permission on orgs 100, 200
 * and 300. Each test supplies its own form and data. The helpers cover opening the cost-type copy
 * dialog, sub-element and rate lookups, showing the auxiliary property field, and listing account
 * orgs and cost centres. They also cover fixing and hiding list columns.
 */
package kd.macc.cad.formplugin.common;

import static host.Scenario.ORGS;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class UtilTest {
    private static String scenario(String form, String data, String steps) {
        return "{\"context\": {\"user\": 1, \"org\": 200, \"permOrgs\": [100, 200, 300]}, \"data\": {" + data + "},"
                + "\"form\": " + form + ", \"steps\": " + steps + "}";
    }

    /**
     * args is spliced after the method name, so it must be empty or start with a comma; tokens
     * such as "$view" are passed as strings.
     */
    private static String call(String method, String args) {
        return "[\"call\", \"kd.macc.cad.formplugin.common.Util\", \"" + method + "\"" + args + "]";
    }

    @Test
    void opensTheCostTypeCopyForSelectedRows() {
        // The first call, with nothing selected, gives the selection tip. After rows 1 and 2 are
        // selected, it opens the copy dialog with their ids as costtype. showForm passes its last
        // argument as the costtype param, here "7".
        expect(scenario("{\"id\": \"cad_purprices\", \"kind\": \"list\"}", "\"cad_purprices\": [{\"id\": 1}, {\"id\": 2}]",
                "[" + call("openSyncCostTypeView", ", \"$view\", \"cad_purprices\", \"$selected\"") + ", [\"select\", [1, 2]], "
                        + call("openSyncCostTypeView", ", \"$view\", \"cad_purprices\", \"$selected\"") + ", "
                        + call("showForm", ", \"$view\", \"cad_x\", \"7\"") + "]"),
                "tip: 请选择要同步成本类型的数据。", "open cad_synccosttype {\"entityname\":\"cad_purprices\",\"costtype\":[1,2]}",
                "open cad_x {\"costtype\":\"7\"}");
    }

    @Test
    void subelementLookups() {
        // Sub-element 20 is default and enabled, 21 is flagged supmaterielcount, 22 is default but
        // disabled and 23 is default and enabled. Each one maps to element 10 or 11 through an
        // element detail. Cost type 7 has rate 8 for sub-element 21.
        String data = """
            "cad_element": [{"id": 10, "type": "001", "enable": true, "status": "C", "elementtype": 1},
                            {"id": 11, "type": "002", "enable": true, "status": "C", "elementtype": 2}],
            "cad_subelement": [{"id": 20, "defaultvalue": true, "enable": true}, {"id": 21, "enable": true, "supmaterielcount": true},
                               {"id": 22, "defaultvalue": true, "enable": false}, {"id": 23, "defaultvalue": true, "enable": true}],
            "cad_elementdetail": [{"id": 30, "element": {"id": 10}, "elementtype": 1, "subelement": {"id": 20}},
                                  {"id": 31, "element": {"id": 11}, "elementtype": 2, "subelement": {"id": 21}},
                                  {"id": 32, "element": {"id": 10}, "elementtype": 1, "subelement": {"id": 22}},
                                  {"id": 33, "element": {"id": 11}, "elementtype": 2, "subelement": {"id": 23}}],
            "cad_stdratesetting": [{"id": 40, "costtype": {"id": 7}, "entryentity": [{"id": 41, "subelement": {"id": 21}, "stdrate": 8}]}]""";
        // Of 20, 21 and 22, only 21 carries supmaterielcount. The default lookup maps 20 to
        // element 10 and 21 to 11; 22 and 23 don't appear. The rate lookup for cost type 7 gives
        // {21:8}.
        expect(scenario("{\"id\": \"x\", \"kind\": \"form\"}", data, "[" + call("getSubElemnetSupCal", ", [20, 21, 22]") + ", "
                        + call("getDefaulSupCalInfo", "") + ", " + call("getRateInfo", ", 7") + "]"),
                "result [21]", "result {20:10,21:11}", "result {21:8}");
    }

    @Test
    void auxPropertyFollowsTheMaterial() {
        String ctrl = call("ctrlVerAndAuxpty", ", \"$view\"");
        // With no material the field is disabled. Material 60 uses an auxiliary property, so the
        // field is shown. Material 61 has no such flag, so the field is hidden.
        expect(scenario("{\"id\": \"cad_purprices\", \"refs\": {\"material\": \"bd_material\"}}",
                        "\"bd_material\": [{\"id\": 60, \"isuseauxpty\": true}, {\"id\": 61}]",
                        "[" + ctrl + ", [\"set\", \"material\", 60], " + ctrl + ", [\"set\", \"material\", 61], " + ctrl + "]"),
                "enable auxpty = false", "visible auxpty = true", "visible auxpty = false");
    }

    @Test
    void accountOrgsAndCostCentres() {
        // All three cost centres belong to account org 100. CC3 has status A, while CC1 and CC2
        // are C and differ only in orgduty, 4 against 5.
        String data = ORGS + ", \"bos_costcenter\": ["
                + "{\"id\": 50, \"name\": \"CC1\", \"accountorg\": {\"id\": 100}, \"status\": \"C\", \"enable\": true, \"orgduty\": {\"id\": 4}},"
                + "{\"id\": 51, \"name\": \"CC2\", \"accountorg\": {\"id\": 100}, \"status\": \"C\", \"enable\": true, \"orgduty\": {\"id\": 5}},"
                + "{\"id\": 52, \"name\": \"CC3\", \"accountorg\": {\"id\": 100}, \"status\": \"A\", \"enable\": true, \"orgduty\": {\"id\": 4}}]";
        // Account orgs list the context org 200 (Org B) before Org A. With the flag true, org 100
        // yields only CC1; with false, it yields CC1 and CC2, and CC3 never appears. Org 200 has
        // no cost centres and gives null, not an empty list.
        expect(scenario("{\"id\": \"x\", \"kind\": \"form\"}", data, "[" + call("getAccountOrg", "") + ", "
                        + call("getCostCenterByAccoutOrg", ", \"100\", true") + ", " + call("getCostCenterByAccoutOrg", ", \"100\", false")
                        + ", " + call("getCostCenterByAccoutOrg", ", \"200\", false") + "]"),
                "result [{\"caption\":{\"localeValue\":\"Org B\"},\"itemVisible\":true,\"value\":\"200\"},"
                        + "{\"caption\":{\"localeValue\":\"Org A\"},\"itemVisible\":true,\"value\":\"100\"}]",
                "result [{\"caption\":{\"localeValue\":\"CC1\"},\"itemVisible\":true,\"value\":\"50\"}]",
                "result [{\"caption\":{\"localeValue\":\"CC1\"},\"itemVisible\":true,\"value\":\"50\"},"
                        + "{\"caption\":{\"localeValue\":\"CC2\"},\"itemVisible\":true,\"value\":\"51\"}]", "result null");
    }

    @Test
    void fixesAndHidesListColumns() {
        // billno is marked fixed and remark is dropped from the shown columns, leaving billno and
        // name.
        expect(scenario("{\"id\": \"cad_costobject\", \"kind\": \"list\", \"columns\": [\"billno\", \"name\", \"remark\"]}", "",
                "[" + call("setDefaultFixedAndVisibleColumes", ", \"$columns\", [\"billno\"], [\"remark\"]") + "]"),
                "fixed billno = true", "columns [billno, name]");
    }
}
