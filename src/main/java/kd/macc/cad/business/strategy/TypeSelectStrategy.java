package kd.macc.cad.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * Offers the fields whose values fit a target field: base data of the same base entity (any base
 * data when unlimited), else fields of the same value type; the unlimited field is offered too.
 */
public class TypeSelectStrategy implements IColsSelectStrategy {
    private final IDataEntityProperty target;
    private String unLimitFieldName;
    private boolean unLimitBaseData;

    public TypeSelectStrategy(IDataEntityProperty target) {
        this.target = target;
    }

    public void setUnLimitFieldName(String unLimitFieldName) {
        this.unLimitFieldName = unLimitFieldName;
    }

    public void setUnLimitBaseData(boolean unLimitBaseData) {
        this.unLimitBaseData = unLimitBaseData;
    }

    @Override
    public boolean accept(IDataEntityProperty property) {
        if (property.getName().equals(unLimitFieldName)) {
            return true;
        }
        if (target == null) {
            return false;
        }
        if (target instanceof BasedataProp) {
            return property instanceof BasedataProp && (unLimitBaseData
                    || String.valueOf(((BasedataProp) target).getBaseEntityId()).equals(((BasedataProp) property).getBaseEntityId()));
        }
        return !(property instanceof BasedataProp) && target.getPropertyType().equals(property.getPropertyType());
    }
}
