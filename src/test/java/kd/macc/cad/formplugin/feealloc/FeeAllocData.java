/*
 * Builds the JSON scenario strings that the fee allocation tests share. base supplies the master
 * data of org 100; bill and list produce a bill record and a list form; scenario wraps data, form
 * and steps together with a context. Tests append further entity arrays to base, and each one
 * begins with a comma, so all the pieces join into a single data object.
 */
package kd.macc.cad.formplugin.feealloc;

import static host.Scenario.ORGS;

import java.util.List;

import host.Scenario;

/** Shared data of the fee allocation scenarios: org 100 with cost account 10, periods, cost centers. */
final class FeeAllocData {
    /**
     * Package prefix that is put before plug-in class names in form definitions.
     */
    static final String PKG = "kd.macc.cad.formplugin.feealloc.";
    /** Cost account 10 of org 100 (multi-factory when asked), current period 202603, cost centers 40 (basic), 41 (aux), 42. */
    static String base(boolean multiFactory) {
        // ORGS comes first, so callers add more entities as strings that start with a comma.
        // Centers 40 and 41 map to production org 300, which the org relation also links to org
        // 100. Tests replace exact substrings of this text, such as the entryentity and
        // currentperiod parts, so any edit here must keep those substrings literal.
        return ORGS + ", \"cal_bd_costaccount\": [{\"id\": 10, \"number\": \"CA01\", \"name\": \"Book A\", \"calorg\": {\"id\": 100},"
                + " \"enable\": true, \"enablemulfactory\": " + multiFactory + ", \"ismainaccount\": true}],"
                + "\"sca_startstdcost\": [{\"id\": 1, \"org\": {\"id\": 100}, \"appnum\": \"sca\", \"entryentity\": [{\"costaccount\": {\"id\": 10}, \"isenabled\": true}]}],"
                + "\"bd_period\": [" + period(2) + "," + period(3) + "],"
                + "\"cal_sysctrlentity\": [{\"id\": 1, \"org\": {\"id\": 100}, \"entry\": [{\"costaccount\": {\"id\": 10}, \"isenabled\": true,"
                + " \"currentperiod\": {\"id\": 202603}, \"startperiod\": {\"id\": 202602}}]}],"
                + "\"bos_costcenter\": [" + center(40, "Workshop", "4") + "," + center(41, "Repair", "5") + "," + center(42, "Office", "1") + "],"
                + "\"bos_orgrelation\": [{\"id\": 9901, \"fromorg\": {\"id\": 100}, \"fromfunction\": \"10\", \"toorg\": {\"id\": 300}, \"tofunction\": \"04\"}],"
                + "\"cad_centermanuorg\": [{\"id\": 5, \"org\": {\"id\": 100}, \"manuorg\": {\"id\": 300}, \"billstatus\": \"C\","
                + " \"entryentity\": [{\"costcenter\": {\"id\": 40}}, {\"costcenter\": {\"id\": 41}}]}]";
    }

    private static String period(int n) {
        // The id is 20260 followed by n, so n 2 gives 202602 ending on the 28th and n 3 gives
        // 202603 ending on the 31st. The id and the dates only read as months of 2026 when n is a
        // single digit.
        return "{\"id\": 20260" + n + ", \"name\": \"2026-0" + n + "\", \"periodtype\": {\"id\": 1}, \"periodyear\": 2026, \"periodnumber\": " + n
                + ", \"isadjustperiod\": false, \"begindate\": \"2026-0" + n + "-01\", \"enddate\": \"2026-0" + n + (n == 2 ? "-28" : "-31") + "\"}";
    }

    private static String center(int id, String name, String duty) {
        // duty becomes orgduty.number. Every center is enabled and uses accounting org 100.
        return "{\"id\": " + id + ", \"number\": \"CC" + id + "\", \"name\": \"" + name + "\", \"accountorg\": {\"id\": 100},"
                + " \"orgduty\": {\"number\": \"" + duty + "\"}, \"enable\": true}";
    }

    /** An allocation bill of org 100, cost account 10, cost center 40, app sca. */
    static String bill(long id, String billno, int period, String allocStatus, String more) {
        // billstatus follows allocStatus: C gives C, and any other value gives A. period is the
        // month digit, so 3 gives 202603. more is placed before the closing brace and must start
        // with a comma when it is not empty.
        return "{\"id\": " + id + ", \"billno\": \"" + billno + "\", \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10},"
                + " \"period\": {\"id\": 20260" + period + "}, \"appnum\": \"sca\", \"allocstatus\": \"" + allocStatus + "\", \"billstatus\": \""
                + ("C".equals(allocStatus) ? "C" : "A") + "\", \"costcenter\": {\"id\": 40}, \"amount\": 100" + more + "}";
    }

    /** A list of the entity with the plug-in, filtered by org, cost account and period. */
    static String list(String entity, String plugin, String app, String columns) {
        // Filters on the org, cost account and period ids; the bill list control is named
        // billlistap.
        return "{\"id\": \"" + entity + "\", \"kind\": \"list\", \"app\": \"" + app + "\", \"plugins\": [\"" + PKG + plugin + "\"],"
                + " \"filters\": [\"org.id\", \"costaccount.id\", \"period.id\"], \"columns\": " + columns + ","
                + " \"controls\": {\"billlistap\": \"BillList\"}}";
    }

    /**
     * context, form and steps are raw JSON, while data is the inside of the data object without
     * its braces.
     */
    static String scenario(String context, String data, String form, String steps) {
        return "{\"context\": " + context + ", \"data\": {" + data + "}, \"form\": " + form + ", \"steps\": " + steps + "}";
    }

    /**
     * Uses user 1 in org 100 as the default context.
     */
    static String scenario(String data, String form, String steps) {
        return scenario("{\"user\": 1, \"org\": 100}", data, form, steps);
    }

    /** Fails unless some printed line holds all the parts. */
    static void has(List<String> lines, String... parts) {
        Scenario.has(lines, "", parts);
    }
}
