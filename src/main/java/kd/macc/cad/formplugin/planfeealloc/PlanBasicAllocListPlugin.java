/*
 * Drives the list page for basic production allocation bills of a plan scheme: importing source
 * data, allocating, confirming and unconfirming. Each action starts either in beforeDoOperation or
 * in closedCallBack after a period picker returns. It is narrowed to a set of period ids and
 * handed to doImport, doAlloc, doConfirm or doUnconfirm. Those run the service call as a
 * background progress task and write the JSON result into the page cache before the named close
 * callback fires. Import, alloc and confirm each hold a per-scheme mutex for the task's duration.
 * The page cache also supplies the plan scheme, cost account and org values read here.
 */
package kd.macc.cad.formplugin.planfeealloc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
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
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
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
import kd.macc.cad.common.utils.ListViewUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Extends the shared plan fee allocation list plugin; every entity query made here targets
 * cad_planbasicalloc.
 */
public class PlanBasicAllocListPlugin extends PlanFeeAllocBaseListPlugin {

    /**
     * Callback id checked in confirmCallBack to rerun an import from parameters cached as JSON
     * under "importParams".
     */
    private static final String CONFIRM_BACK = "doImport";
    /**
     * Callback id checked in confirmCallBack to rerun op_unconfirm; the same string is also set as
     * an option variable on that rerun.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "do_unconfirm";


    @Override
    public void setFilter(SetFilterEvent e) {

        // Called first so the filters the base class adds are kept and the ones below are appended
        // to them.
        super.setFilter(e);


        //排序
        e.setOrderBy("period desc,billno asc");

        //appnum过滤
        if (AppIdHelper.isMacc(getView())) {
            // Only under AppIdHelper.isMacc is the list limited to bills whose appnum equals the
            // app id the page was opened with.
            e.getQFilters().add(new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()));
        }

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
        super.beforeCreateListColumns(beforeCreateListColumnsArgs);

        // sca应用下隐藏产品族列
        String appId = getView().getFormShowParameter().getAppId();
        if ("sca".equals(appId)) {
            // Hides the product group number and name columns only when the page runs under the
            // "sca" app.
            ListViewUtils.hiddenListColumn(beforeCreateListColumnsArgs, Sets.newHashSet("productgroup.number","productgroup.name"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operation key read from the source decides which branch runs.
        FormOperate operate = (FormOperate) args.getSource();
        // 当前业务对象中需要选择的期间
        List<Long> periodIds = null;
        // 选择条件所选择的期间
        Long periodSelId = null;
        // 当前页签的条件
        MfgFeeAllocImportParam importDto = null;
        List<Long> ids = null;
        // Inside this switch a bare break nested in an if leaves the whole switch, so the
        // operation stays cancelled and nothing else runs for that case.
        switch (operate.getOperateKey()) {
            case "importcollc":
                //引入数据要把方案下所有成本年份的辅助生产分配单确认，才能引入相应的数据
                // 1、要根据当前页所填写的条件获取方案对应的期间
                importDto = getPageImportDto();
                // Without import parameters built from the page conditions the import is cancelled
                // with no further work.
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }
                // 获取当前方案起始期间
                periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                // If the scheme has no start periods, the import is not cancelled here and the
                // platform runs the operation as usual.
                if(!periodIds.isEmpty()){
                    args.setCancel(true);
                    // 1.1 界面筛选条件有期间则取其与方案起始期间的交集，没有则取方案全部起始期间；交集为空则不处理。
                    List<Long> periodSelIds = getPeriodSelIds();
                    if(CadEmptyUtils.isEmpty(periodSelIds)){
                        for (Long periodId : periodIds) {
                            importDto.getCalcPeriodMap().put(periodId,getPeriodName(periodId));
                        }
                    }else {
                        for (Long periodId : periodSelIds) {
                            if(periodIds.contains(periodId)){
                                importDto.getCalcPeriodMap().put(periodId,getPeriodName(periodId));
                            }
                        }
                        // An empty intersection, such as a selection of only [D], ends the case
                        // silently with the operation already cancelled.
                        if(importDto.getCalcPeriodMap().isEmpty()){
                            break;
                        }
                    }
                    // The period checks and the import itself happen in importCheck, not in the
                    // platform operation.
                    importCheck(importDto);
                }
                break;
            case "allocation":
                // With bills selected the operation is not cancelled here; afterDoOperation
                // allocates those ids once the operation succeeds.
                ids = getSelectIds();
                if (ids.isEmpty()) {
                    // With no selection the platform operation is cancelled and allocation covers
                    // all unallocated bills in the chosen periods instead.
                    args.setCancel(true);
                    importDto = getPageImportDto();
                    if (importDto == null) {
                        return;
                    }
                    // 获取当前方案起始期间
                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                    if(!periodIds.isEmpty()){
                        // 1 界面筛选条件有期间则取其与方案起始期间的交集，没有则取方案全部起始期间；交集为空则不处理。
                        List<Long> periodSelIds = getPeriodSelIds();
                        if(CadEmptyUtils.isEmpty(periodSelIds)){
                            for (Long periodId : periodIds) {
                                importDto.getCalcPeriodMap().put(periodId,getPeriodName(periodId));
                            }
                        }else {
                            for (Long periodId : periodSelIds) {
                                if(periodIds.contains(periodId)){
                                    importDto.getCalcPeriodMap().put(periodId,getPeriodName(periodId));
                                }
                            }
                            if(importDto.getCalcPeriodMap().isEmpty()){
                                break;
                            }
                        }
                        // 2 根据当前的期间 界面的过滤条件 来寻找需要分配的单据
                        // 2.1 查询当前期间所有未分配的单据
                        MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                        // Returns bill ids grouped by period, limited to the unallocated status
                        // and to the periods now in calcPeriodMap.
                        Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planbasicalloc", new String[]{ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()});
                        if (periodIdMap.isEmpty()) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("所选期间未找到未分配的单据。",
                                            "PlanBasicAllocListPlugin_11", "macc-cad-formplugin", new Object[0]));
                            break;
                        }
                        // doAlloc takes a flat id list, so the per-period lists are merged; e.g.
                        // {p1:[1,2], p2:[3]} becomes [1,2,3].
                        List<Long> allocIds = new ArrayList<>(10);
                        for (List<Long> idList : periodIdMap.values()) {
                            allocIds.addAll(idList);
                        }
                        doAlloc(allocIds, getView().getFormShowParameter().getAppId());
                    }
                }
                break;
            case "op_confirm":
                ids = getSelectIds();
                // Confirm is always cancelled as a platform operation; this plugin performs it
                // through doConfirm in both branches.
                args.setCancel(true);
                // 未选择单据
                if (ids.isEmpty()) {
                    importDto = getPageImportDto();
                    if (importDto == null) {
                        return;
                    }
                    // 获取当前方案起始期间
                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                    if(!periodIds.isEmpty()){
                        // 1 界面筛选条件有期间则取其与方案起始期间的交集，没有则取方案全部起始期间；交集为空则不处理。
                        List<Long> periodSelIds = getPeriodSelIds();
                        if(CadEmptyUtils.isEmpty(periodSelIds)){
                            for (Long periodId : periodIds) {
                                importDto.getCalcPeriodMap().put(periodId,getPeriodName(periodId));
                            }
                        }else {
                            for (Long periodId : periodSelIds) {
                                if(periodIds.contains(periodId)){
                                    importDto.getCalcPeriodMap().put(periodId,getPeriodName(periodId));
                                }
                            }
                            if(importDto.getCalcPeriodMap().isEmpty()){
                                break;
                            }
                        }
                        // 2 根据当前的期间 界面的过滤条件 来寻找需要确认的单据
                        // 2.1 查询当前期间所有已分配的单据
                        MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                        // Only bills already in the allocated status qualify for confirmation; the
                        // period-keyed map goes to doConfirm unchanged.
                        Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planbasicalloc", new String[]{ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()});
                        if (periodIdMap.isEmpty()) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("所选期间未找到已分配的单据。",
                                            "PlanBasicAllocListPlugin_12", "macc-cad-formplugin", new Object[0]));
                            break;
                        }
                        doConfirm(periodIdMap);
                    }
                    break;
                }
                // 已选择单据
                else{
                    MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                    importDto = getPageImportDto();
                    if (importDto == null) {
                        args.setCancel(true);
                        return;
                    }
                    // Looks up the selected bills to get each one's period.
                    DataSet resultDs = service.getBasicProdBillByDs(ids, "cad_planbasicalloc");
                    Map<Long, List<Long>> periodBillIdsMap = new LinkedHashMap<>();
                    for (Row dyn : resultDs) {
                        // Groups bill ids by period in the dataset's row order; rows
                        // (p1,10),(p2,11),(p1,12) give {p1:[10,12], p2:[11]}.
                        periodBillIdsMap.computeIfAbsent(dyn.getLong("period"), t -> new ArrayList<Long>(10)).add(dyn.getLong("id"));
                    }
                    // Closed once all rows are read.
                    resultDs.close();
                    for (Long periodId : periodBillIdsMap.keySet()) {
                        importDto.getCalcPeriodMap().put(periodId,getPeriodName(periodId));
                    }
                    doConfirm(periodBillIdsMap);
                    break;
                }
            case "op_unconfirm":
                // Unconfirm is always cancelled as a platform operation; unlike confirm, the page
                // import parameters are required even when bills are selected.
                args.setCancel(true);
                MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
                importDto = getPageImportDto();
                if (importDto == null) {
                    return;
                }
                ids = getSelectIds();
                // 已选择单据
                if(!ids.isEmpty()){
                    // Selected bills are grouped by period the same way as for confirm and
                    // unconfirmed without checking their status here.
                    DataSet resultDs = service.getBasicProdBillByDs(ids, "cad_planbasicalloc");
                    Map<Long, List<Long>> periodBillIdsMap = new LinkedHashMap<>();
                    for (Row dyn : resultDs) {
                        periodBillIdsMap.computeIfAbsent(dyn.getLong("period"), t -> new ArrayList<Long>(10)).add(dyn.getLong("id"));
                    }
                    resultDs.close();
                    doUnconfirm(periodBillIdsMap);
                    break;
                }
                // 获取当前方案起始期间
                periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                if(!periodIds.isEmpty()){
                    // 1 界面筛选条件有期间则取其与方案起始期间的交集，没有则取方案全部起始期间；交集为空则不处理。
                    List<Long> periodSelIds = getPeriodSelIds();
                    if(CadEmptyUtils.isEmpty(periodSelIds)){
                        for (Long periodId : periodIds) {
                            importDto.getCalcPeriodMap().put(periodId,getPeriodName(periodId));
                        }
                    }else {
                        for (Long periodId : periodSelIds) {
                            if(periodIds.contains(periodId)){
                                importDto.getCalcPeriodMap().put(periodId,getPeriodName(periodId));
                            }
                        }
                        if(importDto.getCalcPeriodMap().isEmpty()){
                            break;
                        }
                    }
                    // 2 查询当前期间所有已确认的单据
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planbasicalloc", new String[]{ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()});
                    if (periodIdMap.isEmpty()) {
                        getView().showTipNotification(
                                ResManager.loadKDString("所选期间未找到已确认的单据。",
                                        "PlanBasicAllocListPlugin_13", "macc-cad-formplugin", new Object[0]));
                        break;
                    }
                    doUnconfirm(periodIdMap);
                }
                break;
            default:
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Runs after the platform operation completes.
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "op_confirm":
                // Reloads the list so status changes show.
                getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "op_unconfirm":
                getView().invokeOperation("refresh", OperateOption.create());
                break;
            case "allocation":
                // Allocation of the selected bills happens only after a successful operation; an
                // empty selection was cancelled earlier and handled there.
                if (e.getOperationResult().isSuccess())
                {
                    List<Long> ids = getSelectIds();
                    if (!ids.isEmpty())
                    {
                        doAlloc(ids, getView().getFormShowParameter().getAppId());
                    }
                }
                break;
            case "allocreport":
                // The org is cached as a JSON list of id strings; a missing value stops the report
                // with an error.
                String org = this.getPageCache().get(ORG_FIELD);
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "PlanBasicAllocListPlugin_2", "macc-cad-formplugin", new Object[0]));
                    return;
                }

                List<String> list = (List<String>) SerializationUtils.fromJsonString(org, List.class);
                // Only the first org in the cached list is passed to the report.
                String OrgId = (String) list.get(0);
                String accountId = this.getPageCache().get("costaccount");
                String planschemeId = this.getPageCache().get("planscheme");
                // The report page is opened with the fixed first argument as it stands, plus the
                // org, cost account and plan scheme from the page cache.
                this.openAllocReportPage("7",OrgId,accountId,planschemeId);
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        MfgFeeAllocImportParam importDto = null;
        List<DynamicObject> selectData = null;
        // Each action id is the close callback of a period selection form whose return data is a
        // list of selected rows.
        switch (actionId) {
            case "importselect":
                // 根据选择的期间进行引入。
                selectData = (List<DynamicObject>) e.getReturnData();
                // A cancelled or empty selection does nothing.
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }
                importDto = getPageImportDto();
                if(importDto != null){
                    // The selected rows are turned into period id to name entries and merged into
                    // calcPeriodMap before the checks and import.
                    importDto.getCalcPeriodMap().putAll(getSelectCurrentPeriods(selectData));
                    importCheck(importDto);
                }
                break;
            case "allocselect":
                selectData = (List<DynamicObject>) e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }
                importDto = getPageImportDto();
                if (importDto != null)
                {
                    importDto.getCalcPeriodMap().putAll(getSelectCurrentPeriods(selectData));
                    MfgFeeBasicAllocService service = getService();
                    // Collects unallocated bills only within the periods just picked.
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planbasicalloc", new String[] { ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue() });
                    if (periodIdMap.isEmpty())
                    {
                        getView().showTipNotification(
                                ResManager.loadKDString("所选期间未找到未分配的单据。",
                                        "PlanBasicAllocListPlugin_11", "macc-cad-formplugin", new Object[0]));
                        break;
                    }
                    // Merged into one flat list because doAlloc works on bill ids, not periods.
                    List<Long> ids = new ArrayList(10);
                    for (List<Long> idList : periodIdMap.values()) {
                        ids.addAll(idList);
                    }
                    doAlloc(ids, getView().getFormShowParameter().getAppId());
                }
                break;
            case "confirmselect":
                selectData = (List<DynamicObject>) e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }
                importDto = getPageImportDto();
                if (importDto != null)
                {
                    importDto.getCalcPeriodMap().putAll(getSelectCurrentPeriods(selectData));
                    MfgFeeBasicAllocService service = getService();
                    // Only allocated bills in the picked periods are passed on to be confirmed.
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planbasicalloc", new String[] { ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue() });
                    if (periodIdMap.isEmpty())
                    {
                        getView().showTipNotification(
                                ResManager.loadKDString("所选期间未找到已分配的单据。",
                                        "PlanBasicAllocListPlugin_12", "macc-cad-formplugin", new Object[0]));
                        // Here return and break have the same effect, since nothing follows the
                        // switch.
                        return;
                    }
                    doConfirm(periodIdMap);
                }
                break;
            case "unconfirmselect":
                selectData = (List<DynamicObject>) e.getReturnData();
                if (selectData == null || selectData.isEmpty())
                {
                    return;
                }
                importDto = getPageImportDto();
                if(importDto != null ){
                    MfgFeeBasicAllocService service = getService();
                    importDto.getCalcPeriodMap().putAll(getSelectCurrentPeriods(selectData));
                    Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_planbasicalloc", new String[]{ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()});
                    // 只保留存在已确认单据的期间
                    importDto.getCalcPeriodMap().clear();
                    for (Long periodId : periodIdMap.keySet()) {
                        importDto.getCalcPeriodMap().put(periodId,getPeriodName(periodId));
                    }
                    // The check comes after the rebuild, so an empty result also leaves
                    // calcPeriodMap empty.
                    if (periodIdMap.isEmpty()) {
                        getView().showTipNotification(
                                ResManager.loadKDString("所选期间未找到已确认的单据。",
                                        "PlanBasicAllocListPlugin_13", "macc-cad-formplugin", new Object[0]));
                        return;
                    }
                    doUnconfirm(periodIdMap);
                }
                break;
        }
    }

    /**
     * Runs the unconfirm as a progress task with no mutex, unlike confirm, alloc and import; the
     * result JSON goes to "responseInfo" before the "unconfirmResult" callback.
     */
    private void doUnconfirm(Map<Long, List<Long>> periodIdMap) {
        try {
            MfgFeeBasicAllocService service = getService();
            // A fresh random id links the progress display to the service call that reports into
            // it.
            String progressId = UUID.randomUUID().toString();

            ProgressHelper.excute(getView(), progressId, ResManager.loadKDString("基本生产分配单反确认",
                            "PlanBasicAllocListPlugin_14", "macc-cad-formplugin", new Object[0]), () -> {
                        // Starts as an empty result so something is serialized to the cache even
                        // when the service throws.
                        MfgAllocResult allocResult = new MfgAllocResult();
                        try {
                            allocResult = service.doUnConfirmByPlanPeriod(periodIdMap, getView().getFormShowParameter().getAppId(), progressId, true);
                        } catch (Exception e) {
                            // Service errors are shown in the progress display and do not reach
                            // the catch below.
                            ProgressHelper.showError(progressId, e.getMessage());
                        }
                        String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                        this.getPageCache().put("responseInfo", responseInfoStr);
                    },
                    new CloseCallBack(this.getClass().getName(), "unconfirmResult"));

        } catch (Exception ex) {
            // Only errors raised while starting the task, or while reading cache values before it,
            // reach this notification.
            getView().showErrorNotification(ex.getMessage());
        }

    }

    private void doConfirm(Map<Long, List<Long>> periodIdMap) {
        try {
            // Long.valueOf throws when the cached scheme is missing or not numeric; the catch
            // below turns that into an error notification.
            Long planschemeId = Long.valueOf(getPageCache().get("planscheme"));
            // The mutex is keyed by the "planbasicConfirm" action and the scheme id; any non-empty
            // message stops the confirm before a task starts.
            String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("planbasicConfirm", planschemeId);
            if (StringUtils.isNotEmpty(lockErrStr)) {
                getView().showErrorNotification(lockErrStr);
                return;
            }
            MfgFeeBasicAllocService service = getService();
            String progressId = UUID.randomUUID().toString();
            ProgressHelper.excute(getView(), progressId, ResManager.loadKDString("基本生产分配单确认",
                            "PlanBasicAllocListPlugin_15", "macc-cad-formplugin", new Object[0]), () -> {
                        MfgAllocResult allocResult = new MfgAllocResult();
                        try {
                            allocResult = service.doConfirmByPlanPeriod(periodIdMap, getView().getFormShowParameter().getAppId(), progressId, true);
                        } catch (Exception e) {
                            ProgressHelper.showError(progressId, e.getMessage());
                        }finally {
                            // Released in the task's finally block, so the lock is freed whether
                            // the service returns or throws; for scheme 123 the key is
                            // "123planbasicConfirm".
                            SimpleMutexHelper.releaseXMutex("planbasicConfirm",planschemeId+"planbasicConfirm");
                        }
                        String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                        this.getPageCache().put("responseInfo", responseInfoStr);
                    },
                    new CloseCallBack(this.getClass().getName(), "confirmResult"));

        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Allocates the given bill ids under the "planbasicAlloc" scheme lock; the result JSON goes to
     * "responseInfo" before the "allocResult" callback.
     */
    private void doAlloc(List<Long> ids, String appId) {
        try {
            //加入方案非空校验 如果方案为空 那么return
            String planscheme = this.getPageCache().get("planscheme");
            // Checked before Long.valueOf so an empty scheme shows a message instead of a parse
            // error.
            if (CadEmptyUtils.isEmpty(planscheme)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择计划方案。",
                        "PlanBasicAllocListPlugin_18", "macc-cad-formplugin", new Object[0]));
                return;
            }

            Long planschemeId = Long.valueOf(getPageCache().get("planscheme"));
            String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("planbasicAlloc", planschemeId);
            if (StringUtils.isNotEmpty(lockErrStr)) {
                getView().showErrorNotification(lockErrStr);
                return;
            }
            MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
            String progressId = UUID.randomUUID().toString();

            ProgressHelper.excute(getView(), progressId,
                    ResManager.loadKDString("基本生产分配",
                            "PlanBasicAllocListPlugin_3", "macc-cad-formplugin", new Object[0]), () -> {
                        MfgAllocResult allocResult = new MfgAllocResult();
                        try {
                            // The scheme id is parsed from the cached string again and passed to
                            // the service together with the app id.
                            allocResult = service.doAllocByPlanPeriod(ids, appId, progressId, true, Long.parseLong(planscheme));
                        } catch (Exception e) {
                            ProgressHelper.showError(progressId, e.getMessage());
                        }finally {
                            // Released in finally on both success and failure; for scheme 123 the
                            // key is "123planbasicAlloc".
                            SimpleMutexHelper.releaseXMutex("planbasicAlloc",planschemeId+"planbasicAlloc");
                        }
                        String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                        this.getPageCache().put("responseInfo", responseInfoStr);
                    },
                    new CloseCallBack(this.getClass().getName(), "allocResult"));

        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
        }
        // The refresh runs right after the task is started, and also after a start error, but is
        // skipped by either early return above.
        getView().invokeOperation("refresh", OperateOption.create());
    }

    /**
     * Drops periods that fail either check and reports them by name, and imports when any period
     * remains.
     */
    private void importCheck(MfgFeeAllocImportParam importParam) {
        // 判断辅助生产单据是否全部确认
        // 判断当前单据是否存在已确认的
        MfgFeeBasicAllocService allocService = new MfgFeeBasicAllocService();
        // 要移除的数据的期间，因为再 map 遍历中不能修改map
        List<Long> errorAuxPeriods = new ArrayList<>(10);
        // A period goes into at most one of these lists, since a period in the first list skips
        // the second check.
        List<Long> errorBasicPeriods = new ArrayList<>(10);
        for (Long periodId : importParam.getCalcPeriodMap().keySet()) {
            // The shared parameter's period is overwritten on each pass, so the checks run one
            // period at a time and it is left at the last period checked.
            importParam.setPeriod(periodId);
            // A true result puts the period in errorAuxPeriods, which is reported with the message
            // about auxiliary production bills not all being confirmed.
            if(allocService.getAuxProdBillIsAllConfirm(importParam)){
                errorAuxPeriods.add(periodId);
                continue;
            }
            // Any existing basic allocation bill in the confirmed status for this period blocks
            // its import.
            if (allocService.isBillHasData(importParam, "cad_planbasicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                errorBasicPeriods.add(periodId);
            }
        }
        // 存在校验错误则弹出相关提示并屏蔽相关期间的数据。
        StringBuilder msgStr = new StringBuilder();
        if(!errorAuxPeriods.isEmpty() || !errorBasicPeriods.isEmpty()){
            for (Long periodId : errorAuxPeriods) {
                if (msgStr.length() > 0){
                    msgStr.append(",");
                }
                // Period names are read from calcPeriodMap, so the messages must be built before
                // the removals below.
                msgStr.append(importParam.getCalcPeriodMap().get(periodId));
            }
            if (msgStr.length() > 0) {
                getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("%s对应的辅助生产分配单未全部确认，请进行处理",
                                        "PlanBasicAllocListPlugin_16", "macc-cad-formplugin", new Object[0]),msgStr.toString()));
                // The buffer is emptied so it can be reused for the second message.
                msgStr.delete(0, msgStr.length());
            }
            for (Long periodId : errorBasicPeriods) {
                if(msgStr.length() > 0){
                    msgStr.append(",");
                }
                msgStr.append(importParam.getCalcPeriodMap().get(periodId));
            }
            if (msgStr.length() > 0) {
                getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("%s引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。",
                                        "PlanBasicAllocListPlugin_17", "macc-cad-formplugin", new Object[0]),msgStr.toString()));
            }
            // 移除可能存在异常的期间
            for (Long periodId : errorAuxPeriods) {
                // Removal happens after the key loop above finishes, so the map is never changed
                // while it is being iterated.
                importParam.getCalcPeriodMap().remove(periodId);
            }
            for (Long periodId : errorBasicPeriods) {
                importParam.getCalcPeriodMap().remove(periodId);
            }
        }
        // 都正常则启动引入任务。
        // 开始引入
        // If every period failed the checks, nothing is imported.
        if(!importParam.getCalcPeriodMap().isEmpty()){
            doImport(importParam);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        // Only a Yes answer acts; any other result ignores both callback ids.
        if (e.getResult() == MessageBoxResult.Yes) {
            if (StringUtils.equals(CONFIRM_BACK, e.getCallBackId())) {
                // Rebuilds the import parameters from the JSON stored under "importParams".
                MfgFeeAllocImportParam importParam = JSON.parseObject(this.getPageCache().get("importParams"), MfgFeeAllocImportParam.class);
                doImport(importParam);
            }else if (StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) {
                OperateOption operationOption = OperateOption.create();
                // Re-invokes op_unconfirm with this option variable set to "true"; the operation
                // again passes through beforeDoOperation.
                operationOption.setVariableValue(CONFIRMBACK_DOUNCONFIRM, "true");
                getView().invokeOperation("op_unconfirm",operationOption);
            }

        }
    }

    /**
     * Imports each period in map order under a per-plan-scheme lock, after deleting its existing
     * bills. The list of results is cached under "importresponseInfo".
     */
    private void doImport(MfgFeeAllocImportParam importParam) {
        // 1 执行引入操作
        String progressId = UUID.randomUUID().toString();
        MfgFeeBasicAllocService service = new MfgFeeBasicAllocService();
        // The scheme id comes from the page cache and a missing or non-numeric value throws here;
        // this method has no catch around it.
        Long planschemeId = Long.valueOf(getPageCache().get("planscheme"));
        // The lock is taken before the task starts, and a non-empty message stops the import
        // before any bill is deleted.
        String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("planbasicImport", planschemeId);
        if (StringUtils.isNotEmpty(lockErrStr)) {
            getView().showErrorNotification(lockErrStr);
            return;
        }
        ProgressHelper.excute(getView(), progressId, ResManager.loadKDString("引入数据",
                        "PlanBasicAllocListPlugin_10", "macc-cad-formplugin", new Object[0]), () -> {
                    List<ExecuteResult> results = new ArrayList<>(10);
                    try {
                        int index = 1;
                        // The index passed to the service counts from 1 in map order, so three
                        // periods get 1, 2 and 3.
                        for (Long periodId : importParam.getCalcPeriodMap().keySet()) {
                            String periodName = (String) importParam.getCalcPeriodMap().get(periodId);
                            importParam.setPeriod(periodId);
                            // 删除已有的关联本引入类型的单据
                            service.delRelateBills(importParam, false);
                            ExecuteResult result = service.doImport(importParam, progressId, periodName, index++);
                            results.add(result);
                        }
                    } catch (Exception e) {
                        ProgressHelper.showError(progressId, e.getMessage());
                    }finally {
                        // Released in finally whether the loop finishes or throws; for scheme 123
                        // the key is "123planbasicImport".
                        SimpleMutexHelper.releaseXMutex("planbasicImport",planschemeId+"planbasicImport");
                    }
                    String responseInfoStr = SerializationUtils.toJsonString(results);
                    this.getPageCache().put("importresponseInfo", responseInfoStr);
                },
                new CloseCallBack(this.getClass().getName(), "importResult"));
    }

    private MfgFeeBasicAllocService getService() {
        // Each call builds a new service instance, so no state is shared between calls.
        return new MfgFeeBasicAllocService();
    }

    @Override
    protected List<ComboItem> getORGComboItemList() {
        // Org choices come from the helper for this entity, using the fixed id string as it stands
        // and the page's app id.
        return OrgHelper.getOrgComboItems("cad_planbasicalloc", "47150e89000000ac", getView().getFormShowParameter().getAppId());
    }
}
