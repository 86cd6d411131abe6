package kd.macc.cad.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Which fields of an entity a field picker offers.
 */
public interface IColsSelectStrategy {
    boolean accept(IDataEntityProperty property);
}
