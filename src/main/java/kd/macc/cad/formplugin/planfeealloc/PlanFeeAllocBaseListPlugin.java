/*
 * Gates the toolbar actions of a plan fee allocation bill list and reports their results once the
 * child forms close. beforeItemClick checks the page-cache keys "costaccount" and "planscheme",
 * permission through permItemCheck, and a plan-period check, and cancels the click when any of
 * these fails. closedCallBack reads serialized results from the page-cache keys "responseInfo" or
 * "importresponseInfo" and shows them as notifications or detail boxes. It then writes a business
 * log entry through insertOperLog and refreshes the list. The remaining helpers build the import
 * parameter from the cached accounting org, cost account, manufacturing orgs and plan scheme, and
 * setFilter narrows the list to those manufacturing orgs when the org runs several factories.
 */
package kd.macc.cad.formplugin.planfeealloc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 计划生产费用分配
 */
public class PlanFeeAllocBaseListPlugin extends PlanOrgAndCostAccountListPlugin {

    // 日志服务
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);

    /**
     * Action ids for CloseCallBack; closedCallBack in this class handles the three allocation-type
     * result ids together and the import result id on its own path.
     */
    public static final String CLOSEBACK_ALLOCRESULT = "allocResult";

    public static final String CLOSEBACK_CONFIRMRESULT = "confirmResult";

    public static final String CLOSEBACK_UNCONFIRMRESULT = "unconfirmResult";

    public static final String CLOSEBACK_IMPORTRESULT = "importResult";
    
    public static final String CLOSEBACK_IMPORTSELECT = "importselect";

    public static final String CLOSEBACK_ALLOCSELECT = "allocselect";

    public static final String CLOSEBACK_CONFIRMSELECT = "confirmselect";

    public static final String CLOSEBACK_UNCONFIRMSELECT = "unconfirmselect";

    /**
     * Operation keys matched in beforeItemClick; insertOperLog maps each of them to a localized
     * log type name.
     */
    public static final String OP_IMPORTCOLLC = "importcollc";

    public static final String OP_ALLOCATION = "allocation";

    public static final String OP_CONFIRM = "op_confirm";

    public static final String OP_UNCONFIRM = "op_unconfirm";

    /**
     * Operation invoked after every handled callback so the list shows the updated bills.
     */
    public static final String KEY_REFRESH = "refresh";//刷新

    /**
     * 记录业务日志
     */
    public void insertOperLog(String opType, String checkType) {
        // typeName defaults to opType, so a key outside the four operation constants, such as an
        // already localized name, is logged unchanged.
        String typeName = opType;
        switch (opType) {
            case OP_IMPORTCOLLC:
                typeName = ResManager.loadKDString("引入", "PlanFeeAllocBaseListPlugin_22", "macc-cad-formplugin");
                break;
            case OP_ALLOCATION:
                typeName = ResManager.loadKDString("分配", "PlanFeeAllocBaseListPlugin_18", "macc-cad-formplugin");
                break;
            case OP_CONFIRM:
                typeName = ResManager.loadKDString("确认", "PlanFeeAllocBaseListPlugin_19", "macc-cad-formplugin");
                break;
            case OP_UNCONFIRM:
                typeName = ResManager.loadKDString("反确认", "PlanFeeAllocBaseListPlugin_20", "macc-cad-formplugin");
                break;
        }
        // "00" and "01" become the type name plus a success or failure suffix, for example "分配"
        // plus "成功。". Any other checkType text, such as an import summary or a permission denial,
        // is logged as the message itself.
        String checkName = checkType;
        switch (checkType) {
            case "00":
                checkName = ResManager.loadKDString("成功。", "PlanFeeAllocBaseListPlugin_32",
                        "macc-cad-formplugin");
                checkName = typeName + checkName;
                break;
            case "01":
                checkName = ResManager.loadKDString("失败。", "PlanFeeAllocBaseListPlugin_33",
                        "macc-cad-formplugin");
                checkName = typeName + checkName;
                break;
        }
        // The log entry carries the current request context, the bill entity id and the current
        // app number.
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), typeName, checkName, this.getBillEntityId(),
                AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The base plugin's gating runs first; the checks below may cancel the same event again.
        super.beforeItemClick(evt);
        List<Long> periodIds = null;
        Long planSchemeId = null;
        Long costaccountId = null;
        List<Long> ids = null;
        switch (evt.getOperationKey()) {
            case "previewvoucher":
            case "tracevoucher":
            case "deletevoucher":
            case "generatevoucher":
                // Voucher operations need every selected row to be in bill status "C". The first
                // row that is not shows one tip and cancels, and the break stops the loop so the
                // tip is not repeated. For example, rows in statuses C and A cancel at the second
                // row.
                BillList billList = (BillList) getControl("billlistap");
                // 选中行的所有行数据
                ListSelectedRowCollection selRowCols = billList.getSelectedRows();
                for (ListSelectedRow row : selRowCols) {
                    String billstatus = row.getBillStatus();
                    if (!StringUtils.equals("C", billstatus)) {
                        getView().showTipNotification(ResManager.loadKDString("操作失败，请选择已确认的单据。", "PlanFeeAllocBaseListPlugin_0", "macc-cad-formplugin"));
                        evt.setCancel(true);
                        break;
                    }
                }
                break;
            case OP_IMPORTCOLLC:
                // Cost account is checked before plan scheme, so only the first missing value is
                // reported; each break leaves the switch after cancelling.
                if (CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择成本账簿", "PlanFeeAllocBaseListPlugin_1", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                if (CadEmptyUtils.isEmpty(getPageCache().get("planscheme"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择计划方案", "PlanFeeAllocBaseListPlugin_31", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                // The empty check above keeps Long.valueOf from receiving an empty cache value.
                planSchemeId = Long.valueOf(getPageCache().get("planscheme"));
                // Any non-empty message from the helper is shown as it is and cancels the import.
                String errorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(planSchemeId);
                if (!CadEmptyUtils.isEmpty(errorMsg)) {
                    getView().showTipNotification(errorMsg);
                    evt.setCancel(true);
                    break;
                }
                break;
            case OP_ALLOCATION:
                if (CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择成本账簿", "PlanFeeAllocBaseListPlugin_1", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                if (CadEmptyUtils.isEmpty(getPageCache().get("planscheme"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择计划方案", "PlanFeeAllocBaseListPlugin_31", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                //获取勾选行id
                ids = this.getSelectIds();
                planSchemeId = Long.valueOf(getPageCache().get("planscheme"));
                if (ids.isEmpty()) {
                    String allocErrorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(planSchemeId);
                    if (!CadEmptyUtils.isEmpty(allocErrorMsg)) {
                        getView().showTipNotification(allocErrorMsg);
                        evt.setCancel(true);
                    }
                }
                break;
            case OP_CONFIRM:
                // Permission is checked before the cache checks, and return is used because
                // permItemCheck has already shown its own error and written the log.
                if(!permItemCheck("confirm", this.getBillEntityId(), "4730fc9f000000ad", "sca")){
                    evt.setCancel(true);
                    return;
                }
                if (CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择成本账簿", "PlanFeeAllocBaseListPlugin_1", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                if (CadEmptyUtils.isEmpty(getPageCache().get("planscheme"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择计划方案", "PlanFeeAllocBaseListPlugin_31", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                //获取勾选行id
                ids = this.getSelectIds();
                planSchemeId = Long.valueOf(getPageCache().get("planscheme"));
                if (ids.isEmpty()) {
                    String confirmErrorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(planSchemeId);
                    if (!CadEmptyUtils.isEmpty(confirmErrorMsg)) {
                        getView().showTipNotification(confirmErrorMsg);
                        evt.setCancel(true);
                    }
                }
                break;
            case OP_UNCONFIRM:
                // Unconfirm reads the selection before the permission check; otherwise it follows
                // the same cost account, plan scheme and empty-selection period checks as confirm.
                ids = this.getSelectIds();
                if(!permItemCheck("unconfirm", this.getBillEntityId(), "1GPB1I7J+IT0", "sca")){
                    evt.setCancel(true);
                    return;
                }
                if (CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择成本账簿", "PlanFeeAllocBaseListPlugin_1", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                if (CadEmptyUtils.isEmpty(getPageCache().get("planscheme"))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择计划方案", "PlanFeeAllocBaseListPlugin_31", "macc-cad-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                costaccountId = Long.valueOf(getPageCache().get("costaccount"));
                planSchemeId = Long.valueOf(getPageCache().get("planscheme"));
                if (ids.isEmpty()) {
                    String unConfirmErrorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(planSchemeId);
                    if (!CadEmptyUtils.isEmpty(unConfirmErrorMsg)) {
                        getView().showTipNotification(unConfirmErrorMsg);
                        evt.setCancel(true);
                    }
                }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();

        switch (actionId) {
            case CLOSEBACK_ALLOCRESULT:
            case CLOSEBACK_CONFIRMRESULT:
            case CLOSEBACK_UNCONFIRMRESULT:
                // All three allocation-type callbacks share one serialized MfgAllocResult. An
                // empty cache value returns at once, with no message, no log entry and no refresh.
                String responseInfoStr = this.getPageCache().get("responseInfo");
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                MfgAllocResult allocResult = SerializationUtils.fromJsonString(responseInfoStr, MfgAllocResult.class);
                // The operation name defaults to allocation and is replaced for the confirm and
                // unconfirm callbacks; it is used both in the messages and as the log type.
                String opertionName = ResManager.loadKDString("分配", "PlanFeeAllocBaseListPlugin_18", "macc-cad-formplugin");
                if (actionId.equals(CLOSEBACK_CONFIRMRESULT)) {
                    opertionName = ResManager.loadKDString("确认", "PlanFeeAllocBaseListPlugin_19", "macc-cad-formplugin");
                } else if (actionId.equals(CLOSEBACK_UNCONFIRMRESULT)) {
                    opertionName = ResManager.loadKDString("反确认", "PlanFeeAllocBaseListPlugin_20", "macc-cad-formplugin");
                }
                // Confirm and unconfirm with no verify messages get only a short success tip.
                // Allocation always goes through viewAllocResult, so its allocation status is
                // always reported.
                if (CadEmptyUtils.isEmpty(allocResult.getVerifyMsgs()) && (actionId.equals(CLOSEBACK_CONFIRMRESULT) || actionId
                        .equals(CLOSEBACK_UNCONFIRMRESULT))) {
                    getView().showSuccessNotification(
                            String.format(ResManager.loadKDString("“%s”操作成功", "PlanFeeAllocBaseListPlugin_21", "macc-cad-formplugin"),
                                    opertionName));
                } else {
                    viewAllocResult(allocResult, this.getView(), opertionName);
                }
                // The outcome is decided only by whether verify messages exist. Because
                // opertionName is already localized, insertOperLog keeps it as the type, giving
                // for example "确认" plus "失败。".
                if (CadEmptyUtils.isEmpty(allocResult.getVerifyMsgs())) {
                    insertOperLog(opertionName, "00");
                } else {
                    insertOperLog(opertionName, "01");
                }
                this.getView().invokeOperation(KEY_REFRESH);
                break;
            case CLOSEBACK_IMPORTRESULT:
                // The import callback reads its own cache key, holding a JSON list of
                // ExecuteResult, one per import result, and each result's period name prefixes its
                // lines.
                String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
                if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
                    return;
                }
                List<ExecuteResult> results = SerializationUtils.fromJsonStringToList(importResponseInfoStr, ExecuteResult.class);
                StringBuilder sbSucMsg = new StringBuilder();
                List<String[]> errorList = Lists.newArrayList();
                String operateName = ResManager.loadKDString("引入", "PlanFeeAllocBaseListPlugin_22", "macc-cad-formplugin");
                for (ExecuteResult result : results) {
                    if (result.isSuccess()) {
                        // For a success, an explicit "Success" tip takes precedence. Otherwise the
                        // count message is used when the success quantity is above zero, for
                        // example a quantity of 3 gives the period name followed by "成功生成3张单据。".
                        // With no count, the no-data message is used.
                        String successTip = result.getSuccessInfo().get("Success");
                        sbSucMsg.append(result.getPeriodName());
                        if (StringUtils.isEmpty(successTip)) {
                            if (result.getSuccessQty() > 0) {
                                String successMsg = ResManager.loadKDString("成功生成%s张单据。", "PlanFeeAllocBaseListPlugin_23", "macc-cad-formplugin");
                                sbSucMsg.append(String.format(successMsg, result.getSuccessQty()));
                                sbSucMsg.append("\r\n");
                                // continue skips the no-data message that follows for results with
                                // zero quantity.
                                continue;
                            }
                            sbSucMsg.append(ResManager.loadKDString("未找到符合条件的数据。", "PlanFeeAllocBaseListPlugin_24", "macc-cad-formplugin"));
                            sbSucMsg.append("\r\n");
                        } else {
                            sbSucMsg.append(successTip);
                            sbSucMsg.append("\r\n");
                        }
                    } else {
                        // Only the first entry of the failure map is considered; results with an
                        // empty failure map add nothing.
                        if(!result.getFalseInfo().isEmpty()){
                                Map.Entry<String, String> info = result.getFalseInfo().entrySet().iterator().next();
                                if ("Error".equals(info.getKey())) {
                                    // An "Error" text longer than 50 characters or containing CRLF
                                    // is replaced by one row per errorInfo entry when that set is
                                    // non-empty. Otherwise the text itself becomes a single row.
                                    if (info.getValue().contains("\r\n") || info.getValue().length() > 50) {
                                    Set<String> errorInfo = result.getErrorInfo();
                                    if (!CadEmptyUtils.isEmpty(errorInfo)) {
                                        errorInfo.forEach(v -> errorList.add(new String[] {operateName,"Error", (result.getPeriodName() + v)}));
                                        continue;
                                    }
                                }
                                errorList.add(new String[] {operateName,"Error", (result.getPeriodName() + info.getValue())});
                            }else if ("False".equals(info.getKey())) {
                                errorList.add(new String[]{operateName,"Info", (result.getPeriodName() + info.getValue())});
                            }
                        }
                    }
                }

                // Success and error output are independent, so a mixed import shows both the
                // message and the detail box. The success log entry carries the summary text
                // because it is not "00" or "01".
                if (sbSucMsg.length() > 0) {
                    getView().showMessage(sbSucMsg.toString());
                    insertOperLog(OP_IMPORTCOLLC, sbSucMsg.toString());
                }

                if (!errorList.isEmpty()) {
                    MessgeBoxUtils.showDetailsMessageBox(this.getView(), operateName,
                            ResManager.loadKDString("引入失败", "PlanFeeAllocBaseListPlugin_25", "macc-cad-formplugin"), errorList);
                    insertOperLog(OP_IMPORTCOLLC, ResManager.loadKDString("引入失败", "PlanFeeAllocBaseListPlugin_25", "macc-cad-formplugin"));
                }
                // 刷新列表数据
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create());
                break;
        }
    }

    /**
     * 弹出期间选择框
     */
    private void showImportPage(Long costaccount, Long planscheme, String closeBack) {
        // Opens the period selection form modally with the cost account, plan scheme and type "1".
        // The close callback names this class and the given action id, so the result comes back
        // through closedCallBack.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("sca_matallocimport");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costaccount", costaccount);
        fsp.setCustomParam("planscheme", planscheme);
        fsp.setCustomParam("type", "1");// 表示计划单据
        fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), closeBack));
        fsp.setCaption(ResManager.loadKDString("选择期间", "PlanFeeAllocBaseListPlugin_28", "macc-cad-formplugin"));
        this.getView().showForm(fsp);
    }

    /**
     * 打开分配报告
     */
    protected void openAllocReportPage(String taskname, String orgId, String accountId, String planscheme) {

        // Opens the allocation report as a list in a new main tab with filters hidden, passing the
        // ids as strings and flagging the data as plan data.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cad_allocreport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.getCustomParams().put("taskname", taskname);
        showParameter.getCustomParams().put("orgId", orgId);
        showParameter.getCustomParams().put("accountId", accountId);
        showParameter.getCustomParams().put("isplandata", true); //是否是计划数据
        showParameter.getCustomParams().put("planscheme", planscheme); //计划方案
        showParameter.setCaption(ResManager.loadKDString("计划分配报告", "PlanFeeAllocBaseListPlugin_16", "macc-cad-formplugin"));
        getView().showForm(showParameter);
    }

    /**
     * Collects the primary keys of the selected rows in selection order, keeping each id once.
     * Each key is cast to Long, so the list keys must be Long values.
     */
    protected List<Long> getSelectIds() {
        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> ids = new ArrayList<Long>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Long id = (Long) ((ListSelectedRow) rows.get(i)).getPrimaryKeyValue();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    protected MfgFeeAllocImportParam getPageImportDto() {
        // Entity type and app id are set first. Every failed check below shows a tip and returns
        // null, so callers must handle a null parameter.
        MfgFeeAllocImportParam importDto = new MfgFeeAllocImportParam();
        importDto.setEntityType(this.getBillEntityId());
        importDto.setAppnum(this.getView().getFormShowParameter().getAppId());
        if (CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))) {
            getView().showTipNotification(ResManager.loadKDString("请选择成本账簿", "PlanFeeAllocBaseListPlugin_1", "macc-cad-formplugin"));
            return null;
        }
        // The first cached org is taken as the accounting org; the cost account is parsed before
        // it is validated against that org.
        List<Object> orgIds = getOrgCache();
        Long curOrgid = Long.valueOf(orgIds.get(0).toString());
        Long costaccount = Long.valueOf(getPageCache().get("costaccount"));

        // Manufacturing orgs are resolved before the cost account and plan scheme checks, either
        // from the cached selection or from the permitted orgs.
        List<Long> manuorgs = getSelectManuOrg(curOrgid);

        // The cached cost account must match, as a string, the value of one of the combo items
        // offered for the cached orgs; a stale account selection fails with the same tip as a
        // missing one.
        List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIds);
        boolean isExistCostaccount = false;
        for (ComboItem item : comboItems) {
            if (item.getValue().equals(getPageCache().get("costaccount"))) {
                isExistCostaccount = true;
                break;
            }
        }
        if (!isExistCostaccount) {
            getView().showTipNotification(ResManager.loadKDString("请选择成本账簿", "PlanFeeAllocBaseListPlugin_1", "macc-cad-formplugin"));
            return null;
        }

        if (CadEmptyUtils.isEmpty(getPageCache().get("planscheme"))) {
            getView().showTipNotification(ResManager.loadKDString("请选择计划方案", "PlanFeeAllocBaseListPlugin_31", "macc-cad-formplugin"));
            return null;
        }

        importDto.setOrg(curOrgid);
        importDto.setCostaccount(costaccount);
        importDto.setManuorg(manuorgs);
        importDto.setPlanscheme(Long.valueOf(getPageCache().get("planscheme")));
        // Cost center ids are filled only for multi-factory orgs; single-factory imports carry
        // only the org, cost account, manufacturing orgs and plan scheme.
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(curOrgid);
        importDto.setEnableFactory(enableMulFactory);
        // 多工厂组织
        if (enableMulFactory) {
            List<Long> manuList;
            // 未选择生产组织时，取当前用户有权限的所有生产组织
            if (manuorgs.isEmpty()) {
                manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(curOrgid,
                        this.getBillEntityId(),
                        this.getView().getFormShowParameter().getAppId());
            } else {
                manuList = new ArrayList<>(manuorgs);
            }
            // 根据生产组织，获取对应的成本中心
            Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(curOrgid, manuList,
                    this.getView().getFormShowParameter().getAppId());
            if (CadEmptyUtils.isEmpty(centerIds)) {
                getView().showTipNotification(ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系!", "PlanFeeAllocBaseListPlugin_5", "macc-cad-formplugin",
                        new Object[0]));
                return null;
            }
            // 加入id为0的公共成本中心
            centerIds.add(0L);
            importDto.setCostCenterIds(centerIds);
        }
        return importDto;
    }

    protected List<MfgFeeAllocImportParam> wrapImportDto(MfgFeeAllocImportParam importDto) {
        // Wraps the single parameter in a one-element list; a null parameter is wrapped as it is.
        List<MfgFeeAllocImportParam> importDtos = new ArrayList<MfgFeeAllocImportParam>();
        importDtos.add(importDto);
        return importDtos;
    }

    /**
     * 获取已选的生产组织，未选择时取有权限的生产组织
     */
    private List<Long> getSelectManuOrg(Long orgId) {
        // The cache value "manuorg" is a JSON array of Long ids.
        List<Long> manuorg = null;
        String manuorgStr = getPageCache().get("manuorg");
        if (StringUtils.isNotEmpty(manuorgStr)) {
            manuorg = JSON.parseArray(manuorgStr, Long.class);
        }
        // Falls back to the permitted production org combo items when the cache is absent, holds
        // an empty array, or has null as its first element, as "[null]" does. The fallback values
        // are parsed to Long.
        if (manuorg == null || manuorg.size() == 0 || manuorg.get(0) == null) {
            manuorg = new ArrayList<Long>(16);
            for (ComboItem item : ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId())) {
                manuorg.add(Long.valueOf(item.getValue()));
            }
        }
        return manuorg;
    }

    /**
     * 查看分配情况
     */
    @SuppressWarnings("unchecked")
    public static void viewAllocResult(MfgAllocResult allocResult, IFormView view, String operateName) {
        // A single verify message of at most 50 characters becomes an error notification. Two or
        // more messages, or one longer message, go into a details box titled with the operation
        // name plus "失败".
        if (allocResult.getVerifyMsgs() != null && !allocResult.getVerifyMsgs().isEmpty()) {
            if (allocResult.getVerifyMsgs().size() == 1 && allocResult.getVerifyMsgs().get(0).length() <= 50) {
                view.showErrorNotification(allocResult.getVerifyMsgs().get(0));
            } else {
                List<String[]> errorList = new ArrayList<String[]>(10);
                for (String verifyMsg : allocResult.getVerifyMsgs()) {
                    errorList.add(new String[]{operateName,"Error", verifyMsg});
                }
                MessgeBoxUtils.showDetailsMessageBox(view, operateName,
                        String.format(ResManager.loadKDString("%s失败", "PlanFeeAllocBaseListPlugin_27", "macc-cad-formplugin"), operateName), errorList);
            }
        }
        // The allocation status is reported independently of the verify messages. A status
        // matching none of the three enum results adds no further message.
        if (AllocResultEnum.ALLSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
            view.showSuccessNotification(ResManager.loadKDString("分配成功", "PlanFeeAllocBaseListPlugin_6", "macc-cad-formplugin"));
        } else if (AllocResultEnum.PartSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
            view.showTipNotification(ResManager.loadKDString("分配完毕，有部分单据分配失败，详情请点击分配报告查询。", "PlanFeeAllocBaseListPlugin_7", "macc-cad-formplugin"));
        } else if (AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus())) {
            view.showErrorNotification(ResManager.loadKDString("分配失败，详情请点击分配报告查询。", "PlanFeeAllocBaseListPlugin_8", "macc-cad-formplugin"));
        }
    }

    /**
     * 用户权限检查  在操作之前进行
     *
     * @param type        import-引入 alloc-分配 confirm-确认 unconfirm-反确认
     * @param entityName  实体--标识
     * @param permItemKey 权限项也叫操作编码
     * @param appId       应用ID
     */
    public boolean permItemCheck(String type, String entityName, String permItemKey, String appId) {
        // The type selects the log operation key and the denial tip. An unrecognized type leaves
        // tips null and opType empty.
        String tips = null;
        String opType = "";
        if (type.equals("import")) {
            opType = OP_IMPORTCOLLC;
            tips = String.format(ResManager.loadKDString("无“%s”的“引入”权限，请联系管理员。", "PlanFeeAllocBaseListPlugin_34", "macc-cad-formplugin"),
                    getTipsEntityName(entityName));
        } else if (type.equals("alloc")) {
            opType = OP_ALLOCATION;
            tips = String
                    .format(ResManager.loadKDString("无“%s”的“分配”权限，请联系管理员。", "PlanFeeAllocBaseListPlugin_35", "macc-cad-formplugin"),
                            getTipsEntityName(entityName));
        } else if (type.equals("confirm")) {
            opType = OP_CONFIRM;
            tips = String.format(ResManager.loadKDString("无“%s”的“确认”权限，请联系管理员。", "PlanFeeAllocBaseListPlugin_36", "macc-cad-formplugin"),
                    getTipsEntityName(entityName));
        } else if (type.equals("unconfirm")) {
            opType = OP_UNCONFIRM;
            tips = String
                    .format(ResManager.loadKDString("无“%s”的“反确认”权限，请联系管理员。", "PlanFeeAllocBaseListPlugin_37", "macc-cad-formplugin"),
                            getTipsEntityName(entityName));
        }

        //获取表头上的核算组织
        List<Object> orgIds = getOrgCache();
        // A null org cache fails the check with a tip before any permission lookup.
        if (orgIds == null) {
            getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "PlanFeeAllocBaseListPlugin_11", "macc-cad-formplugin"));
            return false;
        }
        Long orgId = Long.valueOf(orgIds.get(0).toString());

        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Passes when the user holds the permission item for all orgs or for the first cached org
        // under the given app and entity.
        HasPermOrgResult rs = PermissionServiceHelper
                .getAllPermOrgs(userId, appId, entityName, permItemKey);
        if (rs.hasAllOrgPerm()) {//有所有组织的权限
            return true;
        }
        if (rs.getHasPermOrgs().contains(orgId)) {//有当前组织的权限
            return true;
        }
        // A denial shows the tip and logs it under the operation key with the "越权访问" prefix. That
        // text is neither "00" nor "01", so insertOperLog records it as the message.
        getView().showErrorNotification(tips);
        insertOperLog(opType, String.format(
                ResManager.loadKDString("越权访问：%s", "PlanFeeAllocBaseListPlugin_38", "macc-cad-formplugin"), tips));
        return false;
    }

    private String getTipsEntityName(String entityName) {
        // Any entity name other than the two matched here is described with the non-production
        // allocation name.
        if (entityName.equals("cad_planbasicalloc")) {
            return ResManager.loadKDString("计划基本生产分配", "PlanFeeAllocBaseListPlugin_13", "macc-cad-formplugin");
        } else if (entityName.equals("cad_planauxprodalloc")) {
            return ResManager.loadKDString("计划辅助生产分配", "PlanFeeAllocBaseListPlugin_14", "macc-cad-formplugin");
        } else {
            return ResManager.loadKDString("计划非生产分配", "PlanFeeAllocBaseListPlugin_15", "macc-cad-formplugin");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds the manufacturing org filter only when one is built; otherwise the list keeps its
        // existing filters.
        QFilter manuOrgQFilter = this.getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }

    }

    @Override
    protected QFilter getManuOrgQFilter() {
        // Stays null, leaving the list unfiltered by manufacturing org, when the org cache is null
        // or the first org does not enable multiple factories.
        QFilter manuOrgQf = null;
        List<Object> orgIdList = this.getOrgCache();
        if (orgIdList != null) {
            String orgId = String.valueOf(orgIdList.get(0));
            boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
            if (enableMultiFactory) {
                if (!StringUtils.isEmpty(orgId)) {
                    // A selected or permitted org list, rebuilt on each call, so appending to it
                    // below does not change the page cache.
                    List<Long> userHasPermProOrgsByAccOrg = this.getSelectManuOrg(Long.parseLong(orgId));
                    if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                        // Appending 0 keeps rows with common cost center values visible, so orgs
                        // [11, 12] give the filter manuorg in (11, 12, 0).
                        userHasPermProOrgsByAccOrg.add(0L);//可以传0值，代表生成公共成本中心
                        manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                    } else {
                        // With no orgs, only rows whose manuorg equals 0 pass.
                        manuOrgQf = new QFilter("manuorg", "=", 0L);//若为空，则设置必定无数据
                    }
                }
            }
        }
        return manuOrgQf;
    }

    /**
     * 获取分配数据，获取多个期间
     *
     * @return key为期间id，value为期间名称
     */
    protected Map<Long, String> getSelectCurrentPeriods(List<DynamicObject> returnDatas) {

        // LinkedHashMap keeps periods in the order first seen; repeated period ids collapse to one
        // entry, and rows without a current period are skipped.
        Map<Long, String> hashMap = new LinkedHashMap<>();

        List<DynamicObject> allocSelectData = returnDatas;

        for (DynamicObject data : allocSelectData) {
            DynamicObject currentperiod = data.getDynamicObject("currentperiod");
            if (currentperiod != null) {
                hashMap.put(currentperiod.getLong("id"), currentperiod.getString("name"));
            }
        }
        return hashMap;
    }

    protected String getPeriodName(Long periodId) {
        // Reads the period through the cache-backed loader; a missing period yields an empty name.
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (periodDyn != null) {
            return periodDyn.getString("name");
        }
        return "";
    }

    protected List<Long> getPeriodSelIds() {
        List<Long> periodSelIds = new ArrayList<Long>(10);
        // The multi-period key "periodmul" takes precedence over the single "period" key. Blank
        // entries in its JSON list are skipped, so ["5", "", "7"] gives [5, 7].
        if (!CadEmptyUtils.isEmpty(getPageCache().get("periodmul"))) {
            //多期间
            List<String> list = SerializationUtils.fromJsonString(getPageCache().get("periodmul"), List.class);
            if (!CadEmptyUtils.isEmpty(list)) {
                for (String period : list) {
                    if (!CadEmptyUtils.isEmpty(period)) {
                        periodSelIds.add(Long.valueOf(period));
                    }
                }
            }
        } else if (!CadEmptyUtils.isEmpty(getPageCache().get("period"))) {
            //单期间
            Long periodSelId = Long.valueOf(getPageCache().get("period"));
            // The single-period fallback adds at most one id; with neither key set the list is
            // empty.
            if (!CadEmptyUtils.isEmpty(periodSelId)) {
                periodSelIds.add(periodSelId);
            }
        }
        return periodSelIds;
    }
}
