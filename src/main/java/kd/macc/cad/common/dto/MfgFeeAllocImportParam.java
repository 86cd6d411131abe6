/*
 * Carries the scope of an allocation import or check as plain bean properties. Each setter stores
 * the value or reference it is given, without any check. The only default is an empty period map
 * that keeps insertion order.
 */
package kd.macc.cad.common.dto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The scope of an allocation import or check: bill entity, app, org, cost account, period (or
 * plan periods with their names), production orgs and their cost centers. JSON-serialisable.
 */
public class MfgFeeAllocImportParam {
    private String entityType;
    private String appnum;
    /**
     * The org, cost account, period and plan scheme are ids, and each is null until set.
     */
    private Long org;
    private Long costaccount;
    private List<Long> manuorg;
    private Long period;
    /**
     * This field is a primitive, so it reads false until set, while mergeBill is a Boolean that
     * stays null until set.
     */
    private boolean enableFactory;
    private Set<Long> costCenterIds;
    private Boolean mergeBill;
    private Long planscheme;
    /**
     * Maps plan period ids to their names, in the order they were put in.
     */
    private Map<Long, String> calcPeriodMap = new LinkedHashMap<>();

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public List<Long> getManuorg() {
        return manuorg;
    }

    public void setManuorg(List<Long> manuorg) {
        this.manuorg = manuorg;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public boolean isEnableFactory() {
        return enableFactory;
    }

    public void setEnableFactory(boolean enableFactory) {
        this.enableFactory = enableFactory;
    }

    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Set<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public Boolean getMergeBill() {
        return mergeBill;
    }

    public void setMergeBill(Boolean mergeBill) {
        this.mergeBill = mergeBill;
    }

    public Long getPlanscheme() {
        return planscheme;
    }

    public void setPlanscheme(Long planscheme) {
        this.planscheme = planscheme;
    }

    public Map<Long, String> getCalcPeriodMap() {
        return calcPeriodMap;
    }

    public void setCalcPeriodMap(Map<Long, String> calcPeriodMap) {
        // A null argument becomes a fresh empty map, so after this setter the getter does not
        // return null. Any other map is kept as the same reference and is not copied.
        this.calcPeriodMap = calcPeriodMap == null ? new LinkedHashMap<>() : calcPeriodMap;
    }
}
