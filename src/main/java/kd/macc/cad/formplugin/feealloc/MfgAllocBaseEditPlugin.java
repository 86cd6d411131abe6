package kd.macc.cad.formplugin.feealloc;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

/**
 * Base of the fee allocation bill plug-ins.
 */
public class MfgAllocBaseEditPlugin extends AbstractBillPlugIn {

    /** The scope of the open bill: its org, cost account and period. */
    public MfgFeeAllocImportParam getPageImportDto() {
        DynamicObject bill = this.getModel().getDataEntity();
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setOrg(bill.getLong("org.id"));
        param.setCostaccount(bill.getLong("costaccount.id"));
        param.setPeriod(bill.getLong("period.id"));
        return param;
    }
}
