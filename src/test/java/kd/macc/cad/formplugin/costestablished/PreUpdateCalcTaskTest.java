/*
 * Drives the cad_updatewizard form through UpdateWizardPluginTest.scenario to check the pre-update
 * step. It covers the confirmation bill the step saves and links back to the cost update bill, the
 * calculation task record a quick pre-update writes for the bill's material scope, and the stop
 * shown when that roll-up fails. Each test passes extra data, the form params and a step list,
 * then checks the returned lines with expect and has.
 */
package kd.macc.cad.formplugin.costestablished;

import static host.Scenario.expect;
import static host.Scenario.has;

import java.util.List;

import org.junit.jupiter.api.Test;

class PreUpdateCalcTaskTest {
    /**
     * Waits for the preprogress signal at 100 and nothing more; it is already a complete step
     * array, so it goes straight in as the steps argument.
     */
    private static final String WAIT = "[[\"wait\", \"preprogress\", \"100\"]]";
    /**
     * Starts with a comma because scenario appends it after the data it already holds. It gives
     * bill 1 material 501 with lot L1 and group 41, whose details add materials 502 and 503, plus
     * the cost type, org and rule rows the roll-up reads.
     */
    private static final String SCOPE = """
            , "cad_bgparam": [{"id": 1, "key": "updateForStdCalc", "value": "1"}],
            "cad_costupdatenew": [{"id": 1, "billno": "U1", "srccosttype": {"id": 801}, "targetcosttype": {"id": 802}, "matgrpstd": {"id": 1},
                                   "entryentity": [{"material": {"id": 501}, "lot": "L1"}, {"matgrp": {"id": 41}}]}],
            "bd_materialgroup": [{"id": 41}],
            "bd_materialgroupdetail": [{"id": 1, "material": {"id": 502}, "group": {"id": 41}, "standard": {"id": 1}},
                                       {"id": 2, "material": {"id": 503}, "group": {"id": 41}, "standard": {"id": 1}}],
            "bd_materialmftinfo": [{"id": 1, "masterid": 503, "createorg": {"id": 300}, "status": "C", "enable": "1", "materialattr": "10030"}],
            "cal_bd_costtypeorg": [{"id": 2, "costtype": {"id": 801}, "calorg": {"id": 100}, "bizstatus": "1", "effectdate": "2020-01-01",
                                    "invaliddate": "2999-01-01"}],
            "cad_centermanuorg": [{"id": 1, "org": {"id": 100}, "manuorg": {"id": 300}, "billstatus": "C"}],
            "cad_purprices": [{"id": 1, "costtype": {"id": 801}, "material": {"id": 502}, "keycol": "K502"}],
            "cad_bomsetting": [{"id": 1, "costtype": {"id": 801}, "status": "C", "material": {"id": 503}, "matcalcprop": "B"}],
            "cad_routerulesetting": [{"id": 62, "costtype": 801, "enable": true, "default": true}, {"id": 63, "costtype": 0, "enable": true, "default": true}],
            "cad_calcruleplan": [{"id": 64, "costtype": 801, "enable": true, "default": true}]""";

    /**
     * Same bill 1 as UpdateWizardPluginTest.BILL but with quickUpdateFlag true, which sends the
     * pre-update into the calculation task roll-up.
     */
    private static final String QUICK = "{\"costupdateid\": 1, \"quickUpdateFlag\": true, \"isPurMat\": false}";

    @Test
    void preUpdateBuildsAndLinksTheConfirmation() {
        List<String> lines = expect(UpdateWizardPluginTest.scenario("", UpdateWizardPluginTest.BILL, WAIT));
        // The bill is first saved with updatebillid 0, then confirmation 900000006 is saved with
        // key column 901, then the bill is saved again pointing at 900000006; each has call checks
        // one of these saves.
        has(lines, "saved cad_costupdatenew 1 ", "\"updatebillid\":0}");
        has(lines, "saved cad_costupdateestablished 900000006 {\"billno\":\"CBGXE-1\",\"srccosttype\":801", "\"keycolid\":901");
        has(lines, "saved cad_costupdatenew 1 ", "\"updatebillid\":900000006}");
        // With cad_keycol emptied the pre-update has no key columns to confirm, and the bill is
        // expected to end with updatestatus Y instead.
        lines = expect(UpdateWizardPluginTest.scenario(", \"cad_keycol\": []", UpdateWizardPluginTest.BILL, WAIT));
        has(lines, "saved cad_costupdatenew 1 ", "\"updatestatus\":\"Y\"");
    }

    @Test
    void quickPreUpdateRollsUpTheBillScope() {
        List<String> lines = expect(UpdateWizardPluginTest.scenario(SCOPE, QUICK, WAIT));
        // The rule ids show the choice: route rule 62 belongs to cost type 801 and is taken over
        // rule 63 of cost type 0. With no BOM rule in the data, no bomrule appears before
        // routerule.
        has(lines, "saved cad_calctaskrecord ", "\"costtype\":801", "\"scopetype\":1,\"routerule\":62,\"priceruleplan\":64",
                "\"materials\":\"501@0@0@0@0@L1,K502@pur,503@0@0@0@0@@pur\"");
        // Adding a BOM rule of cost type 0 is enough for it to be picked as bomrule 61, since no
        // BOM rule for 801 exists.
        lines = expect(UpdateWizardPluginTest.scenario(SCOPE + ", \"cad_bomrulesetting\": [{\"id\": 61, \"costtype\": 0, \"enable\": true,"
                + "\"default\": true}]", QUICK, WAIT));
        has(lines, "saved cad_calctaskrecord ", "\"bomrule\":61,\"routerule\":62,\"priceruleplan\":64", "K502@pur,503\"");
    }

    @Test
    void failedRollupStopsThePreUpdate() {
        // A cad_costtype row for 801 is added, the preprogress wait reports -1, and the next
        // progresspre tick must stop the bar and show the error label.
        expect(UpdateWizardPluginTest.scenario(SCOPE + ", \"cad_costtype\": [{\"id\": 801, \"currency\": {\"id\": 1}}]", QUICK,
                "[[\"wait\", \"preprogress\", \"-1\"], [\"progress\", \"progresspre\"]]"), "stopped progresspre",
                "label lblpretip = 预更新异常，请查询日志进行问题分析。");
    }
}
