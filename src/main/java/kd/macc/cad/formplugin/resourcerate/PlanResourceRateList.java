/*
 * Drives a list page of plan resource rates through two background flows: importing (calculating)
 * rates for a plan scheme's periods, and publishing them to a chosen cost type. Import starts from
 * the "sysimport" operation: getPageImportDto validates the page-cache selections, the periods are
 * narrowed to the scheme's last enabled periods, doImport warns about pending allocation bills,
 * and importPlanResourceRateData runs the calculation under a plan-scheme mutex. Publish starts
 * from the "publish" toolbar item: it validates the selections, opens a cost-type picker, and
 * doPublish runs the publish service under a per-cost-type DLock. Both background tasks hand their
 * results back through page-cache keys ("importresponseInfo", "responseInfo") that closedCallBack
 * reads when the progress dialog closes. The filter selections are also shared through the page
 * cache ("org", "costaccount", "planscheme", "period", "periodmul", "manuorg").
 */
package kd.macc.cad.formplugin.resourcerate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.resourcerate.PlanResourceRatePublishService;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.business.feealloc.PlanResourceRateCalcService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.helper.SimpleMutexHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.cad.formplugin.planfeealloc.PlanOrgAndCostAccountListPlugin;
import kd.macc.cad.formplugin.price.PriceCommon;

public class PlanResourceRateList extends PlanOrgAndCostAccountListPlugin {

    private Log logger = LogFactory.getLog(PlanResourceRateList.class);
    /**
     * Passed to WriteLogUtils when an import result is shown, so each calculation run is written
     * to the operation log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Page-cache key of the selected cost account id, read by beforeShowBill, the publish
     * validation and doPublish.
     */
    protected static final String COSTACCOUNT = "costaccount";

    // 回调
    private static final String closeBack_importResult = "importResult"; // 导入数据回调
    /**
     * Action id handled in closedCallBack, where the returned rows each carry a currentperiod that
     * is added to the import period map.
     */
    private static final String closeBack_doImport = "doImport"; // 导入数据确认回调
    /**
     * Links the confirm dialog raised by doImport to confirmCallBack; that callback proceeds only
     * when this id matches and the user answers Yes.
     */
    private static final String CONFIRMBACK_DOUNCONFIRM = "CONFIRMBACK_DOUNCONFIRM"; // 导入数据确认回调
    /**
     * Close-callback id of the cost-type selection form opened by showForm; closedCallBack routes
     * it to doPublish.
     */
    private static final String SELECT_PUBLISH_COSTTYPE = "select_publish_costType";
    /**
     * Action id of the publish progress dialog; when it closes, closedCallBack reads the JSON
     * result the background task put under "responseInfo".
     */
    private static final String CLOSEBACK_DOPUBLISH = "closeBack_doPublish";
    /**
     * Operation key invoked after an import or publish result is shown, so the list reloads with
     * the new data.
     */
    private static final String KEY_REFRESH = "refresh";


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long orgId = this.getSelectOrgId(ORG_FIELD);
        Long manuorgId = null;
        if(OrgHelper.isOrgEnableMultiFactory(orgId)){
            manuorgId = this.getSelectOrgId("manuorg");
        }
        e.getParameter().setCustomParam("accountorgId", orgId == null ? "" : String.valueOf(orgId));
        Long costcenter = this.getSelectOrgId("costcenter");
        // The cost account and period values are passed straight from the page cache, so they may
        // be null when nothing is selected.
        e.getParameter().setCustomParam("costaccountId", this.getPageCache().get(COSTACCOUNT));
        e.getParameter().setCustomParam("costCenterId", costcenter == null ? "" : String.valueOf(costcenter));
        e.getParameter().setCustomParam("manuorg", manuorgId == null ? "" : String.valueOf(manuorgId));
        e.getParameter().setCustomParam("periodId", getPageCache().get("period"));
    }

    //获取筛选下的期间
    private List<Long> getPeriodSelIds(){
        List<Long> periodSelIds = new ArrayList<Long>(10);
        if(!CadEmptyUtils.isEmpty(getPageCache().get("periodmul"))){
            List<String> list =(List<String>) SerializationUtils.fromJsonString(
                    getPageCache().get("periodmul"), List.class);
            if(!CadEmptyUtils.isEmpty(list)){
                for (String period : list) {
                    if(!CadEmptyUtils.isEmpty(period)){
                        periodSelIds.add(Long.valueOf(period));
                    }
                }
            }
        }else{
            if(!CadEmptyUtils.isEmpty(getPageCache().get("period"))){
                Long periodSelId = Long.valueOf(getPageCache().get("period"));
                if(!CadEmptyUtils.isEmpty(periodSelId)){
                    periodSelIds.add(periodSelId);
                }
            }
        }
        return periodSelIds;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = ((FormOperate)e.getSource());
        String operateKey = operate.getOperateKey();
        Long periodSelId = 0L;
        List<Long> periodIds = null;
        MfgFeeAllocImportParam importDto = null;
        List<Long> periodSelIds = null;
        switch (operateKey) {
            case "sysimport":
                // Cancels the platform's own handling of "sysimport"; this plugin performs the
                // import itself.
                e.setCancel(true);
                importDto = getPageImportDto(); // 页面信息校验
                // getPageImportDto has already shown a tip for whatever selection is missing, so
                // the operation just stops.
                if (importDto == null) {
                    break;
                }

                // The calculation can only target the plan scheme's last enabled periods. If a
                // period in that range is closed, the checker returns a message and the import is
                // refused.
                periodIds = PlanFeeAllocHelper.getPlanLastEnablePeriods(importDto.getPlanscheme());
                String errorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(importDto.getPlanscheme());
                if (!CadEmptyUtils.isEmpty(errorMsg)) {
                    this.getView().showTipNotification(errorMsg);
                    return;
                }
                // When the scheme has no enabled periods, nothing happens and no message is shown.
                if (!periodIds.isEmpty()) {
                    periodSelIds = getPeriodSelIds();
                    // With no period filter, every enabled period is calculated. Otherwise only
                    // the intersection is used: enabled [1,2,3] and selected [2,5] give {2}. An
                    // empty intersection returns without a message.
                    if (CadEmptyUtils.isEmpty(periodSelIds)) {
                        for (Long periodId : periodIds) {
                            importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                        }
                    } else {
                        for (Long periodId : periodSelIds) {
                            if (periodIds.contains(periodId))
                                importDto.getCalcPeriodMap().put(periodId, getPeriodName(periodId));
                        }
                        if (importDto.getCalcPeriodMap().isEmpty())
                            return;
                    }
                    // false means doImport first checks for unconfirmed allocation bills before
                    // calculating.
                    doImport(importDto, false);
                }
                break;

            case "allocreport":// 计算报告
                String org = this.getPageCache().get(ORG_FIELD);
                if (CadEmptyUtils.isEmpty(org)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("核算组织不能为空。", "PlanResourceRateList_16", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // The org cache holds a JSON array of ids; only the first org is used for the
                // report.
                List<String> list = (List<String>)SerializationUtils.fromJsonString(org, List.class);
                String orgId = list.get(0);
                String accountId = this.getPageCache().get("costaccount");
                if (CadEmptyUtils.isEmpty(accountId)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("成本账簿不能为空。", "PlanResourceRateList_21", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                String planscheme = this.getPageCache().get("planscheme");
                if (CadEmptyUtils.isEmpty(planscheme)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("计划方案不能为空。", "PlanResourceRateList_22", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                // Passes the literal task name "9" together with the org, account and scheme, so
                // the report page can show plan-data results.
                this.openAllocReportPage("9", orgId, accountId, planscheme);
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            // Publishing needs an accounting org, a single manufacturing org when multi-factory is
            // enabled, a cost account, a plan scheme and an open last-enabled period. Any gap
            // shows a tip and stops.
            case "publish":
                // 核算组织
                Long orgId = this.getSelectOrgId("org");
                if (CadEmptyUtils.isEmpty(orgId)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("核算组织不能为空。", "PlanResourceRateList_16", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                //多工厂
                if(OrgHelper.isOrgEnableMultiFactory(orgId)){
                    Long manuOrgId = this.getSelectOrgId("manuorg");
                    if(CadEmptyUtils.isEmpty(manuOrgId)){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一个生产组织，不支持多生产组织数据同时发布。","PlanResourceRateList_31", "macc-cad-formplugin", new Object[0]));
                        return ;
                    }
                }

                String costAccountId = this.getPageCache().get(COSTACCOUNT);
                if (CadEmptyUtils.isEmpty(costAccountId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("成本账簿不能为空。", "PlanResourceRateList_21", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                Long planSchemeId = CadEmptyUtils.isEmpty(this.getPageCache().get("planscheme")) ? null : Long.valueOf(this.getPageCache().get("planscheme"));
                if (CadEmptyUtils.isEmpty(planSchemeId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("计划方案不能为空。", "PlanResourceRateList_22", "macc-cad-formplugin", new Object[0]));
                    return;
                }
                String errorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(planSchemeId);
                if (!CadEmptyUtils.isEmpty(errorMsg)) {
                    this.getView().showTipNotification(errorMsg);
                    return;
                }
                // 当前用户 是否有cad_resourcerate 的47156aff000000ac权限
                if(!PriceCommon.isPermItemPermission(RequestContext.get().getCurrUserId(),"cad_resourcerate","47156aff000000ac")){
                    return;
                }
                boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                // In multi-factory mode the cost type is looked up by the selected manufacturing
                // org instead of the accounting org.
                if(enableMultiFactory){
                    orgId = this.getSelectOrgId("manuorg");
                }
                Long calCostTypeId = CostTypeHelper.getCostTypeByOrgAndCostAccount(orgId, Long.parseLong(costAccountId),enableMultiFactory);
                // The cost types derived from the calculated cost type become the candidate list
                // passed to the selection form.
                List<Long> simCostTypeIds = CostTypeHelper.getMnCostByHs(calCostTypeId);
                showForm(simCostTypeIds);
                break;
            default:
                break;
        }
    }

    // 显示成本类型页面,选择成本类型用于资源标准价格表的发布
    public void showForm(List<Long> costtypeIds) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_synccosttype");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("plan_rate_publish", "1");
        fsp.setCustomParam("publish_costtype", costtypeIds);// 传参
        fsp.setCaption( ResManager.loadKDString("发布到目标成本类型", "PlanResourceRateList_25", "macc-cad-formplugin", new Object[0]) );
        fsp.setCustomParam("entityname","cad_resourcerate");
        fsp.setCloseCallBack(new CloseCallBack(this, SELECT_PUBLISH_COSTTYPE));

        this.getView().showForm(fsp);
    }


    //打开计划计算报告界面
    protected void openAllocReportPage(String taskname, String orgId, String accountId, String planscheme) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("cad_allocreport");//分配计算报告
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //隐藏查询和过滤
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);

        //自定义参数
        showParameter.getCustomParams().put("taskname", taskname);
        showParameter.getCustomParams().put("orgId", orgId);
        showParameter.getCustomParams().put("accountId",accountId);
        showParameter.getCustomParams().put("isplandata", true);
        showParameter.getCustomParams().put("planscheme", planscheme);
        showParameter.setCaption( ResManager.loadKDString("计划费率计算报告", "PlanResourceRateList_17", "macc-cad-formplugin", new Object[0]) );
        this.getView().showForm(showParameter);

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs o) {
        // Pins the "billno" column so it stays in place when the list scrolls horizontally; the
        // loop stops at the first match.
        super.beforeCreateListColumns(o);
        List<IListColumn> listColumns = o.getListColumns();
        for (IListColumn column : listColumns) {
            if (column.toString().equals("billno")) {
                column.setFixed(true);
                break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        this.getView().hideLoading();
        String actionId = e.getActionId();
        MfgFeeAllocImportParam importDto = null;
        List<DynamicObject> selectData = null;
        switch (actionId) {
            case closeBack_doImport: // 导入数据确认
                // Rows picked in the returned form. Each row's currentperiod goes into the period
                // map of a freshly validated import DTO, and the import then runs with the
                // pending-bill check.
                selectData = (List<DynamicObject>)e.getReturnData();
                if (selectData != null && !selectData.isEmpty()) {
                    importDto= this.getPageImportDto();
                    if(importDto!=null) {
                        importDto.getCalcPeriodMap().putAll(this.getSelectCurrentPeriods(selectData));
                        this.doImport(importDto, false);
                    }
                }
                break;
            case closeBack_importResult:
                // Written by the background import task. A failed calculation leaves it null, in
                // which case nothing is logged or shown.
                String importResponseInfoStr = this.getPageCache().get("importresponseInfo");
                if (CadEmptyUtils.isEmpty(importResponseInfoStr)) {
                    return;
                }

                String typeName = ResManager.loadKDString("计算", "PlanResourceRateList_23", "macc-cad-formplugin", new Object[0]);
                // Records the calculation result in the operation log under the "计算" type before
                // it is shown to the user.
                WriteLogUtils.writeLog(logService, RequestContext.get(), typeName, importResponseInfoStr, this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));

                getView().showMessage(importResponseInfoStr);
                this.getView().invokeOperation(KEY_REFRESH, OperateOption.create( ));

                break;
            case SELECT_PUBLISH_COSTTYPE:
                doPublish(e);
                break;

            case CLOSEBACK_DOPUBLISH:
                getView().hideLoading();
                String responseInfo = getPageCache().get("responseInfo");
                logger.info("计划费率发布，发布结果信息：{}",responseInfo);
                if(CadEmptyUtils.isEmpty(responseInfo)){
                    return;
                }

                // The payload is either the publish service's own map or, after an exception, a
                // map holding only "errMsg".
                Map<String,Object> result = (Map<String,Object>)SerializationUtils.fromJsonString(responseInfo, Map.class);

                // Success requires a Boolean true "status". The exception map has no status, so it
                // lands in the failure branch and shows its errMsg.
                boolean status = Boolean.TRUE.equals(result.get("status"));
                if(!status){
                    Object errorMsg = result.get("errMsg");
                    this.getView().showTipNotification(String.valueOf(errorMsg));

                } else {
                    Object tipMsg = result.get("tip");
                    // A missing count is reported as 0. A non-empty "tip" is appended to the
                    // success text and downgrades it to a tip notification, for example
                    // "成功发布5条计划费率。" followed by the tip.
                    int count = (result.get("count") == null ? 0 : (Integer)result.get("count"));
                    String tips = String.format(ResManager.loadKDString("成功发布%s条计划费率。", "PlanResourceRateList_26", "macc-cad-formplugin", new Object[0]), count);
                    if (tipMsg == null || CadEmptyUtils.isEmpty(String.valueOf(tipMsg))) {
                        this.getView().showSuccessNotification(tips);
                    }else{
                        this.getView().showTipNotification(tips+tipMsg);
                    }
                }
                this.getView().invokeOperation(KEY_REFRESH);
                break;
                default:
                    break;
        }
    }

    /**
     * Runs the publish to the chosen cost type in the background. It checks for conflicting
     * published data first, then takes a distributed lock keyed by the cost type so that two
     * publishes to the same target cannot overlap.
     */
    private void doPublish(ClosedCallBackEvent event) {
        Object data = event.getReturnData();
        // The selection form returns null when it is closed without a choice.
        if(data == null){
            return ;
        }
        Map<String, String> returnData =(Map<String, String> )data;

        String publishCostType = returnData.get("publishcosttype");

        // Only the first cached org is used as the publishing org.
        List<Object> orgIds = this.getOrgCache();
        Long curOrgId = Long.valueOf(orgIds.get(0).toString());
        Long costAccountId = Long.valueOf(this.getPageCache().get(COSTACCOUNT));
        Long planSchemeId =  Long.valueOf(this.getPageCache().get("planscheme"));
        // 是否存在冲突
        String tip = validate(Long.parseLong(publishCostType),planSchemeId);
        if(!CadEmptyUtils.isEmpty(tip)){
            this.getView().showTipNotification(tip);
            return ;
        }
        //目标成本类型
        DynamicObject publishCostTypeDyn = QueryServiceHelper.queryOne("cad_costtype","id,number,name",
                new QFilter[] {new QFilter("id", "=", Long.parseLong(publishCostType))});

        DLock lock = DLock.create("Publish_cad_planresource_"+publishCostType,
                ResManager.loadKDString("计划费率发布锁", "PlanResourceRateList_27", "macc-cad-formplugin", new Object[0]));
        // tryLock does not wait: when another publish to the same cost type holds the lock, the
        // user is told and the method returns.
        boolean isLocked = lock.tryLock();
        if(!isLocked){
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("计划费率正在向自制资源标准价目表的成本类型【%s】发布，请勿重复操作。", "PlanResourceRateList_28", "macc-cad-formplugin", new Object[0]), publishCostTypeDyn.getString("name")));
            return ;
        }

        // The same id is handed to the publish service, so it reports progress on the dialog
        // opened here.
        String progressId = UUID.randomUUID().toString();
        ProgressHelper.excute(
                getView(),
                progressId,
                ResManager.loadKDString("发布", "PlanResourceRateList_29", "macc-cad-formplugin", new Object[0]),
                () -> {
                    Map<String, Object> result =  new HashMap<>(16);
                    try{
                        // On success the service's own result map replaces the empty one. On an
                        // exception, the fresh map carries only the message.
                        result = PlanResourceRatePublishService.publish(curOrgId,costAccountId,planSchemeId,Long.parseLong(publishCostType),progressId);
                    }catch (Exception e) {
                        logger.error("计划费率发布报错：", e);
                        result.put("errMsg", e.getMessage());
                    } finally {
                        // The lock is released inside the background task's finally block, so it
                        // is freed whether publishing succeeds or throws.
                        if (lock != null) {
                            lock.close();
                        }
                    }
                    logger.info("发布，count：{}",result.get("count"));
                    // Serialized for the CLOSEBACK_DOPUBLISH branch of closedCallBack, which runs
                    // when the progress dialog closes.
                    getPageCache().put("responseInfo", SerializationUtils.toJsonString(result));
                },
                new CloseCallBack(this.getClass().getName(), CLOSEBACK_DOPUBLISH)
        );
    }

    /**
     * Returns a non-empty message when cad_resourcerate already holds rates for this cost type and
     * price rule that overlap the plan scheme's span; it returns "" when there is no conflict. The
     * span runs from the begin date of the scheme's enabled, unclosed entry to that entry's end
     * date.
     */
    private String validate(long costType,Long planSchemeId){
        String tip = "";
        QFilter planSchemeFilter = new QFilter("id","=",planSchemeId);
        planSchemeFilter.and(new QFilter("entryentity.enabled","=","1"));
        planSchemeFilter.and(new QFilter("entryentity.close","=","0"));
        DynamicObject planScheme  = QueryServiceHelper.queryOne("cad_planscheme","id,number,name," +
                        "entryentity.startperiod.name startperiodname," +
                        "entryentity.startperiod.begindate begindate," +
                        "entryentity.endperiod.name endperiodname," +
                        "entryentity.endperiod.enddate enddate ",
                new QFilter[] {planSchemeFilter});

        List<QFilter> qFilters = new ArrayList<>();
        QFilter qFilter = new QFilter("costtype","=",costType);
        qFilter.and(new QFilter("pricerule","=",1938502639356500992L));
        qFilters.add(qFilter);
        // First overlap case: a rate that took effect before the scheme's begin date and expires
        // after it, excluding rates whose expiry is not before the default expiry date.
        QFilter timeFilter = new QFilter("effectdate","<",planScheme.getDate("begindate"));
        timeFilter.and(new QFilter("expdate",">",planScheme.getDate("begindate")));
        timeFilter.and(new QFilter("expdate","<",DateUtils.getDeFaultExpDate()));
        qFilters.add(timeFilter);
        boolean exist = QueryServiceHelper.exists("cad_resourcerate",qFilters.toArray(new QFilter[0]));
        // Second overlap case: a rate whose effective date falls in [begin date, end date).
        QFilter timeFilter2 = new QFilter("effectdate",">=",planScheme.getDate("begindate"));
        timeFilter2.and(new QFilter("effectdate","<",planScheme.getDate("enddate")));
        // Removes the first time filter by the same instance that was added, so the second query
        // keeps only the cost type and price rule condition plus timeFilter2.
        qFilters.remove(timeFilter);
        qFilters.add(timeFilter2);
        boolean exist2 = QueryServiceHelper.exists("cad_resourcerate",qFilters.toArray(new QFilter[0]));
        if(exist || exist2){
            tip = String.format(ResManager.loadKDString("发布失败，自制资源标准价目表存在计划方案“%1$s/%2$s”，“%3$s-%4$s”已发布的数据，请删除后重新发布。", "PlanResourceRateList_30", "macc-cad-formplugin", new Object[0]),
                    planScheme.getString("number"),planScheme.getString("name"),planScheme.getString("startperiodname"),planScheme.getString("endperiodname"));
        }
        return tip;
    }

    // 计划导入数据，页面参数校验，并获取页面选择数据
    protected MfgFeeAllocImportParam getPageImportDto() {
        MfgFeeAllocImportParam importDto = new MfgFeeAllocImportParam();
        importDto.setEntityType("cad_planbasicalloc");
        importDto.setAppnum(this.getView().getFormShowParameter().getAppId());

        if (CadEmptyUtils.isEmpty(getPageCache().get("costaccount"))) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择成本账簿","PlanResourceRateList_10", "macc-cad-formplugin", new Object[0]));
            return null;
        }
        List<Object> orgIds = this.getOrgCache();
        Long curOrgid = Long.valueOf(orgIds.get(0).toString());
        Long costaccount = Long.valueOf(this.getPageCache().get("costaccount"));
        // Resolved before validation. It falls back to every permitted manufacturing org when none
        // is selected, so the list is never null.
        List<Long> manuorgs = getSelectManuOrg(curOrgid);

        // The cached cost account must be one of the accounts offered for the selected orgs; a
        // value left over from a different org selection is rejected with the same tip.
        List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIds);
        boolean isExistCostaccount = false;
        for (ComboItem item : comboItems) {
            if (item.getValue().equals(getPageCache().get("costaccount"))) {
                isExistCostaccount = true;
                break;
            }
        }
        if (!isExistCostaccount) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择成本账簿", "PlanResourceRateList_10", "macc-cad-formplugin", new Object[0]));
            return null;
        }

        importDto.setOrg(curOrgid);
        importDto.setCostaccount(costaccount);
        importDto.setManuorg(manuorgs);

        if (CadEmptyUtils.isEmpty(this.getPageCache().get("planscheme"))) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择计划方案", "PlanResourceRateList_20", "macc-cad-formplugin", new Object[0]));
            return null;
        }

        importDto.setPlanscheme(Long.valueOf(this.getPageCache().get("planscheme")));

        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(curOrgid);
        importDto.setEnableFactory(enableMulFactory);
        if (enableMulFactory) {
            List<Long> manuList;
            // When no manufacturing org is available, it uses the production orgs the current user
            // is permitted for under this accounting org.
            if (manuorgs.isEmpty()) {
                manuList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(curOrgid,
                        this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            } else {
                manuList = new ArrayList<>(manuorgs);
            }
            Set<Long> centerIds =
                    OrgHelper.getCenterIdsByManuOrgIds(curOrgid, manuList, this.getView().getFormShowParameter().getAppId());
            // Multi-factory import needs at least one cost center mapped to the manufacturing
            // orgs; otherwise the import is refused with a tip.
            if (CadEmptyUtils.isEmpty(centerIds)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前核算组织下未维护成本中心与生产组织对应关系!", "PlanResourceRateList_11", "macc-cad-formplugin", new Object[0]));
                return null;
            }
            centerIds.add(0L);
            importDto.setCostCenterIds(centerIds);
        }
        return importDto;
    }

    // 获取成本期间值
    protected Map<Long, String> getSelectCurrentPeriods(List<DynamicObject> returnDatas) {
        Map<Long, String> hashMap = new LinkedHashMap<Long, String>();
        List<DynamicObject> allocSelectData = returnDatas;
        for (DynamicObject data : allocSelectData) {
            DynamicObject currentperiod = data.getDynamicObject("currentperiod");
            if (currentperiod != null) // 允许成本期间为空
                hashMap.put(currentperiod.getLong("id"), currentperiod.getString("name"));
        }
        return hashMap;
    }

    //多生产组织
    @SuppressWarnings("unchecked")
    private List<Long> getSelectManuOrg(Long orgId) {
        List<Long> manuorg = null;
        String manuorgStr = this.getPageCache().get("manuorg");
        if (StringUtils.isNotEmpty(manuorgStr)) {
            manuorg = JSON.parseArray(manuorgStr, Long.class);
        }

        if (manuorg == null || manuorg.size() == 0 || manuorg.get(0) == null) {
            manuorg = new ArrayList<Long>(16);
            for (ComboItem item : ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId())) {
                manuorg.add(Long.valueOf(item.getValue()));
            }
        }
        return manuorg;
    }

    // 获取期间名称
    protected String getPeriodName(Long periodId) {
        DynamicObject periodDyn =
                BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (periodDyn != null) {
            return periodDyn.getString("name");
        }
        return "";
    }

    /**
     * With isCheckData false, it checks each target period for allocation bills still in allocated
     * or unallocated status and asks for confirmation before calculating. With true, as after the
     * user confirms, it calculates directly.
     */
    private void doImport(MfgFeeAllocImportParam importDto, boolean isCheckData) {
        if (!isCheckData) {
            MfgFeeNonProdAllocService service = new MfgFeeNonProdAllocService();
            List<Long> errorNonPeriods = new ArrayList<Long>(10);
            List<Long> errorAuxPeriods = new ArrayList<Long>(10);
            List<Long> errorBacicPeriods = new ArrayList<Long>(10);
            for (Long periodId : importDto.getCalcPeriodMap().keySet()) {
                // The DTO's period is overwritten for each check, so after the loop it holds the
                // last period checked.
                importDto.setPeriod(periodId);
                // Checks three bill types separately: non-production, auxiliary production and
                // basic production allocation. A period can appear in more than one error list.
                if (service.isBillHasData(importDto, "cad_plannonprodalloc",
                        new String[] {ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(),
                                ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()}))
                    errorNonPeriods.add(periodId);

                if (service.isBillHasData(importDto, "cad_auxprodalloc",
                        new String[] {ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(),
                                ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()}))
                    errorAuxPeriods.add(periodId);

                if (service.isBillHasData(importDto, "cad_basicalloc",
                        new String[] {ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue(),
                                ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue()}))
                    errorBacicPeriods.add(periodId);
            }

            StringBuilder msgStr = new StringBuilder();
            if (!errorNonPeriods.isEmpty()) {
                msgStr.append(getConfirmTipStr(errorNonPeriods, importDto,
                        ResManager.loadKDString("%s计划非生产分配存在未确认的单据。", "PlanResourceRateList_12", "macc-cad-formplugin", new Object[0])));
            }
            if (!errorAuxPeriods.isEmpty()) {
                msgStr.append(getConfirmTipStr(errorAuxPeriods, importDto,
                        ResManager.loadKDString("%s计划辅助生产分配存在未确认的单据。", "PlanResourceRateList_13", "macc-cad-formplugin", new Object[0])));
            }
            if (!errorBacicPeriods.isEmpty()) {
                msgStr.append(getConfirmTipStr(errorBacicPeriods, importDto,
                        ResManager.loadKDString("%s计划基本生产分配存在未确认的单据。", "PlanResourceRateList_14", "macc-cad-formplugin", new Object[0])));
            }

            if (msgStr.length() > 0) {
                // The DTO is saved as JSON because the confirm answer arrives in a later request;
                // confirmCallBack restores it from this key.
                this.getPageCache().put("importDto", JSON.toJSONString(importDto));
                ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener(CONFIRMBACK_DOUNCONFIRM, this);
                String confirmTip = String
                        .format(ResManager.loadKDString("%s是否确认进行计算？", "PlanResourceRateList_15", "macc-cad-formplugin", new Object[0]), msgStr.toString());

                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        confirmCallBacks);
                // The calculation waits for the user's Yes in confirmCallBack.
                return;
            }
        }

        importPlanResourceRateData(importDto);
    }

    // 组装提示语
    private String getConfirmTipStr(List<Long> periodIds, MfgFeeAllocImportParam importDto,
                                    String tipMsg) {
        StringBuilder msg = new StringBuilder();
        for (Long periodId : periodIds) {
            if (msg.length() > 0) {
                msg.append(",");
            }
            msg.append(importDto.getCalcPeriodMap().get(periodId));
        }
        return String.format(tipMsg, msg.toString());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes
                && StringUtils.equals(CONFIRMBACK_DOUNCONFIRM, e.getCallBackId())) // 确认提示
        {
            try {
                String json = this.getPageCache().get("importDto");
                MfgFeeAllocImportParam importDto =
                        JSON.parseObject(json, MfgFeeAllocImportParam.class);
                this.doImport(importDto, true);
            } catch (Exception ex) {
                logger.error("导入数据出现错误", ex);
            }
        }

    }

    // 自制资源标准费率计算
    private void importPlanResourceRateData(MfgFeeAllocImportParam importDto) {
        String progressId = UUID.randomUUID().toString();

        // 计划方案分布式锁
        Long planschemeId = Long.valueOf(this.getPageCache().get("planscheme"));
        // Takes an exclusive mutex per plan scheme. A non-empty return means another calculation
        // holds it, so the error is shown and no task starts.
        String lockErrStr = SimpleMutexHelper.planmfgCheckAndRequireXMutex("planrateimport", planschemeId);
        if(StringUtils.isNotEmpty(lockErrStr)){
            this.getView().showErrorNotification(lockErrStr);
            return;
        }

        ProgressHelper.excute(this.getView(), progressId,
                ResManager.loadKDString("引入数据", "PlanResourceRateList_5", "macc-cad-formplugin", new Object[0]), () -> {
                    String msg = null;
                    try {
                        msg = new PlanResourceRateCalcService().resourceRateCalc(importDto, progressId);
                    } catch (Exception e) {
                        // On failure, the error is shown in the progress dialog and msg stays
                        // null, so the result callback shows nothing.
                        ProgressHelper.showError(progressId, e.getMessage());
                    }finally {
                        // The mutex is released and the progress data cleared in finally, whether
                        // the calculation succeeds or throws.
                        SimpleMutexHelper.releaseXMutex("planrateimport", planschemeId+"planrateimport");
                        ProgressHelper.clearProgressParam(progressId);
                    }
                    // Handed to the closeBack_importResult branch of closedCallBack, which logs
                    // and displays it once the progress dialog closes.
                    this.getPageCache().put("importresponseInfo", msg);
                }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
    }
}
