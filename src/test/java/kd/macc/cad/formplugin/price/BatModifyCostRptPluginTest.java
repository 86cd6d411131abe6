/*
 * Runs the batch price modification report's data plugin over one stored bill, and the query is
 * expected to return no rows and only the id column.
 */
package kd.macc.cad.formplugin.price;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class BatModifyCostRptPluginTest {
    @Test
    void reportGivesTheColumnsOnly() {
        expect("{\"data\": {\"cad_batmodifyprice\": [{\"id\": 5, \"billno\": \"B1\"}]},"
                + "\"form\": {\"id\": \"cad_batmodifypricerpt\", \"kind\": \"form\","
                + "\"dataplugin\": \"kd.macc.cad.formplugin.price.BatModifyCostRptPlugin\"}, \"steps\": [[\"query\"]]}",
                "rows 0 fields [id]");
    }
}
