/*
 * Runs scenarios against the refresh dialog that picks an accounting org and a production org. It
 * checks the pickers, the prefill from the user's last refresh record, the count of material
 * lines, and the confirm path that returns the orgs and saves the record. Each scenario goes
 * through the shared builder in CadBomRefreshTest, given the plugin name, the record list and the
 * steps.
 */
package kd.macc.cad.formplugin.bom;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CadSettingBomRefreshTest {
    /**
     * Two earlier records of user 1. Record 9, of type refreshbom, holds org 100 and production
     * org 300. Record 8 holds org 200 only.
     */
    private static final String LAST = "{\"id\": 9, \"user\": 1, \"biztype\": \"refreshbom\", \"calorg\": {\"id\": 100}, \"manuorg\": {\"id\": 300}},"
            + "{\"id\": 8, \"user\": 1, \"calorg\": {\"id\": 200}}";

    private static String scenario(String record, String steps) {
        return CadBomRefreshTest.scenario("CadSettingBomRefresh", record, "", steps);
    }

    /**
     * The production org picker offers org 300. Without an accounting org, it shows an error and
     * is cancelled.
     */
    @Test
    void orgPickersOfferPermittedAccountingOrgsAndTheirProductionOrgs() {
        expect(scenario(LAST, "[[\"f7\", \"calorg\", \"bos_org\"], [\"f7\", \"manuorg\", \"bos_org\"]]"),
                "f7 calorg filter id in (100,200)", "f7 manuorg filter id in (300)");
        expect(scenario("", "[[\"f7\", \"manuorg\", \"bos_org\"]]"), "error: 请填写“核算组织”。", "cancelled f7 manuorg");
    }

    /**
     * Record 9 prefills both orgs, and the production org is required for org 100. Switching to
     * org 200 clears the production org and makes it optional. With no record, nothing is
     * prefilled.
     */
    @Test
    void lastRefreshChoiceIsPrefilledAndProductionOrgFollowsMultiFactory() {
        expect(scenario(LAST, "[[\"print\"], [\"set\", \"calorg\", 200], [\"print\"]]"), "mustinput manuorg = true",
                "data {\"calorg\":100,\"manuorg\":300}", "mustinput manuorg = false", "data {\"calorg\":200}");
        expect(scenario("", "[[\"print\"]]"), "mustinput manuorg = false", "data {}");
    }

    /**
     * The trailing newline adds no line, so "M1\nM2\n" counts 2.
     */
    @Test
    void materialLinesAreCounted() {
        expect(scenario("", "[[\"set\", \"material_tag\", \"M1\\nM2\\n\"], [\"set\", \"material\", \"M1\"], [\"print\"]]"),
                "data {\"material_tag\":\"M1\\nM2\\n\",\"material\":\"M1\",\"sum\":2}");
    }

    /**
     * OK with an empty production org only tips. Once it is set, the orgs are returned, record 9
     * is updated in place and the dialog closes. Without a record, a new one is saved with a
     * generated id and no production org. Without an accounting org, OK only tips.
     */
    @Test
    void confirmNeedsTheOrgsThenReturnsAndRemembersThem() {
        expect(scenario(LAST, "[[\"set\", \"manuorg\", null], [\"button\", \"btnok\"], [\"set\", \"manuorg\", 300], [\"button\", \"btnok\"]]"),
                "tip: 核算组织已开启多工厂参数,请填写生产组织。", "return {\"calorgId\":100,\"manuorgId\":300}",
                "saved cad_refreshbomrecord 9 {\"id\":9,\"user\":1,\"biztype\":\"refreshbom\",\"calorg\":100,\"manuorg\":300}", "closed");
        expect(scenario("", "[[\"set\", \"calorg\", 200], [\"button\", \"btnok\"]]"),
                "saved cad_refreshbomrecord 900000002 {\"calorg\":200,\"biztype\":\"refreshbom\",\"user\":1,\"id\":900000002}");
        expect(scenario("", "[[\"button\", \"btnok\"]]"), "tip: 请填写“核算组织”。");
    }
}
