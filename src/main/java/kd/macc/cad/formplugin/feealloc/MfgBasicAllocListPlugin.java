/*
 * Drives the basic-production allocation bill list: it orders and filters rows, hides the
 * product-group columns under the sca app, and checks operations before they run. Import,
 * allocation and unconfirm each work in two stages: beforeDoOperation validates and may cancel or
 * ask for confirmation, then afterDoOperation or confirmCallBack starts the actual work. Import
 * and allocation run inside a progress dialog whose background task writes its serialized result
 * into the page cache. closedCallBack then reads that cache entry, chosen by action id, and shows
 * the outcome. The per-cost-account import mutex is released on each early exit of the import
 * path.
 */
package kd.macc.cad.formplugin.feealloc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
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
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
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
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 基本生产分配单
 **/
public class MfgBasicAllocListPlugin extends MfgAllocBaseListPlugin{

    /**
     * Callback id that confirmCallBack matches to delete the related bills and re-import, using
     * the parameters cached under "importParams".
     */
    private static final String CONFIRM_BACK = "doImport";
    private static final String KEY_REFRESH = "refresh";
    /**
     * Serves both as a confirm-box callback id and as an operate-option variable name; the second
     * op_unconfirm run carries the variable, so the prompt is not shown again.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";

    /**
     * Lists the newest period first and sorts by bill number inside each period; under the macc
     * app, only rows whose appnum equals the current app id are kept.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("period desc,billno asc");

        if(AppIdHelper.isMacc(this.getView())) {
            e.getQFilters().add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        }
    }
    /**
     * Column layout depends only on the app id of the show parameter, so the same list shows
     * product-group columns everywhere except sca.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
        super.beforeCreateListColumns(beforeCreateListColumnsArgs);

        String appId = this.getView().getFormShowParameter().getAppId();
        //sca应用下隐藏产品组列
        if("sca".equals(appId)){
            ListViewUtils.hiddenListColumn(beforeCreateListColumnsArgs, Sets.newHashSet("productgroup.number","productgroup.name"));
        }
    }


    /**
     * 单据操作执行之前事件。该事件触发点在单据操作执行之前，可以通过该事件参数获取操作属性、单据数据包、参数等，然后动态改变实现功能逻辑。
     * 此事件参数包含了确定是否进行操作的属性，可以根据需求在此事件中设定是否要继续操作，
     * 如果设定为取消，将取消后续的处理
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Three operate keys get checks here; any other key passes straight to the base behaviour.
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "importcollc":
                // The cost account must come from the page cache, because it is parsed as a Long
                // on the next step; an empty value would otherwise fail to parse.
                if (CadEmptyUtils.isEmpty(this.getPageCache().get("costaccount"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "MfgBasicAllocListPlugin_13", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                // A non-empty string means the import lock for this cost account could not be
                // taken, and the import is cancelled. On success the lock stays held into
                // afterDoOperation and importCheck, which release it on their failure paths.
                String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("basicImport", costAccountId);
                if(StringUtils.isNotEmpty(lockErrStr)) {
                    this.getView().showErrorNotification(lockErrStr);
                    args.setCancel(true);
                    return;
                }
                break;
            case "op_unconfirm":
                MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                // Without import parameters the unconfirm is cancelled with no message.
                MfgFeeAllocImportParam importDto = this.getPageImportDto();
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }
                //下游成本中心已确认的不允许反确认
                if (service.isBillHasData(importDto, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("反确认失败，下游成本中心内分配单已经确认，不允许反确认。", "MfgBasicAllocListPlugin_0", "macc-cad-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                //删除下游单据前提示
                if (service.isBillHasData(importDto, "cad_mfgfeeallocco")) {
                    // On the first run the option lacks the variable, so a Yes/No box is shown and
                    // the operation is cancelled. After Yes, confirmCallBack re-invokes
                    // op_unconfirm with the variable set, tryGetVariableValue succeeds, and the
                    // operation goes ahead.
                    RefObject<String> afterConfirm = new RefObject();
                    if (!operate.getOption().tryGetVariableValue(CONFIRMBACK_DOUNCONFIRM, afterConfirm)) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                        String confirmTip = ResManager.loadKDString("反确认会删除下游分配单，请确认是否执行“反确认”操作。", "MfgBasicAllocListPlugin_1", "macc-cad-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        args.setCancel(true);
                    }
                }
                break;
            case "generatevoucher":
                ListSelectedRowCollection selectedRows = args.getListSelectedData();
                Object[] pkValues = selectedRows.getPrimaryKeyValues();
                // An empty selection skips the period check, so voucher generation is not blocked
                // here.
                if (!CadEmptyUtils.isEmpty(selectedRows)) {
                    //效验：单据的核算期间为当前期间，才可以生成凭证
                    QFilter idFilter = new QFilter("id", "in", pkValues);
                    DynamicObjectCollection bills = QueryServiceHelper.query("cad_basicalloc",
                            "id,costaccount,period", idFilter.toArray());
                    // Current periods are fetched once for all distinct cost accounts of the
                    // selected bills rather than once per bill.
                    Set<Long> costAccountIds = bills.stream().map(e -> e.getLong("costaccount")).collect(Collectors.toSet());
                    Map<Long, Long> costAccountCurrentPeriodMap = PeriodHelper.getAccountCurrentPeriod(costAccountIds);
                    boolean isCurrentPeriod = true;
                    // One mismatch is enough to cancel the whole batch. For example, if a bill of
                    // cost account 1 is in period 5 while that account's current period is 6, no
                    // voucher is generated for any selected bill.
                    for (DynamicObject bill : bills) {
                        if (bill.getLong("period") != costAccountCurrentPeriodMap.get(bill.getLong("costaccount")))
                        {
                            isCurrentPeriod = false;
                            break;
                        }
                    }
                    if (!isCurrentPeriod) {
                        this.getView().showTipNotification(ResManager.loadKDString("生成凭证失败。分配单的核算期间非当前期间，不允许生成凭证。", "MfgBasicAllocListPlugin_14", "macc-cad-formplugin", new Object[0]));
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
     * 单据操作执行后事件。该事件触发点在单据操作执行之后，可以通过该事件参数获取操作执行结果等，然后动态改变实现功能逻辑。
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "importcollc":
                // The import mutex taken in beforeDoOperation is released here when no parameters
                // exist; otherwise importCheck decides whether to release it or continue the
                // import.
                MfgFeeAllocImportParam importDto = this.getPageImportDto();
                Long costAccountId = Long.valueOf(this.getPageCache().get("costaccount"));
                if (importDto != null) {
                    this.importCheck(importDto);
                } else {
                    SimpleMutexHelper.releaseXMutex("basicImport", (costAccountId + "basicImport"));
                }
                break;
            case "op_confirm":
                // Confirm and unconfirm only refresh the list so that the changed status becomes
                // visible.
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "op_unconfirm":
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "allocation":
                // Allocation starts only after the operation itself succeeded and at least one row
                // is selected. It takes a separate lock named basicAlloc for the cached cost
                // account, so two allocations on one account cannot overlap.
                if (e.getOperationResult().isSuccess()) {

                    Long costAccountId1 = Long.valueOf(this.getPageCache().get("costaccount"));
                    List<Long> ids = this.getSelectIds();
                    //按成本账簿加互斥锁后执行分配
                    if (ids.size() > 0) {
                        String lockErrStr = SimpleMutexHelper.mfgCheckAndRequireXMutex("basicAlloc", costAccountId1);
                        if(StringUtils.isNotEmpty(lockErrStr)) {
                            this.getView().showErrorNotification(lockErrStr);
                            return;
                        }
                        this.doAlloc(ids, this.getView().getFormShowParameter().getAppId(), false);
                    }

                }
                break;

            case "allocreport":
                // The org cache entry holds a JSON list; only its first element is used as the
                // organisation id for the report page.
                String orgInfo = this.getPageCache().get(ORG_FIELD);
                if (orgInfo == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "MfgBasicAllocListPlugin_2", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                List<String> list = (List) SerializationUtils.fromJsonString(orgInfo, List.class);
                String OrgId = list.get(0);
                String accountId = this.getPageCache().get("costaccount");
                this.openAllocReportPage("3", OrgId, accountId);
                break;
            default:
                break;
        }
    }

    /**
     * Runs allocation in a progress dialog whose close callback is "allocResult". Inside the task,
     * a service exception is reported through the progress id and an empty MfgAllocResult is still
     * cached, so closedCallBack always finds a result. This class always passes planData as false.
     */
    private void doAlloc(List<Long> ids, String appId, boolean planData) {
        try {
            MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
            String progressId = UUID.randomUUID().toString();

            ProgressHelper.excute(getView(), progressId,
                    ResManager.loadKDString("基本生产分配", "MfgBasicAllocListPlugin_9", "macc-cad-formplugin", new Object[0]),
                    () -> {
                        MfgAllocResult allocResult = new MfgAllocResult();
                        try {
                            allocResult = service.doAlloc(ids, appId, progressId, planData, 0L);
                        }catch (Exception e) {
                            ProgressHelper.showError(progressId, e.getMessage());
                        }
                        String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                        this.getPageCache().put("responseInfo", responseInfoStr);
                    },
                    new CloseCallBack(this.getClass().getName(), "allocResult")
            );
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
        // The refresh is requested from this method as well as in closedCallBack after the result
        // is shown.
        this.getView().invokeOperation("refresh", OperateOption.create());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Each close callback first hides the loading indicator, whatever its action id.
        this.getView().hideLoading();
        String actionId = e.getActionId();
        switch (actionId) {
            case "allocResult":
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // Nothing cached means the task wrote no result, so no message and no refresh
                // follow.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                // Deserializes the result the allocation task stored, shows it through
                // viewAllocResult, then refreshes.
                MfgAllocResult allocResult = (MfgAllocResult) SerializationUtils.fromJsonString(responseInfoStr, MfgAllocResult.class);
                viewAllocResult(allocResult, this.getView());
                this.getView().invokeOperation("refresh");
                break;
            case "importResult":
                String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
                if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
                    return;
                }
                ExecuteResult result = (ExecuteResult) SerializationUtils.fromJsonString(importResponseInfoStr, ExecuteResult.class);
                if (result.isSuccess()) {
                    // A "Success" entry in the success info replaces the default text. Otherwise
                    // the count decides: for example, a success quantity of 3 gives the formatted
                    // message with 3 bills, and 0 gives the no-data tip.
                    String successTip = (String) result.getSuccessInfo().get("Success");
                    if (StringUtils.isEmpty(successTip)) {
                        if (result.getSuccessQty() > 0) {
                            String successMsg = ResManager.loadKDString("成功生成%s张单据，下游分配单需要重新引入。", "MfgBasicAllocListPlugin_7", "macc-cad-formplugin", new Object[0]);
                            this.getView().showSuccessNotification(String.format(successMsg, result.getSuccessQty()));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "MfgBasicAllocListPlugin_8", "macc-cad-formplugin", new Object[0]));
                        }
                    } else {
                        this.getView().showSuccessNotification(successTip);
                    }
                    this.getView().invokeOperation("refresh", OperateOption.create());
                } else {
                    // On failure the result shows its own notification and the list is not
                    // refreshed.
                    result.showNotificationSample(this.getView());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the import checks in a fixed order: auxiliary bills, allocation standards, then
     * existing bills. Each failure releases the basicImport lock for the cost account before it
     * shows its message and returns. Only when every check passes does the import start.
     */
    private void importCheck(MfgFeeAllocImportParam importParam) {
        MfgFeeBasicAllocService allocService = new MfgFeeBasicAllocService();
        long costAccountId = importParam.getCostaccount();
        //效验1：检验对应的辅助生产分配单是否全部确认
        if (allocService.getAuxProdBillIsAllConfirm(importParam)) {
            SimpleMutexHelper.releaseXMutex("basicImport", (costAccountId + "basicImport"));
            this.getView().showTipNotification(ResManager.loadKDString("对应的辅助生产分配单未全部确认，请处理。", "MfgBasicAllocListPlugin_3", "macc-cad-formplugin", new Object[0]));
            return;
        }

        //效验2：校验分配标准
        Set<String> errorInfo = new HashSet<>(16);
        String error = allocService.validateAllocStand(importParam, errorInfo);
        if (!CadEmptyUtils.isEmpty(errorInfo)) {
            //出现错误，显示错误明细
            List<String[]> errorList = Lists.newArrayList();
            String operateName = ResManager.loadKDString("引入", "MfgBasicAllocListPlugin_10", "macc-cad-formplugin", new Object[0]);

            // Each detail message becomes one row of operation name, "Error" and the message text
            // in the details box.
            errorInfo.forEach(
                    s ->
                            errorList.add(new String[]{operateName, "Error", s}));
            SimpleMutexHelper.releaseXMutex("basicImport", (costAccountId + "basicImport"));
            MessgeBoxUtils.showDetailsMessageBox(this.getView(), operateName, ResManager.loadKDString("引入失败", "MfgBasicAllocListPlugin_11", "macc-cad-formplugin", new Object[0]), errorList);
            return;
        }
        if (StringUtils.isNotBlank(error)) {
            SimpleMutexHelper.releaseXMutex("basicImport", (costAccountId + "basicImport"));
            this.getView().showMessage(error);
            return;
        }

        //效验3：已有分配单时，本单或下游单据已生成凭证、或本单已有确认数据的，不允许重新引入
        if (allocService.isBillHasData(importParam, "cad_basicalloc")) {
            if (allocService.isBillGenVounums(importParam, "cad_basicalloc")) {
                SimpleMutexHelper.releaseXMutex("basicImport", (costAccountId + "basicImport"));
                this.getView().showTipNotification(ResManager.loadKDString("分配单已生成凭证，不允许重新导入，请删除凭证后再操作。", "MfgBasicAllocListPlugin_4", "macc-cad-formplugin", new Object[0]));
                return;
            }
            if (allocService.isBillGenVounums(importParam, "cad_mfgfeeallocco")) {
                SimpleMutexHelper.releaseXMutex("basicImport", (costAccountId + "basicImport"));
                this.getView().showTipNotification(ResManager.loadKDString("下游的分配单已生成凭证，不允许重新导入，请删除凭证后再操作。", "MfgBasicAllocListPlugin_5", "macc-cad-formplugin", new Object[0]));
                return;
            }
            if (allocService.isBillHasData(importParam, "cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                SimpleMutexHelper.releaseXMutex("basicImport", (costAccountId + "basicImport"));
                this.getView().showTipNotification(ResManager.loadKDString("导入数据失败，当前分配单需要全部反确认，才能重新导入数据。", "MfgBasicAllocListPlugin_6", "macc-cad-formplugin", new Object[0]));
                return;
            }

            //删除已有的相关单据
            allocService.delRelateBills(importParam, false);
        }
        doImport(importParam);
    }

    //确认框回调
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes answer acts; No or closing the box leaves everything unchanged.
        super.confirmCallBack(e);
        //点击了是
        if (e.getResult() == MessageBoxResult.Yes) {
            //删除已有的相关单据后重新引入
            if (StringUtils.equals(CONFIRM_BACK, e.getCallBackId())) {
                // Rebuilds the import parameters from the JSON cached under "importParams" and
                // then deletes the related bills before importing again.
                MfgFeeAllocImportParam importParam = (MfgFeeAllocImportParam) JSON.parseObject(this.getPageCache().get("importParams"), MfgFeeAllocImportParam.class);
                MfgFeeBasicAllocService allocService = new MfgFeeBasicAllocService();
                allocService.delRelateBills(importParam, false);
                doImport(importParam);
            } else if (StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
                OperateOption operationOption = OperateOption.create();
                // beforeDoOperation only tests whether this variable is present, not its value, so
                // any value lets the second unconfirm run skip the prompt.
                operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
                this.getView().invokeOperation("op_unconfirm", operationOption);
            }
        }
    }

    /**
     * Mirrors doAlloc for import. The task caches its ExecuteResult under "importresponseInfo",
     * and on close closedCallBack handles it as "importResult". An exception leaves an empty
     * ExecuteResult in the cache after the error is shown through the progress id.
     */
    private void doImport(MfgFeeAllocImportParam importParam) {
        String progressId = UUID.randomUUID().toString();
        MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
        ProgressHelper.excute(
                getView(),
                progressId,
                ResManager.loadKDString("引入数据", "MfgBasicAllocListPlugin_12", "macc-cad-formplugin", new Object[0]),
                () -> {
                    ExecuteResult result = new ExecuteResult();
                    try {
                        result = service.pooBillAndNonProdAndAuxImport(importParam, progressId);
                    }catch (Exception e) {
                        ProgressHelper.showError(progressId, e.getMessage());
                    }

                    String responseInfoStr = SerializationUtils.toJsonString(result);
                    this.getPageCache().put("importresponseInfo", responseInfoStr);
                },
                new CloseCallBack(this.getClass().getName(), "importResult"));
    }

    @Override
    protected List<ComboItem> getORGComboItemList() {
        // Organisation choices come from the cad_basicalloc entity and are narrowed by the current
        // app id.
        return OrgHelper.getOrgComboItems("cad_basicalloc", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
    }

}
