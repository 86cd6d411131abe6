/*
 * Drives the cost element to subject type mapping edit form and checks that a new mapping takes
 * the cost type cached by the parent list and that its lookups leave out values already mapped.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CostElementSubjectTypeEditTest {
    /**
     * form is either values for a new record or a pk. Mapping 5 already pairs element 41 with
     * subject type 31. Account type 33 has status A and cost type 13 has type "0", unlike the
     * others.
     */
    private static String scenario(String form, String steps) {
        return """
            {"data": {"cad_costtype": [{"id": 11, "type": "1"}, {"id": 13, "type": "0"}],
               "bd_accounttype": [{"id": 31, "status": "C", "enable": "1"}, {"id": 32, "status": "C", "enable": "1"}, {"id": 33, "status": "A", "enable": "1"}],
               "cad_element": [{"id": 41, "status": "C", "enable": "1"}, {"id": 42, "status": "C", "enable": "1"}],
               "cad_elementsubjecttype": [{"id": 5, "entryentity": [{"element": {"id": 41}, "subjecttype": [{"fbasedataid": {"id": 31, "masterid": 31}}]}]}]},
             "form": {"id": "cad_elementsubjecttype", %s, "plugins": ["kd.macc.cad.formplugin.basedata.CostElementSubjectTypeEdit"],
               "controls": {"costtype": "BasedataEdit", "subjecttype": "MulBasedataEdit", "element": "BasedataEdit"},
               "parent": {"id": "list", "cache": {"costtype": "11"}}},
             "steps": %s}""".formatted(form, steps);
    }

    @Test
    void newMappingTakesTheListsCostType() {
        expect(scenario("\"values\": {\"entryentity\": []}", "[[\"print\"]]"), "data {\"entryentity\":[],\"costtype\":11}");
    }

    @Test
    void lookupsOfferStandardCostTypesAndUnusedSubjectTypesAndElements() {
        // Only cost type 11 is offered. Subject type 31 is excluded as already used and 33 fails
        // status = 'C', which leaves 32. Element 41 is excluded, which leaves 42.
        expect(scenario("\"pk\": 5", "[[\"f7\", \"costtype\", \"cad_costtype\"], [\"f7\", \"subjecttype\", \"bd_accounttype\"], [\"f7\", \"element\", \"cad_element\"]]"),
                "f7 costtype filter id in (11)", "f7 subjecttype filter id not in (31); status = 'C'; enable = '1'", "f7 rows [32]",
                "f7 element filter id not in (41); status = 'C'; enable = '1'", "f7 rows [42]");
    }
}
