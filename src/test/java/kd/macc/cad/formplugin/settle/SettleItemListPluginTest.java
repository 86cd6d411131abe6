/*
 * Checks that the settle item list filters its rows by the app it is opened in.
 */
package kd.macc.cad.formplugin.settle;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class SettleItemListPluginTest {
    private static String scenario(String app) {
        return "{\"data\": {\"cad_settleitem\": [{\"id\": 1, \"number\": \"CH_ITEM_001\", \"appnum\": \"sca\"},"
                + "{\"id\": 2, \"number\": \"CH_ITEM_005\", \"appnum\": \"sca\"}, {\"id\": 3, \"number\": \"ACA_ITEM_021\", \"appnum\": \"aca\"}]},"
                + "\"form\": {\"id\": \"cad_settleitem\", \"kind\": \"list\", \"app\": \"" + app + "\","
                + "\"plugins\": [\"kd.macc.cad.formplugin.settle.SettleItemListPlugin\"]}}";
    }

    @Test
    void eachAppListsItsOwnAndCommonItems() {
        // In sca, aca items and numbers CH_ITEM_004 to 007 are hidden, so items 2 (CH_ITEM_005)
        // and 3 drop out. In aca, sca items are hidden.
        expect(scenario("sca"), "filter appnum != 'aca'; number not in ('CH_ITEM_004','CH_ITEM_005','CH_ITEM_006','CH_ITEM_007')",
                "row {\"id\":1}");
        expect(scenario("aca"), "filter appnum != 'sca'", "row {\"id\":3}");
    }
}
