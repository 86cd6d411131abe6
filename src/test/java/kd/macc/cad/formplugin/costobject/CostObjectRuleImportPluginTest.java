/*
 * Feeds import rows to the cost object rule bill through CostObjectRuleImportPlugin and checks
 * each row's acceptance or rejection message. The seed data has the shared ORGS list and one cost
 * center, CC01.
 */
package kd.macc.cad.formplugin.costobject;

import static host.Scenario.ORGS;
import static host.Scenario.expect;
import static host.Scenario.startsWith;

import org.junit.jupiter.api.Test;

class CostObjectRuleImportPluginTest {
    @Test
    void rowsNeedAKnownOrgAndCostCenter() {
        // Five rows are imported: org only, org with CC01, unknown org ZZ, unknown center CC9, and
        // an empty row. expect lists one acceptance and two rejections. startsWith then requires a
        // rejection whose text begins with the JVM's "Cannot invoke" message.
        startsWith(expect("{\"data\": {" + ORGS + ", \"bos_costcenter\": [{\"id\": 500, \"number\": \"CC01\"}]},"
                        + "\"form\": {\"id\": \"cad_costobjectrule\", \"kind\": \"bill\", \"plugins\": [\"kd.macc.cad.formplugin.costobject.CostObjectRuleImportPlugin\"]},"
                        + "\"steps\": [[\"import\", {\"accountorg\": {\"number\": \"A01\"}}], [\"import\", {\"accountorg\": {\"number\": \"A01\"}, \"costcenter\": {\"number\": \"CC01\"}}],"
                        + " [\"import\", {\"accountorg\": {\"number\": \"ZZ\"}}], [\"import\", {\"accountorg\": {\"number\": \"A01\"}, \"costcenter\": {\"number\": \"CC9\"}}],"
                        + " [\"import\", {}]]}",
                "import accepted", "import rejected [核算组织不存在。]", "import rejected [成本中心不存在。]"), "import rejected [Cannot invoke");
    }
}
