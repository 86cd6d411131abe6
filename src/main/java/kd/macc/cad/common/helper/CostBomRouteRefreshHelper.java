package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Refreshes a cost type's cost BOM settings (cad_bomsetting) and cost route settings
 * (cad_routersetting) from the audited, enabled cost BOMs (cad_costbom) and routes (cad_router)
 * created by an accounting org or its production orgs: one setting per material, from the
 * material's first BOM or route by number.
 */
public class CostBomRouteRefreshHelper {
    /** Calculation property (matcalcprop) by material attribute (materialattr); any other attribute: "B". */
    private static final Map<String, String> CALC_PROPS = Map.of("10020", "D", "10030", "A", "10050", "C");

    /** Materials with a BOM or route (entity) of the org; with text, only those whose number is one of its lines. */
    public static Set<Long> getMaterialIds(Long calOrgId, String materialText, String entity) {
        QFilter filter = sourceFilter(calOrgId, null);
        if (!CadEmptyUtils.isEmpty(materialText)) {
            List<String> numbers = new ArrayList<>();
            for (String line : materialText.split("\n")) {
                if (!line.trim().isEmpty()) {
                    numbers.add(line.trim());
                }
            }
            filter.and(new QFilter("material.number", "in", numbers));
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "material", new QFilter[]{filter})) {
            ids.add(row.getLong("material"));
        }
        return ids;
    }

    /**
     * Points the cost type's route setting of each material at the material's route (of the
     * production org when given); with onlyNewMat, materials that have a setting keep it.
     * Returns the number of settings saved.
     */
    public static int refreshRoute(Long calOrgId, Long manuOrgId, long costTypeId, Set<Long> materialIds, Boolean onlyNewMat) {
        Map<Long, Object> settingIds = settings("cad_routersetting", "materialentry.material", costTypeId, materialIds);
        Map<Object, DynamicObject> loaded = new HashMap<>();
        List<DynamicObject> saved = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> e : firstByMaterial("cad_router", calOrgId, manuOrgId, materialIds).entrySet()) {
            Object id = settingIds.get(e.getKey());
            DynamicObject setting = loaded.containsKey(id) ? loaded.get(id) : setting("cad_routersetting", id, costTypeId, onlyNewMat);
            if (id != null) {
                loaded.put(id, setting);
            }
            if (setting == null) {
                continue;
            }
            DynamicObject router = e.getValue();
            if (!settingIds.containsKey(e.getKey())) {
                setting.set("number", router.getString("number"));
            }
            setting.set("router", router);
            setting.set("routertype", router.getString("processtype"));
            setting.getDynamicObjectCollection("materialentry").removeIf(r -> e.getKey() == r.getLong("material.id"));
            DynamicObject row = setting.getDynamicObjectCollection("materialentry").addNew();
            row.set("material", router.get("material"));
            row.set("auxpty", router.get("auxproperty"));
            row.set("keycol", router.getString("keycol"));
            if (!saved.contains(setting)) {
                saved.add(setting);
            }
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return saved.size();
    }

    /**
     * Points the cost type's BOM setting of each material at the material's cost BOM (of the
     * production org when given); with onlyNewMat, materials that have a setting keep it. New
     * settings, and all with refreshMatAttr, take their calculation property from the material's
     * attribute. Returns the number of settings saved.
     */
    public static int refreshBom(Long calOrgId, Long manuOrgId, long costTypeId, Set<Long> materialIds, Boolean onlyNewMat,
                                 Boolean refreshMatAttr) {
        Map<Long, Object> settingIds = settings("cad_bomsetting", "material", costTypeId, materialIds);
        List<DynamicObject> saved = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> e : firstByMaterial("cad_costbom", calOrgId, manuOrgId, materialIds).entrySet()) {
            DynamicObject setting = setting("cad_bomsetting", settingIds.get(e.getKey()), costTypeId, onlyNewMat);
            if (setting == null) {
                continue;
            }
            DynamicObject bom = e.getValue();
            if (!settingIds.containsKey(e.getKey())) {
                setting.set("number", bom.getString("number"));
            }
            setting.set("material", bom.get("material"));
            setting.set("bom", bom);
            setting.set("bomtype", bom.get("type"));
            setting.set("bomversion", bom.get("version"));
            setting.set("auxprop", bom.get("auxproperty"));
            setting.set("configuredcode", bom.get("configuredcode"));
            setting.set("keycol", bom.getString("keycol"));
            if (!settingIds.containsKey(e.getKey()) || Boolean.TRUE.equals(refreshMatAttr)) {
                String calcProp = CALC_PROPS.getOrDefault(bom.getString("material.materialattr"), "B");
                setting.set("matcalcprop", calcProp);
                setting.set("isdowncalc", !"B".equals(calcProp));
            }
            saved.add(setting);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return saved.size();
    }

    private static QFilter sourceFilter(Long calOrgId, Long manuOrgId) {
        List<Long> orgIds = manuOrgId != null ? Collections.singletonList(manuOrgId)
                : OrgUnitServiceHelper.getAllToOrg("10", "04", calOrgId, true);
        return new QFilter("createorg", "in", orgIds).and(new QFilter("status", "=", "C"))
                .and(new QFilter("enable", "=", Boolean.TRUE));
    }

    private static Map<Long, DynamicObject> firstByMaterial(String entity, Long calOrgId, Long manuOrgId, Set<Long> materialIds) {
        QFilter filter = sourceFilter(calOrgId, manuOrgId).and(new QFilter("material", "in", materialIds));
        Map<Long, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,material", new QFilter[]{filter}, "number")) {
            if (!found.containsKey(row.getLong("material"))) {
                found.put(row.getLong("material"), BusinessDataServiceHelper.loadSingle(row.get("id"), entity));
            }
        }
        return found;
    }

    /** The setting id of each material that has one for the cost type. */
    private static Map<Long, Object> settings(String entity, String materialField, long costTypeId, Set<Long> materialIds) {
        QFilter filter = new QFilter("costtype", "=", costTypeId).and(new QFilter(materialField, "in", materialIds));
        Map<Long, Object> ids = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id," + materialField + " material", new QFilter[]{filter})) {
            ids.putIfAbsent(row.getLong("material"), row.get("id"));
        }
        return ids;
    }

    /** The stored setting to refresh, a new audited one, or null where only new materials are refreshed. */
    private static DynamicObject setting(String entity, Object id, long costTypeId, Boolean onlyNewMat) {
        if (id != null) {
            return Boolean.TRUE.equals(onlyNewMat) ? null : BusinessDataServiceHelper.loadSingle(id, entity);
        }
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject(entity);
        setting.set("costtype", BusinessDataServiceHelper.loadSingleFromCache(costTypeId, "cad_costtype"));
        setting.set("status", "C");
        setting.set("enable", Boolean.TRUE);
        return setting;
    }
}
