/*
 * Exercises the standard-cost rollup form through scripted steps against one shared data set. It
 * checks how pickers are filtered by the chosen cost type, and how choosing a cost type fills the
 * default price-rule plan, BOM rule and route rule and caches production orgs. It also covers how
 * material rows take their calc property and lock competing fields, and how switches show or hide
 * fields. Finally, it checks how the calculate and check operations validate input, take a
 * per-cost-type mutex and open the progress form with an assembled calcParam.
 */
package kd.macc.cad.formplugin.calc;

import static host.Scenario.contains;
import static host.Scenario.expect;

import java.util.List;

import org.junit.jupiter.api.Test;

class StandCostCalPluginTest {
    /**
     * Only the default flag of BOM rule 51, whose cost type is 0, varies between scenarios. Every
     * scenario first sets calcdate to 2026-01-05, which is why printed data always shows that
     * date. Other data that affect results: plan 42 is disabled, route rule 62 has cost type 0,
     * and material 502 has configured code 71 on a sales order and a BOM setting with calc
     * property "C". Org 100 also maps to production org 300.
     */
    private static String scenario(boolean bomRuleDefault, String steps) {
        return """
            {"context": {"user": 1, "org": 100},
             "meta": {"cad_stdcalcnew": {"fields": {"costtype": {"type": "basedata", "base": "cad_costtype"}, "calcdate": "date",
                 "issaverecord": {"type": "boolean", "default": false}, "isautoreplacerecord": {"type": "boolean", "default": false},
                 "iscalccurlevel": {"type": "boolean", "default": false}, "configmat": {"type": "boolean", "default": false},
                 "recordname": "text", "scopetype": "text", "ruleplan": {"type": "basedata", "base": "cad_calcruleplan"},
                 "bomrule": {"type": "basedata", "base": "cad_bomrulesetting"}, "routerule": {"type": "basedata", "base": "cad_routerulesetting"},
                 "matgroupstd": {"type": "basedata", "base": "bd_materialgroupstandard"}},
               "entries": {"matentry": {"fields": {"matnumber": {"type": "basedata", "base": "bd_material"},
                 "matgroup": {"type": "basedata", "base": "bd_materialgroup"}, "configuredcode": {"type": "basedata", "base": "bd_configuredcode"},
                 "tracknumber": {"type": "basedata", "base": "bd_tracknumber"}, "auxprop": {"type": "basedata", "base": "bd_auxproperty"},
                 "project": {"type": "basedata", "base": "bd_project"}, "lot": "text", "matcalcprop": "text",
                 "matvers": {"type": "basedata", "base": "bd_matversion"}}}}}},
             "data": {"bd_currency": [{"id": 1, "priceprecision": 4}],
               "cad_costtype": [{"id": 801, "masterid": 801, "name": "Standard", "type": "1", "enable": true, "createorg": {"id": 100}, "currency": {"id": 1}}],
               "cad_calcruleplan": [{"id": 41, "costtype": 801, "enable": true, "default": true}, {"id": 42, "costtype": 801, "enable": false}],
               "cad_bomrulesetting": [{"id": 51, "costtype": 0, "enable": true, "default": %s}],
               "cad_routerulesetting": [{"id": 61, "costtype": 801, "enable": true, "default": true}, {"id": 62, "costtype": 0, "enable": true}],
               "bd_materialgroupstandard": [{"id": 730148448254487552, "createorg": 100}],
               "bd_material": [{"id": 501, "masterid": 501}, {"id": 502, "masterid": 502}],
               "bd_configuredcode": [{"id": 71, "material": {"id": 502}}],
               "sm_salorder": [{"id": 1, "billentry": [{"id": 11, "material": 502, "configuredcode": 71}]}],
               "bd_materialmftinfo": [{"id": 1, "masterid": 501, "createorg": 300, "materialattr": "10030"}],
               "cad_bomsetting": [{"id": 81, "costtype": 801, "material": 502, "configuredcode": 71, "enable": true, "status": "C", "matcalcprop": "C"}],
               "cal_bd_costtypeorg": [{"id": 1, "costtype": 801, "calorg": 100, "bizstatus": "1", "effectdate": "2020-01-01", "invaliddate": "2999-12-31"}],
               "cad_centermanuorg": [{"id": 1, "org": 100, "manuorg": 300, "billstatus": "C"}]},
             "form": {"id": "cad_stdcalcnew", "kind": "form", "app": "sca", "plugins": ["kd.macc.cad.formplugin.calc.StandCostCalPlugin"],
               "values": {"scopetype": "0"}, "entryops": {"newentry": "matentry"},
               "controls": {"matnumber": "BasedataEdit", "configuredcode": "BasedataEdit", "matgroupstd": "BasedataEdit", "matgroup": "BasedataEdit",
                 "costtype": "BasedataEdit", "ruleplan": "BasedataEdit", "bomrule": "BasedataEdit", "routerule": "BasedataEdit", "labelap": "Button"}},
             "steps": [["set", "calcdate", "2026-01-05"], %s]}""".formatted(bomRuleDefault, steps);
    }

    @Test
    void pickersAreNarrowedToTheCostType() {
        // Trace: before a cost type is set, the plan picker is limited to id 2000 alone, and the
        // material-group-standard picker is cancelled with a tip. After setting 801, the plan
        // picker adds 41 but not the disabled 42. Route rules offer 61 and 62 (cost types 801 and
        // 0). The material group picker is cancelled while no group standard is filled. With
        // configured code 71 on row 0, materials narrow to 502 and configured codes to 71.
        expect(scenario(true, "[\"f7\", \"ruleplan\"], [\"f7\", \"matgroupstd\"], [\"set\", \"costtype\", 801], [\"f7\", \"ruleplan\"],"
                + "[\"f7\", \"bomrule\"], [\"f7\", \"routerule\"], [\"f7\", \"costtype\"], [\"f7\", \"matgroupstd\"], [\"f7\", \"matgroup\"],"
                + "[\"addrow\", \"matentry\"], [\"set\", \"configuredcode\", 71, 0], [\"f7\", \"matnumber\", null, 0], [\"f7\", \"configuredcode\", null, 0]"),
                "f7 ruleplan filter id in (2000)", "tip: 请填写成本类型。", "cancelled f7 matgroupstd", "f7 ruleplan filter id in (2000,41)",
                "f7 bomrule filter id in (51)", "f7 routerule filter id in (61,62)",
                "f7 costtype filter id != 1001; type = '1'; useorg = 100 OR useorg is null", "f7 matgroupstd filter id in (730148448254487552)",
                "tip: 请填写物料分类标准。", "cancelled f7 matgroup", "f7 matnumber filter id in (502); configproperties != '2'",
                "f7 configuredcode filter id in (71)");
    }

    @Test
    void costTypeBringsItsDefaultRules() {
        // Setting cost type 801 fills the enabled default plan 41, BOM rule 51 and route rule 61.
        // It also caches productOrgs as [300], the production org mapped to org 100.
        expect(scenario(true, "[\"set\", \"costtype\", 801], [\"cache\", \"productOrgs\"], [\"print\"]"), "cache productOrgs = [300]",
                "data {\"issaverecord\":false,\"isautoreplacerecord\":false,\"iscalccurlevel\":false,\"configmat\":false,\"scopetype\":\"0\","
                        + "\"calcdate\":\"2026-01-05 00:00:00\",\"costtype\":801,\"ruleplan\":41,\"bomrule\":51,\"routerule\":61}");
    }

    @Test
    void materialRowsTakeTheirCalcProperty() {
        // A row given material 501 gets calc property "A" and its material group cell disabled. A
        // row given a material group instead has the material, aux property, configured code,
        // track number, lot and project cells disabled.
        expect(scenario(true, "[\"set\", \"costtype\", 801], [\"addrow\", \"matentry\"], [\"set\", \"matnumber\", 501, 0], [\"addrow\", \"matentry\"],"
                + "[\"set\", \"matgroup\", 1, 1], [\"print\"]"), "enable matgroup[0] = false",
                "enable matnumber,auxprop,configuredcode,tracknumber,lot,project[1] = false",
                "data {\"issaverecord\":false,\"isautoreplacerecord\":false,\"iscalccurlevel\":false,\"configmat\":false,\"scopetype\":\"0\","
                        + "\"calcdate\":\"2026-01-05 00:00:00\",\"costtype\":801,\"ruleplan\":41,\"bomrule\":51,\"routerule\":61,"
                        + "\"matentry\":[{\"seq\":1,\"matnumber\":501,\"matcalcprop\":\"A\"},{\"seq\":2,\"matgroup\":1}]}");
        // With BOM rule 51 not marked default, no bomrule is filled. Setting configured code 71
        // alone fills material 502 and calc property "C", which matches BOM setting 81.
        expect(scenario(false, "[\"set\", \"costtype\", 801], [\"addrow\", \"matentry\"], [\"set\", \"configuredcode\", 71, 0], [\"print\"]"),
                "data {\"issaverecord\":false,\"isautoreplacerecord\":false,\"iscalccurlevel\":false,\"configmat\":false,\"scopetype\":\"0\","
                        + "\"calcdate\":\"2026-01-05 00:00:00\",\"costtype\":801,\"ruleplan\":41,\"routerule\":61,"
                        + "\"matentry\":[{\"seq\":1,\"configuredcode\":71,\"matnumber\":502,\"matcalcprop\":\"C\"}]}");
    }

    @Test
    void displayFollowsTheSwitches() {
        // The first three lines are the form's initial display: configured code, track number,
        // record name and auto-replace are hidden, and current-level-only is disabled. Turning
        // configmat on shows configured code and track number, and turning issaverecord on shows
        // record name and auto-replace. The printed data shows iscalccurlevel true although no
        // step sets it directly.
        expect(scenario(true, "[\"addrow\", \"matentry\"], [\"set\", \"configmat\", true], [\"set\", \"issaverecord\", true], [\"print\"]"),
                "visible configuredcode,tracknumber = false", "visible recordname,isautoreplacerecord = false", "enable iscalccurlevel = false",
                "visible configuredcode,tracknumber = true", "added row matentry 0", "visible recordname,isautoreplacerecord = true",
                "data {\"issaverecord\":true,\"isautoreplacerecord\":false,\"iscalccurlevel\":true,\"configmat\":true,\"scopetype\":\"0\","
                        + "\"calcdate\":\"2026-01-05 00:00:00\",\"matentry\":[{\"seq\":1}]}");
    }

    @Test
    void materialFilterOpensItsDialog() {
        // The material filter dialog receives the current user id as the string "1".
        expect(scenario(true, "[\"button\", \"labelap\"]"), "open cad_stdcalcmatfilter {\"user\":\"1\"}");
    }

    @Test
    void rollupStartsOnceForTheCostType() {
        // Trace of five calculate attempts: no cost type gives an error; saving a record without a
        // name gives an error; "R-1" is refused for its special character. "R1" with material 501
        // saves a mutex for group "stdcalc" on data 801 and opens the progress form. The last
        // attempt finds that mutex and is refused, naming cost type "Standard".
        List<String> lines = expect(scenario(true, "[\"op\", \"calculate\"], [\"set\", \"costtype\", 801], [\"set\", \"issaverecord\", true], [\"op\", \"calculate\"],"
                + "[\"set\", \"recordname\", \"R-1\"], [\"op\", \"calculate\"], [\"set\", \"recordname\", \"R1\"], [\"addrow\", \"matentry\"],"
                + "[\"set\", \"matnumber\", 501, 0], [\"op\", \"calculate\"], [\"op\", \"calculate\"]"),
                "error: “成本类型”不能为空。", "error: 开启了存档，“档案名称”不能为空。", "error: “档案名称”存在特殊字符，请修改。",
                "saved cad_calcmutex 900000001 {\"group\":\"stdcalc\",\"dataid\":801,\"user\":1,\"id\":900000001}",
                "error: “Standard”正在执行“stdcalc”，请稍后再试。");
        // The calcParam is checked in fragments because the returned lines are only searched for
        // substrings, so fields between fragments go unchecked.
        contains(lines, "open cad_taskprogresss {\"calcParam\":{\"appNum\":\"sca\",\"autoReplaceRecord\":false,\"bomRuleSetting\":51,");
        contains(lines, "\"checkType\":1,\"configMat\":false,\"costTypeId\":801,\"matEntryInfos\":[\"501@0@0@0@0@");
        // The middle of the material entry string between "501@0@0@0@0@" and "@A@0" is not
        // compared. priceprecision 4 matches the currency of cost type 801, and recordName carries
        // "R1".
        contains(lines, "@A@0\"],\"matGroupStd\":0,\"onlyConfigCalc\":false,\"onlyNoneConfigCalc\":true,\"priceRuleScheme\":41,"
                + "\"priceprecision\":4,\"recordCount\":10,\"recordName\":\"R1\",\"routeRuleSetting\":61,\"saveRecord\":true,\"scopetype\":1,");
    }

    @Test
    void legalityCheckOpensTheCheckList() {
        // With current-level-only on and no material row, the check is refused. Once material 501
        // is added, it opens the check list with checkType 2 and the rollup calc type.
        List<String> lines = expect(scenario(true, "[\"set\", \"costtype\", 801], [\"set\", \"iscalccurlevel\", true], [\"op\", \"dochecking\"],"
                + "[\"addrow\", \"matentry\"], [\"set\", \"matnumber\", 501, 0], [\"op\", \"dochecking\"]"), "error: 未指定物料，不能只计算本层物料。");
        contains(lines, "\"checkType\":2,");
        contains(lines, "\"calType\":\"cad_stdcalcnew\"} caption 卷算合法性检查列表");
    }
}
