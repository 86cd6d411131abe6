/*
 * Allocates a fee allocation bill within its cost center by calling
 * MfgFeeInnerCostcenterAllocService and then refreshes the form. Allocation runs when the user
 * runs the allocation operation, or automatically the first time a saved, unallocated bill is
 * bound in the page. In the eca app, an allocation that leaves the bill allocated is followed by
 * an automatic confirm. Before binding, field visibility is set by app, by the merge-bill system
 * parameter and by whether the org runs multiple factories.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.macc.cad.business.feealloc.MfgFeeInnerCostcenterAllocService;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.output.MfgAllocResult;

import org.apache.commons.lang.StringUtils;

public class MfgFeeAllocCostcenterEditPlugin extends AbstractBillPlugIn {

    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_IS_AUTOALLOC = "isAutoAlloc";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Confirm and unconfirm change the bill's status on the server, so the form is refreshed
        // to show it.
        switch (e.getOperateKey()) {
            case "op_confirm":
            case "op_unconfirm":
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "allocation":
                // Only the bill open in the form is allocated; it goes into a one-element list
                // because the service takes a batch of ids.
                Long id = this.getModel().getDataEntity().getLong("id");
                List<Long> ids = new ArrayList<>();
                ids.add(id);
                doAlloc(ids);
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());

                //如果是eca，分配完成后自动确认
                if ("eca".equals(AppIdHelper.getCurAppNum(getView())) && ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equals(this.getModel().getValue("allocstatus"))) {
                    // The status is read after the refresh, so confirm runs only when allocation
                    // actually left the bill in the allocated state.
                    this.getView().invokeOperation("op_confirm");
                }
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        //隐藏字段
        hideAcaFields();
        //设置分配费用项目是否显示
        setFieldVisible();
    }

    private void setFieldVisible() {
    	DynamicObject org = (DynamicObject)this.getModel().getDataEntity().get("org");
		DynamicObject costAccount = (DynamicObject)this.getModel().getDataEntity().get("costaccount");
		// Defaults to true, so the allocated expense item stays hidden while org or cost account
		// is empty; it is shown only when the parameter says bills are not merged.
		boolean isMergeBill = true;
		if(org != null && costAccount != null){
			isMergeBill = SysParamHelper.isMergeBill(org.getLong("id"), costAccount.getLong("id"), AppIdHelper.getCurAppNum(this.getView()));
		}
		this.getView().setVisible(!isMergeBill, "allocexpenseitem");
	}
    
	private void hideAcaFields() {
        String appId = getView().getFormShowParameter().getAppId();
        // Product group and outsource type are hidden only in sca; project is shown only in eca,
        // so any other app id, null included, hides it.
        if ("sca".equalsIgnoreCase(appId)) {
            this.getView().setVisible(false, "productgroup", "outsourcetype");
        }
        this.getView().setVisible(
                "eca".equalsIgnoreCase(appId),
                new String[]{"project"});
	}

	@Override
    public void afterBindData(EventObject e) {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        //新建状态不处理
        if (status.equals(OperationStatus.ADDNEW)) return;
        setManuOrg();
        super.afterBindData(e);
        this.getView().setVisible(!AppIdHelper.isSCA(getView()),"projectnumber","tracknumber","lot");
        // 当分配状态为未分配，才需要默认执行一次自动分配
        String allocstatus =  this.getModel().getDataEntity().getString("allocstatus");
        Long id = this.getModel().getDataEntity().getLong("id");
        // The page cache holds the id of the bill already auto-allocated in this page, so binding
        // the same bill again, as after the refresh below, does not allocate twice; a different
        // bill id allocates once more.
        String cacheId = this.getPageCache().get(KEY_IS_AUTOALLOC);
        if(ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus) && (cacheId ==null || !StringUtils.equals(id.toString(), cacheId))) {
            this.getPageCache().put(KEY_IS_AUTOALLOC,id.toString());
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            doAlloc(ids);
            this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());

            //如果是eca，分配完成后自动确认
            if ("eca".equals(AppIdHelper.getCurAppNum(getView())) && ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equals(this.getModel().getValue("allocstatus"))) {
                this.getView().invokeOperation("op_confirm");
            }
        }
    }

    /**
     * 初始化制造工厂
     */
    private void setManuOrg() {
        // Despite the variable name this reads the org id; manuorg is shown only when that org
        // enables multiple factories, and a null id keeps it hidden.
        String costAccount = this.getModel().getDataEntity().getString("org.id");
        Boolean enableMulFactory = (costAccount != null && OrgHelper.isOrgEnableMultiFactory(Long.valueOf(costAccount)));
        this.getView().setVisible(enableMulFactory, "manuorg");
    }

    private void doAlloc(List<Long> ids) {
        try {
            // Errors from the service or from showing the result become an error notification, so
            // callers always go on to refresh the form.
            MfgFeeInnerCostcenterAllocService service = new MfgFeeInnerCostcenterAllocService();
            MfgAllocResult allocResult = service.doAlloc(ids,  getView().getFormShowParameter().getAppId(), null);
            MfgAllocBaseListPlugin.viewAllocResult(allocResult, getView());
        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }
}
