/*
 * Checks that the org lookup on both the track number and plan cost setting lists is limited to
 * org 200 and lists only it. Context org 100 does not appear, and neither does org 300, even
 * though it is permitted.
 */
package kd.macc.cad.formplugin.syssetting;

import static host.Scenario.ORGS;
import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class SettingListTest {
    /**
     * entity names both the list form and the data set holding record 1 of org 200, and plugin is
     * a class name in the syssetting package.
     */
    private static String scenario(String entity, String plugin) {
        return "{\"context\": {\"user\": 1, \"org\": 100, \"permOrgs\": [200, 300]}, \"data\": {" + ORGS + ", \"" + entity + "\": [{\"id\": 1, \"org\": {\"id\": 200}}]},"
                + "\"form\": {\"id\": \"" + entity + "\", \"kind\": \"list\", \"app\": \"sca\", \"plugins\": [\"kd.macc.cad.formplugin.syssetting." + plugin + "\"],"
                + "\"filters\": [\"org.name\"]}, \"steps\": [[\"f7\", \"org.name\", \"bos_org\"]]}";
    }

    @Test
    void orgLookupOffersPermittedAccountingOrgs() {
        expect(scenario("cad_tracknumber_setting", "TrackNumberSettingList"), "f7 org.name filter id in (200); id in (200)", "f7 rows [200]");
        expect(scenario("cad_plancost_setting", "PlanCostSettingList"), "f7 org.name filter id in (200); id in (200)", "f7 rows [200]");
    }
}
