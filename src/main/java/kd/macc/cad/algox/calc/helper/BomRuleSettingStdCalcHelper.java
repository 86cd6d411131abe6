package kd.macc.cad.algox.calc.helper;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What the BOM rules of a rollup read.
 */
public class BomRuleSettingStdCalcHelper {

    /** The production info (bd_materialmftinfo) of the materials in the orgs: `material`, `org`, `materialattr`. */
    public static DataSet getMatProduceInfo(Set<Long> orgIds, Set<Long> materialIds) {
        QFilter filter = new QFilter("createorg", "in", orgIds).and(new QFilter("masterid", "in", materialIds));
        return QueryServiceHelper.queryDataSet("getMatProduceInfo", "bd_materialmftinfo",
                "masterid material,createorg org,materialattr", new QFilter[]{filter}, null);
    }
}
