/*
 * Checks that the to-confirm switch form saves the audittoconfirm flag only into the current
 * user's cad_userdatarecord row. Each scenario prints the loaded data, sets the field to false and
 * presses btnok, so the printed lines show both what was loaded and what was saved.
 */
package kd.macc.cad.formplugin.costupdatebill;

import static host.Scenario.expect;
import static host.Scenario.startsWith;

import java.util.List;

import org.junit.jupiter.api.Test;

class UpdateToConfirmEditPluginTest {
    /**
     * The context is user 1 in org 100; records fills cad_userdatarecord, and field names the
     * checkbox that is set to false before btnok is pressed.
     */
    static String scenario(String form, String plugin, String records, String field) {
        return "{\"context\": {\"user\": 1, \"org\": 100}, \"data\": {\"cad_userdatarecord\": " + records + "},"
                + "\"form\": {\"id\": \"" + form + "\", \"kind\": \"form\", \"app\": \"sca\","
                + "\"plugins\": [\"kd.macc.cad.formplugin.costupdatebill." + plugin + "\"]},"
                + "\"steps\": [[\"print\"], [\"set\", \"" + field + "\", false], [\"button\", \"btnok\"]]}";
    }

    @Test
    void switchIsKeptPerUser() {
        // User 1 owns record 5, so only that record's true flag is loaded; record 6 belongs to
        // user 2 and does not appear.
        List<String> lines = expect(scenario("cad_costupdatetoconfirm", "UpdateToConfirmEditPlugin", "[{\"id\": 5, \"user\": {\"id\": 1}, \"audittoconfirm\": true},"
                + "{\"id\": 6, \"user\": {\"id\": 2}, \"audittoconfirm\": true}]", "audittoconfirm"),
                "data {\"audittoconfirm\":true}", "closed");
        // The saved line is matched by its start only, which leaves the modifytime value out of
        // the check.
        startsWith(lines, "saved cad_userdatarecord 5 {\"id\":5,\"user\":1,\"audittoconfirm\":false,\"modifytime\":");
        // With only user 2's record present, nothing is loaded for user 1 and the data prints
        // empty.
        expect(scenario("cad_costupdatetoconfirm", "UpdateToConfirmEditPlugin", "[{\"id\": 6, \"user\": {\"id\": 2}, \"audittoconfirm\": true}]",
                "audittoconfirm"), "data {}");
    }
}
