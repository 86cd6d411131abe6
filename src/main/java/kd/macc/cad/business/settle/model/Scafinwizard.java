package kd.macc.cad.business.settle.model;

import java.math.BigDecimal;
import java.util.Set;

/**
 * Parameters of a finishing step of the standard-cost wizard, kept as JSON on the step: the cost
 * centres (master ids) and the accepted rate range.
 */
public class Scafinwizard {
    private Set<Long> costcenter;
    private BigDecimal minrate;
    private BigDecimal maxrate;

    public Set<Long> getCostcenter() {
        return costcenter;
    }

    public void setCostcenter(Set<Long> costcenter) {
        this.costcenter = costcenter;
    }

    public BigDecimal getMinrate() {
        return minrate;
    }

    public void setMinrate(BigDecimal minrate) {
        this.minrate = minrate;
    }

    public BigDecimal getMaxrate() {
        return maxrate;
    }

    public void setMaxrate(BigDecimal maxrate) {
        this.maxrate = maxrate;
    }
}
