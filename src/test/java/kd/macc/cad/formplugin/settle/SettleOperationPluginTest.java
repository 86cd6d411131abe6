/*
 * Checks the cad_settleoperation form, which sets up a business operation as a settle step. It
 * takes a bill type and operation, a data filter over the bill, field mapping and the operation's
 * extra parameters, and returns them as JSON on OK. The scenario seeds metadata tables by SQL and
 * puts entity, operation and parameter records in data; tests drive the form with steps and match
 * printed lines.
 */
package kd.macc.cad.formplugin.settle;

import static host.Scenario.expect;
import static kd.macc.cad.formplugin.settle.SettleData.json;

import org.junit.jupiter.api.Test;

class SettleOperationPluginTest {
    private static String scenario(String params, String steps) {
        // There is one bill type, cad_mfgfeebill, with a status field and two list-filter columns.
        // It has two operations: audit, and genvoucher with no name. There is one audit parameter
        // p1 for app aca, plus a stored filter record, and aca_matalloc names its org field Acc
        // org.
        return """
            {"context": {"user": 1, "org": 100},
             "sql": ["create table t_meta_entity (fid varchar(20), fnumber varchar(50), fkey varchar(50))",
                     "create table t_meta_bizunitrelform (fformid varchar(20))", "create table t_meta_formdesign (fentityid varchar(20), fnumber varchar(50))",
                     "insert into t_meta_entity values ('E1', 'cad_mfgfeebill', 'k1')", "insert into t_meta_formdesign values ('E1', 'cad_mfgfeebill')"],
             "meta": {"cad_mfgfeebill": {"billStatus": "billstatus", "fields": {"billno": "text", "billstatus": "combo", "remark": "text",
                        "org": {"type": "basedata", "base": "bos_org", "name": "Org"}}, "listFilter": {"billno": "No.", "billstatus": "Status"}},
                      "aca_matalloc": {"fields": {"org": {"type": "basedata", "base": "bos_org", "name": "Acc org"}, "bizdate": "date"}}},
             "data": {"bos_entityobject": [{"id": "cad_mfgfeebill", "number": "cad_mfgfeebill", "name": "Fee"}],
              "bos_entityoperate": [{"id": 1, "entity": "cad_mfgfeebill", "key": "audit", "type": "audit", "name": "Audit"},
                                    {"id": 2, "entity": "cad_mfgfeebill", "key": "genvoucher", "type": "generatevoucher"}],
              "gl_intellexecparam": [{"id": 1, "bizapp": {"id": "aca"}, "bussiness": "cad_mfgfeebill", "oper": "audit",
                                      "entryentity": [{"id": 11, "param": "p1", "paramval": "v"}]}],
              "gl_intelloper_filter": [{"id": 1, "hash": -545502901, "datafilter_tag": "{\\"filterRow\\":[{\\"fieldName\\":\\"billno\\"}]}"}]},
             "form": {"id": "cad_settleoperation", "kind": "form", "app": "aca", "plugins": ["kd.macc.cad.formplugin.settle.SettleOperationPlugin"],
                      "controls": {"filtergridap": "FilterGrid", "oper": "ComboEdit", "org": "Button", "bookdate": "Button", "btnok": "Button"},
                      "refs": {"bussiness": "bos_entityobject"}, "params": %s}, "steps": %s}""".formatted(params, steps);
    }

    @Test
    void choosesBusinessAndOperation() {
        // Choosing the bill lists its operations, with the key shown where there is no name. The
        // filter grid gets the list-filter columns and a preset row on billstatus, and clearing
        // the bill empties the operation list.
        expect(scenario("{}", "[[\"set\", \"bussiness\", \"cad_mfgfeebill\"], [\"set\", \"oper\", \"audit\"], [\"set\", \"bussiness\", null]]"),
                "items oper [audit Audit, genvoucher genvoucher]", "items oper []", "filtercolumns filtergridap [billno, billstatus]",
                "filtergrid filtergridap = {\"filterRow\":[{\"fieldName\":\"billno\",\"value\":[]},{\"compareType\":\"105\","
                        + "\"fieldName\":\"billstatus\",\"logic\":\"0\",\"value\":[{\"value\":\"B\"}]}]}");
    }

    @Test
    void reloadsSavedParameters() {
        // In add mode with hideflag, both buttons hide, and the saved oper buildvoucher shows as
        // generatevoucher. Choosing audit opens the parameter page with p1 set to the saved value
        // s. That value is found under uniqueKey plus number: aca_cad_mfgfeebill_audit_p1.
        expect(scenario("{\"oper\": \"add\", \"hideflag\": true, \"defaultparam\": \"{\\\"bussiness\\\":\\\"cad_mfgfeebill\\\",\\\"oper\\\":"
                        + "\\\"buildvoucher\\\",\\\"org\\\":\\\"org\\\",\\\"remark\\\":\\\"r\\\",\\\"param\\\":{\\\"aca_cad_mfgfeebill_audit_p1\\\":\\\"s\\\"}}\"}",
                        "[[\"print\"], [\"set\", \"oper\", \"audit\"]]"),
                "visible btncancel,btnok = false", "data {\"bussiness\":\"cad_mfgfeebill\",\"oper\":\"generatevoucher\",\"org\":\"org\",\"remark\":\"r\"}",
                "open gl_intellfoper_param {\"operParam\":\"{\\\"appId\\\":\\\"aca\\\",\\\"business\\\":\\\"cad_mfgfeebill\\\",\\\"oper\\\":\\\"audit\\\","
                        + "\\\"params\\\":[{\\\"id\\\":\\\"11\\\",\\\"number\\\":\\\"p1\\\",\\\"paramval\\\":\\\"s\\\",\\\"require\\\":false}],"
                        + "\\\"uniqueKey\\\":\\\"aca_cad_mfgfeebill_audit_\\\"}\"}");
    }

    @Test
    void mapsFieldsOfTheBusinessBill() {
        // Mapping needs a bill first. The tree lists the bill's fields under the bill as root, the
        // caption names the target field Acc org, and the chosen id org is written to the org
        // field.
        expect(scenario("{}", "[[\"button\", \"org\"], [\"set\", \"bussiness\", \"cad_mfgfeebill\"], [\"button\", \"org\"],"
                        + "[\"close\", \"billFieldNameCol\", \"[{\\\"id\\\":\\\"org\\\"}]\"], [\"print\"]]"),
                "tip: 业务类型为空，请先选择业务类型。",
                "open cad_colstree_select {\"jsonTree\":\"{\\\"children\\\":[{\\\"id\\\":\\\"org\\\",\\\"parentid\\\":\\\"cad_mfgfeebill\\\","
                        + "\\\"text\\\":\\\"Org\\\"}],\\\"id\\\":\\\"cad_mfgfeebill\\\",\\\"parentid\\\":\\\"\\\",\\\"text\\\":\\\"cad_mfgfeebill\\\"}\","
                        + "\"multi\":false} caption 请选择【Acc org】的映射字段",
                "data {\"bussiness\":\"cad_mfgfeebill\",\"oper\":\"cad_mfgfeebill\",\"org\":\"org\"}");
    }

    @Test
    void returnsTheChosenOperation() {
        // OK checks the bill, then the operation. Once both are set it closes and returns the
        // operation, the filter, the bill and a summary built from the bill name Fee and the
        // operation name Audit.
        json(expect(scenario("{}", "[[\"button\", \"btnok\"], [\"set\", \"bussiness\", \"cad_mfgfeebill\"], [\"set\", \"oper\", \"\"],"
                + "[\"button\", \"btnok\"], [\"set\", \"oper\", \"audit\"], [\"button\", \"btnok\"]]"), "message: 业务类型不能为空。", "message: 执行操作不能为空。", "closed"),
                "return", "{\"oper\":\"audit\",\"datafilter\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billno\\\",\\\"value\\\":[]},"
                + "{\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"billstatus\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":"
                + "[{\\\"value\\\":\\\"B\\\"}]}]}\",\"bussiness\":\"cad_mfgfeebill\",\"calcparainfo\":\"业务类型：Fee，执行操作：Audit\"}");
    }
}
