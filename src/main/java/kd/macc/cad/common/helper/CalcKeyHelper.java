package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * Calculation keys (cad_keycol): one record per combination of the dimension values of a
 * material (version, auxiliary property, project, track number, configured code, lot). The key
 * text joins the values in that order with "_", absent ones as 0.
 */
public class CalcKeyHelper {
    private static final List<String> DIMENSIONS = Arrays.asList("material", "matvers", "auxproperty", "project",
            "tracknumber", "configuredcode", "lot");

    /**
     * The key of the values; extraDimensions name further values to join after the standard ones.
     * With create, a missing key record is stored; without, a missing one has a null id.
     */
    public static Keycol getCalcKey(Map<String, Object> values, List<String> extraDimensions, boolean create) {
        List<String> names = new ArrayList<>(DIMENSIONS);
        names.addAll(extraDimensions);
        List<String> parts = new ArrayList<>();
        for (String name : names) {
            Object value = values.get(name);
            parts.add(value == null || "".equals(value) ? "0" : String.valueOf(value));
        }
        String keycol = String.join("_", parts);
        DynamicObject found = QueryServiceHelper.queryOne("cad_keycol", "id",
                new QFilter[]{new QFilter("keycol", "=", keycol)});
        if (found != null) {
            return new Keycol(found.getLong("id"), keycol);
        }
        if (!create) {
            return new Keycol(null, keycol);
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
        record.set("keycol", keycol);
        for (String name : names) {
            record.set(name, values.get(name));
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return new Keycol(record.getLong("id"), keycol);
    }
}
