package kd.macc.cad.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the bill plug-ins that work per accounting org: the bill's entity.
 */
public abstract class PermissionBillPlugin extends AbstractBillPlugIn {

    protected String getBillEntityId() {
        return this.getModel().getDataEntityType().getName();
    }
}
