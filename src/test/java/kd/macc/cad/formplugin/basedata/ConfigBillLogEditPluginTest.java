/*
 * Tests the read-only log form for collection configs. With a stored log it offers the source
 * bill's meta fields to both filter grids, loads the before grid from beforefilter_tag and hides
 * the cost-object rule section. Without a pk it disables the grid, hides the range and map
 * sections and prints a view-details operation with empty entries.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class ConfigBillLogEditPluginTest {
    @Test
    void logShowsTheStoredFiltersAndOnlyTheFilledParts() {
        // The stored filter uses single quotes, and the grid shows it re-serialized with double
        // quotes and its keys in alphabetical order.
        expect("""
            {"meta": {"im_mdc_mftproorder": {"fields": {"billno": "text", "qty": "decimal"}}},
             "data": {"bos_entityobject": [{"id": "im_mdc_mftproorder", "number": "im_mdc_mftproorder"}],
               "cad_configbilllog": [{"id": 1, "sourcebill": {"id": "im_mdc_mftproorder"}, "costbill": {"id": "cad_costobject"},
                 "beforefilter_tag": "{'filterRow':[{'fieldName':'billno','compareType':'105','value':[{'value':'X'}]}]}", "mapentry": [{"id": 11}]}]},
             "form": {"id": "cad_configbilllog", "pk": 1, "plugins": ["kd.macc.cad.formplugin.basedata.ConfigBillLogEditPlugin"],
               "controls": {"beffiltergrid": "FilterGrid", "afrfiltergrid": "FilterGrid"}}}""",
                "filtercolumns beffiltergrid [billno, qty]", "filtercolumns afrfiltergrid [billno, qty]",
                "filtergrid beffiltergrid = {\"filterRow\":[{\"compareType\":\"105\",\"fieldName\":\"billno\",\"value\":[{\"value\":\"X\"}]}]}",
                "visible costobjectruleinfolog = false");
        // The form opens with no pk, so no log row is loaded and the mapentry and ruleentry lists
        // print empty.
        expect("""
            {"form": {"id": "cad_configbilllog", "plugins": ["kd.macc.cad.formplugin.basedata.ConfigBillLogEditPlugin"],
               "controls": {"beffiltergrid": "FilterGrid", "afrfiltergrid": "FilterGrid"}}, "steps": [["print"]]}""",
                "enable beffiltergrid = false", "visible filterdatarange = false", "visible fieldmaplog = false",
                "data {\"oprate\":\"查看详情\",\"mapentry\":[],\"ruleentry\":[]}");
    }
}
