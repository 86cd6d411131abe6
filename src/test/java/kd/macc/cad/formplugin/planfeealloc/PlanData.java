/*
 * Builds the JSON fragments shared by the plan allocation tests. Fragments are written with single
 * quotes and passed through q. scenario then puts context, data members, form and steps into one
 * object; it quotes context and steps itself, but not data or form, which their builders have
 * already quoted. Data builders return members of the data object, so callers join them with a
 * leading comma.
 */
package kd.macc.cad.formplugin.planfeealloc;

import static host.Scenario.ORGS;

import java.util.List;

import host.Scenario;

/**
 * Shared data of the plan allocation scenarios (JSON with ' for "): org 100, cost account 10,
 * periods 2026-02..04, plan scheme 7 enabled for 2026-02..03, cost center 40 of factory 300.
 */
final class PlanData {
    /**
     * Prefix added to plug-in names that contain no dot.
     */
    static final String PKG = "kd.macc.cad.formplugin.planfeealloc.";
    /**
     * Search steps for org 100, account 10 and scheme 7: ALL_PERIODS leaves the period empty and
     * MARCH picks the third period. They stay single-quoted because scenario quotes the steps.
     */
    static final String ALL_PERIODS = "['search', {'org.id': ['100'], 'costaccount.id': '10', 'planscheme.id': '7', 'period.id': ''}]";
    static final String MARCH = "['search', {'org.id': ['100'], 'costaccount.id': '10', 'planscheme.id': '7', 'period.id': '202603'}]";

    /**
     * Every single quote becomes a double quote, so text passed here cannot hold a literal
     * apostrophe.
     */
    static String q(String json) {
        return json.replace('\'', '"');
    }

    /** The data; the cost account multi-factory when asked; the scheme's range locked when closed. */
    static String base(boolean multiFactory, boolean closed) {
        // ORGS is added as it stands, multiFactory is inlined as a JSON boolean, and closed sets
        // the scheme entry's close flag to 1 or 0. Allocation standard 600 gives center 40 object
        // 70 with qty 3.
        return ORGS + q(", 'cal_bd_costaccount': [{'id': 10, 'name': 'Book A', 'calorg': {'id': 100}, 'enable': true,"
                + " 'enablemulfactory': " + multiFactory + ", 'ismainaccount': true}],"
                + "'sca_startstdcost': [{'id': 1, 'org': {'id': 100}, 'appnum': 'sca', 'entryentity': [{'costaccount': {'id': 10}, 'isenabled': true}]}],"
                + "'bd_period': [" + period(2) + "," + period(3) + "," + period(4) + "],"
                + "'cal_sysctrlentity': [{'id': 1, 'org': {'id': 100}, 'entry': [{'costaccount': {'id': 10}, 'isenabled': true,"
                + " 'startperiod': {'id': 202602}, 'calpolicy': {'periodtype': {'id': 1}}}]}],"
                + "'cad_planscheme': [{'id': 7, 'name': 'Plan 1', 'costaccount': {'id': 10}, 'enable': true, 'entryentity': [{'startperiod':"
                + " {'id': 202602}, 'endperiod': {'id': 202603}, 'enabled': '1', 'close': '" + (closed ? 1 : 0) + "'}]}],"
                + "'bos_costcenter': [{'id': 40, 'name': 'Workshop', 'accountorg': {'id': 100}, 'orgduty': {'number': '4'}, 'enable': true}],"
                + "'bos_orgrelation': [{'id': 9901, 'fromorg': {'id': 100}, 'fromfunction': '10', 'toorg': {'id': 300}, 'tofunction': '04'}],"
                + "'cad_centermanuorg': [{'id': 5, 'org': {'id': 100}, 'manuorg': {'id': 300}, 'billstatus': 'C', 'entryentity': [{'costcenter': {'id': 40}}]}],"
                + "'cad_allocstd': [{'id': 600, 'org': {'id': 100}, 'costcenter': {'id': 40}, 'entryentity': [{'costobject': {'id': 70}, 'qty': 3}]}]");
    }

    static String base() {
        return base(false, false);
    }

    /** The data with the plan scheme disabled. */
    static String noScheme() {
        // Within the text base writes itself, only the plan scheme record has this text, since the
        // account and cost center follow their enable flag with other keys, so only the scheme is
        // disabled.
        return base().replace("\"enable\": true, \"entryentity\"", "\"enable\": false, \"entryentity\"");
    }

    private static String period(int n) {
        // The id appends n to a fixed prefix, so n must be a single digit.
        return "{'id': 20260" + n + ", 'name': '2026-0" + n + "', 'periodtype': {'id': 1}, 'periodyear': 2026, 'periodnumber': " + n
                + ", 'isadjustperiod': false}";
    }

    /** A plan allocation bill of scheme 7, cost center 40, with targets 70 (qty 3) and 71 (qty 1). */
    static String bill(long id, String billno, int period, String allocStatus, String more) {
        // The bill status is C only for allocation status C and A otherwise; amount 100 over qty 3
        // and 1 gives the 75 share seen in the allocation tests.
        return q("{'id': " + id + ", 'billno': '" + billno + "', 'org': {'id': 100}, 'costaccount': {'id': 10}, 'period': {'id': 20260"
                + period + "}, 'planscheme': {'id': 7}, 'appnum': 'sca', 'allocstatus': '" + allocStatus + "', 'billstatus': '"
                + ("C".equals(allocStatus) ? "C" : "A") + "', 'costcenter': {'id': 40}, 'amount': 100,"
                + " 'entryentity': [{'costobject': {'id': 70}, 'qty': 3}, {'costobject': {'id': 71}, 'qty': 1}]" + more + "}");
    }

    /** An audited plan fee bill of the allocation type in 2026-03. */
    static String fee(String allocMold) {
        return q("'cad_planfeebill': [{'id': 500, 'org': {'id': 100}, 'costaccount': {'id': 10}, 'period': {'id': 202603}, 'planscheme': {'id': 7},"
                + " 'appnum': 'sca', 'allocmold': '" + allocMold + "', 'billstatus': 'C', 'costcenter': {'id': 40}, 'expenseitem': {'id': 90}, 'totalamount': 400}]");
    }

    /** The period picker's returned row for the period. */
    static String picked(int period) {
        return "[{'currentperiod': {'id': 20260" + period + ", 'name': '2026-0" + period + "'}}]";
    }

    static String list(String entity, String plugin, String filters) {
        // A name with a dot is taken as a full class name, as the Params test uses it; filters
        // must be JSON array text.
        return q("{'id': '" + entity + "', 'kind': 'list', 'app': 'sca', 'plugins': ['" + (plugin.contains(".") ? plugin : PKG + plugin)
                + "'], 'filters': " + filters + ", 'columns': ['billno', 'productgroup.number'], 'controls': {'billlistap': 'BillList'}}");
    }

    static String list(String entity, String plugin) {
        return list(entity, plugin, "['org.id', 'costaccount.id', 'planscheme.id', 'period.id', 'costcenter.id']");
    }

    static String bill(String entity, String plugin, String app) {
        // pk 800 fixes which bill the form opens, matching the id the edit tests give their bill.
        return q("{'id': '" + entity + "', 'kind': 'bill', 'app': '" + app + "', 'plugins': ['" + (plugin.contains(".") ? plugin : PKG + plugin)
                + "'], 'pk': 800, 'controls': {'parallelentity': 'EntryGrid'}}");
    }

    static String scenario(String context, String data, String form, String steps) {
        return "{\"context\": " + q(context) + ", \"data\": {" + data + "}, \"form\": " + form + ", \"steps\": " + q(steps) + "}";
    }

    static String scenario(String data, String form, String steps) {
        return scenario("{'user': 1, 'org': 100}", data, form, steps);
    }

    /** Fails unless some printed line holds all the parts. */
    static void has(List<String> lines, String... parts) {
        Scenario.has(lines, "", parts);
    }
}
