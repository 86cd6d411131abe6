/*
 * Lets a user edit the custom work-in-progress allocation standard value only in the current
 * accounting period, and checks the value on save. Before binding, the form's period is compared
 * with the current period of its organisation and cost account, and the value field is locked if
 * they differ. On save, the ratio method limits the value to the range 0 to 1, and the record is
 * marked with source type 2.
 */
package kd.macc.cad.formplugin.costdriver;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.macc.cad.common.helper.CalcRptHelper;

/**
 * @Description 自定义在产品分配标准值
 */
public class InproAlloStdValBillPlugin extends AbstractBillPlugIn {

        @Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		 DynamicObject period = (DynamicObject) this.getModel().getValue("period");
	    if( period != null) {
			Long currentperiod = period.getLong("id");
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			DynamicObject costaccount =(DynamicObject) this.getModel().getValue("costaccount");
			// When a period is set, org and costaccount are also expected to be filled, because
			// their ids are read without a null check.
			long orgid = org.getLong("id");
			long costaccountid = costaccount.getLong("id");
			// If there is no current period (null) or it differs from the form's period, equals
			// fails and allocvalue becomes read-only.
			Long currPeriod = CalcRptHelper.getCurrPeriod(orgid, costaccountid);
			// 校验当前核算期间是否为当前期间
			if (!currentperiod.equals(currPeriod)) {
				this.getView().setEnable(false, new String[] { "allocvalue" });
			}
	    }
	}
        
        @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        	super.beforeDoOperation(args);
            FormOperate operate = (FormOperate) args.getSource();
            String operKey = operate.getOperateKey();
            if("save".equals(operKey)){
            	String calmethod = String.valueOf(this.getModel().getValue("calmethod")) ;
            	BigDecimal allocvalue = (BigDecimal)this.getModel().getValue("allocvalue");
            	// Calculation method "0" is the ratio method, so allocvalue must lie in [0,1]: 0
            	// and 1 pass, while 1.2 or -0.1 cancel the save. allocvalue must not be null here.
            	if("0".equals(calmethod)){
            		if(allocvalue.compareTo(BigDecimal.valueOf(0))<0 || allocvalue.compareTo(BigDecimal.valueOf(1))>0){
            			this.getView().showErrorNotification(
        					ResManager.loadKDString("计算方式为“比例”，在产品分配标准值范围为：0≤标准值≤1。", "InproAlloStdValBillPlugin_0", "macc-cad-formplugin", new Object[0]));
            			args.setCancel(true);
            			return;
            		}            		
            	}
            	// Each saved record is tagged with source type 2, whether the ratio check applied
            	// or not.
            	String sourcetype = "2";
            	this.getModel().setValue("sourcetype", Integer.valueOf(Integer.parseInt(sourcetype)));
            }
	}         
    
}
