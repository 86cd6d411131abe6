package kd.macc.cad.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Rollup archives (cad_stdcalcrecord): one per material dimension of a rollup saved under a name,
 * `costtype`, `name`, `material`, `keycol`, and `treepath`, the path of the dimension in its BOM
 * tree, which the paths of the dimensions below it start with.
 */
public class StdCalculateHelper {

    /**
     * Deletes the archives and those below them in their BOM trees (same cost type and archive
     * name): the count deleted, 0 when none was found, -1 when the delete failed.
     */
    public static int deleteResultRecordDatas(Object[] pks) {
        try {
            Set<Object> ids = new LinkedHashSet<>();
            for (DynamicObject record : QueryServiceHelper.query("cad_stdcalcrecord", "id,costtype,name,treepath",
                    new QFilter[]{new QFilter("id", "in", pks)})) {
                ids.add(record.get("id"));
                QFilter tree = new QFilter("costtype", "=", record.getLong("costtype"))
                        .and(new QFilter("name", "=", record.getString("name")))
                        .and(new QFilter("treepath", "like", record.getString("treepath") + "/%"));
                QueryServiceHelper.query("cad_stdcalcrecord", "id", new QFilter[]{tree}).forEach(r -> ids.add(r.get("id")));
            }
            return ids.isEmpty() ? 0 : DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[]{new QFilter("id", "in", ids)});
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
