/*
 * Carries the state of a pricing run as plain properties with no defaults, so each one reads null
 * until set. The setters keep the references they are given, so the three maps and the view are
 * shared with the caller, and a change made on either side shows on both. Nothing here clears the
 * values of the current material. Each stays as set until the next setter call overwrites it.
 */
package kd.macc.cad.common.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * What a pricing run carries from material to material: the cost type, user and time, the rule
 * entity, the target price list, and the current material's price.
 */
public class PurPriceParamDto {
    /**
     * The ids here and below are boxed Longs, and unboxing one that was never set throws
     * NullPointerException.
     */
    private Long costTypeId;
    private Long userId;
    private Date currTime;
    private String entity;
    private String targetEntity;
    private IFormView view;
    private Long currencyId;
    /**
     * Three id maps, with Long keys mapped to a BigDecimal here and to Long ids in the next two.
     * Each map is null until set, so a lookup must first check the map itself for null.
     */
    private Map<Long, BigDecimal> subEleAndStdRateMap;
    private Map<Long, Long> matDefSubEleMap;
    private Map<Long, Long> purPriceSubEleAndEleMap;
    /**
     * From here on the fields hold values of the current material. Set all of them for each
     * material, because a field that is not set again keeps the value from the previous material.
     */
    private Long currMatId;
    private Long matVersionId;
    private Long auxptyId;
    /**
     * This field is a BigDecimal, so prices that differ only in scale, such as 10.0 and 10.00, are
     * equal under compareTo but not under equals.
     */
    private BigDecimal currMatPrice;
    private String currDataSrc;
    private Long subelementId;
    private Long elementId;
    private String calcbasis;
    private Long resourceUnit;

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Date getCurrTime() {
        return currTime;
    }

    public void setCurrTime(Date currTime) {
        this.currTime = currTime;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Map<Long, BigDecimal> getSubEleAndStdRateMap() {
        return subEleAndStdRateMap;
    }

    public void setSubEleAndStdRateMap(Map<Long, BigDecimal> subEleAndStdRateMap) {
        this.subEleAndStdRateMap = subEleAndStdRateMap;
    }

    public Map<Long, Long> getMatDefSubEleMap() {
        return matDefSubEleMap;
    }

    public void setMatDefSubEleMap(Map<Long, Long> matDefSubEleMap) {
        this.matDefSubEleMap = matDefSubEleMap;
    }

    public Map<Long, Long> getPurPriceSubEleAndEleMap() {
        return purPriceSubEleAndEleMap;
    }

    public void setPurPriceSubEleAndEleMap(Map<Long, Long> purPriceSubEleAndEleMap) {
        this.purPriceSubEleAndEleMap = purPriceSubEleAndEleMap;
    }

    public Long getCurrMatId() {
        return currMatId;
    }

    public void setCurrMatId(Long currMatId) {
        this.currMatId = currMatId;
    }

    public Long getMatVersionId() {
        return matVersionId;
    }

    public void setMatVersionId(Long matVersionId) {
        this.matVersionId = matVersionId;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public BigDecimal getCurrMatPrice() {
        return currMatPrice;
    }

    public void setCurrMatPrice(BigDecimal currMatPrice) {
        this.currMatPrice = currMatPrice;
    }

    public String getCurrDataSrc() {
        return currDataSrc;
    }

    public void setCurrDataSrc(String currDataSrc) {
        this.currDataSrc = currDataSrc;
    }

    public Long getSubelementId() {
        return subelementId;
    }

    public void setSubelementId(Long subelementId) {
        this.subelementId = subelementId;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public String getCalcbasis() {
        return calcbasis;
    }

    public void setCalcbasis(String calcbasis) {
        this.calcbasis = calcbasis;
    }

    public Long getResourceUnit() {
        return resourceUnit;
    }

    public void setResourceUnit(Long resourceUnit) {
        this.resourceUnit = resourceUnit;
    }
}
