/*
 * Mutable holder of one rollup run's settings, handed whole to the rollup, check and progress
 * tasks; createReport writes the two task ids back into it. Setters neither validate nor copy, so
 * the list and set fields are the caller's own collections.
 */
package kd.macc.cad.algox.input;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.macc.cad.algox.Data.Material;

/**
 * What a standard cost rollup runs with: the cost type, the date, the price precision, the rules
 * and the scope (0 every material, 1 the listed materials); from the rollup form also its task and
 * check task, the check items and the archive to save.
 */
public class StandCostCalcParam {
    /**
     * Written to the task record's calcdate when StdCalculateHelper creates the run's records.
     */
    private Date calcDate;
    /**
     * Id of the rollup's task record. The rollup service loads it or creates a record under it,
     * CalcTask and CalcCheckTask write their results to it, and ProgressTask follows it unless
     * checkType is 2.
     */
    private Long taskId;
    private Long costTypeId;
    private int priceprecision;
    /**
     * 0 makes CalcTask always release the cost type's "stdcalc" lock; any other value releases it
     * only when neither calcCurLevel nor trackCalc is set.
     */
    private int scopetype;
    /**
     * Each id is listed as its decimal text in the task record's materials field.
     */
    private List<Long> matids;
    /**
     * Each is listed by its keycol, or by its bare material id when keycol is null.
     */
    private List<Material> materials;
    /**
     * Stored with routeRuleSetting and priceRuleScheme on the task record as bomrule, routerule
     * and priceruleplan.
     */
    private Long bomRuleSetting;
    /**
     * Boxed with a FALSE default; a caller can still set null, which the is-getter then returns.
     */
    private Boolean startBomRuleCalc = Boolean.FALSE;
    private Long routeRuleSetting;
    private Boolean startRouteRuleCalc = Boolean.FALSE;
    private Long priceRuleScheme;
    private String appNum;
    /**
     * Set by createReport to the legality check's record, which ProgressTask follows when
     * checkType is 2.
     */
    private Long checkTaskId;
    /** 1 rollup, 2 legality check only. */
    private int checkType;
    /**
     * CalcCheckTask saves one passed result per id; null saves none, yet the record still reaches
     * progress 100.
     */
    private Set<Long> checkItemIdSet;
    /**
     * Unlike the defaulted flags above, this field, autoReplaceRecord and configMat start as null.
     */
    private Boolean saveRecord;
    private String recordName;
    private Boolean autoReplaceRecord;
    /**
     * Read with trackCalc only when scopetype is not 0, to decide whether CalcTask releases the
     * lock.
     */
    private boolean calcCurLevel;
    private boolean trackCalc;
    private Boolean onlyConfigCalc = Boolean.FALSE;
    private Boolean onlyNoneConfigCalc = Boolean.FALSE;
    private Long matGroupStd;
    /** The chosen rows: "material@auxprop@configuredcode@tracknumber@project@lot@calcprop@group". */
    private List<String> matEntryInfos;
    private Boolean configMat;
    private int recordCount;

    public Date getCalcDate() {
        return calcDate;
    }

    public void setCalcDate(Date calcDate) {
        this.calcDate = calcDate;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    /**
     * Parses the text with Long.valueOf: null stays null, and text that is not a whole number
     * throws NumberFormatException.
     */
    public void setCostTypeId(String costTypeId) {
        this.costTypeId = costTypeId == null ? null : Long.valueOf(costTypeId);
    }

    public int getPriceprecision() {
        return priceprecision;
    }

    public void setPriceprecision(int priceprecision) {
        this.priceprecision = priceprecision;
    }

    public int getScopetype() {
        return scopetype;
    }

    public void setScopetype(int scopetype) {
        this.scopetype = scopetype;
    }

    public List<Long> getMatids() {
        return matids;
    }

    public void setMatids(List<Long> matids) {
        this.matids = matids;
    }

    public List<Material> getMaterials() {
        return materials;
    }

    public void setMaterials(List<Material> materials) {
        this.materials = materials;
    }

    public Long getBomRuleSetting() {
        return bomRuleSetting;
    }

    public void setBomRuleSetting(Long bomRuleSetting) {
        this.bomRuleSetting = bomRuleSetting;
    }

    public Boolean isStartBomRuleCalc() {
        return startBomRuleCalc;
    }

    public void setStartBomRuleCalc(Boolean startBomRuleCalc) {
        this.startBomRuleCalc = startBomRuleCalc;
    }

    public Long getRouteRuleSetting() {
        return routeRuleSetting;
    }

    public void setRouteRuleSetting(Long routeRuleSetting) {
        this.routeRuleSetting = routeRuleSetting;
    }

    public Boolean isStartRouteRuleCalc() {
        return startRouteRuleCalc;
    }

    public void setStartRouteRuleCalc(Boolean startRouteRuleCalc) {
        this.startRouteRuleCalc = startRouteRuleCalc;
    }

    public Long getPriceRuleScheme() {
        return priceRuleScheme;
    }

    public void setPriceRuleScheme(Long priceRuleScheme) {
        this.priceRuleScheme = priceRuleScheme;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Long getCheckTaskId() {
        return checkTaskId;
    }

    public void setCheckTaskId(Long checkTaskId) {
        this.checkTaskId = checkTaskId;
    }

    public int getCheckType() {
        return checkType;
    }

    public void setCheckType(int checkType) {
        this.checkType = checkType;
    }

    public Set<Long> getCheckItemIdSet() {
        return checkItemIdSet;
    }

    public void setCheckItemIdSet(Set<Long> checkItemIdSet) {
        this.checkItemIdSet = checkItemIdSet;
    }

    public Boolean getSaveRecord() {
        return saveRecord;
    }

    public void setSaveRecord(Boolean saveRecord) {
        this.saveRecord = saveRecord;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public Boolean getAutoReplaceRecord() {
        return autoReplaceRecord;
    }

    public void setAutoReplaceRecord(Boolean autoReplaceRecord) {
        this.autoReplaceRecord = autoReplaceRecord;
    }

    public boolean isCalcCurLevel() {
        return calcCurLevel;
    }

    public void setCalcCurLevel(boolean calcCurLevel) {
        this.calcCurLevel = calcCurLevel;
    }

    public boolean isTrackCalc() {
        return trackCalc;
    }

    public void setTrackCalc(boolean trackCalc) {
        this.trackCalc = trackCalc;
    }

    public Boolean isOnlyConfigCalc() {
        return onlyConfigCalc;
    }

    public void setOnlyConfigCalc(Boolean onlyConfigCalc) {
        this.onlyConfigCalc = onlyConfigCalc;
    }

    public Boolean isOnlyNoneConfigCalc() {
        return onlyNoneConfigCalc;
    }

    public void setOnlyNoneConfigCalc(Boolean onlyNoneConfigCalc) {
        this.onlyNoneConfigCalc = onlyNoneConfigCalc;
    }

    public Long getMatGroupStd() {
        return matGroupStd;
    }

    public void setMatGroupStd(Long matGroupStd) {
        this.matGroupStd = matGroupStd;
    }

    /**
     * CalcTask counts this list as the run's rows (0 when null) and reports them all as successes
     * or all as failures. The rollup service appends each entry to the listed materials as it
     * stands.
     */
    public List<String> getMatEntryInfos() {
        return matEntryInfos;
    }

    public void setMatEntryInfos(List<String> matEntryInfos) {
        this.matEntryInfos = matEntryInfos;
    }

    public Boolean getConfigMat() {
        return configMat;
    }

    public void setConfigMat(Boolean configMat) {
        this.configMat = configMat;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
}
