/*
 * Edit-form plugin for a non-production fee allocation bill that allocates the open bill through
 * MfgFeeNonProdAllocService. Allocation runs on the allocation operation, or once per bill id when
 * an unallocated, saved bill is first bound in the page; a refresh follows each time. Unconfirm is
 * guarded against downstream allocation bills. Confirmed downstream bills block it. Other
 * downstream production bills trigger a yes/no prompt, and confirmCallBack re-runs unconfirm with
 * an option variable that lets the second pass through. getPageImportDto builds the org, cost
 * account, period and factory filter used by those downstream checks.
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
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.output.MfgAllocResult;

import org.apache.commons.lang.StringUtils;

public class MfgNonProdAllocEditPlugin extends MfgAllocBaseEditPlugin {

    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_IS_AUTOALLOC = "isAutoAlloc";
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            // Downstream confirmed bills are checked in order: auxiliary production, basic
            // production, then in-cost-center allocation. The first hit shows its own tip and
            // cancels, so later checks do not run.
            case "op_unconfirm":
                /*
                1.辅助生产 确认状态的 不能反确认
                2.基本生产  确认状态的  不能反确认
                3.下游成本中心分配单 确认的  不能反确认
                 */
                MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
                //构建当前页面的查询参数
                MfgFeeAllocImportParam importDto = getPageImportDto();
                // Without query parameters the downstream checks cannot run, so the operation is
                // cancelled.
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }
                //辅助判断，后台判断是否存在已经确认的下游单据
                // check下游辅助生产分配单
                if (service.isBillHasData(importDto, "cad_auxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())){
                    //存在已经确认的下游辅助生产分配单，不允许反确认。
                    getView().showTipNotification(ResManager.loadKDString("下游辅助生产分配单已经确认，不允许反确认。", "MfgNonProdAllocEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                //check 基本生产分配单
                if (service.isBillHasData(importDto, "cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())){
                    //存在已经确认的下游生产分配单，不允许反确认。
                    getView().showTipNotification(ResManager.loadKDString("反确认失败：下游基本生产分配单已经确认，不允许反确认。", "MfgNonProdAllocEditPlugin_1", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                //check下游成本中心分配单
                if (service.isBillHasData(importDto, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())){
                    //存在已经确认的下游成本中心分配单，不允许反确认。
                    getView().showTipNotification(ResManager.loadKDString("下游成本中心内分配单已经确认，不允许反确认。", "MfgNonProdAllocEditPlugin_2", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                //检查下游生产分配单
                if(service.isBillHasData(importDto, "cad_auxprodalloc") || service.isBillHasData(importDto, "cad_basicalloc")){

                    RefObject<String> afterConfirm = new RefObject<String>();
                    //反确认在分配单后已经有下游生产分配单，确认是否要删除强制反确认
                    if (!operate.getOption().tryGetVariableValue(CONFIRMBACK_DOUNCONFIRM, afterConfirm)) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                        String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "MfgNonProdAllocEditPlugin_3", "macc-cad-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        // While the prompt is open the first attempt is always cancelled; the real
                        // unconfirm comes only from confirmCallBack.
                        args.setCancel(true);
                    }
                }
                break;
        }
    }

    @Override
    public MfgFeeAllocImportParam getPageImportDto(){
        MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
        param.setOrg(this.getModel().getDataEntity().getLong("org.id"));
        param.setCostaccount(this.getModel().getDataEntity().getLong("costaccount.id"));
        param.setPeriod(this.getModel().getDataEntity().getLong("period.id"));
        Long manuorg = this.getModel().getDataEntity().getLong("manuorg.id");
        // An id of 0 is treated as no manufacturing org. For example, manuorg.id 0 gives
        // enableFactory false and no cost center ids, while manuorg.id 1001 gives manuorg [1001]
        // and that factory's cost centers.
        if(manuorg == 0L){
            param.setEnableFactory(false);
        }else{
            param.setEnableFactory(true);
            param.setManuorg(Collections.singletonList(manuorg));
        }
        //获取制造工厂下的成本中心
        if(param.isEnableFactory()){
            // Cost centers are looked up with the sca app number whatever the current app is.
            param.setCostCenterIds(OrgHelper.getCenterIdsByManuOrgIds(param.getOrg(), param.getManuorg(), "sca"));
        }
        return param;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "op_confirm":
            case "op_unconfirm":
                // Confirm and unconfirm change the status on the server, so the form is reloaded
                // to show it.
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "allocation":
                // Only the open bill is allocated, as a one-element list because the service works
                // on batches.
                Long id = this.getModel().getDataEntity().getLong("id");
                List<Long> ids = new ArrayList<>();
                ids.add(id);
                doAlloc(ids);
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        //新建状态不处理
        if (status.equals(OperationStatus.ADDNEW)) return;
        super.afterBindData(e);
        this.getView().setVisible(!AppIdHelper.isSCA(getView()),"projectnumber","tracknumber","lot");
        setManuOrg();
        // 当分配状态为未分配，才需要默认执行一次自动分配
        String allocstatus = this.getModel().getDataEntity().getString("allocstatus");
        Long id = this.getModel().getDataEntity().getLong("id");
        // The cached id stops the same bill from being auto-allocated again in this page, for
        // example when it is bound again after the refresh below.
        String cacheId = this.getPageCache().get(KEY_IS_AUTOALLOC);
        if(ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus) && (cacheId ==null || !StringUtils.equals(id.toString(), cacheId))) {
            this.getPageCache().put(KEY_IS_AUTOALLOC,id.toString());
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            doAlloc(ids);
            this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes on the do_unconfirm prompt re-runs op_unconfirm, with the option variable
        // that lets beforeDoOperation skip the prompt; any other answer leaves the cancelled
        // unconfirm undone.
        if(e.getResult() == MessageBoxResult.Yes && StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())){
            OperateOption operationOption = OperateOption.create();
            operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
            this.getView().invokeOperation("op_unconfirm", operationOption);
        }
    }

    /**
     * 初始化制造工厂
     */
    private void setManuOrg() {
        // Here factory visibility follows the cost account's multi-factory setting; a null cost
        // account id keeps manuorg hidden.
        String costAccount = this.getModel().getDataEntity().getString("costaccount.id");
        Boolean enableMulFactory = (costAccount != null && CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccount)));
        this.getView().setVisible(enableMulFactory, "manuorg");
    }

    /**
     * 执行分配
     * @param ids 分配单id
     */
    private void doAlloc(List<Long> ids) {
        // Errors from allocation or from showing its result are turned into an error notification,
        // so callers still refresh afterwards.
        try {
            MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
            MfgAllocResult allocResult = service.doAlloc(ids,  getView().getFormShowParameter().getAppId(), null,false, 0L);
            MfgAllocBaseListPlugin.viewAllocResult(allocResult, getView());
        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }
}
