package kd.macc.cad.common.helper;

import java.util.ArrayList;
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
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Material ranges of the automatic cost roll-up (cad_autocalcmatrange: `manuorg`, `material`,
 * `materialattr`): materials of a production org that have a cost BOM, with their production info
 * (bd_materialmftinfo: `masterid` the material, `materialattr`, `createorg`).
 */
public class MaterialRangeImportHelper {

    /** Materials of the audited, enabled cost BOMs (cad_costbom) the production org may use. */
    public static List<Long> getBomMaterialIdList(Long manuOrg) {
        QFilter filter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", Boolean.TRUE))
                .and(BaseDataServiceHelper.getBaseDataFilter("cad_costbom", manuOrg));
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject bom : QueryServiceHelper.query("cad_costbom", "material", new QFilter[]{filter})) {
            ids.add(bom.getLong("material"));
        }
        return new ArrayList<>(ids);
    }

    /** The production info (id, materialattr, createorg) in the org of the materials of the groups that have a BOM. */
    public static List<Map<String, Object>> queryMaterialProduceListByParam(Long standardId, List<Long> groupIds, Long manuOrg,
                                                                          List<Long> bomMaterialIds) {
        List<Long> materialIds = MaterialGroupHelper.queryMaterialIdList(standardId, groupIds);
        materialIds.retainAll(bomMaterialIds);
        QFilter filter = new QFilter("masterid", "in", materialIds).and(new QFilter("createorg", "=", manuOrg));
        List<Map<String, Object>> materials = new ArrayList<>();
        for (DynamicObject info : QueryServiceHelper.query("bd_materialmftinfo", "masterid,materialattr,createorg",
                new QFilter[]{filter})) {
            Map<String, Object> material = new HashMap<>(3);
            material.put("id", info.getLong("masterid"));
            material.put("materialattr", info.getString("materialattr"));
            material.put("createorg", info.getLong("createorg"));
            materials.add(material);
        }
        return materials;
    }

    /** Saves the materials as ranges of the production org, a material's stored range updated; returns the number saved. */
    public static int saveAndUpdateMaterialRange(List<Map<String, Object>> materials, Long manuOrg) {
        Map<Object, Map<String, Object>> byId = new LinkedHashMap<>();
        materials.forEach(m -> byId.put(m.get("id"), m));
        if (byId.isEmpty()) {
            return 0;
        }
        Map<Long, DynamicObject> stored = new HashMap<>();
        QFilter filter = new QFilter("manuorg", "=", manuOrg).and(new QFilter("material", "in", byId.keySet()));
        for (DynamicObject range : BusinessDataServiceHelper.load("cad_autocalcmatrange", "manuorg,material,materialattr",
                new QFilter[]{filter})) {
            stored.put(range.getLong("material.id"), range);
        }
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> material : byId.values()) {
            DynamicObject range = stored.get((Long) material.get("id"));
            if (range == null) {
                range = BusinessDataServiceHelper.newDynamicObject("cad_autocalcmatrange");
                range.set("manuorg", manuOrg);
                range.set("material", material.get("id"));
            }
            range.set("materialattr", material.get("materialattr"));
            saved.add(range);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return saved.size();
    }
}
