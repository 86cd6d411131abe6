/*
 * Drives the cost collection setting bill plugin through JSON scenarios that always open record 1
 * in app sca. Opening defaults the org and locks row fields, and changing a row's collection bill
 * clears that row. Lookups on a row get filters built from that row's bills. Save refuses when no
 * row holds both bills. The bos_entityobject, bos_billtype and bos_billtypeparameter data feed the
 * lookup filters; for example, biztype ids 90 and 91 come from parameter 80 of pom_mftorder.
 */
package kd.macc.cad.formplugin.sysparam;

import static host.Scenario.ORGS;
import static host.Scenario.expect;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CostCollectionSettingEditTest {
    /** Collection bills 1 cad_costobject, 3 cad_factnedoutputbill; source bill 5 pom_mftorder. */
    private static String scenario(String params, String rows, String steps) {
        // params becomes the form params, rows becomes the bizsettingentry array of record 1, and
        // steps becomes the step list.
        return "{\"context\": {\"user\": 1, \"org\": 100},"
                + "\"meta\": {\"cad_costcollectionsetting\": {\"entries\": {\"bizsettingentry\": {\"fields\": {\"collectionbill\": \"basedata\","
                + "\"sourcebill\": \"basedata\", \"transactiontype\": \"mulbasedata\", \"biztype\": \"mulbasedata\", \"invscheme\": \"basedata\"}}}}},"
                + "\"data\": {" + ORGS + ", \"bos_entityobject\": [{\"id\": 1, \"number\": \"cad_costobject\"}, {\"id\": 3, \"number\": \"cad_factnedoutputbill\"},"
                + "{\"id\": 5, \"number\": \"pom_mftorder\"}, {\"id\": 6, \"number\": \"om_mftorder\"}],"
                + "\"bos_billtype\": [{\"id\": 70, \"billformid\": {\"id\": 5}}],"
                + "\"bos_billtypeparameter\": [{\"id\": 80, \"billform\": \"pom_mftorder\", \"billtype\": 70, \"entryentity\": [{\"biztypenumber\": {\"id\": 90}}, {\"biztypenumber\": {\"id\": 91}}]}],"
                + "\"cad_costcollectionsetting\": [{\"id\": 1, \"bizsettingentry\": " + rows + "}]},"
                + "\"form\": {\"id\": \"cad_costcollectionsetting\", \"kind\": \"bill\", \"app\": \"sca\", \"pk\": 1, \"params\": " + params + ","
                + "\"plugins\": [\"kd.macc.cad.formplugin.sysparam.CostCollectionSettingEdit\"],"
                + "\"controls\": {\"org\": \"BasedataEdit\", \"collectionbill\": \"BasedataEdit\", \"sourcebill\": \"BasedataEdit\", \"transactiontype\": \"BasedataEdit\","
                + "\"invscheme\": \"BasedataEdit\", \"biztype\": \"MulBasedataEdit\"},"
                + "\"refs\": {\"org\": \"bos_org\", \"collectionbill\": \"bos_entityobject\", \"sourcebill\": \"bos_entityobject\", \"biztype\": \"bos_biztype\"}},"
                + "\"steps\": " + steps + "}";
    }

    /**
     * Row 11 has both a collection bill and a source bill, while row 12 has only a collection
     * bill, so per-row enabling can differ between them.
     */
    private static final String TWO_ROWS = "[{\"id\": 11, \"collectionbill\": {\"id\": 1}, \"sourcebill\": {\"id\": 5}}, {\"id\": 12, \"collectionbill\": {\"id\": 1}}]";

    @Test
    void defaultsTheOrgAndLocksRowFields() {
        // Without an org param the org is filled with the context org 100 and stays editable. When
        // the params carry org 200, the org field is expected to be locked.
        expect(scenario("{}", TWO_ROWS, "[[\"print\"]]"), "enable org = true", "enable biztype,invscheme[0] = false",
                "data {\"id\":1,\"bizsettingentry\":[{\"id\":11,\"collectionbill\":1,\"sourcebill\":5},{\"id\":12,\"collectionbill\":1}],\"org\":100}");
        expect(scenario("{\"org\": \"200\"}", "[]", "[]"), "enable org = false");
    }

    @Test
    void changingTheCollectionBillClearsAndRelocksTheRow() {
        // Setting collectionbill to 3 on row 0 drops that row's source bill 5 and unlocks its
        // fields except transactiontype, while row 12 is left as it was.
        expect(scenario("{}", TWO_ROWS, "[[\"set\", \"collectionbill\", 3, 0], [\"print\"]]"),
                "enable transactiontype,biztype,invscheme[0] = true", "enable transactiontype[0] = false",
                "data {\"id\":1,\"bizsettingentry\":[{\"id\":11,\"collectionbill\":3},{\"id\":12,\"collectionbill\":1}],\"org\":100}");
    }

    @Test
    void lookupsFollowTheRow() {
        // Row 1's sourcebill lookup is limited to om_mftorder and lists entity 6. The biztype
        // lookup offers 90 and 91, and after biztype 90 is set the invscheme filter includes it.
        // Clearing collectionbill makes the final sourcebill lookup show a tip and be cancelled.
        expect(scenario("{}", TWO_ROWS, "[[\"f7\", \"collectionbill\", null, 0], [\"rowclick\", \"bizsettingentry\", 1], [\"f7\", \"sourcebill\", \"bos_entityobject\", 1],"
                        + "[\"rowclick\", \"bizsettingentry\", 0], [\"f7\", \"transactiontype\", null, 0], [\"f7\", \"biztype\", null, 0],"
                        + "[\"set\", \"biztype\", [90], 0], [\"f7\", \"invscheme\", null, 0], [\"set\", \"collectionbill\", null, 0], [\"f7\", \"sourcebill\", null, 0]]"),
                "f7 collectionbill filter number in ('cad_costobject','cad_plannedoutputbill','cad_factnedoutputbill','sca_matusecollect')",
                "f7 sourcebill filter number in ('om_mftorder')", "f7 rows [6]", "f7 transactiontype filter transactiontype.domain = '3'",
                "f7 biztype filter id in (90,91)", "f7 invscheme filter billform.id = 'pom_mftorder'; bitypeentry.biztype in (90)",
                "tip: 请选择成本归集单据。", "cancelled f7 sourcebill");
    }

    @Test
    void saveNeedsAFilledRow() {
        // The same tip is expected both with no rows and with a row that lacks a source bill.
        String tip = "tip: 请按要求填写“成本归集单据”和“来源单据”。";
        expect(scenario("{}", "[]", "[[\"click\", \"save\"]]"), tip, "cancelled save");
        expect(scenario("{}", "[{\"id\": 11, \"collectionbill\": {\"id\": 1}}]", "[[\"click\", \"save\"]]"), tip, "cancelled save");
        // With a row holding only a transaction type, the second output line is the printed data
        // after save. It carries appnum, modifier and a modifytime that varies between runs, so
        // only its prefix is compared.
        List<String> lines = expect(scenario("{}", "[{\"id\": 11, \"transactiontype\": [{\"fbasedataid\": {\"id\": 7}}]}]", "[[\"click\", \"save\"], [\"print\"]]"));
        assertTrue(lines.get(1).startsWith("data {\"id\":1,\"bizsettingentry\":[{\"id\":11,\"transactiontype\":[{\"fbasedataid\":7}]}],\"org\":100,\"appnum\":\"sca\",\"modifier\":\"1\",\"modifytime\":"), lines.toString());
    }
}
