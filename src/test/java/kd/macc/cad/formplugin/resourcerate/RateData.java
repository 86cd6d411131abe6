/*
 * Builds the JSON of the plan scenarios. base() makes the data records, bill() and list() make the
 * form, and scenario() wraps context, data, form and steps into one object. Fragments are written
 * with single quotes and converted by q. Each one after ORGS starts with a comma, so concatenated
 * fragments become members of one data object.
 */
package kd.macc.cad.formplugin.resourcerate;

import static host.Scenario.ORGS;

/**
 * Shared data of the plan scenarios (JSON with ' for "): org 100 with cost account 10 (main,
 * started 2026-02, currency 1), periods 2026-01..04 and 2027-01, plan scheme 7 with range
 * 2026-02..03 enabled, cost center 40 (duty 4) of factory 300 and 41 (duty 5).
 */
final class RateData {
    /**
     * Plugin names given to bill() and list() are appended to this prefix.
     */
    static final String PKG = "kd.macc.cad.formplugin.resourcerate.";

    static String q(String json) {
        // Swaps every single quote for a double quote, so text passed here cannot contain a real
        // apostrophe.
        return json.replace('\'', '"');
    }

    /** The data; the org multi-factory when asked; the scheme's range: enabled, close flags. */
    static String base(boolean multiFactory, String enabled, String close) {
        // multiFactory sets enablemulfactory of account 10. enabled and close are spliced as
        // strings into scheme 7's only range.
        return ORGS + q(", 'cal_bd_costaccount': [{'id': 10, 'number': 'CA1', 'name': 'Book A', 'calorg': {'id': 100}, 'enable': true,"
                + " 'enablestandardcost': true, 'enablemulfactory': " + multiFactory + ", 'ismainaccount': true, 'calpolicy': {'currency': {'id': 1}}}],"
                + "'sca_startstdcost': [{'id': 1, 'org': {'id': 100}, 'appnum': 'sca', 'entryentity': [{'costaccount': {'id': 10}, 'isenabled': true, 'isinit': true}]}],"
                + "'bd_period': [" + period(1, 1) + "," + period(1, 2) + "," + period(1, 3) + "," + period(1, 4) + "," + period(2, 1) + "],"
                + "'bd_periodtype': [{'id': 1, 'name': 'Month'}],"
                + "'cal_sysctrlentity': [{'id': 1, 'org': {'id': 100}, 'entry': [{'costaccount': {'id': 10}, 'isenabled': true,"
                + " 'startperiod': {'id': 202602}, 'currentperiod': {'id': 202602}, 'calpolicy': {'periodtype': {'id': 1}}}]}],"
                + "'cad_planscheme': [{'id': 7, 'number': 'PS7', 'name': 'Plan 1', 'org': {'id': 100}, 'costaccount': {'id': 10}, 'enable': true,"
                + " 'entryentity': [{'id': 71, 'startperiod': {'id': 202602}, 'endperiod': {'id': 202603}, 'excutemethod': 'A', 'enabled': '" + enabled
                + "', 'close': '" + close + "'}]}],"
                + "'bos_costcenter': [{'id': 40, 'number': 'CC40', 'name': 'Workshop', 'accountorg': {'id': 100}, 'orgduty': {'id': 4, 'number': '4'}, 'status': 'C', 'enable': true},"
                + " {'id': 41, 'number': 'CC41', 'name': 'Machines', 'accountorg': {'id': 100}, 'orgduty': {'id': 5, 'number': '5'}, 'status': 'C', 'enable': true}],"
                + "'bos_orgrelation': [{'id': 9901, 'fromorg': {'id': 100}, 'fromfunction': '10', 'toorg': {'id': 300}, 'tofunction': '04'}],"
                + "'cad_centermanuorg': [{'id': 5, 'org': {'id': 100}, 'manuorg': {'id': 300}, 'billstatus': 'C', 'entryentity': [{'costcenter': {'id': 40}}]}]");
    }

    /**
     * Gives a single-factory account with the range enabled and open.
     */
    static String base() {
        return base(false, "1", "0");
    }

    private static String period(int year, int n) {
        // The id joins the year, "0" and n, so period(1, 2) is 202602 and period(2, 1) is 202701.
        // An n above 9 would give a seven-digit id.
        String y = String.valueOf(2025 + year);
        return "{'id': " + y + "0" + n + ", 'number': '" + y + "0" + n + "', 'name': '" + y + "-0" + n + "', 'periodtype': {'id': 1}, 'periodyear': " + y
                + ", 'periodnumber': " + n + ", 'isadjustperiod': false, 'begindate': '" + y + "-0" + n + "-01', 'enddate': '" + y + "-0" + n + "-28'}";
    }

    /**
     * Collection of the bill: the cost-object rule of the center (dimension 1), a configuration that
     * fills the bill from the entries of process reports, and report PR-1 (the center, resource 61, qty 5).
     */
    static String collect(String bill, int center) {
        // center sets both the rule's cost center and the report entry's. The config copies that
        // entry's costcenter, resource and qty into bill.
        return q(", 'cad_costobjectrule': [{'id': 700, 'accountorg': {'id': 100}, 'costcenter': {'id': " + center + "}, 'status': 'C', 'enable': '1',"
                + " 'costcalcdimension': {'id': 1}}], 'cad_costcollectconfig': [{'id': 751, 'org': {'id': 100}, 'costbill': '" + bill + "',"
                + " 'sourcebill': {'id': 'sfc_processreportbill'}, 'sourceentry': 'entryentity', 'costcalcdimension': {'id': 1}, 'fieldmapentity': ["
                + "{'costfield': 'costcenter', 'sourcefield': 'entryentity.costcenter'}, {'costfield': 'resource', 'sourcefield': 'entryentity.resource'},"
                + " {'costfield': 'qty', 'sourcefield': 'entryentity.qty'}]}], 'sfc_processreportbill': [{'id': 800, 'billno': 'PR-1', 'entryentity': [{'id': 801,"
                + " 'costcenter': {'id': " + center + "}, 'resource': {'id': 61}, 'qty': 5}]}]");
    }

    static String list(String entity, String plugin, String filters) {
        // filters is inserted raw, so it must be JSON array text.
        return q("{'id': '" + entity + "', 'kind': 'list', 'app': 'sca', 'plugins': ['" + PKG + plugin + "'], 'filters': " + filters
                + ", 'columns': ['billno'], 'controls': {'billlistap': 'BillList'}}");
    }

    static String list(String entity, String plugin) {
        return list(entity, plugin, "['org.id', 'costaccount.id', 'planscheme.id', 'period.id', 'costcenter.id']");
    }

    /** A bill form of the entity; more is put in before the closing brace (e.g. "'pk': 7"). */
    static String bill(String entity, String plugin, String more) {
        // An empty more adds no trailing comma.
        return q("{'id': '" + entity + "', 'kind': 'bill', 'app': 'sca', 'plugins': ['" + PKG + plugin + "']"
                + (more.isEmpty() ? "" : ", " + more) + "}");
    }

    static String scenario(String context, String data, String form, String steps) {
        // data is wrapped in braces without q, so its fragments must already use double quotes;
        // form is also used as it is.
        return "{\"context\": " + q(context) + ", \"data\": {" + data + "}, \"form\": " + form + ", \"steps\": " + q(steps) + "}";
    }

    static String scenario(String data, String form, String steps) {
        // Default context: user 1 in org 100.
        return scenario("{'user': 1, 'org': 100}", data, form, steps);
    }
}
