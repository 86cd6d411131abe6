/*
 * Checks that AutoEndPeriodCalBeforeUpdatePlugin shows a user's shared switch on the dialog built
 * by UpdateToConfirmEditPluginTest.scenario. Saving then logs the change, stores the switch and
 * closes the dialog.
 */
package kd.macc.cad.formplugin.costupdatebill;

import static host.Scenario.expect;
import static host.Scenario.startsWith;
import static kd.macc.cad.formplugin.costupdatebill.UpdateToConfirmEditPluginTest.scenario;

import java.util.List;

import org.junit.jupiter.api.Test;

class AutoEndPeriodCalBeforeUpdatePluginTest {
    @Test
    void sharedSwitchIsSavedAndLogged() {
        List<String> lines = expect(scenario("cad_autoendperiodcal", "AutoEndPeriodCalBeforeUpdatePlugin",
                "[{\"id\": 6, \"user\": {\"id\": 0}, \"autoendperiodcal\": true}]", "autoendperiodcal"),
                "data {\"autoendperiodcal\":true}", "log cad_userdatarecord 参数修改: 生成在制更新差异=关闭", "closed");
        // Record 6 belongs to user 0 and is stored with the switch false. The prefix stops at
        // modifytime, so that value is not compared.
        startsWith(lines, "saved cad_userdatarecord 6 {\"id\":6,\"user\":0,\"autoendperiodcal\":false,\"modifytime\":");
    }
}
