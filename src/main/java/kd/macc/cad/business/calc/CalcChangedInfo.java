/*
 * Holds the change record ids of one cost type, plus one material dimension per added record.
 * AutoStandCostCalcHandler fills it through the package-private add.
 */
package kd.macc.cad.business.calc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.macc.cad.algox.Data.Material;

/**
 * The change records of one cost type waiting for a rollup, with the material dimensions they
 * changed.
 */
public class CalcChangedInfo {
    private final Long costTypeId;
    private final String costTypeName;
    /**
     * A set, so a repeated record id is kept once, while materials gets a new dimension on every
     * add, even for a repeated id.
     */
    private final Set<Long> changeRecordIds = new LinkedHashSet<>();
    private final List<Material> materials = new ArrayList<>();

    public CalcChangedInfo(Long costTypeId, String costTypeName) {
        this.costTypeId = costTypeId;
        this.costTypeName = costTypeName;
    }

    void add(Long changeRecordId, long materialId, String keycol) {
        changeRecordIds.add(changeRecordId);
        Material material = new Material();
        material.setMaterialId(materialId);
        material.setKeycol(keycol);
        materials.add(material);
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public String getCostTypeName() {
        return costTypeName;
    }

    /**
     * Returns the live set held by this object, so a caller changing it changes the group.
     */
    public Set<Long> getChangeRecordId() {
        return changeRecordIds;
    }

    public List<Material> getMaterials() {
        return materials;
    }
}
