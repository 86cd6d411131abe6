/*
 * An IColsSelectStrategy whose accept answers true for any property, so no field is filtered out.
 */
package kd.macc.cad.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Offers every field.
 */
public class SimpleStrategy implements IColsSelectStrategy {
    @Override
    public boolean accept(IDataEntityProperty property) {
        return true;
    }
}
