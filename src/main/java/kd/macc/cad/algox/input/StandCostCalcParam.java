package kd.macc.cad.algox.input;

import java.util.Date;
import java.util.List;

import kd.macc.cad.algox.Data.Material;

/**
 * What a standard cost rollup runs with: the cost type, the date, the price precision, the rules
 * and the scope (0 every material, 1 the listed materials).
 */
public class StandCostCalcParam {
    private Date calcDate;
    private Long taskId;
    private Long costTypeId;
    private int priceprecision;
    private int scopetype;
    private List<Long> matids;
    private List<Material> materials;
    private Long bomRuleSetting;
    private Boolean startBomRuleCalc = Boolean.FALSE;
    private Long routeRuleSetting;
    private Boolean startRouteRuleCalc = Boolean.FALSE;
    private Long priceRuleScheme;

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
}
