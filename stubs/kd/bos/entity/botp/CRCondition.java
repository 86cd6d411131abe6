/* Stand-in for the host platform's API: a condition of a conversion rule: an expression plus a filter condition. */
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition extends CRFormula {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
