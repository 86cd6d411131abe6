/*
 * Tests the list plugin of the in-process allocation standard values through one host scenario.
 * The scenario holds a single cost object with work-in-process and completed output in the current
 * period of one book. Calculating in that period asks before it overwrites an existing row and
 * then writes the new value. Calculating in any other period is refused.
 */
package kd.macc.cad.formplugin.costdriver;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class InproAlloStdValListPluginTest {
    /** Cost object 70 has 2 in process and 6 completed in 2026-02, the current period of account 10. */
    private static String scenario(String more, String steps) {
        // Every single quote becomes a double quote, so no value in more or steps can hold an
        // apostrophe.
        return ("{'context': {'user': 1, 'org': 100}, 'data': {'bos_org': [{'id': 100, 'number': 'A01', 'name': 'Org A', 'functions': ['10']}],"
                + " 'cal_bd_costaccount': [{'id': 10, 'number': 'CA1', 'name': 'Book A', 'calorg': {'id': 100}, 'enable': true, 'ismainaccount': true}],"
                + " 'sca_startstdcost': [{'id': 1, 'org': {'id': 100}, 'appnum': 'sca', 'entryentity': [{'costaccount': {'id': 10}, 'isenabled': true}]}],"
                + " 'cal_sysctrlentity': [{'id': 1, 'org': {'id': 100}, 'entry': [{'costaccount': {'id': 10}, 'isenabled': true, 'startperiod': {'id': 202601},"
                + " 'currentperiod': {'id': 202602}}]}], 'bd_period': [{'id': 202601, 'name': '2026-01', 'periodtype': {'id': 1}, 'periodyear': 2026,"
                + " 'periodnumber': 1, 'isadjustperiod': false}, {'id': 202602, 'name': '2026-02', 'periodtype': {'id': 1}, 'periodyear': 2026, 'periodnumber': 2,"
                + " 'isadjustperiod': false}], 'sca_wipbalance': [{'id': 1, 'org': {'id': 100}, 'costaccount': {'id': 10}, 'costobject': {'id': 70}, 'qty': 2}],"
                + " 'cad_factnedoutputbill': [{'id': 2, 'org': {'id': 100}, 'period': {'id': 202602}, 'entryentity': [{'costobject': {'id': 70}, 'qty': 6}]}]" + more
                + "}, 'form': {'id': 'cad_inproallocstdval', 'kind': 'list', 'app': 'sca', 'plugins': ['kd.macc.cad.formplugin.costdriver.InproAlloStdValListPlugin'],"
                + " 'filters': ['org.id', 'costaccount.id', 'period.id'], 'columns': ['costobject.id', 'allocvalue']}, 'steps': " + steps + "}").replace('\'', '"');
    }

    @Test
    void calculationOfTheCurrentPeriodAsksBeforeOverwriting() {
        // An earlier row for the same org, book, period and cost object is what makes the
        // calculation ask for confirmation before overwriting.
        String old = ", 'cad_inproallocstdval': [{'id': 3, 'org': {'id': 100}, 'costaccount': {'id': 10}, 'period': {'id': 202602}, 'costobject': {'id': 70},"
                + " 'allocvalue': 0.5, 'sourcetype': 1}]";
        // After the Yes answer the old row is replaced; the expected 0.2500 matches 2 in process
        // over 2 + 6 in total, and the message reports one generated row.
        expect(scenario(old, "[['op', 'calculate'], ['answer', 'Yes']]"), "confirm(callbackkey_delete): 重新计算会覆盖当前期间上次引入数据，请确定是否执行计算？",
                "row {\"id\":900000004,\"costobject.id\":70,\"allocvalue\":0.2500}", "message: 计算完成，生成1条在产品分配标准值。");
        // The search picks the start period rather than the current one, so the calculation stops
        // with the period error and writes nothing.
        expect(scenario("", "[['search', {'org.id': ['100'], 'costaccount.id': '10', 'period.id': '202601'}], ['op', 'calculate']]"),
                "error: 核算期间不为当前期间，不能计算。");
    }
}
