/*
 * Handles the list page of cad_planauxprodalloc bills, running import, allocation, confirm and
 * unconfirm period by period through MfgFeeAuxProdAllocService. For allocation and confirm with
 * rows selected, beforeDoOperation lets the platform operation run and afterDoOperation acts on
 * the selection. Otherwise the operation is cancelled, an MfgFeeAllocImportParam is built from the
 * page, and its calcPeriodMap is filled with the plan scheme's start periods, narrowed to any
 * periods the user picked. Bills are then looked up by status and processed directly.
 * Period-selection dialogs come back through closedCallBack, which repeats those lookups for the
 * chosen periods. Import and allocation run as background progress tasks under a per-plan-scheme
 * mutex and cache serialized results in the page cache, while the shared param is changed along
 * the way (map filled and pruned, period field reset per loop).
 */
package kd.macc.cad.formplugin.planfeealloc;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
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
import kd.macc.cad.business.feealloc.MfgFeeAuxProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 辅助生产结转列表插件
 *
 **/
public class PlanFeeAuxProdAllocListPlugin extends PlanFeeAllocBaseListPlugin{
    
    /**
     * Callback id that confirmCallBack matches to delete existing bills and rerun the import for
     * the param cached under KEY_IMPORT_JSON.
     */
    private static final String CONFIRMBACK_DOIMPORT = "do_import";
    
    /**
     * Callback id matched in confirmCallBack, and also the OperateOption variable name set to
     * "true" when op_unconfirm is invoked again after the user answers Yes.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";
    
    /**
     * Page-cache key whose JSON value confirmCallBack parses with fastjson into an
     * MfgFeeAllocImportParam.
     */
    private static final String KEY_IMPORT_JSON = "importdtos";
    
    @Override
    public void setFilter(SetFilterEvent e) {
        // The base filter is applied first; the list then shows the newest period first and bill
        // numbers ascending within a period. The appnum filter is added only when AppIdHelper
        // reports the view as macc, limiting rows to the app id the form was opened with.
        super.setFilter(e);
        e.setOrderBy("period desc,billno asc");
        if (AppIdHelper.isMacc(this.getView())) {
            e.getQFilters().add(new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId()));
        }
    }
    
    /**
     * @see kd.bos.form.events.BeforeDoOperationListener#beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs)
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Cancelling an operation here skips the platform's own handling, and the work is done in
        // this method instead. op_unconfirm is always cancelled. importcollc is cancelled only
        // when the plan scheme has start periods. allocation and op_confirm are cancelled only
        // when no rows are selected, otherwise afterDoOperation handles the selection.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        
        // These locals are shared by all cases and set afresh in each one.
        List<Long> periodIds = null;
        MfgFeeAllocImportParam importDto = null;
        List<Long> ids = null;
        switch (operate.getOperateKey()) {
            case "importcollc" :
                // A null param means the page could not supply one, so the import is cancelled
                // with nothing done.
                importDto = getPageImportDto();
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }
                
                // 引入采集数据，需要根据有效方案设置的开始期间
                periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                // With no start periods for the plan scheme, the operation is not cancelled and
                // nothing is imported here.
                if (!periodIds.isEmpty()) {
                    args.setCancel(true);
                    
                    List<Long> periodSelIds = getPeriodSelIds();
                    // 未选期间时取方案全部期间，否则只取方案期间内的所选期间
                    if (CadEmptyUtils.isEmpty(periodSelIds)) {
                        for (Long periodId : periodIds) {
                            importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                        }
                    } else {
                        // Keeps only selected periods that belong to the plan. Example: plan
                        // periods [101,102,103] and selected [102,104] give calcPeriodMap {102:
                        // its name}; 104 is dropped.
                        for (Long periodId : periodSelIds) {
                            if (periodIds.contains(periodId)) {
                                importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                            }
                        }
                        
                        // If every selected period lies outside the plan, the map stays empty and
                        // the case ends with no message; the operation is already cancelled.
                        if (importDto.getCalcPeriodMap().isEmpty()) {
                            break;
                        }
                    }
                    
                    // doSearchImport first drops periods that already hold confirmed bills, then
                    // imports the rest.
                    doSearchImport(importDto);
                }
                break;
            
            case "allocation": // 分配
                ids = getSelectIds();
                
                // 未选择单据时，按期间找出待分配的单据再执行分配
                if (ids.isEmpty()) {
                    // Cancelled before the permission check so the early returns below also skip
                    // the platform operation.
                    args.setCancel(true);
                    // A false result from the alloc permission check for this entity and app ends
                    // the case without allocating.
                    if (!permItemCheck("alloc", "cad_planauxprodalloc", "80513208000000ac", this.getView().getFormShowParameter().getAppId())) {
                        return;
                    }
                    importDto = getPageImportDto();
                    if (importDto == null) {
                        return;
                    }
                    
                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                    // An empty plan-period list leaves the operation cancelled with nothing run
                    // and no message.
                    if (!periodIds.isEmpty()) {
                        List<Long> periodSelIds = getPeriodSelIds();
                        
                        if (CadEmptyUtils.isEmpty(periodSelIds)) {
                            for (Long periodId : periodIds) {
                                importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                            }
                        } else {
                            for (Long periodId : periodSelIds) {
                                if (periodIds.contains(periodId)) {
                                    importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                                }
                            }
                            
                            // An empty intersection of selected and plan periods ends here; return
                            // and break have the same effect at this point.
                            if (importDto.getCalcPeriodMap().isEmpty()) {
                                return;
                            }
                        }
                        
                        MfgFeeAuxProdAllocService service = getService();
                        // Collects bills in the chosen periods whose status is unallocated, keyed
                        // by period id; bills in other states are not reallocated.
                        Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planauxprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()});
                        if (periodIdMap.isEmpty()) {
                            getView().showTipNotification(ResManager.loadKDString("所选期间未找到未分配的单据。", "PlanFeeAuxProdAllocListPlugin_11", "macc-cad-formplugin", new Object[0]));
                            break;
                        }
                        
                        // 不区分期间
                        List<Long> allocIds = new ArrayList<>(10);
                        for (List<Long> idList : periodIdMap.values()) {
                            allocIds.addAll(idList);
                        }
                        // A non-null list sends doAlloc down its selected-bills path, so every
                        // found bill is allocated in one background task.
                        doAlloc(allocIds);
                    }
                }
                break;
            
            case "op_confirm": // 确认
                ids = getSelectIds(); // 选择了单据就确认选择的单据，不用再选择期间
                
                // With no selection, the confirm targets every allocated bill in the plan periods
                // (or the chosen subset).
                if (ids.isEmpty()) {
                    args.setCancel(true);
                    
                    importDto = getPageImportDto();
                    if (importDto == null) {
                        return;
                    }
                    
                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                    if (!periodIds.isEmpty()) {
                        List<Long> periodSelIds = getPeriodSelIds();
                        
                        if (CadEmptyUtils.isEmpty(periodSelIds)) {
                            for (Long periodId : periodIds) {
                                importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                            }
                        } else {
                            for (Long periodId : periodSelIds) {
                                if (periodIds.contains(periodId)) {
                                    importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                                }
                            }
                            
                            if (importDto.getCalcPeriodMap().isEmpty()) {
                                break;
                            }
                        }
                        
                        MfgFeeAuxProdAllocService service = getService();
                        // Only allocated bills are confirmed; unallocated or already confirmed
                        // bills in the same periods are left alone.
                        Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planauxprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()});
                        if (periodIdMap.isEmpty()) {
                            getView().showTipNotification(ResManager.loadKDString("所选期间未找到已分配的单据。", "PlanFeeAuxProdAllocListPlugin_12", "macc-cad-formplugin", new Object[0]));
                            break;
                        }
                        
                        // 不区分期间
                        List<Long> allocIds = new ArrayList<>(10);
                        for (List<Long> idList : periodIdMap.values()) {
                            allocIds.addAll(idList);
                        }
                        
                        // Confirm runs synchronously in this request, unlike allocation and
                        // import, which use a progress task.
                        List<String> errorMsgs = service.doSelectConfirm(allocIds, getView().getFormShowParameter().getAppId(), "cad_planauxprodalloc");
                        showErrorMsg(errorMsgs);
                        
                        // A null or empty error list counts as success and is logged with "00";
                        // any error is logged with "01". The list is refreshed in both cases.
                        if (errorMsgs == null || errorMsgs.size() == 0) {
                            this.getView().showSuccessNotification(ResManager.loadKDString("“确认”成功。", "PlanFeeAuxProdAllocListPlugin_2", "macc-cad-formplugin", new Object[0]));
                            // 添加日志
                            insertOperLog("op_confirm", "00");
                        } else {
                            insertOperLog("op_confirm", "01");
                        }
                        
                        this.getView().invokeOperation("refresh", OperateOption.create());
                    }
                }
                break;
            
            case "op_unconfirm": // 反确认
                // op_unconfirm is always cancelled, even when no param can be built.
                MfgFeeAuxProdAllocService service = getService();
                importDto = getPageImportDto();
                args.setCancel(true);
                if (importDto == null) {
                    return;
                }
                ids = getSelectIds();
                
                if (!ids.isEmpty()) { // 选择了单据就反确认选择的单据，不用再选择期间
                    // Selected bills are reloaded to learn each one's period. LinkedHashMap keeps
                    // periods in row order. Example: bills 1 and 2 in period 101 and bill 3 in 102
                    // give {101:[1,2], 102:[3]}.
                    DynamicObjectCollection cols = service.getAuxProdBill(ids, "cad_planauxprodalloc");
                    Map<Long, List<Long>> periodBillIdsMap = new LinkedHashMap<>(); // 计算期间和单据的map
                    for (DynamicObject dyn : cols) {
                        periodBillIdsMap.computeIfAbsent(dyn.getLong("period"), t -> new ArrayList<>(10)).add(dyn.getLong("id"));
                    }
                    
                    // Only the periods of the selected bills go into calcPeriodMap, so
                    // doSearchUnConfirm checks downstream bills just for those periods.
                    for (Long periodId : periodBillIdsMap.keySet()) {
                        importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                    }
                    
                    doSearchUnConfirm(importDto, periodBillIdsMap);
                } else {
                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                    if (!periodIds.isEmpty()) {
                        List<Long> periodSelIds = getPeriodSelIds();
                        // 反确认时，先检查同一期间的下游基本生产分配单，已确认的期间不允许反确认
                        if (CadEmptyUtils.isEmpty(periodSelIds)) {
                            for (Long periodId : periodIds) {
                                importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                            }
                        } else {
                            for (Long periodId : periodSelIds) {
                                if (periodIds.contains(periodId)) {
                                    importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                                }
                            }
                            
                            if (importDto.getCalcPeriodMap().isEmpty()) {
                                break;
                            }
                        }
                        
                        // Finds confirmed bills only, since those are the only ones unconfirm can
                        // act on.
                        Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planauxprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()});
                        
                        // 更新期间信息，并且求交集
                        importDto.getCalcPeriodMap().clear();
                        // The map is rebuilt from periods that actually have confirmed bills.
                        // Example: {101,102,103} with confirmed bills only in 102 becomes {102},
                        // so downstream checks and messages cover 102 alone.
                        for (Long periodId : periodIdMap.keySet()) {
                            importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                        }
                        
                        // This check comes after the clear, so on this path calcPeriodMap is left
                        // empty when nothing is found.
                        if (periodIdMap.isEmpty()) {
                            getView().showTipNotification(ResManager.loadKDString("所选期间未找到已确认的单据。", "PlanFeeAuxProdAllocListPlugin_13", "macc-cad-formplugin", new Object[0]));
                            args.setCancel(true);
                            break;
                        }
                        
                        // periodIdMap is passed in and shrinks inside doSearchUnConfirm as blocked
                        // periods are removed.
                        doSearchUnConfirm(importDto, periodIdMap);
                    }
                }
                
                break;
            
            default:
                break;
        }
    }
    
    /**
     * @see kd.bos.form.events.AfterDoOperationListener#afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs)
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        
        // Returns on a missing or failed result, so the isSuccess check in the allocation case
        // always holds when reached.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        switch (e.getOperateKey()) {
            
            case "allocation":
                if (e.getOperationResult().isSuccess()) {
                    // Permission is checked again before the selected bills are allocated.
                    if (!permItemCheck("alloc", "cad_planauxprodalloc", "80513208000000ac", appId)) {
                        return;
                    }
                    // doAllocOperation starts a background task; the refresh below runs at once,
                    // not after that task finishes.
                    doAllocOperation(e);
                    this.getView().invokeOperation("refresh", OperateOption.create());
                }
                break;
            
            case "op_confirm": // 确认
                MfgFeeAuxProdAllocService service = getService();
                // Reached when beforeDoOperation saw a selection and let op_confirm run; the
                // selected ids are confirmed directly.
                List<String> errorMsgs = service.doSelectConfirm(getSelectIds(), getView().getFormShowParameter().getAppId(), "cad_planauxprodalloc");
                showErrorMsg(errorMsgs);
                
                if (errorMsgs == null || errorMsgs.size() == 0) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("“确认”成功。", "PlanFeeAuxProdAllocListPlugin_2", "macc-cad-formplugin", new Object[0]));
                }
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;
            
            case "op_unconfirm": // 反确认
                // Nothing to do after the operation, since beforeDoOperation always cancels
                // op_unconfirm and does the work itself.
                break;
            
            case "importcollc": // 引入采集数据
                break;
            
            case "allocreport": // 分配报表
                // ORG_FIELD holds a JSON list of org ids as strings. A missing value stops with an
                // error; the list must hold at least one id, because get(0) throws on an empty
                // one.
                String org = getPageCache().get(ORG_FIELD);
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "PlanFeeAuxProdAllocListPlugin_4", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                List<String> list = (List<String>)SerializationUtils.fromJsonString(org, List.class);
                String OrgId = list.get(0);
                String accountId = getPageCache().get("costaccount");
                String planschemeId = getPageCache().get("planscheme");
                // Only the first org id is used, together with the cost account and plan scheme
                // ids read from the page cache as text.
                openAllocReportPage("6", OrgId, accountId, planschemeId);
                break;
            
            default:
                break;
        }
    }
    
    private void showErrorMsg(List<String> errorMsgs) {
        // A null or empty list shows nothing. One message appears as an error notification;
        // several are joined with CRLF into a single message box.
        if (errorMsgs != null && !errorMsgs.isEmpty()) {
            if (errorMsgs.size() == 1) {
                this.getView().showErrorNotification(errorMsgs.get(0));
            } else {
                StringBuilder sb = new StringBuilder();
                errorMsgs.forEach(t -> {
                    sb.append(t).append("\r\n");
                });
                this.getView().showMessage(sb.toString());
            }
        }
    }
    
    // 分配
    private void doAllocOperation(AfterDoOperationEventArgs e) {
        // The current list must contain rows, meaning a query has been run, before allocation can
        // start.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if (rows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("分配操作前，请先按条件查询出数据", "PlanFeeAuxProdAllocListPlugin_5", "macc-cad-formplugin", new Object[0]));
            return;
        }
        List<Long> ids = getSelectIds();
        
        // An empty selection does nothing further and shows no message.
        if (!ids.isEmpty()) {
            doAlloc(ids);
        }
    }
    
    // 分配
    private void doAlloc(List<Long> ids) {
        // An exclusive mutex keyed on the plan scheme must be taken first. A non-empty error
        // string means it could not be taken; it is shown and nothing runs. The lock is released
        // in the task's finally block, or at once on the null-param return.
        MfgFeeAuxProdAllocService service = getService();
        String progressId = UUID.randomUUID().toString();
        // Expects the page cache to hold the plan scheme id as decimal text; Long.valueOf throws
        // NumberFormatException on null or other text.
        Long planschemeId = Long.valueOf(getPageCache().get("planscheme"));
        String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("planauxAlloc", planschemeId);
        if (StringUtils.isNotEmpty(lockErrStr)) {
            this.getView().showErrorNotification(lockErrStr);
            return;
        }
        
        // 以什么条件为基准执行分配操作
        if (ids == null) { // 未传单据时，按页面条件分配
            // Page-condition path: the page's param is wrapped in a one-element list for
            // service.doAlloc.
            MfgFeeAllocImportParam importDto = getPageImportDto();
            if (importDto == null) {
                // The lock taken above must be released here, since no background task will run to
                // release it.
                SimpleMutexHelper.releaseXMutex("planauxAlloc", planschemeId + "planauxAlloc");
                return;
            }
            
            List<MfgFeeAllocImportParam> importDtos = new ArrayList<>();
            importDtos.add(importDto);
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("辅助生产分配", "PlanFeeAuxProdAllocListPlugin_6", "macc-cad-formplugin", new Object[0]),
                () -> {
                    // Created before the call so that if the service throws, an empty result is
                    // still serialized and cached.
                    MfgAllocResult allocResult = new MfgAllocResult();
                    try {
                        allocResult = service.doAlloc(importDtos, progressId, true);
                    } catch (Exception e) {
                        // 后台任务异常，还需要把异常信息显示到进度条上
                        ProgressHelper.showError(progressId, e.getMessage());
                    } finally {
                        // The release is in finally so the plan scheme is unlocked whether
                        // allocation succeeds or throws.
                        SimpleMutexHelper.releaseXMutex("planauxAlloc", planschemeId + "planauxAlloc");
                    }
                    // The result is cached under "responseInfo"; the CloseCallBack makes this
                    // class receive action id "allocResult" when the progress dialog closes.
                    String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                    getPageCache().put("responseInfo", responseInfoStr);
                },
                new CloseCallBack(this.getClass().getName(), "allocResult"));
        } else { // 按所选单据执行分配
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("辅助生产分配", "PlanFeeAuxProdAllocListPlugin_6", "macc-cad-formplugin", new Object[0]),
                () -> {
                    MfgAllocResult allocResult = new MfgAllocResult();
                    try {
                        // Selected-bills path: allocates exactly the given ids for the current app
                        // id.
                        allocResult = service.doSelectAlloc(ids, getView().getFormShowParameter().getAppId(), progressId, true);
                    } catch (Exception e) {
                        // 后台任务异常，还需要把异常信息显示到进度条上
                        ProgressHelper.showError(progressId, e.getMessage());
                    } finally {
                        // Released in finally, as on the page-condition path, so an exception
                        // cannot leave the plan scheme locked.
                        SimpleMutexHelper.releaseXMutex("planauxAlloc", planschemeId + "planauxAlloc");
                    }
                    String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                    getPageCache().put("responseInfo", responseInfoStr);
                },
                new CloseCallBack(this.getClass().getName(), "allocResult"));
        }
    }
    
    /**
     * @see kd.bos.form.events.ClosedCallBackListener#closedCallBack(kd.bos.form.events.ClosedCallBackEvent)
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // hideLoading runs for every returning dialog, before the action id is examined.
        this.getView().hideLoading();
        String actionId = e.getActionId();
        MfgFeeAllocImportParam importDto = null;
        List<DynamicObject> selectData = null;
        switch (actionId) {
            // 期间选择框的返回参数
            case "importselect": // 引入采集数据
                // Period-selection dialogs return the chosen period rows; a null or empty return
                // means the user picked nothing, so nothing happens.
                selectData = (List<DynamicObject>)e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }
                
                importDto = getPageImportDto();
                
                if (importDto != null) {
                    // getSelectCurrentPeriods turns the rows into period id to name entries,
                    // merged into a param that has no periods of its own yet.
                    importDto.getCalcPeriodMap().putAll(getSelectCurrentPeriods(selectData));
                    doSearchImport(importDto);
                }
                break;
            
            case "allocselect": // 分配
                selectData = (List<DynamicObject>)e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }
                importDto = getPageImportDto(); // 不包含期间
                
                if (importDto != null) {
                    importDto.getCalcPeriodMap().putAll(getSelectCurrentPeriods(selectData));
                    
                    MfgFeeAuxProdAllocService service = getService();
                    // Same unallocated-status lookup as the no-selection allocation path, but over
                    // the periods picked in the dialog.
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planauxprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()});
                    if (periodIdMap.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("所选期间未找到未分配的单据。", "PlanFeeAuxProdAllocListPlugin_11", "macc-cad-formplugin", new Object[0]));
                        break;
                    }
                    
                    // 不区分期间
                    List<Long> ids = new ArrayList<>(10);
                    for (List<Long> idList : periodIdMap.values()) {
                        ids.addAll(idList);
                    }
                    
                    // All found bills are allocated together in one background task.
                    doAlloc(ids);
                }
                break;
            
            case "confirmselect": // 确认
                selectData = (List<DynamicObject>)e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }
                importDto = getPageImportDto(); // 不包含期间
                
                if (importDto != null) {
                    importDto.getCalcPeriodMap().putAll(getSelectCurrentPeriods(selectData));
                    
                    MfgFeeAuxProdAllocService service = getService();
                    // Only allocated bills in the picked periods are confirmed.
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planauxprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()});
                    if (periodIdMap.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("所选期间未找到已分配的单据。", "PlanFeeAuxProdAllocListPlugin_12", "macc-cad-formplugin", new Object[0]));
                        break;
                    }
                    
                    // 不区分期间
                    List<Long> ids = new ArrayList<>(10);
                    for (List<Long> periodIds : periodIdMap.values()) {
                        ids.addAll(periodIds);
                    }
                    
                    // Confirm runs synchronously, and the list is refreshed whether or not errors
                    // came back.
                    List<String> errorMsgs = service.doSelectConfirm(ids, getView().getFormShowParameter().getAppId(), "cad_planauxprodalloc");
                    showErrorMsg(errorMsgs);
                    
                    if (errorMsgs == null || errorMsgs.isEmpty()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("“确认”成功。", "PlanFeeAuxProdAllocListPlugin_2", "macc-cad-formplugin", new Object[0]));
                    }
                    this.getView().invokeOperation("refresh", OperateOption.create());
                }
                break;
            
            case "unconfirmselect": // 反确认
                selectData = (List<DynamicObject>)e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }
                importDto = getPageImportDto(); // 不包含期间
                
                if (importDto != null) {
                    MfgFeeAuxProdAllocService service = getService();
                    importDto.getCalcPeriodMap().putAll(getSelectCurrentPeriods(selectData));
                    // Looks up confirmed bills, then rebuilds calcPeriodMap from the periods that
                    // have them, as the unconfirm path in beforeDoOperation does.
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planauxprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()});
                    
                    // 更新期间信息，并且求交集
                    importDto.getCalcPeriodMap().clear();
                    for (Long periodId : periodIdMap.keySet()) {
                        importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                    }
                    
                    if (periodIdMap.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("所选期间未找到已确认的单据。", "PlanFeeAuxProdAllocListPlugin_13", "macc-cad-formplugin", new Object[0]));
                        // With no confirmed bills the calcPeriodMap is already empty and nothing
                        // is unconfirmed.
                        return;
                    }
                    
                    // Blocked periods are removed from periodIdMap inside doSearchUnConfirm before
                    // any bill is touched.
                    doSearchUnConfirm(importDto, periodIdMap);
                }
                break;
            
            default:
                break;
        }
    }
    
    // 执行反确认，带期间
    private void doSearchUnConfirm(MfgFeeAllocImportParam importDto, Map<Long, List<Long>> periodIdMap) {
        // Changes both arguments: importDto's period field ends at the last period checked, and
        // periodIdMap loses every blocked period. calcPeriodMap itself is not pruned here.
        MfgFeeAuxProdAllocService service = getService();
        // 找出下游基本生产分配单已确认的期间
        List<Long> errorBacicPeriods = new ArrayList<>(10);
        // A period is blocked when the downstream cad_basicalloc bills for it include any
        // confirmed one.
        for (Long periodId : importDto.getCalcPeriodMap().keySet()) {
            importDto.setPeriod(periodId);
            if (service.isBillHasData(importDto, "cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                errorBacicPeriods.add(periodId);
            }
        }
        
        StringBuilder msgStr = new StringBuilder();
        // 提示不能反确认的计算期间信息
        if (!errorBacicPeriods.isEmpty()) {
            for (Long periodId : errorBacicPeriods) {
                // Names are joined with commas. Example: {101:"P1",102:"P2",103:"P3"} with 101 and
                // 103 blocked gives one tip for "P1,P3", and only 102's bills are unconfirmed.
                if (msgStr.length() > 0) {
                    msgStr.append(",");
                }
                msgStr.append(importDto.getCalcPeriodMap().get(periodId));
                // Removing the period here ensures none of its bill ids reach doSelectUnConfirm.
                periodIdMap.remove(periodId); // 不能执行反确认的期间，在执行反确认操作前要去掉
            }
            
            if (msgStr.length() > 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s反确认失败。下游基本生产分配单已经确认，不允许反确认。", "PlanFeeAuxProdAllocListPlugin_14", "macc-cad-formplugin", new Object[0]), msgStr.toString()));
            }
        }
        
        // When every period is blocked, only the tip is shown; no unconfirm call, log or refresh
        // follows.
        if (periodIdMap.isEmpty()) { // 没有可执行反确认的数据
            return;
        }
        
        // 不区分期间
        List<Long> ids = new ArrayList<>(10);
        for (List<Long> periodIds : periodIdMap.values()) {
            ids.addAll(periodIds);
        }
        // All remaining bills across periods are unconfirmed in one synchronous call.
        List<String> errorMsgs1 = service.doSelectUnConfirm(ids, getView().getFormShowParameter().getAppId(), "cad_planauxprodalloc");
        
        showErrorMsg(errorMsgs1);
        
        // Success is logged as "00" and any error as "01"; the list is refreshed either way.
        if (errorMsgs1 == null || errorMsgs1.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("“反确认”成功。", "PlanFeeAuxProdAllocListPlugin_3", "macc-cad-formplugin", new Object[0]));
            // 添加日志
            insertOperLog("op_unconfirm", "00");
        } else {
            insertOperLog("op_unconfirm", "01");
        }
        
        this.getView().invokeOperation("refresh", OperateOption.create());
    }
    
    /**
     * @see kd.bos.form.CallBackListener#confirmCallBack(kd.bos.form.events.MessageBoxClosedEvent)
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes answer is acted on; any other result ignores both callback ids.
        if (e.getResult() == MessageBoxResult.Yes) {
            if (StringUtils.equals(CONFIRMBACK_DOIMPORT, e.getCallBackId())) {
                // The import param is rebuilt from the cached JSON. Its bills and related bills
                // are deleted here, and doImport then deletes again per period before importing.
                MfgFeeAllocImportParam importDto = JSON.parseObject(getPageCache().get(KEY_IMPORT_JSON), MfgFeeAllocImportParam.class);
                
                MfgFeeAuxProdAllocService service = getService();
                service.deleteAuxProdAndRelaBills(importDto, true);
                
                doImport(importDto);
            } else if (StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
                OperateOption operationOption = OperateOption.create();
                // op_unconfirm is run again through the platform with this variable set, so it
                // passes through beforeDoOperation once more.
                operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
                this.getView().invokeOperation("op_unconfirm", operationOption);
            }
        }
    }
    
    // 执行引入操作搜索
    private void doSearchImport(MfgFeeAllocImportParam importDto) {
        MfgFeeAuxProdAllocService service = getService();
        // 找出已有确认单据、不能引入的期间
        List<Long> errorPeriods = new ArrayList<>(10);
        // Bills of each importable period and their related bills are deleted in doImport once
        // the import lock is held; a period with any confirmed bill is skipped and keeps its bills.
        for (Long periodId : importDto.getCalcPeriodMap().keySet()) {
            importDto.setPeriod(periodId);
            // Each period's check sets the shared param's period field first; a period holding any
            // confirmed bill is excluded from the import.
            if (service.isBillHasData(importDto, "cad_planauxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                errorPeriods.add(periodId); // 期间内已有确认的单据，不能再引入
                continue;
            }
        }
        
        StringBuilder msgStr = new StringBuilder();
        // 提示不能引入的计算期间信息
        if (!errorPeriods.isEmpty()) {
            for (Long periodId : errorPeriods) {
                if (msgStr.length() > 0) {
                    msgStr.append(",");
                }
                // The period is removed from calcPeriodMap itself, so doImport never sees it.
                // Example: {101:"P1",102:"P2"} with P1 confirmed gives a tip for "P1", and only P2
                // is imported.
                String periodName = importDto.getCalcPeriodMap().remove(periodId); // 不能执行引入的期间，在执行引入操作前要去掉
                msgStr.append(periodName);
            }
            
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。", "PlanFeeAuxProdAllocListPlugin_15", "macc-cad-formplugin", new Object[0]), msgStr.toString()));
        }
        
        // If every period was excluded, no lock is taken and no progress task starts.
        if (!importDto.getCalcPeriodMap().isEmpty()) {
            doImport(importDto);
        }
    }
    
    private void doImport(MfgFeeAllocImportParam importDto) {
        // Expects the page cache to hold the plan scheme id as decimal text; Long.valueOf throws
        // otherwise.
        if (importDto == null) {
            return;
        }
        Long planschemeId = Long.valueOf(getPageCache().get("planscheme"));
        // The import mutex for the plan scheme must be taken before the task starts. A non-empty
        // error string is shown and the import is skipped, with no bills deleted.
        String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("planauxImport", planschemeId);
        if (StringUtils.isNotEmpty(lockErrStr)) {
            this.getView().showErrorNotification(lockErrStr);
            return;
        }
        MfgFeeAuxProdAllocService service = getService();
        String progressId = UUID.randomUUID().toString();
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "PlanFeeAuxProdAllocListPlugin_10", "macc-cad-formplugin", new Object[0]),
            () -> {
                List<ExecuteResult> results = new ArrayList<>(10);
                try {
                    // 1-based counter passed with each period so the service can number its
                    // progress steps in map order.
                    int index = 1;
                    for (Long periodId : importDto.getCalcPeriodMap().keySet()) {
                        importDto.setPeriod(periodId);
                        String periodName = importDto.getCalcPeriodMap().get(periodId);
                        // 可引入的期间，先删除期间内的单据及关联单据
                        service.deleteAuxProdAndRelaBills(importDto, true);
                        ExecuteResult result = service.feeAllocAuxProdImport(importDto, progressId, periodName, index++);
                        result.setPeriodName(periodName);
                        // An exception ends the loop; results for periods already done are kept,
                        // and later periods get no entry.
                        results.add(result);
                    }
                } catch (Exception e) {
                    // 后台任务异常，还需要把异常信息显示到进度条上
                    ProgressHelper.showError(progressId, e.getMessage());
                } finally {
                    // Released in finally so a failed import cannot leave the plan scheme locked.
                    SimpleMutexHelper.releaseXMutex("planauxImport", planschemeId + "planauxImport");
                }
                
                // The results list, possibly partial or empty, is cached under
                // "importresponseInfo"; the close callback carries action id "importResult".
                String responseInfoStr = SerializationUtils.toJsonString(results);
                getPageCache().put("importresponseInfo", responseInfoStr);
            },
            new CloseCallBack(this.getClass().getName(), "importResult"));
    }
    
    private MfgFeeAuxProdAllocService getService() {
        // A new service instance is created on every call; no instance is kept in a field.
        return new MfgFeeAuxProdAllocService();
    }
    
    @Override
    protected List<ComboItem> getORGComboItemList() {
        // Org combo items come from OrgHelper for this entity and the app id the form was opened
        // with.
        return OrgHelper.getOrgComboItems("cad_planauxprodalloc", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
    }
}
