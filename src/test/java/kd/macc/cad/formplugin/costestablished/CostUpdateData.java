/*
 * Supplies the shared data and the scenario builder for the cost update tests, plus a poll that
 * waits for background output. scenario wraps the data in a JSON document with a fixed user and
 * org context, the currency metadata, the form and the steps. Tests that start background work
 * call await afterwards and assert on the lines it returns.
 */
package kd.macc.cad.formplugin.costestablished;

import java.util.List;

/**
 * Shared data of the cost update tests: update bill 1 moves the costs of standard cost type 801
 * into actual cost type 802 (book 11 of org 100) for material 501; cost BOM 71 makes material 502
 * a related one. Stock of 501 is 4, work in process 2.
 */
final class CostUpdateData {
    /**
     * Declares the two precision fields of bd_currency as integers, so the currency's price
     * precision of 2 and amount precision of 1 are typed as such.
     */
    static final String META = "\"meta\": {\"bd_currency\": {\"fields\": {\"priceprecision\": \"integer\", \"amtprecision\": \"integer\"}}},";
    /**
     * Entity members of the data object with no trailing comma, so anything added after them must
     * begin with a comma. Type 802 holds 10.0 for material 501 and type 801 holds 12.5. With the
     * stock of 4 this gives the old and new stock costs of 40 and 50 that the edit test expects.
     * Material 502 has a source cost only.
     */
    static final String DATA = """
            "bos_org": [{"id": 100, "masterid": 100, "number": "A01", "name": "Org A", "functions": ["10"]}],
            "bd_currency": [{"id": 1, "number": "CNY", "name": "Yuan", "priceprecision": 2, "amtprecision": 1}],
            "bd_period": [{"id": 202601, "number": "2026-01", "begindate": "2026-01-01", "enddate": "2026-01-31"}],
            "bos_coderule": [{"id": 1, "billformid": "cad_costupdateestablished", "prefix": "CBGXE-", "next": 1}],
            "cad_costtype": [{"id": 801, "number": "S", "name": "Standard", "type": "1", "enable": true, "currency": {"id": 1}},
                             {"id": 802, "number": "T", "name": "Actual", "type": "0", "enable": true, "currency": {"id": 1}}],
            "cal_bd_costaccount": [{"id": 11, "number": "B1", "name": "Book A1", "calorg": {"id": 100}, "enable": true}],
            "cal_bd_costtypeorg": [{"id": 1, "costtype": {"id": 802}, "calorg": {"id": 100}, "costaccount": {"id": 11}, "bizstatus": "1"}],
            "bd_material": [{"id": 501, "masterid": 501, "number": "M1", "name": "Mat 1"}, {"id": 502, "masterid": 502, "number": "M2", "name": "Mat 2"}],
            "cad_keycol": [{"id": 901, "material": {"id": 501}}, {"id": 902, "material": {"id": 502}}],
            "cad_element": [{"id": 51, "name": "Material"}], "cad_subelement": [{"id": 52, "name": "Raw"}],
            "cad_costbom": [{"id": 71, "material": {"id": 502}, "entry": [{"entrymaterial": {"id": 501}, "ownertype": "bos_org",
                             "entryvaliddate": "2020-01-01", "entryinvaliddate": "2999-01-01"}]}],
            "cad_matcostinfo": [
              {"id": 1001, "costtype": {"id": 801}, "material": {"id": 501}, "keycolid": {"id": 901}, "status": "C", "effectdate": "2020-01-01",
               "expdate": "2999-12-31", "entryentity": [{"element": {"id": 51}, "subelement": {"id": 52}, "standardcost": 12.5}]},
              {"id": 1002, "costtype": {"id": 802}, "material": {"id": 501}, "keycolid": {"id": 901}, "status": "C", "effectdate": "2020-01-01",
               "expdate": "2999-12-31", "entryentity": [{"element": {"id": 51}, "subelement": {"id": 52}, "standardcost": 10.0}]},
              {"id": 1003, "costtype": {"id": 801}, "material": {"id": 502}, "keycolid": {"id": 902}, "status": "C", "effectdate": "2020-01-01",
               "expdate": "2999-12-31", "entryentity": [{"element": {"id": 51}, "subelement": {"id": 52}, "standardcost": 30.0}]}],
            "cal_balance": [{"id": 1, "org": {"id": 100}, "costaccount": {"id": 11}, "warehouse": {"id": 3}, "material": {"id": 501}, "qty": 4.0}],
            "sca_wipbalance": [{"id": 1, "org": {"id": 100}, "costaccount": {"id": 11}, "costobject": {"id": 61}, "submaterial": {"id": 501}, "qty": 2.0}],
            "cad_costupdatenew": [{"id": 1, "billno": "U1", "srccosttype": {"id": 801}, "targetcosttype": {"id": 802}, "billstatus": "C",
                                   "updatestatus": "N", "entryentity": [{"material": {"id": 501}}]}]""";

    /**
     * Holder of static members only; it is never instantiated.
     */
    private CostUpdateData() {
    }

    /** A scenario on the shared data, with more entities (",\"x\": [...]" or ""), the form and the steps. */
    static String scenario(String moreData, String form, String steps) {
        // META goes before data, form must be a complete JSON object and steps a JSON array,
        // because they are joined as raw text.
        return "{\"context\": {\"user\": 1, \"org\": 100}, " + META + " \"data\": {" + DATA + moreData + "}, \"form\": " + form
                + ", \"steps\": " + steps + "}";
    }

    /** Waits (up to 5 s) for background work to print a line holding the part. */
    static List<String> await(String part) throws InterruptedException {
        // The deadline is five seconds of wall-clock time from the call.
        long end = System.currentTimeMillis() + 5000L;
        // Polls the host's printed lines until one contains part or the deadline passes.
        while (System.currentTimeMillis() < end && host.Host.lines().stream().noneMatch(l -> l.contains(part))) {
            // Sleeps 20 ms between polls to avoid a busy spin.
            Thread.sleep(20L);
        }
        // Returns the lines even on timeout, so a missing line shows up as a failed assertion in
        // the caller, not as an exception here.
        return host.Host.lines();
    }
}
