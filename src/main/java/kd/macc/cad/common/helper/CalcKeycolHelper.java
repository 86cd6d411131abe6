package kd.macc.cad.common.helper;

import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Key columns (cad_keycol): one record per combination of material, material version, auxiliary
 * property, project, tracking number, configured code and lot that costs are kept for.
 */
public class CalcKeycolHelper {

    /**
     * Points the cost objects of the org (of the app or of none when given; only the given ids, or all when
     * null) at the key column of their combination, adding key columns that are missing.
     */
    public static void costobjectRecalKeycol(Long orgId, Object costCenterId, Set<Long> costObjectIds, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId);
        if (costCenterId != null) {
            filter.and(new QFilter("costcenter", "=", costCenterId));
        }
        if (costObjectIds != null) {
            filter.and(new QFilter("id", "in", costObjectIds));
        }
        if (appNum != null) {
            filter.and(new QFilter("appnum", "=", appNum).or(QFilter.isNull("appnum")));
        }
        DynamicObject[] costObjects = BusinessDataServiceHelper.load("cad_costobject",
                "material,bomversion,auxpty,project,tracknumber,configuredcode,lot,keycol", new QFilter[]{filter});
        for (DynamicObject costObject : costObjects) {
            costObject.set("keycol", keycol(costObject));
        }
        SaveServiceHelper.update(costObjects);
    }

    private static Long keycol(DynamicObject costObject) {
        String[][] fields = {{"material", "material"}, {"matvers", "bomversion"}, {"auxproperty", "auxpty"},
                {"project", "project"}, {"tracknumber", "tracknumber"}, {"configuredcode", "configuredcode"},
                {"lot", "lot"}};
        QFilter filter = null;
        DynamicObject keycol = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
        // The key text as CalcKeyHelper writes it, so that both find the same record.
        StringJoiner text = new StringJoiner("_");
        for (String[] field : fields) {
            Object value = costObject.get(field[1]);
            Object plain = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            QFilter part = plain == null ? QFilter.isNull(field[0]) : new QFilter(field[0], "=", plain);
            filter = filter == null ? part : filter.and(part);
            keycol.set(field[0], value);
            text.add(plain == null || "".equals(plain) ? "0" : String.valueOf(plain));
        }
        keycol.set("keycol", text.toString());
        DynamicObject found = QueryServiceHelper.queryOne("cad_keycol", "id", new QFilter[]{filter});
        if (found != null) {
            return found.getLong("id");
        }
        SaveServiceHelper.save(new DynamicObject[]{keycol});
        return keycol.getLong("id");
    }
}
