/*
 * Customizes the allocation report detail list. It narrows plan-scheme pickers and filter columns
 * to schemes enabled for the chosen cost account, and limits rows by plan-data flag, task name,
 * app and manufacturing org. It also hides or relabels columns. The page cache is the shared
 * state: resetCostAccount and the search click write the costaccount key, and the plan-scheme
 * filter init and the F7 filter read it; setFilter stores taskname for beforeShowBill. A passed
 * orgId and accountId seed the org and cost-account columns on the first reset only, after which
 * two flags switch to ordinary defaults.
 */
package kd.macc.cad.formplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;
import kd.macc.cad.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 成本分配明细表单控制类
 */
public class MfgAllocReportDetailListPlugin extends BaseOrgAndCostAccountListPlugin {

    /**
     * Stays true until resetOrg first runs with a passed orgId, so that org is preselected once;
     * later resets default to the first combo item.
     */
    private volatile boolean orgFlag = true;
    /**
     * Does the same job for resetCostAccount: the first run takes the passed accountId as the
     * default, and later runs fall back to the cached or first account.
     */
    private volatile boolean accountFlag = true;
    private Log logger = LogFactory.getLog(MfgAllocReportDetailListPlugin.class);
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // This task name was cached by setFilter, which also clears the show parameter's copy, so
        // it is forwarded from the cache to the opened bill's custom params.
        Object taskName = this.getPageCache().get("taskname");
        if (taskName != null) {
            BillShowParameter bsp = e.getParameter();
            bsp.setCustomParam("taskname", taskName.toString());
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Applies to every field under planscheme. The picker lists only schemes enabled for the
        // selected cost account, or for every cost account of the cached orgs when none is
        // selected.
        if (fieldName.startsWith("planscheme.")) {
            List<Object> orgIdList = getOrgCache();
            if (orgIdList == null) {
                // No org is cached yet, so an always-false condition leaves the picker empty.
                args.getQfilters().add(QFilter.of("1=0"));
            } else {
                String costaccountSel= getPageCache().get("costaccount");
                List<Long> ids = new ArrayList<>(10);
                //根据所选的成本中心构建过滤器条件
                if (CadEmptyUtils.isEmpty(costaccountSel)) {
                    // Enabled scheme ids of each account are appended in turn, so ids shared by
                    // several accounts appear more than once in the in condition.
                    List<Long> costAccounts = getCostAccounts(orgIdList);
                    for (Long costaccount : costAccounts) {
                        ids.addAll(PlanFeeAllocHelper.getPlanEnableSchemeList(costaccount));
                    }
                } else {
                    ids.addAll(PlanFeeAllocHelper.getPlanEnableSchemeList(Long.valueOf(costaccountSel)));
                }
                args.getQfilters().add(new QFilter("id", "in", ids));
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The same helper is re-run by filterContainerSearchClick after the cost account changes,
        // so the plan-scheme column is rebuilt for the new account.
        this.filterContainerInit1(args,null);
    }

    private void filterContainerInit1(FilterContainerInitArgs args,String initName) {
        // These defaults stay only if reading the params throws; a successful read overwrites them
        // with whatever the params hold, possibly null.
        Object isPlanData = Boolean.FALSE;
        Object taskname = null;
        try {
            isPlanData = this.getView().getFormShowParameter().getCustomParam("isplandata");
            taskname = this.getView().getFormShowParameter().getCustomParam("taskname");
        }catch (Exception ex){
            logger.error("isplandata or taskname",ex);
        }

        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while(iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            // Each common filter column is cast directly, so every entry must be a
            // CommonFilterColumn.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("planscheme.")) {
                // Any value other than the literal text false, for example true, counts as plan
                // data. A null value counts as non-plan, and the planscheme column is then
                // removed.
                if (isPlanData != null && !StringUtils.equals(isPlanData.toString(), "false")) {
                    String costaccount= getPageCache().get("costaccount");
                    this.resetPlanScheme(commonFilterColumn, costaccount);
                }else{
                    // Removing through the iterator keeps the loop valid while the list shrinks.
                    iterator.remove();
                }
            }
            // For task code 9, only the Chinese caption of starttime is replaced; other locales
            // keep their text.
            if(taskname != null && StringUtils.equals(fieldName,"starttime")
                    && StringUtils.equals(taskname.toString(),"9")){
                LocaleString caption = filterColumn.getCaption();
                caption.setLocaleValue_zh_CN(ResManager.loadKDString("计算时间", "MfgAllocReportDetailListPlugin_0",
                        "macc-cad-formplugin"));
                filterColumn.setCaption(caption);
            }
        }
    }

    /**
     * Rebuilds the scheme combo for one cost account and stores the chosen default under
     * planscheme in the page cache. When no scheme is enabled, the default and the cached value
     * are both set to empty.
     */
    protected void resetPlanScheme(CommonFilterColumn commonFilterColumn, String costaccount) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        // An empty cost account leaves id 0, which is still passed to the scheme lookup.
        Long costaccountId = 0l;
        if (StringUtils.isNotEmpty(costaccount)) {
            costaccountId = Long.parseLong(costaccount);
        }
        List<ComboItem> comboItems = this.getPlanSchemeComboItemsPlanStart(costaccountId);
        if (CollectionUtils.isEmpty(comboItems)) {
            commonFilterColumn.setDefaultValue("");
            getPageCache().put("planscheme", "");
            return;
        }
        commonFilterColumn.setComboItems(comboItems);
        String defVal = comboItems.get(0).getValue();
        //跳转时传入的计划方案若在可选项中，则作为默认值
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Concatenating with an empty string turns a missing param into the text null, hence the
        // extra check. For example, a passed 1001 becomes the default only if some item's value
        // equals 1001; otherwise the first item stays.
        String period = formShowParameter.getCustomParam("planscheme") + "";
        if (!CadEmptyUtils.isEmpty(period) && !"null".equals(period)) {
            boolean isContains = false;
            for (ComboItem item : comboItems) {
                if (item.getValue().equals(period)) {
                    isContains = true;
                    break;
                }
            }
            if (isContains) {
                defVal = period;
            }
        }
        commonFilterColumn.setDefaultValue(defVal);
        getPageCache().put("planscheme", defVal);
    }

    // 根据启用方案周期设置
    private List<ComboItem> getPlanSchemeComboItemsPlanStart(Long costaccountId) {
        // Enabled scheme ids for the account drive a query of cad_planscheme for id and name,
        // which become each item's value and caption; item order follows the query result.
        List<Long> schemeIds = PlanFeeAllocHelper.getPlanEnableSchemeList(costaccountId);

        QFilter periodFilter = new QFilter("id", "in", schemeIds);

        DynamicObjectCollection periods = QueryServiceHelper.query("cad_planscheme", "id,name",
                periodFilter.toArray());

        List<ComboItem> items = new ArrayList<>(10);
        for (DynamicObject dyn : periods) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(dyn.getString("name")));
            item.setValue(dyn.getString("id"));
            items.add(item);
        }

        return items;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        // Makes two passes over the custom filter. The first reads the cost account and plan
        // scheme ids; the second caches the cost account and refreshes the scheme column.
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter != null && !customfilter.isEmpty()) {
            // Both ids start at 0 and keep that value when their field is absent or blank.
            Long costaccountId = 0l;
            Long planschemeId = 0l;
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> names = map.get("FieldName");
                List<Object> vals = map.get("Value");
                if (vals != null && !vals.isEmpty()) {
                    String val = String.valueOf(vals.get(0));
                    if (!CadEmptyUtils.isEmpty(val)) {
                        // Only the first name and the first value of each entry are read, and
                        // names must be present whenever vals is non-empty.
                        if (("costaccount.id").equals(String.valueOf(names.get(0)))) {
                            costaccountId = Long.valueOf(val);
                        } else if (("planscheme.id").equals(String.valueOf(names.get(0)))) {
                            planschemeId = Long.valueOf(val);
                        }
                    }
                }
            }
            if (!CadEmptyUtils.isEmpty(planschemeId)) {
                // A scheme chosen with no account, or not enabled for the chosen account, is
                // stale, so its scheme and period conditions are removed from the search. For
                // example, scheme 5 with account 3, whose enabled list is [7], drops both.
                if (CadEmptyUtils.isEmpty(costaccountId) || !PlanFeeAllocHelper.getPlanEnableSchemeList(costaccountId).contains(planschemeId)) {
                    ClickEventHelper.deleteCustomFilter(e, "planscheme.id");
                    ClickEventHelper.deleteCustomFilter(e, "period.id");
                }
            }
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> names = map.get("FieldName");
                // Here names is read before vals, so every entry must carry a FieldName list.
                if (("costaccount.id").equals(String.valueOf(names.get(0)))) {
                    List<Object> vals = map.get("Value");
                    if (vals != null && !vals.isEmpty()) {
                        String val = String.valueOf(vals.get(0));
                        // Caching comes before the re-init because the plan-scheme reset reads
                        // costaccount from the page cache.
                        getPageCache().put("costaccount", val);
                        this.filterContainerInit1(filterContainerInitArgs,"planscheme");
                    }
                }
            }
        }

    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
//          判断数据来源是否为计划数
            Object isPlanData = customParams.get("isplandata");
            // The show parameter's task name wins. Otherwise 9 is recovered from the page cache,
            // which covers refreshes after the param was cleared below; other cached values are
            // ignored.
            Object taskName = customParams.get("taskname") != null ? customParams.get("taskname")
                    : "9".equals(this.getPageCache().get("taskname")) ? "9" : null;
            // Rows default to non-plan data. The plan flag and task condition change only when
            // isplandata reads exactly true.
            QFilter planDataFilter = new QFilter("isplandata", "=", '0');
            QFilter taskNameFilter = null;
            if (isPlanData != null && StringUtils.equals(isPlanData.toString(), "true")) {
                planDataFilter = new QFilter("isplandata", "=", '1');
                // Plan data without a task name shows tasks 5, 6 and 7, and task 9 shows only 9.
                // Any other task gets an always-true condition, leaving the equality filter below
                // to narrow it.
                if (taskName == null) {
                    List<String> taskNames = Arrays.asList("5", "6", "7");
                    taskNameFilter = new QFilter("taskname", "in", taskNames);
                } else if ("9".equals(taskName.toString())) {
                    taskNameFilter =new QFilter("taskname", "=", '9');
                } else {
                    taskNameFilter = QFilter.of("1=1");
                }
                e.getQFilters().add(taskNameFilter);
            }
            e.getQFilters().add(planDataFilter);
        }
        //处理自应用配置时，增加过滤条件，保证只能看到当前应用产生的数据
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            if (this.getView().getFormShowParameter() != null) {
                //按任务名称过滤报告
                String taskName = (String) this.getView().getFormShowParameter().getCustomParam("taskname");
                if (StringUtils.isNotBlank(taskName)) {
                    QFilter taskFilter = new QFilter("taskname", "=", taskName);
                    e.getQFilters().add(taskFilter);
                    // Clearing the passed task name means it filters only the first query. Later
                    // refreshes drop this equality filter; the page cache keeps it for beforeShowBill.
                    this.getPageCache().put("taskname", taskName);
                    this.getView().getFormShowParameter().getCustomParams().put("taskname",null);
                }
                QFilter filter = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
                e.getQFilters().add(filter);
            }
        }
        // getManuOrgQFilter may return null, in which case no manufacturing-org restriction is
        // added.
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if(manuOrgQFilter != null){
            e.getQFilters().add(manuOrgQFilter);
        }
    }

    @Override
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList){
        // Without a passed orgId the base behaviour applies. With one, the org combo is rebuilt
        // and the passed org is selected on the first call only.
        String orgId = (String) this.getView().getFormShowParameter().getCustomParam("orgId");
       if(orgId == null ){
           super.resetOrg(commonFilterColumn,orgIdList);
       }else{
           List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
           listcomitem.clear();
           //获取业务组织下拉项
           List<ComboItem> acctOrgs = getORGComboItemList();
           if (CadEmptyUtils.isEmpty(acctOrgs)) {
               return;
           }
           String defOrgId = null;
           commonFilterColumn.setComboItems(acctOrgs);
           // 默认选中第一个业务组织
           ComboItem item = acctOrgs.get(0);
           // defOrgId is always null at this point, so it takes the first item's value.
           defOrgId = kd.bos.util.StringUtils.isEmpty(defOrgId) ? item.getValue() : defOrgId;
           // An empty selection falls back to the passed org on the first call and to the first
           // combo org afterwards. For example, a second call with no selection caches only the
           // first item's org.
           if(CadEmptyUtils.isEmpty(orgIdList) && orgFlag){
               orgIdList = Collections.singletonList(orgId);
           }else if(CadEmptyUtils.isEmpty(orgIdList)){
               orgIdList = Collections.singletonList(defOrgId);
           }
           if(orgFlag){
               commonFilterColumn.setDefaultValues(Collections.singletonList(orgId));
               orgFlag = false;
           }else{
               commonFilterColumn.setDefaultValues(Collections.singletonList(defOrgId));
           }
//          保存业务组织的变化
           String costaccount= getPageCache().get("costaccount");
           putOrgCache(orgIdList);
           // The cached cost account is rewritten with its own value only when it belongs to these
           // orgs; a non-matching one is left in the cache unchanged.
           if (!CadEmptyUtils.isEmpty(costaccount)) {
               List<ComboItem> accountItems = getCostAccountComboItemListBy(orgIdList);
               for (ComboItem cbitem : accountItems) {
                   if (cbitem.getValue().equals(costaccount)) {
                   getPageCache().put("costaccount", costaccount);
                    break;
                   }
               }
           }
       }
    }

    @Override
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList){
        // With a passed orgId, the first call lists accounts of that org only and defaults to the
        // passed accountId, even if it is not among the items. Later calls list the accounts of
        // orgIdList.
        String orgId = (String) this.getView().getFormShowParameter().getCustomParam("orgId");
        if(orgId == null ){
            super.resetCostAccount(commonFilterColumn,orgIdList);
        }else{
            List<ComboItem> listComItem = commonFilterColumn.getComboItems();
            listComItem.clear();
            List<ComboItem> comboItems = null;
            if(accountFlag){
                comboItems = getCostAccountComboItemListBy(Collections.singletonList(orgId));
            }else{
                comboItems= getCostAccountComboItemListBy(orgIdList);
            }
            if (CollectionUtils.isEmpty(comboItems)) {
                // With no accounts, the cached cost account is dropped, so the scheme F7 falls
                // back to all accounts of the cached orgs.
                getPageCache().remove("costaccount");
                return;
            }
            commonFilterColumn.setComboItems(comboItems);
            ComboItem item = comboItems.get(0);
            // When isCostAccountDef is true there is no default unless a cached account matches an
            // item; otherwise the first item is the default.
            String defVal = isCostAccountDef ? "" : item.getValue();
            String costaccountSel= getPageCache().get("costaccount");
            if (!CadEmptyUtils.isEmpty(costaccountSel)) {
                for (ComboItem cbitem : comboItems) {
                    if (cbitem.getValue().equals(costaccountSel)) {
                        defVal = costaccountSel;
                        break;
                    }
                }
            }
            if(accountFlag){
                String accountId = (String) this.getView().getFormShowParameter().getCustomParam("accountId");
                commonFilterColumn.setDefaultValue(accountId);
                defVal = accountId;
                accountFlag =false;
            }else {
                commonFilterColumn.setDefaultValue(defVal);
            }
            // The cache ends holding the chosen default, so scheme resets and F7 filters see the
            // same account.
            getPageCache().put("costaccount", defVal);
        }
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        Object isPlanData = Boolean.FALSE;
        Object taskname = null;
        try {
            isPlanData = this.getView().getFormShowParameter().getCustomParam("isplandata");
            taskname = this.getView().getFormShowParameter().getCustomParam("taskname");
        }catch (Exception ex){
            logger.error("isplandata or taskname",ex);
        }
        // Uses the same plan-data test as the filter init, so non-plan views hide the scheme id,
        // number and name columns.
        if(isPlanData == null || StringUtils.equals(isPlanData.toString(), "false")){
            ListViewUtils.hiddenListColumn(args,
                    Sets.newHashSet("planscheme.id", "planscheme.number", "planscheme.name"));

        }
        if(taskname != null && StringUtils.equals(taskname.toString(),"9")){
            // The starttime column must exist when the task is 9; only its Chinese caption
            // changes.
            LocaleString caption = args.getListColumn("starttime").getCaption();
            caption.setLocaleValue_zh_CN(ResManager.loadKDString("计算时间", "MfgAllocReportDetailListPlugin_0",
                    "macc-cad-formplugin"));
            args.getListColumn("starttime").setCaption(caption);
        }
    }

    @Override
    protected List<ComboItem> getORGComboItemList() {
        // 获取业务组织下拉项
        return OrgHelper.getOrgComboItems("cad_allocreport", "47150e89000000ac", getView().getFormShowParameter().getAppId());
    }
}
