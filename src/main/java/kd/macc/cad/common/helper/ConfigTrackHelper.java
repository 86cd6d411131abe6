package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Configured codes (bd_configuredcode, `material`) and track numbers, linked through the rows of
 * sales orders (sm_salorder `billentry`: `material`, `configuredcode`, `tracknumber`).
 */
public class ConfigTrackHelper {

    /** Materials of the sales order rows carrying the configured code and the track number (0: any). */
    public static Set<Long> getMaterialBySalOrder(long configuredCodeId, long trackNumberId) {
        Set<Long> materials = new LinkedHashSet<>();
        if (configuredCodeId == 0L && trackNumberId == 0L) {
            return materials;
        }
        List<QFilter> filters = new ArrayList<>();
        if (configuredCodeId != 0L) {
            filters.add(new QFilter("billentry.configuredcode", "=", configuredCodeId));
        }
        if (trackNumberId != 0L) {
            filters.add(new QFilter("billentry.tracknumber", "=", trackNumberId));
        }
        for (DynamicObject row : QueryServiceHelper.query("sm_salorder", "billentry.material material",
                filters.toArray(new QFilter[0]))) {
            materials.add(row.getLong("material"));
        }
        return materials;
    }

    public static List<Object> getConfigCodeIdsByMaterial(Set<Long> materialIds) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_configuredcode", "id",
                new QFilter[]{new QFilter("material", "in", materialIds)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Sets `material` to the material of the chosen configured code (row null: the header). */
    public static void setMaterialValueByConfig(IFormView view, IDataModel model, Integer row) {
        DynamicObject code = (DynamicObject) get(model, "configuredcode", row);
        if (code != null) {
            DynamicObject found = QueryServiceHelper.queryOne("bd_configuredcode", "material",
                    new QFilter[]{new QFilter("id", "=", code.getLong("id"))});
            if (found != null && found.getLong("material") != 0L) {
                set(model, "material", found.getLong("material"), row);
            }
        }
    }

    /** Sets `tracknumber` to the one a sales order row carries with the chosen configured code. */
    public static void setTrackValueByConfig(IFormView view, IDataModel model, Integer row) {
        copyFromOrder(model, "configuredcode", "tracknumber", row);
    }

    /** Sets `configuredcode` to the one a sales order row carries with the chosen track number. */
    public static void setConfigValueByTrack(IFormView view, IDataModel model, Integer row) {
        copyFromOrder(model, "tracknumber", "configuredcode", row);
    }

    private static void copyFromOrder(IDataModel model, String from, String to, Integer row) {
        DynamicObject value = (DynamicObject) get(model, from, row);
        if (value == null) {
            return;
        }
        QFilter filter = new QFilter("billentry." + from, "=", value.getLong("id"))
                .and(QFilter.isNotNull("billentry." + to));
        DynamicObject found = QueryServiceHelper.queryOne("sm_salorder", "billentry." + to + " " + to,
                new QFilter[]{filter});
        if (found != null) {
            set(model, to, found.getLong(to), row);
        }
    }

    private static Object get(IDataModel model, String key, Integer row) {
        return row == null ? model.getValue(key) : model.getValue(key, row);
    }

    private static void set(IDataModel model, String key, Object value, Integer row) {
        if (row == null) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, row);
        }
    }
}
