/*
 * Tests the cost BOM setting edit form: pickers limited by the cost type, fields shown or filled
 * from the chosen material, BOM and BOM type, switch-dependent enabling, reload on audit, and the
 * key-column record written on save. The fixture has cost types 11 and 13 (13 uses material
 * versions), three materials, four cost BOMs, BOM types, versions, configured codes and
 * sub-elements, and setting 801, which already binds BOM 903 under cost type 11. scenario() takes
 * a form fragment, usually built by fresh(), and a step array.
 */
package kd.macc.cad.formplugin.bom;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CadBomSettingEditPluginTest {
    private static String scenario(String form, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "data": {
              "cad_costtype": [{"id": 11, "type": "1", "appnum": "sca", "enable": true, "status": "C", "createorg": {"id": 100}},
                {"id": 13, "type": "1", "appnum": "sca", "enable": true, "status": "C", "createorg": {"id": 100}, "usematversion": true}],
              "bd_material": [{"id": 701, "createorg": {"id": 100}, "enableproduct": true, "isenablematerialversion": true, "isuseauxpty": true,
                  "auxptyentry": [{"isaffectprice": true}], "masterid": 701},
                {"id": 702, "createorg": {"id": 100}, "enableproduct": true, "enablepur": true, "masterid": 702},
                {"id": 703, "createorg": {"id": 100}, "enableproduct": true, "configproperties": "2", "masterid": 703}],
              "cad_costbom": [{"id": 901, "material": {"id": 701}, "createorg": {"id": 100}, "status": "C", "enable": true, "type": {"id": 51},
                  "version": {"id": 61}, "auxproperty": {"id": 81}, "configuredcode": {"id": 71}, "keycol": "k1"},
                {"id": 902, "material": {"id": 702}, "createorg": {"id": 100}, "status": "C", "enable": true, "type": {"id": 52}},
                {"id": 903, "material": {"id": 701}, "createorg": {"id": 100}, "status": "C", "enable": true, "type": {"id": 52}},
                {"id": 904, "material": {"id": 701}, "createorg": {"id": 100}, "status": "C", "enable": true, "type": {"id": 52}, "auxproperty": {"id": 81}}],
              "bd_bomtype": [{"id": 51, "purpose": "A"}, {"id": 53, "purpose": "B"}],
              "bd_configuredcode": [{"id": 71, "material": {"id": 701}}],
              "bd_bomversion": [{"id": 61, "material": {"id": 701}}, {"id": 62, "material": {"id": 702}}],
              "cad_subelement": [{"id": 21, "type": "002"}, {"id": 22, "type": "001"}],
              "cad_bomsetting": [{"id": 801, "costtype": {"id": 11}, "bom": {"id": 903}, "material": {"id": 701}, "considersubmaterialloss": false}]},
             "form": {"id": "cad_bomsetting", "kind": "bill", "app": "sca", %s,
               "refs": {"costtype": "cad_costtype", "material": "bd_material", "bom": "cad_costbom", "bomtype": "bd_bomtype",
                 "bomversion": "bd_bomversion", "auxprop": "bd_auxproperty", "configuredcode": "bd_configuredcode", "chargedefsubelement": "cad_subelement"},
               "controls": {"costtype": "BasedataEdit", "material": "BasedataEdit", "configuredcode": "BasedataEdit", "bom": "BasedataEdit",
                 "bomversion": "BasedataEdit", "chargedefsubelement": "BasedataEdit", "bomtype": "BasedataEdit"},
               "plugins": ["kd.macc.cad.formplugin.bom.CadBomSettingEditPlugin"]},
             "steps": %s}""".formatted(form, steps);
    }

    /**
     * New bill with the cost type passed as a param and loss consideration off.
     */
    private static String fresh(int costType) {
        return "\"status\": \"ADDNEW\", \"params\": {\"costtype\": " + costType + "}, \"values\": {\"considersubmaterialloss\": false}";
    }

    @Test
    void pickersOfferWhatTheCostTypeMayUse() {
        // Material 703 is excluded by configproperties '2'. BOM 903 is excluded because setting
        // 801 already uses it under cost type 11. Only sub-element 21 (type 002) and BOM type 51
        // (purpose A) are offered. Once material 701 is set, versions are filtered by that
        // material and configured codes are limited to 71.
        expect(scenario(fresh(11), """
                [["f7", "costtype", "cad_costtype"], ["f7", "material", "bd_material"], ["f7", "bom", "cad_costbom"],
                 ["f7", "chargedefsubelement", "cad_subelement"], ["f7", "bomtype", "bd_bomtype"],
                 ["set", "material", 701], ["f7", "bomversion", "bd_bomversion"], ["f7", "configuredcode", "bd_configuredcode"]]"""),
                "f7 costtype filter id in (11,13)", "f7 material filter id in (701,702); enableproduct = true; configproperties != '2'",
                "f7 bom filter material.masterid in (701,702,703); id not in (903)", "f7 rows [21]", "f7 rows [51]",
                "f7 bomversion filter material = 701", "f7 configuredcode filter id in (71)");
    }

    @Test
    void materialShowsItsVersionAndAuxiliaryFieldsAndClearsTheBomChoices() {
        // Material 701 enables material versions and has an aux property entry that affects price,
        // so both fields show and both flags are true.
        expect(scenario(fresh(11), "[[\"set\", \"material\", 701], [\"print\"]]"), "visible bomversion = true", "visible auxprop = true",
                "data {\"considersubmaterialloss\":false,\"costtype\":11,\"bizctrl\":\"生产\",\"isauxprop\":true,\"isbomversion\":true,\"ispurprices\":false,\"material\":701}");
    }

    @Test
    void bomTypeFillsTheOnlyMatchingBom() {
        // BOM 901 brings in material 701, configured code 71 and aux property 81. Changing the
        // type to 52 switches the BOM to 904. The other type-52 BOM of 701, 903, is bound to
        // setting 801 and lacks aux property 81.
        expect(scenario(fresh(11), "[[\"set\", \"bom\", 901], [\"set\", \"bomtype\", 52], [\"print\"]]"),
                "data {\"considersubmaterialloss\":false,\"costtype\":11,\"bizctrl\":\"生产\",\"isauxprop\":true,\"isbomversion\":true,\"ispurprices\":false,"
                        + "\"bom\":904,\"bomtype\":52,\"material\":701,\"configuredcode\":71,\"auxprop\":81}");
    }

    @Test
    void bomFillsTypeMaterialAndVersionWhereTheCostTypeKeepsVersions() {
        // Only cost type 13, which has usematversion, copies BOM 901's version 61. The same BOM
        // under 11 leaves bomversion unset.
        expect(scenario(fresh(13), "[[\"set\", \"bom\", 901], [\"print\"]]"),
                "data {\"considersubmaterialloss\":false,\"costtype\":13,\"bizctrl\":\"生产\",\"isauxprop\":true,\"isbomversion\":true,\"ispurprices\":false,"
                        + "\"bom\":901,\"bomtype\":51,\"material\":701,\"bomversion\":61,\"configuredcode\":71,\"keycol\":\"k1\",\"auxprop\":81}");
        expect(scenario(fresh(11), "[[\"set\", \"bom\", 901], [\"print\"]]"),
                "data {\"considersubmaterialloss\":false,\"costtype\":11,\"bizctrl\":\"生产\",\"isauxprop\":true,\"isbomversion\":true,\"ispurprices\":false,"
                        + "\"bom\":901,\"bomtype\":51,\"material\":701,\"configuredcode\":71,\"keycol\":\"k1\",\"auxprop\":81}");
    }

    @Test
    void dependentFieldsFollowTheirSwitches() {
        // Loss consideration enables the loss-rate formula, and the charge sub-element enables the
        // standard rate. Calculation property B disables ispurprices and sets isdowncalc false,
        // and A enables ispurprices again.
        expect(scenario(fresh(11), """
                [["set", "considersubmaterialloss", true], ["set", "chargedefsubelement", 21], ["set", "matcalcprop", "B"], ["print"],
                 ["set", "matcalcprop", "A"]]"""),
                "enable lossrateformula = true", "enable chargestdrate = true", "enable ispurprices = false", "enable ispurprices = true",
                "data {\"considersubmaterialloss\":true,\"costtype\":11,\"isauxprop\":false,\"isbomversion\":false,\"ispurprices\":false,"
                        + "\"chargedefsubelement\":21,\"matcalcprop\":\"B\",\"isdowncalc\":false}");
    }

    @Test
    void boundSettingTakesTheCallersCostTypeAndAuditReloads() {
        // Setting 801 takes cost type 11 from params, locks the formula, rate and version fields,
        // and after audit reloads with billstatus C.
        expect(scenario("\"pk\": 801, \"params\": {\"costtype\": 11}", "[[\"op\", \"audit\"]]"), "enable lossrateformula = false",
                "enable chargestdrate = false", "enable bomversion = false", "refreshed cad_bomsetting 801 {\"id\":801,\"costtype\":11,\"bom\":903,\"material\":701,"
                        + "\"considersubmaterialloss\":false,\"bizctrl\":\"生产\",\"isauxprop\":true,\"isbomversion\":true,\"ispurprices\":false,\"billstatus\":\"C\"}");
    }

    @Test
    void saveKeysTheSettingWithItsCostingAuxiliaryProperty() {
        // The key is built from material 701, aux property 81 and configured code 71, with 0 in
        // the remaining slots, giving "701_0_81_0_0_71_0".
        expect(scenario(fresh(11), "[[\"set\", \"bom\", 901], [\"op\", \"save\"]]"),
                "saved cad_keycol 900000002 {\"keycol\":\"701_0_81_0_0_71_0\",\"material\":701,\"auxproperty\":81,\"project\":0,\"tracknumber\":0,"
                        + "\"configuredcode\":71,\"id\":900000002}");
    }
}
