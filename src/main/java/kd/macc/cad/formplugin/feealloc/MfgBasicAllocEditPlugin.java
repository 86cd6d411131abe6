/*
 * Drives the edit form of a manufacturing-overhead allocation bill. It builds the allocation
 * service input from the bill's org, cost account, period and production-org fields. Allocation
 * runs automatically when an unallocated bill is bound, and again after the allocation operation,
 * with a refresh after that and after confirm and unconfirm. Unconfirm takes two passes:
 * beforeDoOperation cancels the first attempt and shows a Yes/No prompt, then confirmCallBack
 * re-invokes the operation carrying a marker variable so the second pass goes through. Field
 * visibility is set in beforeBindData from the source bill type, and in afterBindData from the app
 * and the cost account's multi-factory flag.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.MfgAllocResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 制造费用分配参数单据编辑插件。
 * 
 * 单据界面，点击<重新分配>按钮做的是重新分配，不需要判断是否执行过分配才能再次分配
 */
public class MfgBasicAllocEditPlugin extends MfgAllocBaseEditPlugin{
    /**
     * Operation key invoked after confirm, unconfirm and allocation so the form reloads the bill's
     * current state.
     */
    private static final String KEY_REFRESH = "refresh";

    /**
     * Page-cache key holding the id of the bill last auto-allocated. Without it, any later binding
     * of the same still-unallocated bill, such as one following the refresh issued after
     * allocation, could start allocation again.
     */
    private static final String KEY_IS_AUTOALLOC = "isAutoAlloc";

    /**
     * Serves as both the confirm callback id and the operate-option variable name that marks the
     * user has already agreed to unconfirm.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        String opKey = operate.getOperateKey();
        switch (opKey) {
        case "op_unconfirm":
            MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
            MfgFeeAllocImportParam importDto = getPageImportDto();
            if (importDto == null) {
                // 取不到组织、成本账户之类的信息
                args.setCancel(true);
                return;
            }
            // 下游单据：是否存在已确认的下游成本中心内分配单
            if (service.isBillHasData(importDto, "cad_mfgfeeallocco",
                ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                // Checked before the plain existence test, so a user is never offered deletion
                // when a downstream bill is already confirmed; the operation is cancelled
                // outright.
                getView()
                    .showTipNotification(
                        ResManager.loadKDString("反确认失败：下游成本中心内分配单已经确认，不允许反确认。", "MfgBasicAllocEditPlugin_0",
                            "macc-cad-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 下游单据：是否存在下游单据
            if (service.isBillHasData(importDto, "cad_mfgfeeallocco")) {
                RefObject<String> afterConfirm = new RefObject<String>();
                // On the first pass the option lacks the variable, so the prompt is shown and the
                // operation cancelled. On the pass re-invoked from confirmCallBack the variable is
                // present and unconfirm proceeds. With no downstream bill there is no prompt at
                // all.
                if (!operate.getOption().tryGetVariableValue(CONFIRMBACK_DOUNCONFIRM, afterConfirm)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                    String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "MfgBasicAllocEditPlugin_1",
                        "macc-cad-formplugin", new Object[0]);
                    getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    args.setCancel(true);
                }
            }
            break;

        default:
            break;
        }
    }


    /**
     * 获取分配服务的入参，即获取单据界面的过滤条件。
     */
    @Override
    public MfgFeeAllocImportParam getPageImportDto() {
        // Header references are read as ids; the result describes the bill's scope for the service
        // and the downstream-bill checks.
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setOrg(this.getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(this.getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(this.getModel().getDataEntity().getLong("period.id"));

        // 0-总部不启用,>0-生产组织启用
        Long manuorg = this.getModel().getDataEntity().getLong("manuorg.id");
        // Example: a manuorg id of 0 gives enableFactory false and no cost-center ids. An id such
        // as 1001 gives manuorg [1001] and the cost centers found for that org and production org
        // under "sca".
        if (manuorg.longValue() == 0) {
            param.setEnableFactory(false);
        } else {
            param.setEnableFactory(true);
            param.setManuorg(Collections.singletonList(manuorg));
        }
        if (param.isEnableFactory()) {
            param.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(param.getOrg(), param.getManuorg(), "sca"));
        }
        return param;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only Yes on this callback id restarts unconfirm; No, or a callback with another id,
        // leaves the earlier cancelled operation cancelled.
        if (e.getResult() == MessageBoxResult.Yes && StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
            OperateOption operationOption = OperateOption.create();
            operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
            this.getView().invokeOperation("op_unconfirm", operationOption);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 新增状态下不处理
        if (status.equals(OperationStatus.ADDNEW)) {
            return;
        }
        super.afterBindData(e);
        // 非SCA应用才显示项目号、跟踪号、批号
        this.getView().setVisible(!AppIdHelper.isSCA(this.getView()),
            new String[] {"projectnumber", "tracknumber", "lot"});

        setManuOrg();

        String allocStatus = this.getModel().getDataEntity().getString("allocstatus");
        Long id = this.getModel().getDataEntity().getLong("id");
        String cacheId = this.getPageCache().get(KEY_IS_AUTOALLOC);
        // 单据状态为未分配时，自动执行一次分配操作
        if (ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocStatus)
            && (cacheId == null || !StringUtils.equals(id.toString(), cacheId))) {
            // Written before doAlloc, so the refreshes issued during and after allocation find
            // this id already cached.
            this.getPageCache().put(KEY_IS_AUTOALLOC, id.toString());

            List<Long> ids = new ArrayList<Long>();
            ids.add(id);
            doAlloc(ids);
            this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
        }
    }


    /**
     * 根据成本账户设置生产组织字段显隐
     */
    private void setManuOrg() {
        // 是否启用多工厂
        String costAccount = this.getModel().getDataEntity().getString("costaccount.id");
        // A null cost account hides the production-org field, since multi-factory is then treated
        // as off.
        boolean enableMulFactory = (costAccount != null
            && CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccount)));
        this.getView().setVisible(enableMulFactory, new String[] {"manuorg"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
        case "op_confirm":
            // 确认后刷新
            this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
            break;
        case "op_unconfirm":
            // 反确认要删除分配单，所以这里要刷新
            this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
            break;

        case "allocation":
            // 单据界面的<重新分配>按钮
            Long id = this.getModel().getDataEntity().getLong("id");
            List<Long> ids = new ArrayList<Long>();
            ids.add(id);

            // 执行分配
            doAlloc(ids);
            this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
            break;

        default:
            break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        String srcType = this.getModel().getDataEntity().getString("srcbilltype");
        // A blank source type skips the method, leaving field visibility as the form defines it.
        if (StringUtils.isNotBlank(srcType)) {
            // 按来源单据分录类型控制字段显隐性
            setCarryTypeAndFieldEnableByType(srcType.trim());
        }

        // SCA应用下隐藏产品组
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("sca".equals(appId)) {
            this.getView().setVisible(false, new String[] {"productgroup"});
        }

    }


    /**
     * 执行分配
     */
    private void doAlloc(List<Long> ids) {
        try {
            MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
            // Any exception from the service or from showing the result is caught and shown as an
            // error notification; the refresh below runs in both cases.
            MfgAllocResult allocResult = service.doAlloc(ids, this.getView().getFormShowParameter().getAppId(), null,
                false, 0L);
            // 展示分配结果信息
            MfgAllocBaseListPlugin.viewAllocResult(allocResult, this.getView());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
        this.getView().invokeOperation("refresh", OperateOption.create());
    }


    /**
     * 根据来源单据分录类型，控制字段显隐和可编辑性
     */
    private void setCarryTypeAndFieldEnableByType(String srcType) {
        // 先恢复所有字段可见、可编辑
        this.getView().setVisible(true, new String[] {"tabap"});
        // Restoring every field first matters because binding can run again with another source
        // type on the same view. Without it, fields hidden by an earlier type would stay hidden.
        this.getView().setEnable(true, new String[] {"expenseitem"});
        this.getView().setEnable(true, new String[] {"costdriver"});
        this.getView().setVisible(true, new String[] {"advconap2"});
        this.getView().setVisible(true, new String[] {"expenseitem"});
        this.getView().setVisible(true, new String[] {"costdriver"});

        // Type "A" hides tabap and keeps expenseitem and costdriver visible and editable. Any
        // other value hides advconap2, expenseitem and costdriver while tabap stays visible.
        if (StringUtils.equals("A", srcType)) {
            this.getView().setVisible(false, new String[] {"tabap"});
            this.getView().setEnable(true, new String[] {"expenseitem"});
            this.getView().setEnable(true, new String[] {"costdriver"});
        } else {
            this.getView().setVisible(false, new String[] {"advconap2"});
            this.getView().setVisible(false, new String[] {"expenseitem"});
            this.getView().setVisible(false, new String[] {"costdriver"});
        }

    }

}
