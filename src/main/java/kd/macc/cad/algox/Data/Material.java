/*
 * Carries one material's cost dimensions and flags as plain mutable fields, and can fold the
 * dimensions into one @-separated key. setKeycol() reads the fields only at the moment it is
 * called, so the dimension setters must run first, and a later setter change leaves the key stale
 * until it is rebuilt. The rollup service lists a material by this key, or by its bare id when the
 * key was never set.
 */
package kd.macc.cad.algox.Data;

/**
 * One material of a rollup scope with its cost dimensions; the key column joins them as
 * "material@auxprop@configuredcode@tracknumber@project@lot".
 */
public class Material {
    private long materialId;
    private long materialAuxPropId;
    private long configuredcode;
    private long tracknumber;
    private long project;
    private String lot;
    private Boolean purPrice = Boolean.FALSE;
    private String keycol;
    private boolean isuseauxpty;
    private boolean affectPrice;

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getMaterialAuxPropId() {
        return materialAuxPropId;
    }

    public void setMaterialAuxPropId(long materialAuxPropId) {
        this.materialAuxPropId = materialAuxPropId;
    }

    public long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public long getProject() {
        return project;
    }

    public void setProject(long project) {
        this.project = project;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public Boolean getPurPrice() {
        return purPrice;
    }

    public void setPurPrice(Boolean purPrice) {
        this.purPrice = purPrice;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    /** Builds the key column from the dimensions set so far. */
    public void setKeycol() {
        // A null lot becomes an empty last segment, so materialId 5 with every other dimension 0
        // and no lot gives "5@0@0@0@0@".
        this.keycol = materialId + "@" + materialAuxPropId + "@" + configuredcode + "@" + tracknumber + "@" + project
                + "@" + (lot == null ? "" : lot);
    }

    public boolean isIsuseauxpty() {
        return isuseauxpty;
    }

    public void setIsuseauxpty(boolean isuseauxpty) {
        this.isuseauxpty = isuseauxpty;
    }

    public boolean isAffectPrice() {
        return affectPrice;
    }

    public void setAffectPrice(boolean affectPrice) {
        this.affectPrice = affectPrice;
    }
}
