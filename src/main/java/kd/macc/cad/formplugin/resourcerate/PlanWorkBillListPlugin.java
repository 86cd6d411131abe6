/*
 * Backs the list view of plan work quantity bills (cad_planwork). Toolbar clicks are handled in
 * two places: beforeItemClick blocks creating a bill when no accounting organization is selected
 * and starts the import from the internal system, and itemClick handles the configuration lookup.
 * The import runs behind a progress dialog and stores its result as JSON in the page cache under
 * "responseInfo". When that dialog closes, closedCallBack uses the shared "importResult" action id
 * to read the result, show the messages and refresh the list. The plugin also forwards the
 * selected organization and context to the bill form, adds list filters and ordering, and rounds
 * entry quantities to the unit precision after each bind.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.cad.formplugin.planfeealloc.PlanOrgAndCostAccountListPlugin;
import kd.macc.cad.servicehelper.WorkQtyCollectServiceHelper;

/**
 * 计划工作量维护 Plugin(cad_planwork)，计划工作量维护列表界面
 */

public class PlanWorkBillListPlugin extends PlanOrgAndCostAccountListPlugin {

    /**
     * Records failures of the internal-system import before they are rethrown.
     */
    private static final Log logger = LogFactory.getLog(PlanWorkBillListPlugin.class);

    private FilterContainerInitArgs filterContainerInitArgs = null;

    /**
     * Action id given to the import progress dialog's CloseCallBack; closedCallBack only handles
     * the import result when it sees this same value.
     */
    private final static String closeBack_importResult = "importResult";

    @Override
    protected String getBillEntityId() {
        // Read from the list model, so it names whatever entity the list is bound to; inSysImport
        // and getCostCenterByAccoutOrg pass it on for the permission and cost-center lookups.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("searchconfig".equals(itemKey)) {
            searchConfig();
        }
    }

    /**
     * 此方法是为了处理从工作量维护反查方案设置和采集配置的事件
     */
    private void searchConfig() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // With no rows selected the lookup is skipped without any message.
        if (rows.size() == 0 ) {
            return ;
        }
        ImportServiceHelper.seachConfig(rows.getPrimaryKeyValues(), "cad_planwork", this.getView());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        Long orgId = getSelectOrgId(ORG_FIELD);
        // Only the "tblnew" key is cancelled for an empty organization; other items go on even
        // without one.
        if ("tblnew".equals(key) && CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("不能新增。核算组织为空", "PlanWorkBillListPlugin_0",
                            "macc-cad-formplugin")));
            evt.setCancel(true);
            return ;
        }

        // 从内部系统引入
        if ("sysimport".equals(key)) {
            // The import starts here, before itemClick, and the click event is not cancelled.
            this.inSysImport();
        }
    }

    /**
     * 从内部系统引入，按核算组织、成本中心过滤采集配置，调用
     * 作业数量归集服务
     */
    private void inSysImport() {

        try {
            Long orgId = getSelectOrgId(ORG_FIELD);
            // Without an accounting organization the import ends silently.
            if (CadEmptyUtils.isEmpty(orgId)) {
                return ;
            }
            long accountOrgId = (long) orgId;

            // 成本中心
            String costCenter = getPageCache().get("costcenter");
            List<Long> costCenters = new ArrayList<>(10); 
            if (!CadEmptyUtils.isEmpty(costCenter)) {
                List<Object> costCenterMultiSelect = SerializationUtils.fromJsonString(costCenter, List.class);
                if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) &&  costCenterMultiSelect.size()>1 ) {
                    costCenterMultiSelect.forEach(s-> costCenters.add(Long.parseLong(String.valueOf(s))));
                } else if(costCenterMultiSelect.size()==1 
                        && !CadEmptyUtils.isEmpty(String.valueOf(costCenterMultiSelect.get(0)))) {
                    costCenters.add(Long.parseLong(String.valueOf(costCenterMultiSelect.get(0))));
                }
            }
            
            if (CadEmptyUtils.isEmpty(costCenters)) {
                // 如果用户不制定特定的成本中心，那么需要查找所有的成本中心
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("accountorg", "=", accountOrgId));  // 根据核算组织为某个组织的所有成本中心
                filters.add(new QFilter("status", "=", "C"));  // 查找已经审核的成本中心
                filters.add(new QFilter("enable", "=", true));  // 查找已经启用的成本中心
                filters.add(new QFilter("orgduty.number", "=", "5"));  // 查找成本成本中心

                // A limit of -1 returns every matching key, so all of the organization's
                // qualifying cost centers feed the import.
                List<Object> costCentersByOrg = QueryServiceHelper.queryPrimaryKeys("bos_costcenter", filters.toArray(new QFilter[0]), null, -1);
                costCentersByOrg.forEach(s-> costCenters.add(Long.parseLong(String.valueOf(s))));
            }

            // 获取负责的成本中心下的明细成本对象，进而找到其配置
            Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(accountOrgId, costCenters);
            // An empty rule map stops the import with a tip, before any collection configuration
            // is looked up.
            if (CadEmptyUtils.isEmpty(objRules)) {
                this.getView().showTipNotification(
                        ResManager.LoadKDString(
                                ResManager.loadKDString("没有可用的成本核算对象规则。", "PlanWorkBillListPlugin_1", "macc-cad-formplugin"),
                                "CostObjectListPlugin_6"));
                return;
            }
            // The calculation dimensions taken from the rules narrow which collection
            // configurations match below.
            Set<Long> calDimensionIds = CostObjectHelper.getCalDimensionIds(accountOrgId, costCenters, objRules);

            // 获取作业数量归集方案
            List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(orgId, null, calDimensionIds, "cad_planwork", this.getView().getFormShowParameter().getAppId());
            // The configuration list only acts as a precondition here; the import call itself
            // receives the organization, cost centers, manufacturing organizations, app number and
            // progress id.
            if (CadEmptyUtils.isEmpty(collConfigs)) {
                this.getView().showTipNotification(
                        ResManager.LoadKDString(ResManager.loadKDString("没有可用的作业数量归集方案。", "PlanWorkBillListPlugin_2", "macc-cad-formplugin"), "WorkQtyCollecListPlugin_18"));
                return;
            }

            Long manuOrgId = (Long) getSelectOrgId("manuorg");
            // 是否允许跨工厂核算
            Boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(accountOrgId);
            List<Long> manuOrgs = new ArrayList<>(10);
            // With multi-factory accounting and no manufacturing organization chosen, every
            // production organization the user may access is used. With one chosen, only that
            // organization is used. Without multi-factory accounting the list stays empty.
            if (isOrgEnableMultiFactory && CadEmptyUtils.isEmpty(manuOrgId)) {  // 如果启用跨工厂核算，制造组织为空
                List<Long> userHasPermManuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrgId, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                manuOrgs.addAll(userHasPermManuOrgs);
            } else if (isOrgEnableMultiFactory && !CadEmptyUtils.isEmpty(manuOrgId)) {  // 如果启用跨工厂核算，制造组织不为空
                manuOrgs.add(manuOrgId);
            }
            
            final String appNum = AppIdHelper.getCurAppNum(this.getView());
            // 需要有多个进度 需要使用这个进度id作为唯一标志
            String progressId = UUID.randomUUID().toString();

            // Runs inside the progress dialog. If the service throws, the assignment never
            // happens, so two error entries go into the original empty map and the progress shows
            // the error. In either case the map is serialized into the page cache, where
            // closedCallBack reads it.
            ProgressHelper.excute(this.getView(), progressId, ResManager.loadKDString("引入数据", "PlanWorkBillListPlugin_3", "macc-cad-formplugin"), () -> {
                // 返回前端
                Map<String, String> responseInfo = new HashMap<>(2);
                try {
                    responseInfo = WorkQtyCollectServiceHelper.importWorkQtyCollect(accountOrgId, costCenters, manuOrgs, appNum, progressId);

                } catch (Exception e) {
                    MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
                    MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("引入失败：%s", "PlanWorkBillListPlugin_4", "macc-cad-formplugin"), e.toString()), responseInfo);

                    ProgressHelper.showError(progressId, e.getMessage());
                }

                // put response info into cache
                String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                getPageCache().put("responseInfo", responseInfoStr);
            } , new CloseCallBack(this.getClass().getName(), closeBack_importResult));
        } catch (Exception ex) {
            // Logged and rethrown so the failure still reaches the framework.
            logger.error("从内部系统引入报错：", ex);
            throw ex;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case closeBack_importResult: 
                BillList billList = (BillList) this.getControl("billlistap");
                String responseInfoStr = this.getPageCache().get("responseInfo");
               // With no cached result there is nothing to show, and the list is not refreshed.
               if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                   return;
               }
               Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
               MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
               break;
            default :
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long orgId = getSelectOrgId(ORG_FIELD);
        Long manuorgId = null;
        // The manufacturing organization is forwarded only under multi-factory accounting;
        // otherwise the bill form receives an empty string.
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
            manuorgId = (Long) getSelectOrgId("manuorg");
        }
        // Null ids become empty strings. The cost account, period and plan scheme are copied
        // straight from the page cache and may be null.
        e.getParameter().setCustomParam("org", orgId == null ? "" : String.valueOf(orgId));
        // 成本账户带过去
        Long costcenter = (Long) getSelectOrgId("costcenter");
        e.getParameter().setCustomParam("costaccount", getPageCache().get("costaccount"));
        e.getParameter().setCustomParam("costcenter", costcenter == null ? "" : String.valueOf(costcenter));
        e.getParameter().setCustomParam("manuorg", manuorgId == null ? "" : String.valueOf(manuorgId));
        e.getParameter().setCustomParam("period", getPageCache().get("period"));
        e.getParameter().setCustomParam("planscheme", getPageCache().get("planscheme"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter manuOrgQFilter = getManuOrgQFilter();
        // The manufacturing-organization filter from the parent class is optional. Rows are
        // ordered by newest business date, then bill number descending, and the app filter is
        // always added.
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
        e.setOrderBy("bizdate desc,billno desc");
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every bind so that each refreshed page shows rounded quantities.
        updateQtyScale();
    }

    private void updateQtyScale() {
        BillList billList = (BillList) this.getControl("billlistap");
        // Covers only the rows currently loaded in the list, not the whole data set.
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if (rows.size() < 1) {
            return;
        }
        // Selecting entry fields flattens the result to one row per entry, with the unit precision
        // and rounding mode repeated on each row.
        String fields = "id, baseunit, baseunit.precision AS precision," +
            " baseunit.precisionaccount AS precisionaccount," +
            " entryentity.id AS entryid, entryentity.entryqty AS entryqty";
        QFilter idQF = new QFilter("id", "in",rows.getPrimaryKeyValues());
        DynamicObjectCollection cols = QueryServiceHelper.query("cad_planwork", fields, new QFilter[]{idQF});

        //单据分录的ID在列表是唯一的
        Map<Long, DynamicObject> map = new HashMap<>();
        for (DynamicObject col : cols) {
            Long entryid = col.getLong("entryid");
            if (null == entryid || 0 == entryid.longValue()) {
                continue;
            }
            map.put(entryid, col);
        }

        for (int i = 0; i < rows.size(); i++) {
            // The loop index is both the position in the selection collection and the cell row
            // passed to setCellFieldValue.
            Long entryid = (Long) rows.get(i).getEntryPrimaryKeyValue();
            if (null == entryid || 0 == entryid.longValue()) {
                continue;
            }

            DynamicObject col = map.get(entryid);

            int precision = col.getInt("precision");

            String precisionaccount = col.getString("precisionaccount");
            // The default of 4 is BigDecimal.ROUND_HALF_UP. A rounding mode of "2" truncates
            // toward zero and "3" rounds away from zero. For example, 12.345 at precision 1 gives
            // 12.3, 12.3 and 12.4 in those three modes.
            int roundType = 4;
            if ("2".equals(precisionaccount)) {
                roundType = BigDecimal.ROUND_DOWN;
            } else if ("3".equals(precisionaccount)) {
                roundType = BigDecimal.ROUND_UP;
            }
            BigDecimal value = col.getBigDecimal("entryqty").setScale(precision, roundType);
            // A value that rounds to zero keeps its existing cell text. For example, 0.001 at
            // precision 2 is skipped and 12.345 at precision 1 is written as "12.3".
            if (value.signum() == 0) {
                continue;
            }
            String allocvalueStr = value.toString();

            // Only the displayed cell text changes; the stored quantity is not written back.
            billList.setCellFieldValue("entryqty", i, allocvalueStr);
        }
    }

    /**
     * 控制成本中心的范围是已经审核的，负责类型为成本中心
     * 如果启用跨工厂核算，顾及 制造组织的情况。
     * @param orgId 核算组织 id
     * @return 成本中心列表
     */
    public List<ComboItem> getCostCenterByAccoutOrg(String orgId) {

        List<QFilter> filters = new ArrayList<>();
        // An empty organization id becomes 0. The manufacturing organization comes from the page
        // cache key "manuorgId" and is added only when present.
        long org = StringUtils.isEmpty(orgId) ? 0: Long.parseLong(orgId);
        String manuOrgId =  getPageCache().get("manuorgId");
        // 制造组织
        List<Long> manuOrgList = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(manuOrgId)) {
            manuOrgList.add(Long.parseLong(manuOrgId));
        }

        // The helper's organization and factory filter is combined with approved status, enabled
        // state and duty number "5", the same criteria the import uses when no cost center is
        // chosen.
        QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(org, manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
        filters.add(costCenterIdFilter);
        filters.add(new QFilter("status", "=", "C"));  // 成本中心已经审核
        filters.add(new QFilter("enable", "=", "1"));  // 成本中心已经启用
        filters.add(new QFilter("orgduty.number", "=", "5"));  // 职能类型为成本中心

        // Only id and name are read, and these become the combo values and captions.
        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id,name", filters.toArray(new QFilter[0]));
        
        List<ComboItem> centerItems = DynamicObjectHelper.toComboItem(costCenters);
        return centerItems;
    }
}
