/*
 * List plugin for planned non-production fee allocation bills that turns the import, allocate,
 * confirm and unconfirm list operations into batch jobs keyed by plan period. beforeDoOperation
 * and closedCallBack fill a period map inside the page's MfgFeeAllocImportParam from one of three
 * sources: the plan scheme's start periods narrowed by the user's period selection, the periods of
 * the selected rows, or the periods chosen in a selection page. They then look up bills in the
 * needed allocation status. Import and unconfirm first pass through a check step that drops
 * periods blocked by confirmed bills and reports them. Allocate, confirm and import each hold a
 * mutex per plan scheme, run in a progress dialog with a fresh progress id, and leave their
 * serialized result in the page cache for a close callback.
 */
package kd.macc.cad.formplugin.planfeealloc;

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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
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
 * @desc ：非生产分配
 */
public class PlanFeeNonProdAllocListPlugin extends PlanFeeAllocBaseListPlugin {

    /**
     * Sorts the newest period first and, within a period, by bill number. When AppIdHelper reports
     * the view as the macc app, it also limits rows to bills whose appnum equals the app id the
     * form was opened with.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("period desc,billno asc");

        if (AppIdHelper.isMacc(this.getView())) {
            e.getQFilters().add(new QFilter("appnum", "=", getView().getFormShowParameter().getAppId()));
        }
    }

    /**
     * Intercepts the four batch operations. Where the code calls setCancel(true), the standard
     * operation is stopped and the work is done here instead. importcollc and allocation run as
     * normal operations when the plan scheme has no start periods, and allocation does too when
     * rows are selected, leaving afterDoOperation to allocate the selected ids. op_confirm and
     * op_unconfirm are cancelled on every path.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        List<Long> periodIds;
        Long planschemeId;
        MfgFeeAllocImportParam importDto;
        List<Long> ids;

        // The operation key picks the branch; any other key falls to default and is left
        // untouched.
        switch (operate.getOperateKey()) {
            case "importcollc":
                importDto = this.getPageImportDto();
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }

                // 判断引入或分配的计划期间
                planschemeId = Long.valueOf(this.getPageCache().get("planscheme"));
                // Only the scheme's start periods can be imported. An empty list skips the custom
                // import and lets the operation run unchanged.
                periodIds = PlanFeeAllocHelper.getPlanStartPeriods(planschemeId);
                if (!periodIds.isEmpty()) {
                    args.setCancel(true);

                    // With no selected periods, every start period is used; otherwise only
                    // selected periods that are also start periods. For example, start periods
                    // 101, 102, 103 with selection 102, 104 give a map holding just 102 and its
                    // name.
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
                        // When none of the selected periods is a start period, the operation stays
                        // cancelled and nothing is imported, with no message.
                        if (importDto.getCalcPeriodMap().isEmpty()) {
                            break;
                        }
                    }

                    this.doSearchImport(importDto);
                }
                break;

            case "allocation":
                // With rows selected, nothing is cancelled here; afterDoOperation then allocates
                // those ids once the operation succeeds.
                ids = this.getSelectIds();
                if (ids.isEmpty()) {
                    args.setCancel(true);
                    importDto = this.getPageImportDto();
                    if (importDto == null) {
                        args.setCancel(true);
                        return;
                    }

                    // 判断引入或分配的计划期间
                    planschemeId = Long.valueOf(this.getPageCache().get("planscheme"));
                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(planschemeId);
                    if (!periodIds.isEmpty()) {
                        args.setCancel(true);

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
                                return;
                            }
                        }

                        MfgFeeNonProdAllocService service = this.getService();
                        // Collects, for each period in the calc map, the ids of
                        // cad_plannonprodalloc bills still unallocated. The per-period lists are
                        // then merged into one id list for doAlloc.
                        Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_plannonprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()});
                        if (periodIdMap.isEmpty()) {
                            this.getView().showTipNotification(ResManager.loadKDString("所选期间未找到未分配的单据。", "PlanFeeNonProdAllocListPlugin_12", "macc-cad-formplugin"));
                            break;
                        }
                        List<Long> allocIds = new ArrayList<>(10);
                        for (List<Long> idList : periodIdMap.values()) {
                            allocIds.addAll(idList);
                        }
                        // doAlloc checks the plan scheme and takes the lock before the progress
                        // job starts.
                        this.doAlloc(allocIds);
                    }
                }
                break;

            case "op_confirm":
                // 确认分配单
                ids = this.getSelectIds();
                // Confirmation always goes through doConfirm, so the standard operation is
                // cancelled up front on every path.
                args.setCancel(true);
                if (ids.isEmpty()) {
                    importDto = this.getPageImportDto();
                    if (importDto == null) {
                        // A missing import parameter ends the handler silently, with the operation
                        // already cancelled.
                        return;
                    }

                    planschemeId = Long.valueOf(this.getPageCache().get("planscheme"));
                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(planschemeId);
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

                        MfgFeeNonProdAllocService service = this.getService();
                        // Only bills already in allocated status are confirmed. The map keeps ids
                        // grouped by period, and doConfirm passes it on unchanged.
                        Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_plannonprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()});
                        if (periodIdMap.isEmpty()) {
                            this.getView().showTipNotification(ResManager.loadKDString("所选期间未找到已分配的单据。", "PlanFeeNonProdAllocListPlugin_13", "macc-cad-formplugin"));
                            break;
                        }
                        this.doConfirm(periodIdMap);
                    }
                } else {
                    MfgFeeNonProdAllocService service = this.getService();

                    importDto = this.getPageImportDto();
                    if (importDto == null) {
                        return;
                    }

                    // Reads each selected bill's period and id and groups the ids by period.
                    // LinkedHashMap keeps the periods in row order; for example, rows (101,1),
                    // (102,2), (101,3) give {101:[1,3], 102:[2]}. The DataSet is closed once it
                    // has been read.
                    DataSet resultDs = service.getNonProdBillByDs(ids, "cad_plannonprodalloc");
                    Map<Long, List<Long>> periodBillIdsMap = new LinkedHashMap<>();
                    for (Row dyn : resultDs) {
                        periodBillIdsMap.computeIfAbsent(dyn.getLong("period"), t -> new ArrayList<>(10)).add(dyn.getLong("id"));
                    }
                    resultDs.close();

                    // 按所选单据的期间构建importDto参数
                    for (Long periodId : periodBillIdsMap.keySet()) {
                        importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                    }

                    // Selected bills are confirmed as chosen, without the allocated-status lookup
                    // used when nothing is selected.
                    this.doConfirm(periodBillIdsMap);
                }
                break;

            case "op_unconfirm":
                // The service and import parameter are fetched before the selection check because
                // both branches use them.
                MfgFeeNonProdAllocService service = this.getService();
                importDto = this.getPageImportDto();
                if (importDto == null) {
                    args.setCancel(true);
                    return;
                }

                ids = this.getSelectIds();
                if (!ids.isEmpty()) {
                    DataSet resultDs = service.getNonProdBillByDs(ids, "cad_plannonprodalloc");
                    Map<Long, List<Long>> periodBillIdsMap = new LinkedHashMap<>();
                    for (Row dyn : resultDs) {
                        periodBillIdsMap.computeIfAbsent(dyn.getLong("period"), t -> new ArrayList<>(10)).add(dyn.getLong("id"));
                    }
                    resultDs.close();

                    // 按所选单据的期间构建importDto参数
                    for (Long periodId : periodBillIdsMap.keySet()) {
                        importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                    }

                    // The calc period map now holds exactly the periods of the selected bills, and
                    // doSearchUnConfirm checks those periods for confirmed downstream bills.
                    this.doSearchUnConfirm(importDto, periodBillIdsMap);
                } else {
                    // This branch takes the plan scheme from the import parameter rather than from
                    // the page cache.
                    periodIds = PlanFeeAllocHelper.getPlanStartPeriods(importDto.getPlanscheme());
                    if (!periodIds.isEmpty()) {
                        args.setCancel(true);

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

                        Map<Long, List<Long>> periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_plannonprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue() });

                        // 重新设置参数中的期间集合
                        importDto.getCalcPeriodMap().clear();
                        // Rebuilding the map from the lookup result keeps only periods that have
                        // confirmed bills. doSearchUnConfirm then checks just those periods and
                        // can name each one from this map.
                        for (Long periodId : periodIdMap.keySet()) {
                            importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                        }

                        if (periodIdMap.isEmpty()) {
                            this.getView().showTipNotification(ResManager.loadKDString("所选期间未找到已确认的单据。", "PlanFeeNonProdAllocListPlugin_14", "macc-cad-formplugin"));
                            args.setCancel(true);
                            break;
                        }

                        this.doSearchUnConfirm(importDto, periodIdMap);
                    }
                }
                // Every path through op_unconfirm ends with the operation cancelled, including the
                // ones that ran doSearchUnConfirm.
                args.setCancel(true);
                break;

            default:
                break;
        }
    }

    /**
     * Follows up finished operations: refreshes the list after confirm or unconfirm, allocates
     * selected rows after a successful allocation, and opens the allocation report for the cached
     * organisation, cost account and plan scheme.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String org;
        List<String> list;
        String OrgId;
        String accountId;
        String planschemeId;
        List<Long> ids;

        switch (e.getOperateKey()) {
            case "op_confirm":
            case "op_unconfirm":
                this.getView().invokeOperation("refresh", OperateOption.create());
                break;

            case "allocation":
                // Pairs with beforeDoOperation: an allocation with selected rows was left to run,
                // and on success the selected ids are allocated here.
                if (e.getOperationResult().isSuccess()) {
                    ids = this.getSelectIds();
                    if (!ids.isEmpty()) {
                        this.doAlloc(ids);
                    }
                }
                break;

            case "allocreport":
                // The organisation is cached as a JSON array of ids and only the first entry is
                // used. The array must hold at least one element, or list.get(0) throws.
                org = this.getPageCache().get(ORG_FIELD);
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "PlanFeeNonProdAllocListPlugin_4", "macc-cad-formplugin"));
                    return;
                }
                list = (List<String>) SerializationUtils.fromJsonString(org, List.class);
                OrgId = list.get(0);
                accountId = this.getPageCache().get("costaccount");
                planschemeId = this.getPageCache().get("planscheme");
                // The report page receives the literal "5" followed by the cached org, cost
                // account and plan scheme ids.
                this.openAllocReportPage("5", OrgId, accountId, planschemeId);
                break;

            default:
                break;
        }
    }

    /**
     * Handles the selection pages, identified by action id, that return the user's chosen rows.
     * Each case turns those rows into periods with getSelectCurrentPeriods and adds them to the
     * calc period map. It then follows the same steps as the matching no-selection path in
     * beforeDoOperation. A missing or empty selection ends the handler without action.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        MfgFeeAllocImportParam importDto;
        MfgFeeNonProdAllocService service;
        Map<Long, List<Long>> periodIdMap;
        List<Long> ids;
        List<DynamicObject> selectData;

        switch (actionId) {
            case "importselect":
                selectData = (List<DynamicObject>) e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }

                importDto = this.getPageImportDto();
                if (importDto != null) {
                    importDto.getCalcPeriodMap().putAll(this.getSelectCurrentPeriods(selectData));

                    // Periods with confirmed bills can still be removed from the map before the
                    // import runs.
                    doSearchImport(importDto);
                }
                break;

            case "allocselect":
                selectData = (List<DynamicObject>) e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }

                importDto = this.getPageImportDto();
                if (importDto != null) {
                    importDto.getCalcPeriodMap().putAll(this.getSelectCurrentPeriods(selectData));
                    service = this.getService();

                    // Only unallocated bills in the chosen periods are allocated; the per-period
                    // id lists are merged for doAlloc.
                    periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_plannonprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue() });
                    if (periodIdMap.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选期间未找到未分配的单据。", "PlanFeeNonProdAllocListPlugin_12", "macc-cad-formplugin"));
                        break;
                    }

                    ids = new ArrayList<>(10);
                    for (List<Long> idList : periodIdMap.values()) {
                        ids.addAll(idList);
                    }
                    this.doAlloc(ids);
                }
                break;

            case "confirmselect":
                selectData = (List<DynamicObject>) e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }

                importDto = this.getPageImportDto();
                if (importDto != null) {
                    importDto.getCalcPeriodMap().putAll(this.getSelectCurrentPeriods(selectData));
                    service = this.getService();
                    // Allocated bills of the chosen periods are confirmed, grouped by period.
                    periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_plannonprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue() });
                    if (periodIdMap.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选期间未找到已分配的单据。", "PlanFeeNonProdAllocListPlugin_13", "macc-cad-formplugin"));
                        break;
                    }

                    this.doConfirm(periodIdMap);
                }
                break;

            case "unconfirmselect":
                selectData = (List<DynamicObject>) e.getReturnData();
                if (selectData == null || selectData.isEmpty()) {
                    return;
                }

                importDto = this.getPageImportDto();
                if (importDto != null) {
                    service = this.getService();
                    importDto.getCalcPeriodMap().putAll(this.getSelectCurrentPeriods(selectData));

                    periodIdMap = service.getEntityBillIdsFromStatus(importDto, "cad_plannonprodalloc", new String[] {ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue() });
                    // As in op_unconfirm, the map is narrowed to periods with confirmed bills
                    // before the downstream check.
                    importDto.getCalcPeriodMap().clear();
                    for (Long periodId : periodIdMap.keySet()) {
                        importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                    }

                    if (periodIdMap.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选期间未找到已确认的单据。", "PlanFeeNonProdAllocListPlugin_14", "macc-cad-formplugin"));
                        break;
                    }

                    this.doSearchUnConfirm(importDto, periodIdMap);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Confirms bills grouped by period inside a progress job. The "plannonConfirm" mutex for the
     * page's plan scheme is taken first. A non-empty message from planmfgCheckAndRequireXMutex
     * means the lock was not granted, and that message is shown instead of running.
     */
    private void doConfirm(Map<Long, List<Long>> periodIdMap) {
        try {
            Long planschemeId = Long.valueOf(this.getPageCache().get("planscheme"));
            String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("plannonConfirm", planschemeId);
            if (StringUtils.isNotEmpty(lockErrStr)) {
                this.getView().showErrorNotification(lockErrStr);
                return;
            }

            MfgFeeNonProdAllocService service = this.getService();
            // A fresh progress id links the progress dialog to the service call, which also
            // receives it, and to any error shown through ProgressHelper.showError.
            String progressId = UUID.randomUUID().toString();

            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("非生产分配单确认", "PlanFeeNonProdAllocListPlugin_15", "macc-cad-formplugin"), () -> {
                // Starting from an empty result means something is still serialized for the
                // confirmResult callback when the service throws.
                MfgAllocResult allocResult = new MfgAllocResult();

                try {
                    allocResult = service.doConfirmByPlanPeriod(periodIdMap, this.getView().getFormShowParameter().getAppId(), progressId, true);
                } catch (Exception e) {
                    ProgressHelper.showError(progressId, e.getMessage());
                } finally {
                    // Released in finally so a failed confirmation still frees the scheme. The key
                    // joins scheme id and operation name; for example, scheme 88 gives
                    // "88plannonConfirm".
                    SimpleMutexHelper.releaseXMutex("plannonConfirm", planschemeId + "plannonConfirm");
                }

                String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                // The JSON result is left under responseInfo for whatever handles the
                // confirmResult close callback.
                this.getPageCache().put("responseInfo", responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), "confirmResult"));
        } catch (Exception ex) {
            // Shows failures raised before or while starting the job, such as a missing plan
            // scheme id in the cache.
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Allocates the given bill ids for the page's plan scheme under the "plannonAlloc" mutex, in a
     * progress job that caches its result under responseInfo for the allocResult callback.
     */
    private void doAlloc(List<Long> ids) {
        try {
            // 分配时必须要录入计划方案
            String planscheme = this.getPageCache().get("planscheme");
            // Checking for an empty scheme first keeps the Long conversions below from failing on
            // a missing value.
            if (CadEmptyUtils.isEmpty(planscheme)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择计划方案。", "PlanFeeNonProdAllocListPlugin_20", "macc-cad-formplugin"));
                return;
            }

            Long planschemeId = Long.valueOf(this.getPageCache().get("planscheme"));
            String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("plannonAlloc", planschemeId);
            if (StringUtils.isNotEmpty(lockErrStr)) {
                this.getView().showErrorNotification(lockErrStr);
                return;
            }

            MfgFeeNonProdAllocService service = this.getService();
            String progressId = UUID.randomUUID().toString();

            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("非生产分配", "PlanFeeNonProdAllocListPlugin_5", "macc-cad-formplugin"), () -> {
                MfgAllocResult allocResult = new MfgAllocResult();
                try {
                    // The scheme id is parsed again from the same cached string, so it equals
                    // planschemeId.
                    allocResult = service.doAllocByPlanPeriod(ids, this.getView().getFormShowParameter().getAppId(), progressId, true, Long.parseLong(planscheme));
                } catch (Exception e) {
                    ProgressHelper.showError(progressId, e.getMessage());
                } finally {
                    // Released whether allocation succeeds or throws, under the key made of the
                    // scheme id plus "plannonAlloc".
                    SimpleMutexHelper.releaseXMutex("plannonAlloc", planschemeId + "plannonAlloc");
                }

                // 返回结果集
                String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                this.getPageCache().put("responseInfo", responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), "allocResult"));
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Checks for re-import, period by period. A period with any confirmed bill is left as it is
     * and dropped from the import. Import runs only if some period is left.
     */
    private void doSearchImport(MfgFeeAllocImportParam importDto) {
        MfgFeeNonProdAllocService service = this.getService();
        List<Long> errorPeriods = new ArrayList<>(10);

        for (Long periodId : importDto.getCalcPeriodMap().keySet()) {
            // setPeriod changes the shared parameter that the service calls read; after the loop
            // it holds the last period checked.
            importDto.setPeriod(periodId);

            // 判断分配单是否有数据，如果有数据则删除数据
            if (service.isBillHasData(importDto, "cad_nonprodalloc")) {
                // 只要有一张已确认的分配单则不允许重新导入
                if (service.isBillHasData(importDto, "cad_nonprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    // A blocked period is only collected here. Removal waits until the loop ends,
                    // so the key set is not altered while it is being iterated.
                    errorPeriods.add(periodId);
                }
            }
        }

        StringBuilder msgStr = new StringBuilder();
        if (!errorPeriods.isEmpty()) {
            for (Long periodId : errorPeriods) {
                if (msgStr.length() > 0) {
                    msgStr.append(",");
                }
                // remove both drops the period from the import and yields its name for the
                // message. For example, map {101:"P1", 102:"P2"} with 102 blocked leaves
                // {101:"P1"} and reports "P2".
                String periodName = importDto.getCalcPeriodMap().remove(periodId);
                msgStr.append(periodName);
            }

            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。", "PlanFeeNonProdAllocListPlugin_16", "macc-cad-formplugin"), msgStr.toString()));
        }

        // If every period was blocked, only the tip is shown and no import starts.
        if (!importDto.getCalcPeriodMap().isEmpty()) {
            this.doImport(importDto);
        }
    }

    /**
     * Removes from periodIdMap, the caller's own map, each period where a cad_auxprodalloc or
     * cad_basicalloc bill is already confirmed. It reports those periods in up to two tips, named
     * from the calc period map, and unconfirms whatever remains.
     */
    private void doSearchUnConfirm(MfgFeeAllocImportParam importDto, Map<Long, List<Long>> periodIdMap) {
        MfgFeeNonProdAllocService service = this.getService();
        List<Long> errorAuxPeriods = new ArrayList<>(10);
        List<Long> errorBacicPeriods = new ArrayList<>(10);

        for (Long periodId : importDto.getCalcPeriodMap().keySet()) {
            // Each period is set on the parameter before its two status lookups, so one period can
            // land in both error lists.
            importDto.setPeriod(periodId);
            // 下游辅助生产或基本生产分配单已确认的期间不允许反确认
            if (service.isBillHasData(importDto, "cad_auxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                errorAuxPeriods.add(periodId);
            }

            if (service.isBillHasData(importDto, "cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                errorBacicPeriods.add(periodId);
            }
        }

        StringBuilder msgStr = new StringBuilder();
        if (!(errorAuxPeriods.isEmpty() && errorBacicPeriods.isEmpty())) {
            for (Long periodId : errorAuxPeriods) {
                if (msgStr.length() > 0) {
                    msgStr.append(",");
                }
                msgStr.append(importDto.getCalcPeriodMap().get(periodId));
                // A period in both lists is removed by this loop; the later remove then finds
                // nothing and changes nothing.
                periodIdMap.remove(periodId);
            }
            if (msgStr.length() > 0) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s反确认失败。下游辅助生产分配单已经确认，不允许反确认。", "PlanFeeNonProdAllocListPlugin_17", "macc-cad-formplugin"), msgStr.toString()));
                // The builder is emptied so the basic-allocation message lists only its own
                // periods.
                msgStr.delete(0, msgStr.length());
            }
            for (Long periodId : errorBacicPeriods) {
                if (msgStr.length() > 0) {
                    msgStr.append(",");
                }
                msgStr.append(importDto.getCalcPeriodMap().get(periodId));
                periodIdMap.remove(periodId);
            }
            if (msgStr.length() > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s反确认失败。下游基本生产分配单已经确认，不允许反确认。", "PlanFeeNonProdAllocListPlugin_18", "macc-cad-formplugin"), msgStr.toString()));
            }
        }

        // Unconfirmation runs for the periods left; if all were blocked, only the tips appear.
        if (!periodIdMap.isEmpty()) {
            this.doUnconfirm(periodIdMap);
        }
    }

    /**
     * Runs unconfirmation by period in a progress job and caches the result JSON under
     * responseInfo for the unconfirmResult callback. A thrown service error is shown on the
     * progress dialog, and the empty result is cached.
     */
    private void doUnconfirm(Map<Long, List<Long>> periodIdMap) {
        try {
            MfgFeeNonProdAllocService service = this.getService();
            String progressId = UUID.randomUUID().toString();

            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("非生产分配单反确认", "PlanFeeNonProdAllocListPlugin_19", "macc-cad-formplugin"), () -> {
                MfgAllocResult allocResult = new MfgAllocResult();
                try {
                    allocResult = service.doUnConfirmByPlanPeriod(periodIdMap, this.getView().getFormShowParameter().getAppId(), progressId, true);
                } catch (Exception e) {
                    ProgressHelper.showError(progressId, e.getMessage());
                }

                String responseInfoStr = SerializationUtils.toJsonString(allocResult);
                this.getPageCache().put("responseInfo", responseInfoStr);
            }, new CloseCallBack(this.getClass().getName(), "unconfirmResult"));
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Imports each period left in the calc period map under the "plannonImport" lock for the
     * scheme, after deleting its existing bills and related bills; the lock is released in finally.
     */
    private void doImport(MfgFeeAllocImportParam importDto) {
        if (importDto == null) {
            return;
        }

        // The lock is keyed by the scheme in the import parameter, not the page cache. A non-empty
        // message means it was not granted, and the import is refused.
        String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("plannonImport", importDto.getPlanscheme());
        if (StringUtils.isNotEmpty(lockErrStr)) {
            this.getView().showErrorNotification(lockErrStr);
            return;
        }

        String progressId = UUID.randomUUID().toString();
        MfgFeeNonProdAllocService service = this.getService();
        ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "PlanFeeNonProdAllocListPlugin_11", "macc-cad-formplugin"), () -> {
            List<ExecuteResult> results = new ArrayList<>(10);
            try {
                // index numbers the periods from 1 in processing order; for example, the second
                // period is passed 2.
                int index = 1;
                for (Long periodId : importDto.getCalcPeriodMap().keySet()) {
                    importDto.setPeriod(periodId);
                    // 判断分配单是否有数据，如果有数据则删除数据
                    if (service.isBillHasData(importDto, "cad_nonprodalloc")) {
                        // Existing bills of the period, together with their related bills, are
                        // deleted before its import.
                        service.deleteNonProdAndRelaBills(importDto, true);
                    }

                    // 执行引入，返回结果信息
                    String periodName = importDto.getCalcPeriodMap().get(periodId);
                    ExecuteResult result = service.feeAllocNonProdImport(importDto, progressId, periodName, index++);
                    result.setPeriodName(periodName);
                    results.add(result);
                }
            } catch (Exception e) {
                // An exception stops the remaining periods, but results already gathered are still
                // cached.
                ProgressHelper.showError(progressId, e.getMessage());
            } finally {
                SimpleMutexHelper.releaseXMutex("plannonImport", importDto.getPlanscheme() + "plannonImport");
            }

            // 返回结果集
            String responseInfoStr = SerializationUtils.toJsonString(results);
            // Import results use their own cache key, separate from the responseInfo key used by
            // allocate, confirm and unconfirm.
            this.getPageCache().put("importresponseInfo", responseInfoStr);
        }, new CloseCallBack(this.getClass().getName(), "importResult"));
    }

    /**
     * Returns a new service object on every call, so nothing is kept between calls from this
     * plugin.
     */
    private MfgFeeNonProdAllocService getService() {
        return new MfgFeeNonProdAllocService();
    }

    /**
     * Builds the organisation choices from cad_plannonprodalloc, a fixed identifier string and the
     * current app id.
     */
    @Override
    protected List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems("cad_plannonprodalloc", "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
    }
}
