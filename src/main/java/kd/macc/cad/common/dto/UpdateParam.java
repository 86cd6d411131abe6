/*
 * Collects the settings of a cost update or its legality check as plain properties, stored and
 * returned as given, with no defaults or checks. Every field except effectTime is an object type
 * and reads null until set.
 */
package kd.macc.cad.common.dto;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;

/**
 * What a cost update (or its legality check) runs with; it travels to the progress form as JSON
 * and to worker threads with the request context of the form thread.
 */
public class UpdateParam {
    /**
     * Held as a reference, so a reader on another thread gets the same context object that the
     * setter was given.
     */
    private RequestContext rc;
    private String pageId;
    /** "1" legality check, "2" cost update. */
    private String opMode;
    private Long taskId;
    private Long srcCostTypeId;
    private Long tarCostTypeId;
    /**
     * The Boolean flags are boxed, so a test such as if (getIsAllUpdate()) throws
     * NullPointerException while the flag is unset. Boolean.TRUE.equals(...) reads an unset flag
     * as false.
     */
    private Boolean isAllUpdate;
    private Set<Long> keyColIds;
    /**
     * A primitive long that reads 0 until set, unlike the other fields, and the getter and setter
     * pass the same long value with no conversion.
     */
    private long effectTime;
    private List<Long> updateBillIds;
    private Boolean isTrackUpdate;
    private Boolean isConfigUpdate;
    private Boolean quickUpdateFlag;
    private Boolean isPurMat;
    /**
     * The elements are typed as Object, so a reader must cast each id to the type it expects.
     */
    private List<Object> sourceBillIds;
    private Set<Long> checkItemIds;

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getOpMode() {
        return opMode;
    }

    public void setOpMode(String opMode) {
        this.opMode = opMode;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getSrcCostTypeId() {
        return srcCostTypeId;
    }

    public void setSrcCostTypeId(Long srcCostTypeId) {
        this.srcCostTypeId = srcCostTypeId;
    }

    public Long getTarCostTypeId() {
        return tarCostTypeId;
    }

    public void setTarCostTypeId(Long tarCostTypeId) {
        this.tarCostTypeId = tarCostTypeId;
    }

    public Boolean getIsAllUpdate() {
        return isAllUpdate;
    }

    public void setIsAllUpdate(Boolean isAllUpdate) {
        this.isAllUpdate = isAllUpdate;
    }

    public Set<Long> getKeyColIds() {
        return keyColIds;
    }

    public void setKeyColIds(Set<Long> keyColIds) {
        this.keyColIds = keyColIds;
    }

    public long getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(long effectTime) {
        this.effectTime = effectTime;
    }

    public List<Long> getUpdateBillIds() {
        return updateBillIds;
    }

    /**
     * The list is kept as the given reference, so later changes that the caller makes to it show
     * here too.
     */
    public void setUpdatBillIds(List<Long> updateBillIds) {
        this.updateBillIds = updateBillIds;
    }

    public Boolean getIsTrackUpdate() {
        return isTrackUpdate;
    }

    public void setIsTrackUpdate(Boolean isTrackUpdate) {
        this.isTrackUpdate = isTrackUpdate;
    }

    public Boolean getIsConfigUpdate() {
        return isConfigUpdate;
    }

    public void setIsConfigUpdate(Boolean isConfigUpdate) {
        this.isConfigUpdate = isConfigUpdate;
    }

    public Boolean getQuickUpdateFlag() {
        return quickUpdateFlag;
    }

    public void setQuickUpdateFlag(Boolean quickUpdateFlag) {
        this.quickUpdateFlag = quickUpdateFlag;
    }

    public Boolean getIsPurMat() {
        return isPurMat;
    }

    public void setIsPurMat(Boolean isPurMat) {
        this.isPurMat = isPurMat;
    }

    public List<Object> getSourceBillIds() {
        return sourceBillIds;
    }

    public void setSourceBillIds(List<Object> sourceBillIds) {
        this.sourceBillIds = sourceBillIds;
    }

    public Set<Long> getCheckItemIds() {
        return checkItemIds;
    }

    public void setCheckItemIds(Set<Long> checkItemIds) {
        this.checkItemIds = checkItemIds;
    }
}
