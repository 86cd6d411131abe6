/*
 * Tests the field-tree picker. It takes a JSON tree and a multi flag from its parameters, shows
 * the tree, steps through search matches, and on OK returns the chosen known nodes as a JSON
 * string. TREE uses single quotes so that it can sit inside the scenario's double-quoted jsonTree
 * parameter without escaping.
 */
package kd.macc.cad.formplugin.basedata;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class ColsTreeSelectTest {
    private static final String TREE = "{'id':'bill','text':'Bill','children':[{'id':'qty','parentid':'bill','text':'Qty'},"
            + "{'id':'entry','parentid':'bill','text':'Entry','children':[{'id':'entry.qty','parentid':'entry','text':'Entry.Qty'}]}]}";

    private static String scenario(boolean multi, String tree, String steps) {
        return """
            {"form": {"id": "cad_colstree_select", "kind": "form", "plugins": ["kd.macc.cad.formplugin.basedata.ColsTreeSelect"],
               "controls": {"tree": "TreeView", "search": "Search"}, "params": {"multi": %s, "jsonTree": "%s"}},
             "steps": %s}""".formatted(multi, tree, steps);
    }

    @Test
    void treeComesFromTheParameters() {
        // The nested tree is flattened in order, parents before children. Single select keeps the
        // filter area visible and multi select hides it.
        expect(scenario(false, TREE, "[]"), "tree tree [bill Bill, qty Qty, entry Entry, entry.qty Entry.Qty]", "multi tree = false",
                "visible filterap = true");
        expect(scenario(true, TREE, "[]"), "multi tree = true", "visible filterap = false");
        // An empty tree string and an unparsable one each give a single placeholder node with id 0
        // that carries a message.
        expect(scenario(false, "", "[]"), "tree tree [0 请指定实体对象。]");
        expect(scenario(false, "{bad", "[]"), "tree tree [0 字段树解析失败。]");
    }

    @Test
    void okReturnsTheChosenKnownNodes() {
        // OK returns each selected node as an id and text pair and then closes the form.
        expect(scenario(false, TREE, "[[\"node\", \"tree\", \"entry.qty\"], [\"button\", \"ok\"]]"),
                "return \"[{\\\"id\\\":\\\"entry.qty\\\",\\\"text\\\":\\\"Entry.Qty\\\"}]\"", "closed");
        // In multi mode the placeholder id 0 and the unknown id nope are dropped, so only qty
        // comes back.
        expect(scenario(true, TREE, "[[\"node\", \"tree\", [\"qty\", \"0\", \"nope\"]], [\"button\", \"ok\"]]"),
                "return \"[{\\\"id\\\":\\\"qty\\\",\\\"text\\\":\\\"Qty\\\"}]\"");
        expect(scenario(false, TREE, "[[\"button\", \"cancel\"]]"), "closed");
    }

    @Test
    void enterStepsThroughTheMatches() {
        // The text Qty matches qty and entry.qty. The first enter focuses qty, the second expands
        // entry and focuses entry.qty, and the third reports that the search has finished. The
        // text zz finds nothing.
        expect(scenario(false, TREE, "[[\"enter\", \"search\", \"Qty\"], [\"enter\", \"search\", \"Qty\"], [\"enter\", \"search\", \"Qty\"],"
                        + " [\"enter\", \"search\", \"zz\"]]"),
                "focus tree qty", "expand tree entry", "focus tree entry.qty", "tip: 已完成搜索", "tip: 未找到搜索项。");
    }
}
