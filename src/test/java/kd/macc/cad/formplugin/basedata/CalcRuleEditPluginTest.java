/*
 * Exercises the calculation rule edit plugin on rule 7 under apps sca and aca. A bind A rule
 * carries price list entries. Preset bind B rules are built by range() with a rule number, a
 * source bill and year fields. The tests check picker filters, field visibility, year and period
 * items, locking of preset rules, range checks on save and the source condition stored on the
 * current entry row.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CalcRuleEditPluginTest {
    /**
     * The rule text is the single cad_calcrule row, and its id must be 7 because the form opens pk
     * 7.
     */
    private static String scenario(String app, String rule, String steps) {
        return """
            {"meta": {"pm_purpricelist": {"name": "Price list", "entries": {"entry": {"name": "Rows", "fields": {"price": {"type": "decimal", "name": "Price"}}}}}},
             "data": {"bos_entityobject": [{"id": "pm_purpricelist", "number": "pm_purpricelist"}, {"id": "cal_bal", "number": "cal_bal"},
                 {"id": "cad_resourcplanrate", "number": "cad_resourcplanrate"}, {"id": "bd_x", "number": "bd_x"}],
               "bd_element": [{"id": 1}, {"id": 2}, {"id": 3}],
               "cad_calcrule": [%s]},
             "form": {"id": "cad_calcrule", "app": "%s", "pk": 7, "plugins": ["kd.macc.cad.formplugin.basedata.CalcRuleEditPlugin"],
               "refs": {"sourcebilll": "bos_entityobject"},
               "controls": {"element": "BasedataEdit", "pricelisttype": "BasedataEdit", "sourcebilll": "BasedataEdit", "source": "BasedataEdit",
                 "startyears": "ComboEdit", "endyears": "ComboEdit", "startpricetime": "ComboEdit", "endpricetime": "ComboEdit", "entryentity": "EntryGrid"}},
             "steps": %s}""".formatted(rule, app, steps);
    }

    /**
     * The entries use elements 1 and 2, and row 71 also has price list type 5.
     */
    private static final String PRICE_LIST = "{\"id\": 7, \"bindbill\": \"A\", \"sourcebilll\": {\"id\": \"pm_purpricelist\"},"
            + " \"entryentity\": [{\"id\": 71, \"element\": {\"id\": 1}, \"pricelisttype\": {\"id\": 5}}, {\"id\": 72, \"element\": {\"id\": 2}}]}";

    /**
     * The years text follows a comma and closes the object, so it must hold at least one field;
     * tests pass "x": 1 when no years are needed.
     */
    private static String range(String number, String source, String years) {
        return "{\"id\": 7, \"number\": \"" + number + "\", \"bindbill\": \"B\", \"preset\": true, \"sourcebilll\": {\"id\": \"" + source + "\"},"
                + years + "}";
    }

    @Test
    void pickersLeaveOutUsedElementsAndUnknownSources() {
        // The element picker drops elements 1 and 2, which the entries already use, leaving 3. The
        // price list type picker drops 5. The source picker keeps only pm_purpricelist and cal_bal
        // of the four entity objects.
        expect(scenario("sca", PRICE_LIST, "[[\"f7\", \"element\", \"bd_element\"], [\"f7\", \"pricelisttype\"],"
                        + " [\"f7\", \"sourcebilll\", \"bos_entityobject\"]]"),
                "f7 element filter id not in (1,2)", "f7 rows [3]", "f7 pricelisttype filter id not in (5)",
                "f7 rows [pm_purpricelist, cal_bal]");
    }

    @Test
    void fieldsFollowBindTypeAndSource() {
        // With bind type A and source cal_bal, the printed visibility follows. The printed data
        // shows that changing the source empties the entry rows.
        expect(scenario("sca", PRICE_LIST, "[[\"set\", \"sourcebilll\", \"cal_bal\"], [\"print\"]]"), "visible pricetype,manualspecified = true",
                "visible startyears,endyears,startpricetime,endpricetime = false", "visible sourcebillfieldset = false",
                "visible isrelatedtransaction = true", "visible advconap = false", "visible matrange,matcalcprop,retroperiod = true",
                "data {\"id\":7,\"bindbill\":\"A\",\"sourcebilll\":\"cal_bal\",\"entryentity\":[]}");
        // Under aca, a bind B rule on the resource plan rate source hides price type and manual
        // pick and all four year and period fields.
        expect(scenario("aca", range("10007", "cad_resourcplanrate", "\"pricetype\": 1"), "[]"), "visible pricetype,manualspecified = false",
                "visible startyears,endyears,startpricetime,endpricetime = false", "visible manualspecified = false");
    }

    @Test
    void resourceRateRangesLookAhead() {
        // For the resource rate source, start years offer codes 1, 21 and 22 and end years 1, 2
        // and 3. Start periods add codes 13 and 14 to the twelve periods, and end periods have
        // only the twelve.
        expect(scenario("sca", range("10007", "cad_resourcplanrate", "\"x\": 1"), "[[\"set\", \"sourcebilll\", \"cal_bal\"]]"),
                "items startyears [1 本年, 21 下年, 22 下下年]", "items endpricetime [1 1 期, 2 2 期, 3 3 期, 4 4 期, 5 5 期, 6 6 期, 7 7 期,"
                        + " 8 8 期, 9 9 期, 10 10 期, 11 11 期, 12 12 期]", "items endyears [1 本年, 2 上年, 3 上上年]",
                "items startpricetime [1 1 期, 2 2 期, 3 3 期, 4 4 期, 5 5 期, 6 6 期, 7 7 期, 8 8 期, 9 9 期, 10 10 期, 11 11 期, 12 12 期,"
                        + " 13 上 期, 14 本 期]");
    }

    @Test
    void presetRulesAreLocked() {
        // Each preset rule number locks its own set of fields. Rule 10001 locks the base info
        // panel and the source.
        expect(scenario("sca", range("10001", "cal_bal", "\"x\": 1"), "[]"), "enable fs_baseinfo = false", "enable sourcebilll = false");
        expect(scenario("sca", range("10006", "cal_bal", "\"x\": 1"), "[]"), "enable number,name,bindbill,preset,remark,plugin = false");
        expect(scenario("sca", range("10008", "cal_bal", "\"x\": 1"), "[]"),
                "enable number,name,startyears,endyears,startpricetime,endpricetime,bindbill,preset,remark,plugin = false");
    }

    @Test
    void saveChecksTheRange() {
        String years = "\"startyears\": \"1\", \"endyears\": \"2\", \"startpricetime\": \"3\", \"endpricetime\": \"1\"";
        // Codes are traced in order. Start year 1 with end year 2 fails the year check. After end
        // year is set to 1, start period 3 with end period 1 fails the period check. After start
        // year is cleared, the empty-field tip appears.
        expect(scenario("sca", range("10007", "cal_bal", years), "[[\"op\", \"save\"], [\"set\", \"endyears\", \"1\"], [\"op\", \"save\"],"
                        + " [\"set\", \"startyears\", null], [\"op\", \"save\"]]"),
                "tip: 保存失败，结束年度不能小于起始年度。", "tip: 保存失败，结束取价时间不能小于起始取价时间。",
                "tip: 起始年度、结束年度、起始取价时间及结束取价时间不能为空。");
        // For the resource rate source, years 1 to 21 with periods 1 to 1 save. Setting start year
        // 22 against end 21 then fails the year check.
        expect(scenario("sca", range("10007", "cad_resourcplanrate", years.replace("\"2\"", "\"21\"").replace("\"3\"", "\"1\"")),
                "[[\"op\", \"save\"], [\"set\", \"startyears\", \"22\"], [\"op\", \"save\"]]"), "saved cad_calcrule 7 {\"id\":7,\"number\":\"10007\","
                        + "\"bindbill\":\"B\",\"preset\":true,\"sourcebilll\":\"cad_resourcplanrate\",\"startyears\":\"1\",\"endyears\":\"21\","
                        + "\"startpricetime\":\"1\",\"endpricetime\":\"1\",\"entryentity\":[]}", "tip: 保存失败，结束年度不能小于起始年度。");
    }

    @Test
    void sourceConditionIsKeptOnTheCurrentRow() {
        // After row 1 (entry 72) is clicked, the condition form opens with a field tree from the
        // metadata, where entry fields take the entry key as prefix. On close, the raw condition
        // goes into sourcebillfieldsetjson_tag and its exprDesc into sourcebillfieldset, on row 72
        // only.
        expect(scenario("sca", PRICE_LIST, "[[\"rowclick\", \"entryentity\", 1], [\"button\", \"sourcebillfieldset\"],"
                        + " [\"close\", \"sourcebillfieldset\", \"{'expression':'price > 0','exprDesc':'Rows.Price > 0'}\"], [\"print\"]]"),
                "open msbd_pricecondition {\"entitynumber\":\"pm_purpricelist\",\"treenodes\":\"{\\\"children\\\":[{\\\"children\\\":"
                        + "[{\\\"id\\\":\\\"entry.price\\\",\\\"parentid\\\":\\\"entry\\\",\\\"text\\\":\\\"Price\\\"}],\\\"id\\\":\\\"entry\\\","
                        + "\\\"parentid\\\":\\\"pm_purpricelist\\\",\\\"text\\\":\\\"Rows\\\"}],\\\"id\\\":\\\"pm_purpricelist\\\",\\\"parentid\\\":\\\"\\\","
                        + "\\\"text\\\":\\\"Price list\\\"}\"}",
                "data {\"id\":7,\"bindbill\":\"A\",\"sourcebilll\":\"pm_purpricelist\",\"entryentity\":[{\"id\":71,\"element\":1,\"pricelisttype\":5},"
                        + "{\"id\":72,\"element\":2,\"sourcebillfieldsetjson_tag\":\"{'expression':'price > 0','exprDesc':'Rows.Price > 0'}\","
                        + "\"sourcebillfieldset\":\"Rows.Price > 0\"}]}");
        // Without a source bill, the condition form is not opened and an error is shown.
        expect(scenario("sca", "{\"id\": 7, \"bindbill\": \"A\"}", "[[\"button\", \"sourcebillfieldset\"]]"), "error: 请输入取价来源单据。");
    }
}
