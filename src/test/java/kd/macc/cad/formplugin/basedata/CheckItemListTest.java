/*
 * Checks that the check-item list shows only rows whose appnum equals the form's app, sorted by
 * number: two of the three rows are in sca, and A (id 2) comes first.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CheckItemListTest {
    @Test
    void listShowsItemsOfTheAppByNumber() {
        expect("""
            {"data": {"cad_checkitem": [{"id": 1, "number": "B", "appnum": "sca"}, {"id": 2, "number": "A", "appnum": "sca"},
               {"id": 3, "number": "C", "appnum": "aca"}]},
             "form": {"id": "cad_checkitem", "kind": "list", "app": "sca",
               "plugins": ["kd.macc.cad.formplugin.basedata.CheckItemList"]}}""",
                "filter appnum = 'sca'", "order number asc", "rows 2", "row {\"id\":2}");
    }
}
