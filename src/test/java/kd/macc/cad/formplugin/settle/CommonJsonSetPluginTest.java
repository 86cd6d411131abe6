/*
 * Opens the key-value editor with a defaultparam holding an add flag and rows a=1 and b=2. The
 * tests check how rows are locked, that keys stay unique, and what is returned on OK.
 */
package kd.macc.cad.formplugin.settle;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CommonJsonSetPluginTest {
    private static String scenario(String add, String steps) {
        // add is spliced as a raw JSON literal into the escaped defaultparam, so it must be true
        // or false.
        return "{\"meta\": {\"cad_commonjsonset\": {\"entries\": {\"entryentity\": {\"fields\": {\"key\": \"text\", \"value\": \"text\"}}}}},"
                + "\"form\": {\"id\": \"cad_commonjsonset\", \"kind\": \"form\", \"plugins\": [\"kd.macc.cad.formplugin.settle.CommonJsonSetPlugin\"],"
                + "\"controls\": {\"btnok\": \"Button\"}, \"params\": {\"hideflag\": true, \"defaultparam\": \"{\\\"add\\\":" + add
                + ",\\\"entryEntityList\\\":[{\\\"key\\\":\\\"a\\\",\\\"value\\\":\\\"1\\\"},{\\\"key\\\":\\\"b\\\",\\\"value\\\":\\\"2\\\"}]}\"}},"
                + "\"steps\": " + steps + "}";
    }

    @Test
    void loadsRowsAndLocksThemWhenNoneMayBeAdded() {
        // With add false, adding is disabled, and row 1's key and remark are locked.
        expect(scenario("false", "[[\"print\"]]"), "enable btn_add = false", "enable key[1] = false", "enable remark[1] = false",
                "visible btncancel = false", "data {\"entryentity\":[{\"seq\":1,\"key\":\"a\",\"value\":\"1\"},{\"seq\":2,\"key\":\"b\",\"value\":\"2\"}],"
                        + "\"add\":false}");
    }

    @Test
    void keysStayUnique() {
        // Giving row 1 key a, which row 0 already has, raises an error naming row 2 in one-based
        // counting, and key b stays.
        expect(scenario("true", "[[\"set\", \"key\", \"a\", 1], [\"print\"]]"), "error: 第2行，参数名“a”重复。",
                "data {\"entryentity\":[{\"seq\":1,\"key\":\"a\",\"value\":\"1\"},{\"seq\":2,\"key\":\"b\",\"value\":\"2\"}],\"add\":true}");
    }

    @Test
    void returnsTheRows() {
        // The returned string holds the add flag and both rows, with row 1's value now 3.
        expect(scenario("true", "[[\"set\", \"value\", \"3\", 1], [\"button\", \"btnok\"]]"),
                "return \"{\\\"add\\\":true,\\\"entryEntityList\\\":[{\\\"value\\\":\\\"1\\\",\\\"key\\\":\\\"a\\\"},"
                        + "{\\\"value\\\":\\\"3\\\",\\\"key\\\":\\\"b\\\"}]}\"", "closed");
    }
}
