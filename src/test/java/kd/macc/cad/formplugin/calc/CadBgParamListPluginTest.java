/*
 * Runs the repair button on the background parameter list and checks, with SQL, which track
 * numbers and configured numbers it clears on cost objects. The data gives cost objects with
 * production bills and production orgs, inventory info whose manufacturing strategy lists items in
 * noupdateinvdim, and an org link from 310 to 320. The sql block creates and fills the cost object
 * table that the repair updates.
 */
package kd.macc.cad.formplugin.calc;

import static host.Scenario.expect;

import org.junit.jupiter.api.Test;

class CadBgParamListPluginTest {
    /**
     * After the confirm, only object 2's configured number is cleared, while its track number
     * stays. Objects 1 and 5 lose their track numbers, and object 5, whose org 310 links to 320
     * where both items are listed, also loses its configured number. Object 3 keeps its values
     * because its list is empty, and object 4 keeps its values because its production bill is 0.
     */
    @Test
    void repairClearsTrackAndConfiguredNumbersOfQualifyingMaterials() {
        expect("""
            {"data": {"bos_org": [{"id": 300, "functions": ["04", "05"]}, {"id": 310, "functions": ["04"]}, {"id": 320, "functions": ["05"]}],
               "bos_orgrelation": [{"fromorg": 310, "fromfunction": "04", "toorg": 320, "tofunction": "05"}],
               "cad_costobject": [{"id": 1, "probill": 71, "manuorg": 300, "material": 501, "tracknumber": 61},
                 {"id": 2, "probill": 72, "manuorg": 300, "material": 502, "tracknumber": 62, "configuredcode": 63},
                 {"id": 3, "probill": 71, "manuorg": 300, "material": 503, "tracknumber": 64},
                 {"id": 4, "probill": 0, "manuorg": 300, "material": 501, "tracknumber": 65},
                 {"id": 5, "probill": 73, "manuorg": 310, "material": 504, "tracknumber": 66, "configuredcode": 67}],
               "bd_materialinventoryinfo": [{"id": 1, "createorg": 300, "masterid": 501, "manustrategy": {"id": 9, "noupdateinvdim": [{"fbasedataid": 1297144009797647360}]}},
                 {"id": 2, "createorg": 300, "masterid": 502, "manustrategy": {"id": 8, "noupdateinvdim": [{"fbasedataid": 1721649779361985536}]}},
                 {"id": 3, "createorg": 300, "masterid": 503, "manustrategy": {"id": 7, "noupdateinvdim": []}},
                 {"id": 4, "createorg": 320, "masterid": 504, "manustrategy": {"id": 6, "noupdateinvdim": [{"fbasedataid": 1297144009797647360},
                   {"fbasedataid": 1721649779361985536}]}}]},
             "sql": ["create table t_cad_costobject (fid bigint, ftracknumberid bigint, fconfiguredcodeid bigint, fmodifytime timestamp)",
               "insert into t_cad_costobject values (1, 61, 0, null), (2, 62, 63, null), (3, 64, 0, null), (4, 65, 0, null), (5, 66, 67, null)"],
             "form": {"id": "cad_bgparam", "kind": "list", "plugins": ["kd.macc.cad.formplugin.calc.CadBgParamListPlugin"]},
             "steps": [["click", "costobjecttrack"], ["answer", "Yes"],
               ["sql", "select fid, ftracknumberid, fconfiguredcodeid from t_cad_costobject order by fid"]]}""",
                "confirm(costobjecttrack_confirm): 确认修复成本核算对象上的跟踪号和配置号？", "message: 修复完成",
                "sqlrow {\"fid\":1,\"ftracknumberid\":0,\"fconfiguredcodeid\":0}", "sqlrow {\"fid\":2,\"ftracknumberid\":62,\"fconfiguredcodeid\":0}",
                "sqlrow {\"fid\":3,\"ftracknumberid\":64,\"fconfiguredcodeid\":0}", "sqlrow {\"fid\":4,\"ftracknumberid\":65,\"fconfiguredcodeid\":0}",
                "sqlrow {\"fid\":5,\"ftracknumberid\":0,\"fconfiguredcodeid\":0}");
    }
}
