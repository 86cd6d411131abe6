/*
 * Calls static methods of IntellExecSchemaUtil through call steps in scenarios that create
 * metadata tables with SQL and supply operation and parameter data. The tests check the operation
 * combo items for two forms, the parameter template list and SQL list quoting.
 */
package kd.macc.cad.formplugin.utils;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class IntellExecSchemaUtilTest {
    private static String scenario(String steps) {
        // The sql list maps form cad_mfgfeebill_f to entity E1 (cad_mfgfeebill) and
        // fa_initcard_fin to E2. Parameter record 2 has no bizapp and no entry rows.
        return """
            {"context": {"user": 1, "org": 100},
             "sql": ["create table t_meta_entity (fid varchar(20), fnumber varchar(50), fkey varchar(50))",
                     "create table t_meta_bizunitrelform (fformid varchar(20))",
                     "create table t_meta_formdesign (fentityid varchar(20), fnumber varchar(50))",
                     "insert into t_meta_entity values ('E1', 'cad_mfgfeebill', 'k1'), ('E2', 'fa_initcard_fin', 'k2')",
                     "insert into t_meta_formdesign values ('E1', 'cad_mfgfeebill_f'), ('E2', 'fa_initcard_fin')"],
             "data": {
              "bos_entityoperate": [{"id": 1, "entity": "cad_mfgfeebill", "key": "save", "type": "save"},
                {"id": 2, "entity": "cad_mfgfeebill", "key": "audit", "type": "audit", "name": "审核"},
                {"id": 3, "entity": "cad_mfgfeebill", "key": "unaudit", "type": "unaudit"},
                {"id": 4, "entity": "fa_initcard_fin", "key": "audit", "type": "audit", "name": "审核", "opbiz": ["IntellCanExecute"]},
                {"id": 5, "entity": "fa_initcard_fin", "key": "unaudit", "type": "unaudit", "opbiz": ["other"]}],
              "ai_dapconfig": [{"id": 1, "isdap": true, "billentity": {"id": "fa_initcard_fin"}}],
              "gl_intellexecparam": [{"id": 1, "bizapp": {"id": "app1"}, "bussiness": "cad_mfgfeebill", "oper": "audit",
                 "entryentity": [{"id": 11, "param": "p1", "paramname": "P 1", "require": true, "paramval": "v", "paramtype": "text"}]},
                 {"id": 2, "bussiness": "cad_mfgfeebill", "oper": "unaudit"}]},
             "form": {"id": "gl_intellexec", "kind": "form", "controls": {"oper": "ComboEdit"}}, "steps": %s}""".formatted(steps);
    }

    /**
     * args is raw JSON that follows the method name inside the step array.
     */
    private static String call(String method, String args) {
        return "[\"call\", \"kd.macc.cad.formplugin.utils.IntellExecSchemaUtil\", \"" + method + "\", " + args + "]";
    }

    @Test
    void fillsTheOperationCombo() {
        // For cad_mfgfeebill_f, save is left out, audit is selected and the entity number is
        // returned. For fa_initcard_fin, unaudit (opbiz "other") is missing, and buildvoucher
        // appears although it is absent from bos_entityoperate.
        expect(scenario("[" + call("setOperComboListOperByData", "\"cad_mfgfeebill_f\", \"$view\"") + ", [\"cache\", \"audit\"], "
                        + call("setOperComboByData", "\"fa_initcard_fin\", \"$view\"") + "]"),
                "items oper [audit 审核, unaudit unaudit]", "selected oper = audit", "result \"cad_mfgfeebill\"", "cache audit = 审核",
                "items oper [audit 审核, buildvoucher 生成凭证]", "result \"fa_initcard_fin\"");
    }

    @Test
    void listsParameterTemplates() {
        // Record 2 has no bizapp, so its appId is "" and its uniqueKey starts with "_":
        // app1_cad_mfgfeebill_audit_ against _cad_mfgfeebill_unaudit_.
        expect(scenario("[" + call("getParamList", "null") + "]"),
                "result [{\"appId\":\"app1\",\"business\":\"cad_mfgfeebill\",\"oper\":\"audit\",\"params\":[{\"id\":\"11\",\"name\":\"P 1\","
                        + "\"number\":\"p1\",\"paramtype\":\"text\",\"paramval\":\"v\",\"require\":true}],\"uniqueKey\":\"app1_cad_mfgfeebill_audit_\"},"
                        + "{\"appId\":\"\",\"business\":\"cad_mfgfeebill\",\"oper\":\"unaudit\",\"params\":[],\"uniqueKey\":\"_cad_mfgfeebill_unaudit_\"}]");
    }

    @Test
    void quotesSqlInLists() {
        // ["a", "b"] gives 'a','b', and an empty list gives an empty string.
        expect(scenario("[" + call("toSQLString", "[\"a\", \"b\"]") + ", " + call("toSQLString", "[]") + "]"),
                "result \"'a','b'\"", "result \"\"");
    }
}
