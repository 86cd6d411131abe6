/*
 * Edit plugin for plan basic allocation bills. When an existing bill is shown still unallocated,
 * it runs the allocation once per bill id and refreshes the view. It also handles confirm and
 * unconfirm, and a confirmation box that re-invokes unconfirm. It builds the allocation import
 * parameter from the bill header and switches field visibility by source bill type and app. A page
 * cache entry holds the id of the bill that was last auto-allocated, so rebinding the same bill
 * does not allocate it again.
 */
package kd.macc.cad.formplugin.planfeealloc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.formplugin.feealloc.MfgAllocBaseListPlugin;

import org.apache.commons.lang3.StringUtils;

public class PlanBasicAllocEditPlugin extends PlanFeeAllocBaseEditPlugin {

    /**
     * Operation key used after allocation, confirm and unconfirm to reload the bill.
     */
    private static final String  KEY_REFRESH                 = "refresh";
    /**
     * Page cache key holding the id of the bill that was last auto-allocated.
     */
    private static final String  KEY_IS_AUTOALLOC            = "isAutoAlloc";
    /**
     * Callback id of the confirmation box whose Yes answer re-runs op_unconfirm.
     */
    private static final String  CONFIRMBACK_DOUNCONFIRM     = "do_unconfirm";




    @Override public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Unconfirm is cancelled when no import parameter can be built from the page; other
        // operations go through unchanged.
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()){
            case "op_unconfirm":
                new MfgFeeBasicAllocService();
                MfgFeeAllocImportParam importDto = getPageImportDto();
                if(importDto == null){
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the base version, this sets no app number. When a production org is present, it also
     * passes that org as a single-item list together with its cost center ids, looked up under
     * "sca".
     */
    @Override public MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setOrg(getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(getModel().getDataEntity().getLong("period.id"));
        Long manuorg = getModel().getDataEntity().getLong("manuorg.id");
        // A manuorg id of 0 means the bill has no production org, so factory mode is off and no
        // cost centers are looked up.
        if (manuorg == 0) {
            param.setEnableFactory(false);
        } else {
            // 开启了多工厂
            param.setEnableFactory(true);
            param.setManuorg(Collections.singletonList(manuorg));
        }
        if (param.isEnableFactory()) {
            param.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(param.getOrg(), param.getManuorg(), "sca"));
        }
        param.setEntityType(getView().getEntityId());
        param.setPlanscheme(getModel().getDataEntity().getLong("planscheme.id"));
        return param;
    }

    @Override public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // A Yes on the do_unconfirm box invokes op_unconfirm again with the variable do_unconfirm
        // set to "true" in the operation option.
        if (e.getResult() == MessageBoxResult.Yes && StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
            OperateOption operationOption = OperateOption.create();
            operationOption.setVariableValue("do_unconfirm","true");
            getView().invokeOperation("op_unconfirm",operationOption);
        }
    }

    /**
     *  绑定数据后，未分摊的单据自动执行分摊
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // 新增状态时，不处理分摊
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // New bills are left as they are, with no field setup and no allocation.
        if (status.equals(OperationStatus.ADDNEW)) {
            return;
        }
        super.afterBindData(e);
        setManuOrg();
        String allocStatus = this.getModel().getDataEntity().getString("allocstatus");
        Long id = this.getModel().getDataEntity().getLong("id");
        // 是否已经执行自动分摊了，如果点击其他单据返回时再次触发了，不执行了。
        String cacheId = this.getPageCache().get(KEY_IS_AUTOALLOC);
        // 当分摊状态为未分摊时，先进行分摊
        if (ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocStatus)
            && (cacheId == null || !StringUtils.equals(id.toString(), cacheId))) {
            // The id is cached before allocating. For example, bill 100 shown unallocated caches
            // "100" and is allocated; rebinding bill 100 is skipped, while bill 200 allocates
            // again.
            this.getPageCache().put(KEY_IS_AUTOALLOC, id.toString());
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            this.doAlloc(ids);
            this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
        }
    }

    private void setManuOrg() {
        // 根据成本账簿判断是否启用多工厂
        String costAccount = getModel().getDataEntity().getString("costaccount.id");
        // The manuorg field is visible only when the bill's cost account enables multiple
        // factories.
        boolean enableMulFactory = costAccount != null && CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccount));
        // 设置生产组织可见性
        getView().setVisible(enableMulFactory,"manuorg");
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "op_confirm":
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "op_unconfirm":
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            // Allocation runs only for the current bill's id.
            case "allocation":
                Long id = getModel().getDataEntity().getLong("id");
                List<Long> ids = new ArrayList<>();
                ids.add(id);
                doAlloc(ids);
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
            default:
                break;
        }
    }

    @Override public void beforeBindData(EventObject e) {
        // A blank source bill type leaves the field layout unchanged.
        String srcType = getModel().getDataEntity().getString("srcbilltype");
        if (StringUtils.isNotBlank(srcType)) {
            // 按来源单据类型设置字段可见性和可用性
            setCarryTypeAndFieldEnableByType(srcType.trim());
        }
        // sca应用下，产品组隐藏
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("sca".equals(appId)) {
            this.getView().setVisible(false, "productgroup");
        }
    }

    /**
     * Allocation errors are shown as a notification instead of being thrown. The refresh at the
     * end runs whether or not allocation succeeded.
     */
    private void doAlloc(List<Long> ids) {
        try {
            MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
            MfgAllocResult allocResult =
                service.doAlloc(ids, this.getView().getFormShowParameter().getAppId(), null, true, getModel().getDataEntity().getLong("planscheme.id"));
            MfgAllocBaseListPlugin.viewAllocResult(allocResult, this.getView());
        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
        }
        this.getView().invokeOperation("refresh", OperateOption.create());
    }

    private void setCarryTypeAndFieldEnableByType(String srcType) {
        // Every control is first reset to visible and enabled, so hiding from an earlier source
        // type does not carry over. Type "A" then hides tabap; any other type hides advconap2, the
        // expense item and the cost driver.
        this.getView().setVisible(true, "tabap");
        this.getView().setEnable(true, "expenseitem");
        this.getView().setEnable(true, "costdriver");
        this.getView().setVisible(true, "advconap2");
        this.getView().setVisible(true, "expenseitem");
        this.getView().setVisible(true, "costdriver");
        if (StringUtils.equals("A", srcType)) {
            this.getView().setVisible(false, "tabap");
            this.getView().setEnable(true, "expenseitem");
            this.getView().setEnable(true, "costdriver");
        } else {
            this.getView().setVisible(false, "advconap2");
            this.getView().setVisible(false, "expenseitem");
            this.getView().setVisible(false, "costdriver");
        }
    }

}
