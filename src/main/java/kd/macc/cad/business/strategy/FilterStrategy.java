/*
 * Accepts a property only when its key is not in the given list, so a field picker offers each
 * field once.
 */
package kd.macc.cad.business.strategy;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Offers the fields not already used (by field key).
 */
public class FilterStrategy implements IColsSelectStrategy {
    private final List<String> existCols;

    public FilterStrategy(List<String> existCols) {
        this.existCols = existCols;
    }

    @Override
    public boolean accept(IDataEntityProperty property) {
        // Exact, case-sensitive match; the list is held by reference, so later changes to it
        // change the filter.
        return !existCols.contains(property.getName());
    }
}
