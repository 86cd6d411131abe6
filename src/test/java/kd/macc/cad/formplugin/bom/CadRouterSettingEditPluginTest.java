/*
 * Runs scenarios against the cost route setting bill form and checks the output lines each one
 * produces. Each test builds a JSON world with scenario and hands it to expect, together with the
 * lines that world should print. The world holds one standard cost type, 11, for app sca and org
 * 100, and one non-standard cost type, 12. It also holds two routers and two saved settings, 502
 * and 503, that both use router 602 under cost type 11. Steps run in order on one form, so a later
 * step sees the values that earlier steps set.
 */
package kd.macc.cad.formplugin.bom;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

/** Materials have ids of the host's size (past the int range), as the cached material ids are read back as such. */
class CadRouterSettingEditPluginTest {
    /**
     * Splices form into the form object as a status/values or pk fragment, and steps in as a JSON
     * array. The two placeholders are filled in the order they appear, form first and steps last.
     */
    private static String scenario(String form, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "data": {
              "cad_costtype": [{"id": 11, "type": "1", "appnum": "sca", "enable": true, "status": "C", "createorg": {"id": 100}},
                {"id": 12, "type": "0", "appnum": "sca", "enable": true, "status": "C"}],
              "bd_material": [{"id": 3000000701, "createorg": {"id": 100}, "enableproduct": true, "isuseauxpty": true, "auxptyentry": [{"isaffectprice": true}], "masterid": 3000000701},
                {"id": 3000000702, "createorg": {"id": 100}, "enableproduct": true, "enablepur": true, "isuseauxpty": true, "masterid": 3000000702},
                {"id": 3000000703, "createorg": {"id": 100}, "enableproduct": true, "configproperties": "2"}, {"id": 3000000704, "createorg": {"id": 200}, "enableproduct": true}],
              "cad_router": [{"id": 601, "material": {"id": 3000000701}, "auxproperty": {"id": 81}, "keycol": "k701", "processtype": "A", "materialgroup": {"id": 45}},
                {"id": 602, "material": {"id": 3000000702}, "processtype": "B", "materialgroup": {"id": 46}}],
              "bd_materialmftinfo": [{"id": 1, "masterid": 3000000702, "mftcontrolentry": [{"materialcontrol": 45}, {"materialcontrol": 46}], "status": "C", "enable": "1"},
                {"id": 2, "masterid": 3000000703, "mftcontrolentry": [{"materialcontrol": 46}], "status": "C", "enable": "1"}],
              "bd_configuredcode": [{"id": 71, "material": {"id": 3000000701}}],
              "sm_salorder": [{"id": 1, "billentry": [{"material": {"id": 3000000701}, "configuredcode": {"id": 71}, "tracknumber": {"id": 91}}]}],
              "cad_routersetting": [{"id": 502, "costtype": {"id": 11}, "router": {"id": 602}},
                {"id": 503, "costtype": {"id": 11}, "router": {"id": 602}, "routertype": "B", "matgroup": {"id": 45}, "materialentry": [
                  {"material": {"id": 3000000701}, "auxpty": {"id": 81}, "lot": "L1"}, {"seq": 2}, {"seq": 3}, {"material": {"id": 3000000702}, "auxpty": {"id": 81}}]}]},
             "form": {"id": "cad_routersetting", "kind": "bill", "app": "sca", "params": {"costtype": 11}, %s,
               "refs": {"costtype": "cad_costtype", "router": "cad_router", "material": "bd_material", "auxpty": "bd_auxproperty",
                 "configuredcode": "bd_configuredcode", "tracknumber": "bd_tracknumber", "matgroup": "bd_materialgroup"},
               "controls": {"costtype": "BasedataEdit", "material": "BasedataEdit", "configuredcode": "BasedataEdit", "router": "BasedataEdit", "matgroup": "BasedataEdit"},
               "entryops": {"newentry": "materialentry"}, "plugins": ["kd.macc.cad.formplugin.bom.CadRouterSettingEditPlugin"]},
             "steps": %s}""".formatted(form, steps);
    }

    /**
     * An unsaved bill that starts with material group 45 and route type A.
     */
    private static final String NEW = "\"status\": \"ADDNEW\", \"values\": {\"matgroup\": {\"id\": 45}, \"routertype\": \"A\"}";

    /**
     * Cost type 12 is left out of the cost type picker because its type is "0". Material
     * 3000000703 is left out by configproperties '2', and 3000000704 by its create org 200. The
     * configured code picker offers only 71, the code whose material is 3000000701, which router
     * 601 put on row 0. Router 602 is listed twice in the router exclusion because both saved
     * settings 502 and 503 use it.
     */
    @Test
    void pickersOfferWhatTheCostTypeMayUse() {
        expect(scenario(NEW, """
                [["f7", "costtype", "cad_costtype"], ["set", "router", 601], ["f7", "material", "bd_material", 0],
                 ["f7", "configuredcode", "bd_configuredcode", 0], ["f7", "router", "cad_router"]]"""),
                "f7 costtype filter id in (11)", "f7 material filter createorg = 100 OR useorg = 100; enableproduct = true; configproperties != '2'",
                "f7 rows [3000000701, 3000000702]", "f7 configuredcode filter id in (71)", "f7 router filter id not in (602,602)");
    }

    /**
     * Router 601 has process type A, so route type changes from B to A. It also brings one row
     * with its material, aux property 81 and key k701, and the row buttons are disabled. Clearing
     * the router empties the rows, but route type stays A.
     */
    @Test
    void routerFillsItsMaterialAndType() {
        expect(scenario("\"status\": \"ADDNEW\", \"values\": {\"routertype\": \"B\"}", "[[\"set\", \"router\", 601], [\"print\"], [\"set\", \"router\", null], [\"print\"]]"),
                "data {\"routertype\":\"A\",\"costtype\":11,\"materialentry\":[{\"seq\":1,\"material\":3000000701,\"bizctrl\":\"生产\",\"auxpty\":81,\"keycol\":\"k701\"}],\"router\":601}",
                "enable mat_entry_add,mat_entry_del,mat_entry_insert = false", "data {\"routertype\":\"A\",\"costtype\":11,\"materialentry\":[]}");
    }

    /**
     * Type B fills the rows from material group 45. Only material 3000000702 has 45 in its
     * manufacturing control entries, and enablepur gives it the two-part control label. A blank
     * row follows. Type C clears the rows.
     */
    @Test
    void routerTypeDecidesWhereTheMaterialsComeFrom() {
        expect(scenario(NEW, "[[\"set\", \"router\", 601], [\"set\", \"routertype\", \"B\"], [\"print\"], [\"set\", \"routertype\", \"C\"], [\"print\"]]"),
                "visible mat_batch_add = true",
                "data {\"matgroup\":45,\"routertype\":\"B\",\"costtype\":11,\"materialentry\":[{\"seq\":1,\"material\":3000000702,\"bizctrl\":\"生产、采购\"},{\"seq\":2}],\"router\":601}",
                "visible matflex = false", "data {\"matgroup\":45,\"routertype\":\"C\",\"costtype\":11,\"materialentry\":[],\"router\":601}");
    }

    /**
     * Opens saved setting 503. The batch add button only clicks the group field. Picking group 46
     * then adds 3000000703, which is controlled by group 46, after 3000000701 and 3000000702. The
     * old rows come back without their aux property and lot.
     */
    @Test
    void batchAddTakesTheGroupsMaterials() {
        expect(scenario("\"pk\": 503", "[[\"click\", \"mat_batch_add\"], [\"set\", \"matgroup\", 46], [\"print\"]]"), "click matgroup",
                "data {\"id\":503,\"costtype\":11,\"router\":602,\"routertype\":\"B\",\"matgroup\":46,\"materialentry\":[{\"seq\":1,\"material\":3000000701,\"bizctrl\":\"生产\"},"
                        + "{\"seq\":2,\"material\":3000000702,\"bizctrl\":\"生产、采购\"},{\"seq\":3,\"material\":3000000703,\"bizctrl\":\"生产\"},{\"seq\":4}]}");
    }

    /**
     * Material 3000000701 uses aux properties, which enables that cell on row 0. Configured code
     * 71 fills track number 91, taken from the sales order line that pairs 71 with this material.
     */
    @Test
    void rowMaterialAndConfigurationFillEachOther() {
        expect(scenario(NEW, "[[\"op\", \"newentry\"], [\"set\", \"material\", 3000000701, 0], [\"set\", \"configuredcode\", 71, 0], [\"print\"]]"),
                "enable auxpty[0] = true",
                "data {\"matgroup\":45,\"routertype\":\"A\",\"costtype\":11,\"materialentry\":[{\"seq\":1,\"material\":3000000701,\"bizctrl\":\"生产\",\"configuredcode\":71,\"tracknumber\":91}]}");
    }

    /**
     * The cache key joins router id and route type, as in 602_B. It holds the materials of the
     * saved rows, so blank rows are not in it.
     */
    @Test
    void boundSettingShowsItsTypeControlsAndNewRowsStartLocked() {
        String lines = String.join("\n", expect(scenario("\"pk\": 503", "[[\"cache\", \"602_B\"], [\"op\", \"newentry\"]]"),
                "visible mat_batch_add = true", "enable auxpty[0] = true", "enable auxpty[3] = true", "cache 602_B = [3000000701,3000000702]",
                "added row materialentry 4", "enable auxpty[4] = false"));
        // Splitting with limit -1 keeps a trailing empty part, so the part count minus one is the
        // number of occurrences. The assertion therefore requires the new row's aux property state
        // to be printed exactly once.
        org.junit.jupiter.api.Assertions.assertEquals(1, lines.split("enable auxpty\\[4]", -1).length - 1, lines);
    }

    /**
     * Saving drops the blank rows seq 2 and seq 3. It builds each key from material, aux property
     * and lot, with 0 for each empty part, for example 3000000701_0_81_0_0_0_L1. The 3000000702
     * row is saved without its aux property, so that slot reads 0. The 9000000xx numbers are ids
     * generated during the run.
     */
    @Test
    void saveKeysEachRowAndDropsBlankOnes() {
        expect(scenario("\"pk\": 503", "[[\"op\", \"save\"]]"),
                "saved cad_routersetting 503 {\"id\":503,\"costtype\":11,\"router\":602,\"routertype\":\"B\",\"matgroup\":45,\"materialentry\":["
                        + "{\"material\":3000000701,\"auxpty\":81,\"lot\":\"L1\",\"id\":900000006,\"bizctrl\":\"生产\",\"keycol\":\"3000000701_0_81_0_0_0_L1\",\"keycolid\":900000010},"
                        + "{\"material\":3000000702,\"id\":900000009,\"bizctrl\":\"生产、采购\",\"keycol\":\"3000000702_0_0_0_0_0_0\",\"keycolid\":900000012}]}");
    }
}
