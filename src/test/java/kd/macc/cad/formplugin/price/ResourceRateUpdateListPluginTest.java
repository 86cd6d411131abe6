/*
 * Drives the resource rate list plugin through recorded scenarios and checks its tips, messages,
 * opened forms and saved records. The no-reference sync path turns away an empty selection, an
 * unaudited bill and a resource used by a routing. It then opens the sync setting form and copies
 * the chosen rate onto the target cost type that comes back on close. The quick update path hands
 * the selected ids and their resource data to the update form.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.price.ResourceRateListPluginTest.scenario;

import org.junit.jupiter.api.Test;

class ResourceRateUpdateListPluginTest {
    @Test
    void unreferencedAuditedRatesAreCopiedToTheTargets() {
        // The copy is the record saved under the first generated id, 900000001.
        String copy = expect(scenario("", "[['click', 'norefsync'], ['select', [1, 3]], ['click', 'norefsync'], ['select', [1]], ['click', 'norefsync'],"
                        + "['select', [2]], ['click', 'norefsync'], ['close', 'norefsync', [8]]]".replace('\'', '"')),
                "tip: 请选择至少一条资源费用记录执行同步。", "message: 单据状态校验不通过。 以下单据未审核，请重新选择。单据编号为：[R3]。",
                "message: 资源校验未通过。 以下资源已被工艺路线引用，请重新选择。资源编码为：[RS1]。", "open cad_resourcesync {\"costtype\":\"7\"}",
                "success: 资源价目表同步成功。").stream().filter(l -> l.startsWith("saved cad_resourcerate 900000001")).findFirst().orElse("");
        // The copy keeps bill number RR-1 and holds target cost type 8 as a plain id, with no
        // costtype_id. It runs to 2999-12-31 and drops the source's 2026-01-01 effect date; the
        // line itself is the failure message.
        org.junit.jupiter.api.Assertions.assertTrue(copy.contains("\"billno\":\"RR-1\"") && copy.contains("\"costtype\":8,") && !copy.contains("costtype_id")
                && copy.contains("\"expdate\":\"2999-12-31 00:00:00\"") && !copy.contains("\"effectdate\":\"2026-01-01\""), copy);
    }

    @Test
    void quickUpdatePassesReferencedMaterials() {
        // A failed result from the update form shows its message as an error, and selecting the
        // unaudited R3 stops a second update.
        expect(scenario("", "[['select', [1, 2]], ['click', 'quickupdate'], ['returnmap', 'closedcallback_quickupdate', {'result': 'fail', 'msg': 'bad'}],"
                        + "['select', [2, 3]], ['click', 'quickupdate']]".replace('\'', '"')),
                "open cad_quickapplyupdate_md {\"costtype\":\"7\",\"sourcePage\":\"resource\",\"resourceformid\":\"cad_resourcerate\",\"ids\":[1,2],"
                        + "\"resourceMatIds\":[],\"resourceMatByUseAuxp\":[\"M31\"],\"resourcesByNoRef\":[602]}", "error: bad",
                "message: 单据状态校验不通过。 以下单据未审核，请重新选择。单据编号为：[R3]。");
    }
}
