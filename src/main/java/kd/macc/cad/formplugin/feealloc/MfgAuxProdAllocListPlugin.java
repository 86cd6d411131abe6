/*
 * List-page plugin for auxiliary production allocation bills that guards and drives the import,
 * allocate, confirm, unconfirm, voucher and report operations. beforeDoOperation validates an
 * operation and can cancel it, and afterDoOperation starts the follow-up work once the platform
 * reports success. Import and allocation take an exclusive mutex per cost account and hand the
 * long work to ProgressHelper. The background job stores its serialized result in the page cache
 * under a fixed key, and closedCallBack reads it back when the progress form closes. Unconfirm and
 * re-import both delete downstream bills, so they are gated by confirmation dialogs whose answers
 * come back through confirmCallBack.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeAuxProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MfgAuxProdAllocListPlugin extends MfgAllocBaseListPlugin {

    /**
     * Callback id for the dialog whose Yes answer deletes the existing bills and re-imports from
     * the parameters cached under KEY_IMPORT_JSON.
     */
    private static final String CONFIRMBACK_DOIMPORT = "do_import";

    /**
     * Serves as both the confirm-dialog callback id and the operation-option variable name, so the
     * re-invoked unconfirm can tell that the user has already agreed.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";
    private static final String KEY_REFRESH = "refresh";

    /**
     * Page-cache key holding a JSON-serialized MfgFeeAllocImportParam, which confirmCallBack
     * parses back for the import branch.
     */
    private static final String KEY_IMPORT_JSON = "importdtos";

    /**
     * Lists bills by period, newest first, then by bill number, and under the macc app limits rows
     * to the current app's number.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("period desc,billno asc");
        if (AppIdHelper.isMacc(this.getView())) {
            e.getQFilters().add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        }
    }

    /**
     * Runs before the platform executes an operation; setting cancel stops it, and each rejecting
     * branch shows its reason to the user before returning.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "importcollc":
                // Import needs a cost account chosen in the page cache because the mutex below is
                // keyed by it.
                if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择成本账簿。", "MfgAuxProdAllocListPlugin_14", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 锁定
                Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                // A non-empty string means another import holds the lock for this cost account, so
                // this import is cancelled with that text. From here on the lock must be released
                // on every path that ends the import.
                String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("auxImport", costAccountId);
                if (StringUtils.isNotEmpty(lockErrStr)) {
                    this.getView().showErrorNotification(lockErrStr);
                    args.setCancel(true);
                    return;
                }
                break;
            case "op_unconfirm":
                // 校验是否允许反确认
                MfgFeeAuxProdAllocService service = this.getService();
                MfgFeeAllocImportParam importDto = getPageImportDto();
                // Without filter parameters from the page there is nothing to check against, so
                // the operation is cancelled silently.
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }
                // 是否存在确认的下游基本生产分配单
                if (service.isBillHasData(importDto, "cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "反确认失败：下游基本生产分配单已经确认，不允许反确认。", "MfgAuxProdAllocListPlugin_0", "macc-cad-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 是否存在确认的下游成本中心内分配单
                if (service.isBillHasData(importDto, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "反确认失败：下游成本中心内分配单已经确认，不允许反确认。", "MfgAuxProdAllocListPlugin_1", "macc-cad-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // When neither downstream bill type exists at all, there is nothing to delete, so
                // unconfirm proceeds without asking.
                if (!(service.isBillHasData(importDto, "cad_basicalloc") || service.isBillHasData(importDto, "cad_mfgfeeallocco"))) {
                    return;
                }
                RefObject<String> afterConfirm = new RefObject<>();
                // Two-pass confirmation. On the first pass the option has no
                // CONFIRMBACK_DOUNCONFIRM variable, so the dialog is shown and this call is
                // cancelled. After Yes, confirmCallBack re-invokes op_unconfirm with the variable
                // set, and this check then lets it through.
                if (!operate.getOption().tryGetVariableValue(CONFIRMBACK_DOUNCONFIRM, afterConfirm)) {
                    ConfirmCallBackListener confirmListener = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                    String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "MfgAuxProdAllocListPlugin_2", "macc-cad-formplugin");
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmListener);
                    args.setCancel(true);
                }
                break;
            case "generatevoucher":
                ListSelectedRowCollection selectedRows = args.getListSelectedData();
                Object[] pkValues = selectedRows.getPrimaryKeyValues();
                // Vouchers may only be generated when every selected bill's period equals the
                // current period of its own cost account. Example: bills on accounts A and B pass
                // only if A's bill is in A's current period and B's bill is in B's.
                if (!CadEmptyUtils.isEmpty(selectedRows)) {
                    QFilter idFilter = new QFilter("id", "in", pkValues);
                    DynamicObjectCollection bills = QueryServiceHelper.query("cad_auxprodalloc", "id,costaccount,period", idFilter.toArray());
                    Set<Long> costAccountIds = bills.stream().map(e -> e.getLong("costaccount")).collect(Collectors.toSet());
                    Map<Long, Long> costAccountCurrentPeriodMap = PeriodHelper.getAccountCurrentPeriod(costAccountIds);
                    boolean isCurrentPeriod = true;
                    for (DynamicObject bill : bills) {
                        // The first bill outside its account's current period ends the scan, and
                        // that single mismatch blocks the whole selection.
                        if (bill.getLong("period") != costAccountCurrentPeriodMap.get(bill.getLong("costaccount"))) {
                            isCurrentPeriod = false;
                            break;
                        }
                    }
                    if (!isCurrentPeriod) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("生成凭证失败。分配单的核算期间非当前期间，不允许生成凭证。", "MfgAuxProdAllocListPlugin_15", "macc-cad-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Reacts once an operation has finished; a missing or failed result only releases the import
     * lock and stops.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            if ("importcollc".equals(e.getOperateKey())) {
                // The release key joins the cost account id and the lock name, e.g. account 100
                // gives "100auxImport". The same pattern is used at each release in this class.
                SimpleMutexHelper.releaseXMutex("auxImport", this.getPageCache().get("costaccount") + "auxImport");
            }
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        switch (e.getOperateKey()) {
            case "importcollc": {
                // A successful import moves on to the existing-bill checks in doSearchImport,
                // which takes over releasing the lock on its own early exits. A null parameter
                // releases the lock here instead.
                MfgFeeAllocImportParam importDto = getPageImportDto();
                Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                if (importDto != null) {
                    this.doSearchImport(importDto);
                } else {
                    SimpleMutexHelper.releaseXMutex("auxImport", costAccountId + "auxImport");
                }
                break;
            }
            case "allocation":
                if (e.getOperationResult().isSuccess()) {
                    // Requires the alloc permission before anything is locked.
                    if (!this.permItemCheck("alloc", "cad_auxprodalloc", "80513208000000ac", appId)) {
                        return;
                    }
                    BillList billList = this.getControl("billlistap");
                    ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
                    // Counts all rows currently loaded in the list, not just the selection, so an
                    // empty query result blocks allocation.
                    if (rows.size() < 1) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "分配操作前，请先按条件查询出数据。", "MfgAuxProdAllocListPlugin_6", "macc-cad-formplugin"));
                        return;
                    }

                    // 锁定
                    Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                    // Allocation uses a separate "auxAlloc" mutex per cost account, so it does not
                    // collide with the import lock.
                    String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("auxAlloc", costAccountId);
                    if (StringUtils.isNotEmpty(lockErrStr)) {
                        this.getView().showErrorNotification(lockErrStr);
                        return;
                    }

                    this.doAllocOperation();
                    // This refresh fires right after the background job is handed off.
                    // closedCallBack refreshes again once the result has been read.
                    this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                }
                break;
            case "op_confirm":
                MfgFeeAuxProdAllocService service = this.getService();
                // Confirms only the selected ids and returns one message per problem. The success
                // tip appears only when the list is null or empty, and the list is refreshed
                // either way.
                List<String> errorMsgs = service.doSelectConfirm(this.getSelectIds(), this.getView().getFormShowParameter().getAppId(), "cad_auxprodalloc");
                this.showErrorMsg(errorMsgs);
                if (errorMsgs == null || errorMsgs.size() == 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString(
                            "“确认”成功。", "MfgAuxProdAllocListPlugin_3", "macc-cad-formplugin"));
                }
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "op_unconfirm":
                service = this.getService();
                errorMsgs = service.doSelectUnConfirm(this.getSelectIds(), this.getView().getFormShowParameter().getAppId(), "cad_auxprodalloc");
                this.showErrorMsg(errorMsgs);
                if (errorMsgs == null || errorMsgs.size() == 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString(
                            "“反确认”成功。", "MfgAuxProdAllocListPlugin_4", "macc-cad-formplugin"));
                }
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
            case "allocreport":
                // The page cache keeps the organization as a JSON array of ids, and only its first
                // entry is passed to the report.
                String org = this.getPageCache().get(ORG_FIELD);
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "核算组织不能为空。", "MfgAuxProdAllocListPlugin_5", "macc-cad-formplugin"));
                    return;
                }

                @SuppressWarnings("unchecked")
                List<String> list = (List<String>) SerializationUtils.fromJsonString(org, List.class);
                String orgId = list.get(0);
                String accountId = this.getPageCache().get("costaccount");

                this.openAllocReportPage("2", orgId, accountId);
                break;
        }
    }

    /**
     * Shows a single error as a notification. Several errors are joined with CRLF into one message
     * box, so none is lost to overlapping notifications.
     */
    private void showErrorMsg(List<String> errorMsgs) {
        if (errorMsgs == null || errorMsgs.isEmpty()) {
            return;
        }
        if (errorMsgs.size() == 1) {
            this.getView().showErrorNotification(errorMsgs.get(0));
        } else {
            StringBuilder sb = new StringBuilder();
            errorMsgs.forEach(t -> sb.append(t).append("\r\n"));
            this.getView().showMessage(sb.toString());
        }
    }

    /**
     * An empty selection switches to filter-based allocation over the page's query parameters,
     * signalled by passing null.
     */
    private void doAllocOperation() {
        List<Long> ids = this.getSelectIds();
        if (ids.size() > 0) {
            this.doAlloc(ids);
        } else {
            this.doAlloc(null);
        }
    }

    /**
     * Both branches run the service inside a progress form. The result is serialized into the
     * "responseInfo" cache entry, and the "allocResult" close callback picks it up.
     */
    private void doAlloc(List<Long> ids) {
        MfgFeeAuxProdAllocService service = this.getService();
        String progressId = UUID.randomUUID().toString();
        if (ids == null) {// 条件过滤分配
            MfgFeeAllocImportParam importDto = this.getPageImportDto();
            // Filter-based allocation needs the page parameters. If they are absent, the lock
            // taken in afterDoOperation is released here, because no job will run.
            if (importDto == null) {
                SimpleMutexHelper.releaseXMutex("auxAlloc", this.getPageCache().get("costaccount") + "auxAlloc");
                return;
            }
            List<MfgFeeAllocImportParam> importDtos = new ArrayList<>();
            importDtos.add(importDto);
            ProgressHelper.excute(this.getView(), progressId,
                    ResManager.loadKDString("辅助生产分配", "MfgAuxProdAllocListPlugin_12", "macc-cad-formplugin"), () -> {
                        MfgAllocResult allocResult = new MfgAllocResult();
                        // If the service throws, the error is shown on the progress form and the
                        // empty MfgAllocResult created above is still cached, so closedCallBack
                        // always finds a value.
                        try {
                            allocResult = service.doAlloc(importDtos, progressId, false);
                        } catch (Exception ex) {
                            ProgressHelper.showError(progressId, ex.getMessage());
                        }
                        String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                        this.getPageCache().put("responseInfo", responseInfoStr);
                    },
                    new CloseCallBack(this.getClass().getName(), "allocResult"));
        } else {// 选择分配
            ProgressHelper.excute(this.getView(), progressId,
                    ResManager.loadKDString("辅助生产分配", "MfgAuxProdAllocListPlugin_12", "macc-cad-formplugin"), () -> {
                        MfgAllocResult allocResult = new MfgAllocResult();
                        try {
                            allocResult = service.doSelectAlloc(ids, this.getView().getFormShowParameter().getAppId(), progressId, false);
                        } catch (Exception ex) {
                            ProgressHelper.showError(progressId, ex.getMessage());
                        }
                        String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                        this.getPageCache().put("responseInfo", responseInfoStr);
                    },
                    new CloseCallBack(this.getClass().getName(), "allocResult"));
        }
    }

    /**
     * Hides the loading mask, then turns the JSON cached by the background job back into a result
     * object according to which progress form closed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        this.getView().hideLoading();
        String actionId = e.getActionId();
        switch (actionId) {
            case "allocResult":
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // Nothing cached means nothing to display or refresh.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                MfgAllocResult allocResult = (MfgAllocResult) SerializationUtils.fromJsonString(responseInfoStr, MfgAllocResult.class);
                this.viewAllocResult(allocResult, this.getView());
                this.getView().invokeOperation(KEY_REFRESH);
                break;
            case "importResult":
                String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
                if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
                    return;
                }
                ExecuteResult result = (ExecuteResult) SerializationUtils.fromJsonString(importResponseInfoStr, ExecuteResult.class);
                // A "Success" text supplied by the service is shown as it is. Otherwise the
                // message depends on the count: e.g. 3 imported bills gives a tip that 3 bills
                // were generated and downstream bills must be re-imported, while 0 gives a no-data
                // tip.
                if (result.isSuccess()) {
                    String successTip = (String) result.getSuccessInfo().get("Success");
                    if (StringUtils.isEmpty(successTip)) {
                        if (result.getSuccessQty() > 0) {
                            String successMsg = ResManager.loadKDString(
                                    "成功生成%s张单据，下游分配单需要重新引入。", "MfgAuxProdAllocListPlugin_10", "macc-cad-formplugin");
                            this.getView().showSuccessNotification(String.format(successMsg, result.getSuccessQty()));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString(
                                    "未找到符合条件的数据。", "MfgAuxProdAllocListPlugin_11", "macc-cad-formplugin"));
                        }
                    } else {
                        this.getView().showSuccessNotification(successTip);
                    }
                    this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                } else {
                    result.showNotificationSample(this.getView());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any answer other than Yes leaves the page untouched.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() != MessageBoxResult.Yes) {
            return;
        }
        if (StringUtils.equals(CONFIRMBACK_DOIMPORT, e.getCallBackId())) {
            // Deletes the current auxiliary bills together with their related bills before
            // re-importing, so the import starts from an empty period.
            MfgFeeAllocImportParam importDto = JSON.parseObject(this.getPageCache().get(KEY_IMPORT_JSON), MfgFeeAllocImportParam.class);
            MfgFeeAuxProdAllocService service = this.getService();
            service.deleteAuxProdAndRelaBills(importDto, true);
            this.doImport(importDto);
        } else if (StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
            // Marks the option so that the unconfirm check in beforeDoOperation skips the dialog
            // on this second invocation.
            OperateOption operationOption = OperateOption.create();
            operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, Boolean.TRUE.toString());
            this.getView().invokeOperation("op_unconfirm", operationOption);
        }
    }

    /**
     * Checks run in a fixed order: own bills with vouchers, then downstream bills with vouchers,
     * then any confirmed own bill. The first hit releases the import lock and stops. If all pass,
     * existing bills are deleted and re-imported; with no existing bills the import runs directly.
     */
    private void doSearchImport(MfgFeeAllocImportParam importDto) {
        MfgFeeAuxProdAllocService service = this.getService();
        Long costAccountId = importDto.getCostaccount();
        // 已存在辅助生产分配单时，校验凭证及确认状态，通过后删除单据再重新导入
        if (service.isBillHasData(importDto, "cad_auxprodalloc")) {
            if (service.isBillGenVounums(importDto, "cad_auxprodalloc")) {
                // 解锁
                SimpleMutexHelper.releaseXMutex("auxImport", costAccountId + "auxImport");
                this.getView().showTipNotification(ResManager.loadKDString(
                        "分配单已生成凭证，不允许重新导入，请删除凭证后再操作。", "MfgAuxProdAllocListPlugin_7", "macc-cad-formplugin"));
                return;
            } else {
                // Downstream basic-production and cost-center allocation bills are checked too,
                // because the deletion below also removes related bills.
                if (service.isBillGenVounums(importDto, "cad_basicalloc") || service.isBillGenVounums(importDto, "cad_mfgfeeallocco")) {
                    // 解锁
                    SimpleMutexHelper.releaseXMutex("auxImport", costAccountId + "auxImport");
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。", "MfgAuxProdAllocListPlugin_8", "macc-cad-formplugin"));
                    return;
                } else {
                    // Re-import is refused while even one own bill is still confirmed; all of them
                    // must be unconfirmed first.
                    if (service.isBillHasData(importDto, "cad_auxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                        // 解锁
                        SimpleMutexHelper.releaseXMutex("auxImport", costAccountId + "auxImport");
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "导入失败：当前分配单需要全部反确认，才能重新导入数据，请先进行反确认操作。", "MfgAuxProdAllocListPlugin_9", "macc-cad-formplugin"));
                        return;
                    } else {
                        // 删除单据，数据重新导入
                        service.deleteAuxProdAndRelaBills(importDto, true);
                    }
                }
            }
        }
        this.doImport(importDto);
    }

    /**
     * Starts the import in a progress form. Its ExecuteResult, or an empty one on exception, goes
     * to the "importresponseInfo" cache entry for the "importResult" callback.
     */
    private void doImport(MfgFeeAllocImportParam importDto) {
        if (importDto == null) {
            return;
        }
        MfgFeeAuxProdAllocService service = this.getService();
        String progressId = UUID.randomUUID().toString();
        ProgressHelper.excute(this.getView(), progressId,
                ResManager.loadKDString("引入数据", "MfgAuxProdAllocListPlugin_13", "macc-cad-formplugin"), () -> {
                    ExecuteResult result = new ExecuteResult();
                    try {
                        result = service.feeAllocAuxProdImport(importDto, progressId);
                    } catch (Exception ex) {
                        ProgressHelper.showError(progressId, ex.getMessage());
                    }
                    String responseInfoStr = SerializationUtils.toJsonString(result);
                    this.getPageCache().put("importresponseInfo", responseInfoStr);
                },
                new CloseCallBack(this.getClass().getName(), "importResult"));
    }

    /**
     * Each call builds a new service instance, so no service state is shared between operations or
     * background jobs.
     */
    private MfgFeeAuxProdAllocService getService() {
        return new MfgFeeAuxProdAllocService();
    }

    /**
     * Supplies the organization drop-down items for this bill type and the current app, using the
     * permission item code passed here.
     */
    @Override
    protected List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems("cad_auxprodalloc", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
    }
}
