/*
 * Runs the track number setting bill plugin against org data in which 100 and its child 200 share
 * function "10", and 300 has "05" and is linked from 100 through bos_orgrelation. A new setting is
 * filled with org, cost account, material group standard and default org text. Lookups are
 * filtered by org, standard and factory setting, the track priority keeps A first, and save stores
 * the order filter and refuses duplicates.
 */
package kd.macc.cad.formplugin.syssetting;

import static host.Scenario.expect;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TrackNumberSettingEditTest {
    /**
     * multiFactory sets enablemulfactory of cost account 10. settings is the stored
     * cad_tracknumber_setting list, and steps is the step list.
     */
    private static String scenario(boolean multiFactory, String settings, String steps) {
        return "{\"context\": {\"user\": 1, \"org\": 100}, \"meta\": {\"sm_salorder\": {\"fields\": {\"billno\": \"text\", \"billstatus\": \"combo\"}},"
                + "\"cad_tracknumber_setting\": {\"entries\": {\"entryentityupdate\": {\"fields\": {\"matgrp\": \"basedata\", \"defaultorg\": \"text\"}}}}},"
                + "\"data\": {\"bos_org\": [{\"id\": 100, \"number\": \"A01\", \"functions\": [\"10\"]}, {\"id\": 200, \"number\": \"A02\", \"functions\": [\"10\"], \"parent\": {\"id\": 100}},"
                + "{\"id\": 300, \"number\": \"F01\", \"functions\": [\"05\"]}],"
                + "\"cal_bd_costaccount\": [{\"id\": 10, \"calorg\": {\"id\": 100}, \"enable\": true, \"ismainaccount\": true, \"enablemulfactory\": " + multiFactory + "},"
                + "{\"id\": 11, \"calorg\": {\"id\": 100}, \"enable\": true}],"
                + "\"cal_sysctrlentity\": [{\"id\": 30, \"entry\": [{\"costaccount\": {\"id\": 10}, \"isenabled\": true, \"isendinit\": true}, {\"costaccount\": {\"id\": 11}, \"isenabled\": true}]}],"
                + "\"bd_materialgroupstandard\": [{\"id\": 1, \"status\": \"C\", \"enable\": true, \"ispreset\": false}, {\"id\": 2, \"status\": \"C\", \"enable\": true, \"ispreset\": true},"
                + "{\"id\": 3, \"status\": \"A\", \"enable\": true, \"ispreset\": true}],"
                + "\"bos_orgrelation\": [{\"id\": 1, \"fromorg\": {\"id\": 100}, \"fromfunction\": \"10\", \"toorg\": {\"id\": 300}, \"tofunction\": \"05\"}],"
                + "\"cad_tracknumber_setting\": " + settings + "},"
                + "\"form\": {\"id\": \"cad_tracknumber_setting\", \"kind\": \"bill\", \"app\": \"sca\", \"plugins\": [\"kd.macc.cad.formplugin.syssetting.TrackNumberSettingEdit\"],"
                + "\"values\": {\"entryentityupdate\": [{\"defaultorg\": {\"zh_CN\": \"\"}, \"matgrp\": {\"id\": 5}}, {\"defaultorg\": {\"zh_CN\": \"Org X\"}}]},"
                + "\"controls\": {\"org\": \"BasedataEdit\", \"costaccount\": \"BasedataEdit\", \"matgrp\": \"BasedataEdit\", \"attachorg\": \"MulBasedataEdit\", \"filtergrid\": \"FilterGrid\"},"
                + "\"refs\": {\"org\": \"bos_org\", \"costaccount\": \"cal_bd_costaccount\", \"matgrpstd\": \"bd_materialgroupstandard\"}}, \"steps\": " + steps + "}";
    }

    @Test
    void newSettingGetsOrgAccountStandardAndDefaultOrgText() {
        // Row 0's empty defaultorg gets filled, while row 1 keeps "Org X". The cost account is 10,
        // the main account whose entry has isendinit, rather than 11. The standard is 2, the only
        // one that is enabled, preset and in status C.
        expect(scenario(true, "[]", "[[\"print\"]]"), "enable org = false",
                "data {\"entryentityupdate\":[{\"defaultorg\":\"供应组织\",\"matgrp\":5},{\"defaultorg\":{\"zh_CN\":\"Org X\"}}],\"org\":100,\"costaccount\":10,\"matgrpstd\":2}");
    }

    @Test
    void lookupsFollowOrgStandardAndFactories() {
        // With multi-factory on, attachorg offers 300, which is linked from 100. The matgrp lookup
        // uses standard 2 and org 100 and excludes 5, already used in row 0.
        expect(scenario(true, "[]", "[[\"f7\", \"costaccount\", \"cal_bd_costaccount\"], [\"f7\", \"matgrp\", null], [\"f7\", \"attachorg\", null]]"),
                "f7 costaccount filter id in (10)", "f7 matgrp filter standard = 2 AND createorg in (100); id not in (5)", "f7 attachorg filter id in (300)");
        // With multi-factory off, attachorg offers 200, whose parent is 100. Clearing the org or
        // the standard makes the matching lookup show a tip and be cancelled.
        expect(scenario(false, "[]", "[[\"f7\", \"attachorg\", null], [\"set\", \"org\", null], [\"f7\", \"costaccount\", null],"
                        + "[\"set\", \"matgrpstd\", null], [\"set\", \"org\", 100], [\"f7\", \"matgrp\", null]]"),
                "f7 attachorg filter id in (200)", "tip: 请选择核算组织。", "cancelled f7 costaccount", "tip: 请选择物料分类标准。", "cancelled f7 matgrp");
    }

    @Test
    void trackPriorityKeepsAFirst() {
        // ",B,A,C," is expected to be kept as ",A,B,C,". Setting ",B,", which leaves out A, brings
        // the tip.
        List<String> lines = expect(scenario(true, "[]", "[[\"set\", \"trackpriority\", \",B,A,C,\"], [\"set\", \"trackpriority\", \",B,\"], [\"print\"]]"),
                "tip: 取物料+配置号+跟踪号成本需默认勾选。");
        // The final print still ends with ",A,B,C,", so the value that drops A was not kept.
        assertTrue(lines.get(lines.size() - 1).endsWith("\"trackpriority\":\",A,B,C,\"}"), lines.toString());
    }

    @Test
    void newSettingPresetsTheOrderFilterAndSaveStoresIt() {
        // A new setting offers two sm_salorder fields and presets a billstatus condition.
        List<String> lines = expect(scenario(true, "[]", "[[\"op\", \"save\"]]"), "filtercolumns filtergrid [billno, billstatus]",
                "filtergrid filtergrid = {\"filterRow\":[{\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"logic\":\"0\",\"value\":[{\"value\":\"C\"}]}]}");
        String saved = lines.get(lines.size() - 1);
        // The saved record is the last line; modifytime varies between runs, so only parts of the
        // line are checked.
        assertTrue(saved.startsWith("saved cad_tracknumber_setting") && saved.contains("\"modifier\":1,\"modifytime\":")
                && saved.contains("\"filter_tag\":\"{\\\"filterRow\\\":[{\\\"compareType\\\":\\\"105\\\""), saved);
    }

    @Test
    void saveRefusesASecondSettingOfTheOrg() {
        // Org 100 already has setting 1, so save is refused.
        expect(scenario(true, "[{\"id\": 1, \"org\": {\"id\": 100}}]", "[[\"op\", \"save\"]]"),
                "tip: 保存失败，当前核算组织已经维护了跟踪号成本配置规则。", "cancelled save");
        // With the org cleared, save asks for an org.
        expect(scenario(true, "[]", "[[\"set\", \"org\", null], [\"op\", \"save\"]]"), "tip: 请选择核算组织。", "cancelled save");
    }
}
