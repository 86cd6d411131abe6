/*
 * Checks the cad_syncbomrule edit form: the org lookup, and a BOM filter grid that is preset for a
 * new rule, written to filter_tag on save and reloaded for a stored rule.
 */
package kd.macc.cad.formplugin.syncbom;

import static host.Scenario.ORGS;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class SyncBomRuleEditTest {
    /**
     * pk is spliced in raw: empty for a new rule, or naming stored rule 5, whose filter is
     * type.name = A.
     */
    private static String scenario(String pk, String steps) {
        return "{\"context\": {\"user\": 1, \"org\": 100, \"permOrgs\": [100, 300]}, \"meta\": {\"pdm_mftbom\": {\"fields\": "
                + "{\"billno\": \"text\", \"material.number\": \"text\", \"type.name\": \"text\"}}}, \"data\": {" + ORGS + ","
                + "\"cad_syncbomrule\": [{\"id\": 5, \"filter_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"type.name\\\",\\\"value\\\":[{\\\"value\\\":\\\"A\\\"}]}]}\"}]},"
                + "\"form\": {\"id\": \"cad_syncbomrule\", \"app\": \"sca\", \"plugins\": [\"kd.macc.cad.formplugin.syncbom.SyncBomRuleEdit\"],"
                + "\"controls\": {\"calorg\": \"BasedataEdit\", \"filtertb\": \"FilterGrid\"}" + pk + "}, \"steps\": " + steps + "}";
    }

    @Test
    void orgLookupOffersPermittedAccountingOrgs() {
        // Of the permitted orgs 100 and 300, the lookup filter admits only 100.
        expect(scenario("", "[[\"f7\", \"calorg\", \"bos_org\"]]"), "f7 calorg filter id in (100)", "f7 rows [100]");
    }

    @Test
    void bomFilterConditionIsPresetBoundAndSaved() {
        // The grid offers the material number and type columns from pdm_mftbom but not billno. The
        // new rule's preset condition is saved unchanged into filter_tag of record 900000001.
        expect(scenario("", "[[\"op\", \"save\"]]"), "filtercolumns filtertb [material.number, type.name]",
                "filtergrid filtertb = {\"filterRow\":[{\"compareType\":\"106\",\"fieldName\":\"material.masterid.configproperties\","
                        + "\"logic\":\"0\",\"value\":[{\"value\":\"2\"}]}]}",
                "saved cad_syncbomrule 900000001 {\"filter_tag\":\"{\\\"filterRow\\\":[{\\\"compareType\\\":\\\"106\\\",\\\"fieldName\\\":"
                        + "\\\"material.masterid.configproperties\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"value\\\":\\\"2\\\"}]}]}\",\"id\":900000001}");
        // A stored rule shows its saved condition in place of the preset.
        expect(scenario(", \"pk\": 5", "[]"), "filtergrid filtertb = {\"filterRow\":[{\"fieldName\":\"type.name\",\"value\":[{\"value\":\"A\"}]}]}");
    }
}
