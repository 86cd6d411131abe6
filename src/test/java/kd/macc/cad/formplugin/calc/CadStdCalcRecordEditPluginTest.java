/*
 * Deleting opened archive 2 also deletes archive 3 below it in the tree, then closes the form.
 * Archive 5 shares 3's path but has name R2, and 6's path 501/5021 only shares the text prefix, so
 * neither is deleted.
 */
package kd.macc.cad.formplugin.calc;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CadStdCalcRecordEditPluginTest {
    @Test
    void deleteTakesThisArchiveAndThoseBelowIt() {
        expect("""
            {"data": {%s},
             "form": {"id": "cad_stdcalcrecord", "kind": "bill", "pk": 2, "plugins": ["kd.macc.cad.formplugin.calc.CadStdCalcRecordEditPlugin"]},
             "steps": [["click", "bar_delete"], ["answer", "Yes"]]}""".formatted(CadStdCalcRecordListPluginTest.DATA),
                "confirm(confirmClose): 删除该物料维度下的档案，会同步删除其关联BOM树下所有物料维度档案，是否继续？",
                "deleted cad_stdcalcrecord [2, 3]", "closed");
    }
}
