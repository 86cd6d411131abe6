/*
 * Keeps the accounting org and cost account chosen in a list's filter bar in the page cache under
 * "org" and "costaccount", and makes other actions depend on them. filterContainerInit fills both
 * filter combos. It picks a default org and that org's cost accounts, with the main account first.
 * filterContainerSearchClick writes the user's picks back to the cache; an org pick clears the
 * cost account and re-runs filterContainerInit with the stored init args. beforeShowBill hands the
 * cached pair to the opened bill, "new" is cancelled while either is empty, and cost account F7
 * lookups are limited to the cached org.
 */
package kd.macc.cad.formplugin.resourcerate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.formplugin.base.PermissionListPlugin;

public class PlanPeriodControlList extends PermissionListPlugin {
    private static final Log logger = LogFactory.getLog(PlanPeriodControlList.class);
    /**
     * Init args kept from the latest filterContainerInit so filterContainerSearchClick can rebuild
     * the combos after an org pick; null until the first init.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;
    /**
     * Set by initClickEvent when the org filter's selected value differs from the cached org, and
     * read on the next search click to drop the old cost account filter.
     */
    private volatile boolean orgClick = false;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // Only "new" is checked here; "save" falls through with no extra handling.
        switch (operateKey) {
            case "new":
                checkNullField(e);
                break;
            case "save":
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        String org = getPageCache().get("org");
        String costAccount = getPageCache().get("costaccount");
        bsp.setCustomParam("org", org);
        bsp.setCustomParam("costaccount", costAccount);
    }

    private void checkNullField(BeforeDoOperationEventArgs e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Marks the list's own show parameter with operate=new before the check, so the mark stays
        // even when the operation is cancelled.
        fsp.setCustomParam("operate", "new");
        boolean hasNullValue = existNullField();
        if (hasNullValue) {
            e.setCancel(true);
            return;
        }
    }

    /**
     * Org is checked before cost account, so with both empty only the org tip is shown; returns
     * true whenever a tip was shown.
     */
    private boolean existNullField() {
        String org = getPageCache().get("org");
        if (CadEmptyUtils.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PlanPeriodControlList_0", "macc-cad-formplugin", new Object[0]));
            return true;
        }

        String costaccount = getPageCache().get("costaccount");
        if (CadEmptyUtils.isEmpty(costaccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanPeriodControlList_1", "macc-cad-formplugin", new Object[0]));
            return true;
        }
        logger.info("checkOrgAndCostAccount accountorgId==>{},costaccountId ==>{}", org, costaccount);
        return false;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        String accountOrgId = getPageCache().get("org");
        // Only cost account fields get the extra filter, and only when an org is cached; otherwise
        // the F7 opens unfiltered.
        if (fieldName.startsWith("costaccount.")) {
            if (!CadEmptyUtils.isEmpty(accountOrgId)) {
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(Long.parseLong(accountOrgId),
                        AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                args.getQfilters().add(enabledCostAccountIdsFilter);
            }
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Runs before this method updates the cache, so it compares the filter's current value
        // with the previously cached org.
        initClickEvent(args);

        this.filterContainerInitArgs = args;
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the args are still stored, but the combos and cache are left untouched.
        if (listShowParameter.isLookUp()) {
            return;
        }
        List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        String defOrg = getPageCache().get("org");
        // A default is chosen only when no org is cached; getDefOrg also writes it to the cache,
        // and moveTop lifts it to the top of the list. With no orgs at all, "0" is used.
        if (StringUtils.isEmpty(defOrg)) {
            if (!acctOrgs.isEmpty()) {
                defOrg = getDefOrg(acctOrgs);
                moveTop(acctOrgs, defOrg);
            }else{
                defOrg = "0";
            }
        }

        List<ComboItem> costAccountItems = null;
        if (!CadEmptyUtils.isEmpty(defOrg)) {
            // May return null when the query finds no rows, which is why the checks below test for
            // null as well as for an empty list.
            costAccountItems = getCostAccountComboItemListBy(Collections.singletonList(defOrg));
        }

        String defCostAccount = getPageCache().get("costaccount");
        // A cached cost account wins; otherwise the first item is used, which is the main account
        // when the org has one.
        if (CadEmptyUtils.isEmpty(defCostAccount) && costAccountItems != null && costAccountItems.size() > 0) {
            //单据默认取主成本账簿
            defCostAccount = costAccountItems.get(0).getValue();
        }
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            // 核算组织
            switch (fieldName) {
                case "org.id":
                    // Old items are cleared first; with no orgs the combo stays empty and the
                    // cache is not updated.
                    listcomitem.clear();

                    if (!CadEmptyUtils.isEmpty(acctOrgs)) {
                        commonFilterColumn.setComboItems(acctOrgs);
                        commonFilterColumn.setDefaultValue(defOrg);
                        getPageCache().put("org", defOrg);
                    }
                    break;
                // 成本账簿
                case "costaccount.name":
                    listcomitem.clear();
                    // An empty string rather than a missing key makes existNullField treat the
                    // cost account as not chosen and block "new".
                    if (costAccountItems != null && !costAccountItems.isEmpty()) {
                        commonFilterColumn.setComboItems(costAccountItems);
                        commonFilterColumn.setDefaultValue(defCostAccount);
                        getPageCache().put("costaccount", defCostAccount);
                    } else {
                        // 没有账簿，选中空
                        getPageCache().put("costaccount", "");
                    }
                    break;
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // After an org change, the costaccount.id custom filter is deleted through
        // ClickEventHelper so a cost account from the previous org is not carried into the search.
        if (orgClick) {
            ClickEventHelper.deleteCustomFilter(args, "costaccount.id");
        }
        // 将核算组织与成本账簿存入页面缓存
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        // With no custom filter the cache stays as it was and the cost center step below is
        // skipped.
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        String org = "";
        // Each entry pairs its FieldName and Value lists by index; entries with an empty Value are
        // skipped, so clearing a filter leaves the cached value in place.
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> filter = customfilter.get(i);
            List<Object> listFieldName = filter.get("FieldName");
            List<Object> listValue = filter.get("Value");
            if (CadEmptyUtils.isEmpty(listValue)) {
                continue;
            }

            for (int j = 0; j < listFieldName.size(); j++) {
                String fieldName = (String) listFieldName.get(j);
                switch (fieldName) {
                    // An org pick resets the cost account and re-runs init. The cached org is now
                    // set, so init keeps it and stores that org's first cost account. A
                    // costaccount.id entry handled later in this loop then overwrites that
                    // default.
                    case "org.id":
                        org = (String) listValue.get(j);
                        getPageCache().put("org", org);
                        getPageCache().put("costaccount", "");
                        filterContainerInit(filterContainerInitArgs);
                        break;
                    case "costaccount.id":
                        String costaccountId = (String) listValue.get(j);
                        getPageCache().put("costaccount", costaccountId);
                        break;
                }
            }
        }
        // The selected cost centers are resolved and cached as JSON only when the cache holds
        // "accountorgId".
        if(!CadEmptyUtils.isEmpty(getPageCache().get("accountorgId"))){
            List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(args, "costcenter.id", Long.parseLong(getPageCache().get("accountorgId")));
            getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
        }
    }

    /**
     * Returns the custom parameter as a string, or null when it is missing, blank or reading it
     * throws.
     */
    private String getCustomParam(String key) {
        try {
            Object pageOrg = this.getView().getFormShowParameter().getCustomParam(key);
            if (pageOrg == null || CadEmptyUtils.isEmpty(pageOrg.toString())) {
                return null;
            }
            return String.valueOf(pageOrg);
        } catch (Exception ex) {
            logger.error("转换报错：", ex);
            return null;
        }
    }

    /**
     * Returns an empty list for null input and null when the query finds no rows. Otherwise it
     * returns the org's enabled cost accounts, with the main one first. On a query error it logs
     * and returns what was collected so far. Ids are parsed before the try, so a non-numeric id
     * throws to the caller.
     */
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        List<ComboItem> acctItems = new ArrayList<>(16);
        if (orgId == null) {
            return acctItems;
        }

        List<Long> orgIds = new ArrayList<>(16);
        for (Object org : orgId) {
            orgIds.add(Long.valueOf(org.toString()));
        }

        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount,entryentity.costaccount.number number";
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        String appId = this.getView().getFormShowParameter().getAppId();
        // Falls back to "sca" when the show parameter carries no app id.
        if (kd.bos.util.StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            appId = "sca";
        }
        QFilter appNumQF = new QFilter("appnum", "=", appId);

        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, enable, appNumQF};

        DataSet dataSet = null;
        DataSet resultDataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet("BaseListPlugin_getCostAccountComboItemListBy",
                    "sca_startstdcost", fields, filters, null);
            if (dataSet.isEmpty()) {
                return null;
            }
            // 移出主成本
            ComboItem defaultItem = null;
            // Sorting by number keeps the non-main accounts in ascending order. For rows A01, A02
            // (main) and A03 the result is [A02, A01, A03]. If several rows are main, the last one
            // read wins.
            resultDataSet = dataSet.orderBy(new String[]{"number asc"});
            for (Row row : resultDataSet) {
                Boolean isMainAccount = row.getBoolean("ismainaccount");
                if (isMainAccount) {
                    defaultItem = new ComboItem();
                    defaultItem.setCaption(new LocaleString(
                            row.getString("name")));
                    defaultItem.setValue(row.getString("id"));
                } else {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(
                            row.getString("name")));
                    item.setValue(row.getString("id"));
                    // Skips items the list already contains by ComboItem equality, so an account
                    // enabled on several entries is listed once.
                    if (!acctItems.contains(item)) {
                        acctItems.add(item);
                    }
                }
            }
            if (defaultItem != null) {
                acctItems.add(0, defaultItem);
            }
        } catch (Exception e) {
            logger.error("获取成本账簿异常：", e);
        } finally {
            // Both datasets are closed here, including on the early null return.
            if (resultDataSet != null) {
                resultDataSet.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return acctItems;
    }

    /**
     * For each common filter column, takes the first value ClickEventHelper reports as selected.
     * Only org columns are compared with the cached org. While no org is cached, orgClick keeps
     * its previous value. Example: cached "100" with selected "200" gives true, and selected "100"
     * or nothing gives false.
     */
    private void initClickEvent(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent()
                .getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            Map<String, List<Object>> commonFilters = ClickEventHelper
                    .getCommonFilters(commonFilterColumn.getClass(), commonFilterColumn);
            boolean selNotNull = commonFilters != null && commonFilters.size() > 0;
            String defaultValue = "";
            if (selNotNull) {
                List<Object> list = commonFilters.get(fieldName);
                if (list != null && list.size() > 0) {
                    defaultValue = list.get(0).toString();
                }
            }
            if (fieldName.startsWith("org.")) {
                String org = getPageCache().get("org");
                if (org != null && !"".equals(org)) {
                    if (!CadEmptyUtils.isEmpty(defaultValue) && !defaultValue.equals(org)) {
                        orgClick = true;
                    } else {
                        orgClick = false;
                    }
                }
            }
        }
    }

    private void moveTop(List<ComboItem> acctOrgs, String orgId) {
        // A previously stored currOrg takes precedence over the org passed in, so later calls keep
        // promoting the first org stored.
        String currOrg = (StringUtils.isEmpty(getPageCache().get("currOrg")) ? orgId : getPageCache().get("currOrg"));
        if (CadEmptyUtils.isEmpty(acctOrgs) || CadEmptyUtils.isEmpty(currOrg)) {
            return;
        } else {
            // Swaps the match with index 0 rather than shifting: [A, B, C] with currOrg C becomes
            // [C, B, A].
            for (int i = 0; i < acctOrgs.size(); i++) {
                if (currOrg.equals(acctOrgs.get(i).getValue())) {
                    ComboItem temp = acctOrgs.get(0);
                    acctOrgs.set(0, acctOrgs.get(i));
                    acctOrgs.set(i, temp);
                }
            }
            getPageCache().put("currOrg", currOrg);
        }
    }

    /**
     * Called only while no org is cached, so the branch below always runs from
     * filterContainerInit. The request's current org is used when checkOrgFunction accepts it for
     * function "10". Otherwise the first listed org is used, or "0" when none is listed, and the
     * result is cached.
     */
    private String getDefOrg(List<ComboItem> acctOrgs) {
        String orgId = getPageCache().get("org");
        if (CadEmptyUtils.isEmpty(orgId)) {
            Long currAcctOrg = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
            if (isAccounting) {
                orgId = currAcctOrg.toString();
            } else {
                orgId = (CadEmptyUtils.isEmpty(acctOrgs) ? "0" : acctOrgs.get(0).getValue());
            }
            getPageCache().put("org", orgId);
        }
        return orgId;
    }
}
