/*
 * Tests the import parameters the plan edit base builds from the bill header, through a subclass
 * that returns getPageImportDto when a call step invokes it by name on bill 800.
 */
package kd.macc.cad.formplugin.planfeealloc;

import static kd.macc.cad.formplugin.planfeealloc.PlanData.base;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.bill;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.has;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.q;
import static kd.macc.cad.formplugin.planfeealloc.PlanData.scenario;

import org.junit.jupiter.api.Test;

import host.Scenario;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

class PlanFeeAllocBaseEditPluginTest {
    /** A bill plug-in that hands out the parameters its base builds, as the plan bill plug-ins do. */
    public static class Params extends PlanFeeAllocBaseEditPlugin {
        /**
         * A call step reaches this method by name, so renaming it breaks the scenario.
         */
        public MfgFeeAllocImportParam params() {
            return getPageImportDto();
        }
    }

    private static String edit(String manuorg) {
        return scenario(base() + ", \"cad_planbasicalloc\": [" + bill(800, "B1", 3, "B", q(manuorg)) + "]",
                PlanData.bill("cad_planbasicalloc", Params.class.getName(), "sca"), "[['call', '" + Params.class.getName() + "', 'params']]");
    }

    @Test
    void parametersComeFromTheBillHeader() {
        has(Scenario.run(edit(", 'manuorg': {'id': 300}")), "result ", "\"appnum\":\"sca\"", "\"costaccount\":10", "\"enableFactory\":true",
                "\"entityType\":\"cad_planbasicalloc\"", "\"org\":100", "\"period\":202603", "\"planscheme\":7");
        // base() is single-factory, yet enableFactory is true with factory 300 on the header and
        // false without, so it follows the header's factory.
        has(Scenario.run(edit("")), "result ", "\"enableFactory\":false");
    }
}
