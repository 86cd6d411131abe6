/*
 * Drives the track standard-cost result list through a data-repair action and checks which
 * effective-result rows it writes. The scenario loads three track results, two effective results
 * and the SQL tables behind them. It then clicks the repair button three times with different
 * selections and queries the effective-result entry table afterwards. The first two clicks stop
 * with tips and the third click writes the rows.
 */
package kd.macc.cad.formplugin.calc;

import static host.Scenario.absent;
import static host.Scenario.expect;

import java.util.List;

import org.junit.jupiter.api.Test;

class TrackStdcalcResultListTest {
    /**
     * Shared tail of every sub-entry row, substituted through %1$s into each one: zero ids for
     * resource, versions, lot and tracking fields, element 1, sub-element 2, calcbasis "1" and
     * datatype "4". The datatype matches the "4" on the effective-result entries.
     */
    private static final String SUB = "\"resource\": 0, \"element\": 1, \"subelement\": 2, \"submatvers\": 0, \"subauxproperty\": 0, \"sublot\": \"\","
            + " \"subconfiguredcode\": 0, \"subtracknumber\": 0, \"subproject\": 0, \"activity\": 0, \"calcbasis\": \"1\", \"datatype\": \"4\"";

    @Test
    void repairDropsVirtualPartsAndRenewsMatchingEffectiveResults() {
        // Track results 1 and 2 use cost type 801, which links to 802 through its costtypeentry,
        // and result 3 uses 803. Effective results 301 and 302 carry 802 and the same keycol,
        // treepath and dates as results 1 and 2. The inserts fill only some columns, so uninserted
        // ones such as fqty and fprice stay null. The three clicks get: nothing selected, the
        // no-selection tip; rows 1 and 3 with two cost types, the mixed-cost-type tip; rows 1 and
        // 2, success.
        List<String> lines = expect("""
            {"data": {"bd_currency": [{"id": 1, "priceprecision": 2}],
               "cad_costtype": [{"id": 801, "type": "1", "currency": {"id": 1}, "costtypeentry": [{"costtype": {"id": 802}, "costtypeattr": "0"}]},
                 {"id": 802, "type": "0"}, {"id": 803, "type": "1"}],
               "cad_trackstdcalcresult": [{"id": 1, "costtype": {"id": 801}, "calcdate": "2026-01-05", "keycol": "K1", "treepath": "T1",
                   "effectdate": "2026-01-01", "expdate": "2999-12-31", "entryentity": [
                     {"id": 11, "entrymaterial": 501, "entrykeycol": "K1", "entrykeycolid": 91, "entrytreepath": "1", "entrylevel": 0, "entrymaterialattr": "10030",
                      "subentryentity": [{"id": 111, "submaterial": 502, "subkeycol": "K2", "subkeycolid": 92, "qty": 2, "price": 3, "stdprice": 6, %1$s},
                        {"id": 112, "submaterial": 503, "subkeycol": "K3", "subkeycolid": 93, "qty": 3, "price": 1.5, "stdprice": 4.5, %1$s}]},
                     {"id": 12, "entrymaterial": 502, "entrykeycol": "K2", "entrykeycolid": 92, "entrytreepath": "1.2", "entrylevel": 1, "entrymaterialattr": "10020",
                      "subentryentity": [{"id": 121, "submaterial": 504, "subkeycol": "K4", "subkeycolid": 94, "qty": 2, "price": 3, "stdprice": 6, %1$s}]}]},
                 {"id": 2, "costtype": {"id": 801}, "calcdate": "2026-01-05", "keycol": "K5", "treepath": "T5",
                   "effectdate": "2026-01-01", "expdate": "2999-12-31", "entryentity": [
                     {"id": 21, "entrymaterial": 505, "entrykeycol": "K5", "entrykeycolid": 95, "entrytreepath": "5", "entrylevel": 0, "entrymaterialattr": "10030",
                      "subentryentity": [{"id": 211, "submaterial": 503, "subkeycol": "K3", "subkeycolid": 93, "qty": 1, "price": 7, "stdprice": 7, %1$s}]}]},
                 {"id": 3, "costtype": {"id": 803}, "calcdate": "2026-01-05", "keycol": "K6"}],
               "cad_calceffectiveresult": [{"id": 301, "costtype": 802, "keycol": "K1", "treepath": "T1", "effectdate": "2026-01-01",
                   "expdate": "2999-12-31", "entryentity": [{"id": 3011, "datatype": "4", "stdprice": 10.5}]},
                 {"id": 302, "costtype": 802, "keycol": "K5", "treepath": "T5", "effectdate": "2026-01-01", "expdate": "2999-12-31",
                   "entryentity": [{"id": 3021, "datatype": "4", "stdprice": 9}]}]},
             "sql": ["create table t_cad_trackcalcentry (fid bigint, fentryid bigint, fmaterialid bigint, fkeycol varchar(50), fkeycolid bigint, ftreepath varchar(50), flevel int, fmaterialattr varchar(10))",
               "create table t_cad_trackcalcsubentry (fentryid bigint, fdetailid bigint, fresourceid bigint, felementid bigint, fsubelementid bigint, fsubmaterialid bigint, fsubkeycol varchar(50), fsubkeycolid bigint, fdatatype varchar(10), fqty decimal(23,10), fprice decimal(23,10), fstdprice decimal(23,10))",
               "create table t_cad_calceffectrsentry (fid bigint, fentryid bigint, fresourceid bigint, felementid bigint, fsubelementid bigint, fqty decimal(23,10), fstdprice decimal(23,10), fsubmaterialid bigint, fsubmatvers bigint, fsubauxproperty bigint, fsublot varchar(50), fsubconfiguredcodeid bigint, fsubtracknumberid bigint, fsubprojectid bigint, fsubkeycol varchar(50), fsubkeycolid bigint, factivityid bigint, fdatatype varchar(10), fcalcbasis varchar(10), fprice decimal(23,10))",
               "insert into t_cad_trackcalcentry (fid, fentryid, fmaterialid) values (1, 11, 501), (1, 12, 502), (2, 21, 505)",
               "insert into t_cad_trackcalcsubentry (fentryid, fdetailid, fsubmaterialid) values (11, 111, 502), (11, 112, 503), (12, 121, 504), (21, 211, 503)",
               "insert into t_cad_calceffectrsentry (fid, fentryid, fsubmaterialid, fstdprice) values (301, 3011, 502, 10.5), (302, 3021, 503, 9)"],
             "form": {"id": "cad_trackstdcalcresult", "kind": "list", "plugins": ["kd.macc.cad.formplugin.calc.TrackStdcalcResultList"],
               "controls": {"billlistap": "BillList"}},
             "steps": [["click", "trackresultupdate"], ["select", [1, 3]], ["click", "trackresultupdate"], ["select", [1, 2]],
               ["click", "trackresultupdate"], ["sql", "select fid, fsubmaterialid, fqty, fstdprice, fprice from t_cad_calceffectrsentry order by fid, fsubmaterialid"]]}""".formatted(SUB),
                "tip: 请选择需要执行的数据。", "tip: 当前所选数据存在多个成本类型的数据，请选择具体成本类型的数据进行操作。", "success: 数据修复完成",
                "sqlrow {\"fid\":301,\"fsubmaterialid\":503,\"fqty\":3.0000000000,\"fstdprice\":4.5000000000,\"fprice\":1.5000000000}",
                "sqlrow {\"fid\":301,\"fsubmaterialid\":504,\"fqty\":2.0000000000,\"fstdprice\":6.0000000000,\"fprice\":3.0000000000}",
                "sqlrow {\"fid\":302,\"fsubmaterialid\":503,\"fqty\":null,\"fstdprice\":9.0000000000,\"fprice\":null}");
        // Track result 2 writes nothing: no row with a null fid from its sub-entry 211 (material
        // 503, qty 1, price 7) may show up. Effective result 302 keeps its inserted row, so fqty
        // and fprice stay null. Effective result 301 loses material 502, which is itself expanded
        // as entry 12 at level 1. It gains 503 from sub-entry 112 (qty 3, price 1.5, stdprice 4.5)
        // and 504 from 502's own sub-entry 121 (qty 2, price 3, stdprice 6).
        absent(lines, "sqlrow {\"fid\":null,\"fsubmaterialid\":503,\"fqty\":1.0000000000,\"fstdprice\":7.0000000000,\"fprice\":7.0000000000}");
    }
}
