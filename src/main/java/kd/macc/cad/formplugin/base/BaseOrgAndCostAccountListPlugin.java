/*
 * Keeps the accounting organization, cost account, period and production organization filters of a
 * list page consistent with one another, using the page cache as the state that all events share.
 * Filter initialisation fills each column's choices and default value in column order, and
 * re-reads the cached org list before each column. That lets the org column's reset feed the cost
 * account column, and lets the cached cost account feed the period and production org columns. A
 * search click writes the chosen values back to the cache, re-runs initialisation for the columns
 * that depend on them, then checks the period value against the refreshed choices. F7 lookups are
 * narrowed from the same cache, and opening a bill passes the cached values on as custom
 * parameters.
 */
package kd.macc.cad.formplugin.base;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算、期间、生产组织公共父类 组织、成本账簿、期间、生产组织联动
 */
public abstract class BaseOrgAndCostAccountListPlugin extends BaseListPlugin {

    protected final static Log logger = LogFactory.getLog(BaseOrgAndCostAccountListPlugin.class);

    /**
     * 为true时成本账簿过滤字段不设置默认值
     */
    protected Boolean isCostAccountDef = Boolean.FALSE;

    /**
     * Prefix that only initClickEvent uses to find the org column; every other handler matches on
     * ORG_FIELD instead.
     */
    protected static final String ACCTORG = "org";

    /**
     * Set during filter initialisation when the org column's selected value differs from the first
     * cached org id. Read on search click to drop the cost account and period filters that
     * belonged to the previous org.
     */
    private volatile boolean orgClick = false;

    /**
     * Period choices from the most recent resetPeriod call, including any selected period that
     * dealSelectVal appended. setPeriodValue checks the submitted period against this list.
     */
    private List<ComboItem> comboItems;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Must run before the reset pass, because putOrgCache inside resetOrg overwrites the
        // cached org that this comparison reads.
        initClickEvent(args);
        filterContainerInit(args, null);
    }

    /**
     * Compares each org column's current selection (its first value, or "" when nothing is
     * selected) with the first org id in the page cache, and records whether the two differ.
     * Nothing changes when the cache holds no org.
     */
    private void initClickEvent(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator iterator = filterColumns.iterator();
        String org = getPageCache().get(ORG_FIELD);
        while (iterator.hasNext()) {
            FilterColumn filterColumn = (FilterColumn) iterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // The selection is read through ClickEventHelper rather than from the column's default
            // value.
            List<String> selectValue = (List<String>) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);
            boolean selNotNull = selectValue != null && selectValue.size() > 0;
            Object defaultValue = "";
            if (selNotNull) {
                defaultValue = selectValue.get(0);
            }
            if (fieldName.startsWith(ACCTORG + ".")) {
                if (org != null && !"".equals(org)) {
                    List<String> list = SerializationUtils.fromJsonString(org, List.class);
                    String oldOrgId = list.get(0);
                    if (!defaultValue.equals(oldOrgId)) {
                        orgClick = true;
                    } else {
                        orgClick = false;
                    }
                }
            }
        }
    }

    /**
     * Narrows each F7 lookup to match the values cached by the other filters. When the value a
     * lookup depends on is missing, the lookup gets the filter 1=0, so no rows can be chosen.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("costaccount")) {
            List<Object> orgIdList = getOrgCache();
            if (orgIdList == null) {
                args.getQfilters().add(QFilter.of("1=0"));
            } else {
                List<Long> costAccounts = getCostAccounts(orgIdList);
                // Only cost accounts returned for the cached org list can be picked.
                QFilter idQf = new QFilter("id", "in", costAccounts);
                args.getQfilters().add(idQf);
            }
        } else if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
            // 没有可选组织时不允许选择
            List<ComboItem> acctOrgs = getORGComboItemList();
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        } else if (fieldName.startsWith("period")) {
            // Period choices depend on the cost account in the cache, not on the current org.
            String costAccoutId = getPageCache().get("costaccount");
            if (!CadEmptyUtils.isEmpty(costAccoutId)) {
                // When no control record exists for this cost account, no period filter is added
                // at all.
                DynamicObject sysCtrlEntity = getPeriodSetDynamicObject(Long.valueOf(costAccoutId));
                if (sysCtrlEntity != null) {
                    Long startPeriod = sysCtrlEntity.getLong("startperiod");
                    // Example: with startperiod 100 and periodtype 5, only non-adjusting periods
                    // whose id is at least 100 and whose period type is 5 remain.
                    QFilter idQf = new QFilter("id", ">=", startPeriod);
                    idQf.and("periodtype", "=", sysCtrlEntity.getLong("periodtype"));
                    args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
                    args.getQfilters().add(idQf);
                }
            } else {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        } else if (fieldName.startsWith("manuorg")) {
            List<Object> orgIdList = getOrgCache();
            if (!CadEmptyUtils.isEmpty(orgIdList)) {
                // Only the first cached org is used, even when several are cached.
                Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
                List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                args.getQfilters().add(new QFilter("id", "in", userHasPermProOrgsByAccOrg));
            } else {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        }
    }

    /**
     * Returns the first cal_sysctrlentity row with an entry for the given cost account. Its entry
     * fields are aliased to startperiod, currentperiod and periodtype for the caller.
     */
    private DynamicObject getPeriodSetDynamicObject(Long costaccountId) {
        QFilter costaccountFilter = new QFilter("entry.costaccount", "=", costaccountId);
        return QueryServiceHelper.queryOne("cal_sysctrlentity",
                "id,entry.startperiod startperiod,entry.currentperiod currentperiod,entry.calpolicy.periodtype periodtype",
                new QFilter[] { costaccountFilter });
    }

    /**
     * 做初始化调用，主要是初始化多个字段
     *
     * @param args
     * @param initName 非null 时只初始化包含该值的列
     */
    private void filterContainerInit(FilterContainerInitArgs args, String initName) {
        // The lookup check comes after the parent call, so a lookup list still gets the parent's
        // initialisation but none of the linked defaults. It also never stores args, which the
        // search click handler reuses later.
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // 选单时不进行联动
        if (listShowParameter.isLookUp()) {
            return;
        }
        // Stored so filterContainerSearchClick can re-run this pass for single columns.
        this.filterContainerInitArgs = args;
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            // Read again for every column: once resetOrg has cached a default org, the cost
            // account and manuorg columns that follow see it. Because of this, the result depends
            // on column order.
            List<Object> orgIdList = this.getOrgCache();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // initName is matched as a substring of the field name, so "period" selects every
            // column whose name contains it.
            if (StringUtils.isNotEmpty(initName) && !fieldName.contains(initName)) {
                continue;
            }
            if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
                this.resetOrg(commonFilterColumn, orgIdList);
            } else if (fieldName.startsWith("costaccount.")) {
                this.resetCostAccount(commonFilterColumn, orgIdList);
            } else if (fieldName.startsWith("manuorg.")) {
                // With no cached org, the manuorg column keeps its existing choices.
                if (orgIdList != null) {
                    this.resetManuorg(commonFilterColumn, orgIdList);
                }
            } else if (fieldName.startsWith("period.")) {
                String costAccoutId = this.getPageCache().get("costaccount");
                this.resetPeriod(commonFilterColumn, costAccoutId);
            }
        }
    }

    /**
     * Clears the production org choices, then refills them only when the cached cost account has
     * multi-factory enabled. Otherwise the column is left empty, and the cached manuorg is not
     * changed.
     */
    private void resetManuorg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        @SuppressWarnings("unchecked")
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        if (orgIdList.get(0) != null) {
            Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
            String costAccoutId = this.getPageCache().get("costaccount");
            boolean enableMulFactory = false;
            if (costAccoutId != null && !"".equals(costAccoutId)) {
                enableMulFactory = CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccoutId));
            }
            if (enableMulFactory) {
                // 注意多工厂过滤是过滤有权限的生产组织
                List<ComboItem> comboItems = ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                if (!CollectionUtils.isEmpty(comboItems)) {
                    commonFilterColumn.setComboItems(comboItems);
                    ComboItem item = comboItems.get(0);
                    // When ORG_FIELD is "org", the choices are filled but no default is
                    // preselected.
                    String defVal = "org".equals(ORG_FIELD) ? "" : item.getValue();
                    commonFilterColumn.setDefaultValue(defVal);
                    this.getPageCache().put("manuorg", defVal);
                }
            }
        }
    }

    /**
     * Fills the org column from getORGComboItemList and chooses its default. When there are no
     * choices the column stays empty and the cache is not touched.
     */
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> acctOrgs = getORGComboItemList();
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            return;
        } else {
            String defOrgId = null;
            commonFilterColumn.setComboItems(acctOrgs);
            ComboItem item = acctOrgs.get(0);
            String defVal = item.getValue();
            FormShowParameter formShowParameter = (FormShowParameter) this.getView().getFormShowParameter();
            // 控制组织接收作为组织字段默认值
            String source = (String) formShowParameter.getCustomParam("source");
            if ("HyperLink".equals(source)) {
                String org = formShowParameter.getCustomParam("org") + "";
                if (!CadEmptyUtils.isEmpty(org) && !"null".equals(org)) {
                    defVal = org;
                }
            }
            // 取自定义参数中org的值进行预置
            defOrgId = this.getCustomParam("org");
            defOrgId = StringUtils.isEmpty(defOrgId) ? defVal : defOrgId;
            // An org list that is already cached wins over all the defaults above; only an empty
            // or missing cache falls back to the single default org.
            if (CadEmptyUtils.isEmpty(orgIdList)) {
                orgIdList = Collections.singletonList(defOrgId);
            }
            commonFilterColumn.setDefaultValues(orgIdList);
            // Read before putOrgCache, because that call blanks the cached cost account.
            String costaccount = this.getPageCache().get("costaccount");
            this.putOrgCache(orgIdList);
            if (!CadEmptyUtils.isEmpty(costaccount)) {
                // The previous cost account is put back only when it is still offered for the new
                // org list. For example, if it was 5 and the accounts now offered are 3 and 5, it
                // is restored; if it is absent, the cache stays "".
                List<ComboItem> accountItems = this.getCostAccountComboItemListBy(orgIdList);
                Iterator iterator = accountItems.iterator();

                ComboItem cbitem;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }
                    cbitem = (ComboItem) iterator.next();
                } while (!((ComboItem) cbitem).getValue().equals(costaccount));
                this.getPageCache().put("costaccount", costaccount);
            }
        }
    }

    /**
     * Fills the cost account column for the given orgs and chooses its default value. The choice
     * is then written to the page cache, which the period and manuorg columns depend on.
     */
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIdList);
        if (CollectionUtils.isEmpty(comboItems)) {
            // With no accounts, the column's default becomes "0" and the cached key is removed, so
            // getPageCache().get("costaccount") no longer returns a value.
            this.getPageCache().remove("costaccount");
            commonFilterColumn.setDefaultValue("0");
        } else {
            commonFilterColumn.setComboItems(comboItems);
            ComboItem item = comboItems.get(0);
            // Order of preference: the costaccount custom parameter, then the cached account if it
            // is still in the list, then the first item.
            String defVal = this.getCustomParam("costaccount");
            if (CadEmptyUtils.isEmpty(defVal)) {
                String costaccount = this.getPageCache().get("costaccount");
                Iterator iterator = comboItems.iterator();

                ComboItem cbitem;
                while (iterator.hasNext()) {
                    cbitem = (ComboItem) iterator.next();
                    if (cbitem.getValue().equals(costaccount)) {
                        defVal = costaccount;
                        break;
                    }
                }
                if (CadEmptyUtils.isEmpty(defVal)) {
                    defVal = item.getValue();
                }
            }
            // When isCostAccountDef is true, no default is chosen, but a hyperlink value below
            // still overrides that.
            defVal = this.isCostAccountDef ? "" : defVal;

            FormShowParameter formShowParameter = (FormShowParameter) this.getView().getFormShowParameter();
            // 控制成本账簿接收作为成本账簿字段默认值
            String source = (String) formShowParameter.getCustomParam("source");
            if ("HyperLink".equals(source)) {
                String costaccount = formShowParameter.getCustomParam("costaccount") + "";
                if (!CadEmptyUtils.isEmpty(costaccount) && !"null".equals(costaccount)) {
                    defVal = costaccount;
                }
            }

            commonFilterColumn.setDefaultValue(defVal);
            this.getPageCache().put("costaccount", defVal);
        }
    }

    /**
     * Loads the period choices for the cost account, using 0 when none is cached, and stores them
     * in the comboItems field. When the list is empty, the column is left without choices and its
     * default and cached period are left unchanged.
     */
    protected void resetPeriod(CommonFilterColumn commonFilterColumn, String costAccoutId) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        Long costAccout = 0L;
        if (StringUtils.isNotEmpty(costAccoutId)) {
            costAccout = Long.parseLong(costAccoutId);
        }

        comboItems = this.getPeriodComboItemsByLast(costAccout);
        if (CollectionUtils.isEmpty(comboItems)) {
            return;
        } else {
            // Runs before the items are set, so a selected period outside the loaded range is
            // appended to the same list and also kept in the comboItems field.
            dealSelectVal(comboItems, commonFilterColumn);
            commonFilterColumn.setComboItems(comboItems);
            String defVal = comboItems.get(0).getValue();
            FormShowParameter formShowParameter = (FormShowParameter) this.getView().getFormShowParameter();
            // 控制期间接收作为期间字段默认值
            boolean olinkQueryPkIdCollection = false;
            try {
                // A non-empty linked-query id collection clears the default period, so the linked
                // records are not narrowed by a period. If the cast or the call fails, the error
                // is logged and the flag stays false.
                LinkQueryPkIdCollection linkQueryPkIdCollection1 = ((ListShowParameter) formShowParameter).getLinkQueryPkIdCollection();
                olinkQueryPkIdCollection = !CadEmptyUtils.isEmpty(linkQueryPkIdCollection1);
            } catch (Exception e) {
                logger.error("getLinkQueryPkIdCollection error -> {}", e.getMessage());
            }
            if (olinkQueryPkIdCollection) {
                defVal = "";
            } else {
                String source = (String) formShowParameter.getCustomParam("source");
                if ("HyperLink".equals(source)) {
                    String period = formShowParameter.getCustomParam("period") + "";
                    if (!CadEmptyUtils.isEmpty(period) && !"null".equals(period)) {
                        defVal = period;
                    }
                }
            }
            commonFilterColumn.setDefaultValue(defVal);
            this.getPageCache().put("period", defVal);
        }

    }

    /**
     * 将已选择的期间补充到下拉项中，不受期间范围的限制
     *
     * @param listcomitem
     * @param commonFilterColumn
     */
    private void dealSelectVal(List<ComboItem> listcomitem, CommonFilterColumn commonFilterColumn) {
        Map<String, List<Object>> valuemap = null;
        try {
            Field field = ReflectionUtils.findField(commonFilterColumn.getClass(), "commonFilters");
            AccessibleObject.setAccessible(new AccessibleObject[] { field }, Boolean.TRUE.booleanValue());
            valuemap = (Map<String, List<Object>>) field.get(commonFilterColumn);
        } catch (Exception e) {
            logger.error("反射获取属性失败", e);
        }
        if (valuemap == null || !valuemap.containsKey(commonFilterColumn.getFieldName())) {
            return;
        }

        List<Object> obj = valuemap.get(commonFilterColumn.getFieldName());
        if (CadEmptyUtils.isEmpty(obj) || obj.get(0) == null) {
            return;
        }

        try {
            Long periodId = Long.valueOf(obj.get(0).toString());
            // 当前选择的值是否已在下拉项中
            boolean contain = false;
            for (ComboItem item : listcomitem) {
                // No break is needed for correctness; the loop only sets the flag.
                if (item.getValue().equals(String.valueOf(periodId))) {
                    contain = true;
                }
            }
            if (!contain) {
                DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
                if (periodDyn != null) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(periodDyn.getString("name")));
                    item.setValue(periodDyn.getString("id"));
                    listcomitem.add(item);
                }
            }
        } catch (Exception ex) {
            logger.info("处理出错", ex);
        }

    }

    /**
     * Turns the submitted filter values into cache updates and re-initialises the columns that
     * depend on each value. It then checks the submitted period against the refreshed period
     * choices.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        // After a change of org, the old cost account and period filters no longer apply, so they
        // are removed from this search.
        if (this.orgClick) {
            ClickEventHelper.deleteCustomFilter(e, "costaccount.id");
            ClickEventHelper.deleteCustomFilter(e, "period.id");
        }
        // When the user has just changed the cost account, the old period filter is dropped for
        // the same reason.
        if (!CadEmptyUtils.isEmpty(e.getCurrentCommonFilter())
                && "costaccount.id".equals(((List<?>) e.getCurrentCommonFilter().get("FieldName")).get(0))) {
            ClickEventHelper.deleteCustomFilter(e, "period.id");
        }

        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter != null && !customfilter.isEmpty()) {
            Map<String, List<Object>> nowPeriodMap = Maps.newHashMapWithExpectedSize(16);
            String orgIdStr ="";
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> names = map.get("FieldName");

                // Entries are handled in the order they were submitted. A cost account entry after
                // the org entry overwrites the "" that the org re-initialisation cached.
                if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
                    List<Object> vals = map.get("Value");
                    if (!CadEmptyUtils.isEmpty(vals)) {
                        orgIdStr = (String) vals.get(0);

                        List<Long> hasPermAccountOrgIds =
                                OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
                                        AppIdHelper.getCurAppNum(this.getView()));
                        // An empty org id, or one the user has no permission for, clears the
                        // cached org and cost account and removes the org filter. All columns are
                        // then rebuilt, and resetOrg falls back to its default org.
                        if (CadEmptyUtils.isEmpty(orgIdStr) || !hasPermAccountOrgIds
                                .contains(Long.parseLong(orgIdStr))) {
                            getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(new ArrayList<>()));
                            getPageCache().put("costaccount", "");
                            ClickEventHelper.deleteCustomFilter(e, "org.id");
                            filterContainerInit(this.filterContainerInitArgs, null);
                        } else {
                            this.putOrgCache(vals);
                            // The public overload is called so that initClickEvent also
                            // recalculates orgClick against the org just cached.
                            this.filterContainerInit(this.filterContainerInitArgs);
                        }
                    }
                    // 成本账簿
                } else if ("costaccount.id".equals(String.valueOf(names.get(0)))) {
                    List<Object> vals = map.get("Value");
                    if (vals != null && !vals.isEmpty()) {
                        String val = String.valueOf(vals.get(0));
                        this.getPageCache().put("costaccount", val);
                        // Only the period and manuorg columns are rebuilt; both depend on the new
                        // cost account.
                        this.filterContainerInit(this.filterContainerInitArgs, "period");
                        this.filterContainerInit(this.filterContainerInitArgs, "manuorg");
                    }
                } else if ("manuorg.id".equals(String.valueOf(names.get(0)))) {
                    List<Object> vals = map.get("Value");
                    if (vals != null && !vals.isEmpty()) {
                        // Cached as a JSON array string, which differs from the plain id that
                        // resetManuorg caches.
                        this.getPageCache().put("manuorg", JSON.toJSONString(vals));
                    }
                }
                // 期间
                else if ("period.id".equals(String.valueOf(names.get(0)))) {

                    List<Object> vals = map.get("Value");

                    if (vals != null && !vals.isEmpty()) {
                        // Only the last period entry is kept, so setPeriodValue can correct its
                        // value list in place.
                        nowPeriodMap = map;
                        String val = String.valueOf(vals.get(0));

                        this.getPageCache().put("period", val);

                    }

                }
            }
            // Runs after the loop, once any re-initialisation has refreshed the comboItems field.
            setPeriodValue(nowPeriodMap);
        }
    }

    /**
     * Edits the submitted period value list in place, which changes the search that is about to
     * run. With no period choices, the value becomes "". When a value is not among the choices it
     * is replaced by the first choice; for example, 300 with choices 201 and 202 becomes 201. An
     * empty value or one found in the list stays as it is.
     */
    private void setPeriodValue(Map<String, List<Object>> nowPeriodMap) {
        if (CadEmptyUtils.isEmpty(nowPeriodMap)) {
            return;
        }
        if (CadEmptyUtils.isEmpty(this.comboItems)) {
            List<Object> value = nowPeriodMap.get("Value");
            if (!CadEmptyUtils.isEmpty(value)) {
                value.clear();
                value.add("");
                this.getPageCache().put("period", "");
            }
        } else {
            List<Object> values = nowPeriodMap.get("Value");
            if (!CadEmptyUtils.isEmpty(values)) {
                Set<String> collect =
                        this.comboItems.stream().map(o -> o.getValue()).collect(Collectors.toSet());
                if ("".equals(values.get(0))) {
                    this.getView().getPageCache().put("period", "");
                } else if (!collect.contains(values.get(0))) {
                    // 如果选中值不在下拉列表中，那么从下拉列表中默认取第一个
                    values.clear();
                    values.add(comboItems.get(0).getValue());
                    this.getView().getPageCache().put("period", this.comboItems.get(0).getValue());
                }
            }
        }
    }

    /**
     * 缓存用户选择的org
     *
     * @param vals
     */
    protected void putOrgCache(List<Object> vals) {
        // Every org change also blanks the cached cost account, so a cost account chosen for
        // another org is never carried over. resetOrg relies on this and restores a cost account
        // only when it is still valid.
        this.getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(vals));
        this.getPageCache().put("costaccount", "");
    }

    /**
     * 获取缓存中的组织
     *
     * @return
     */
    protected List<Object> getOrgCache() {
        // Returns null when the key is absent or empty; an empty JSON list gives an empty list,
        // not null.
        String orgId = this.getPageCache().get(ORG_FIELD);
        if (StringUtils.isNotEmpty(orgId)) {
            return SerializationUtils.fromJsonString(orgId, List.class);
        }
        return null;
    }

    /**
     * Passes the cached org (as its JSON string), cost account and production org to the bill
     * being opened, in whatever form each was last cached.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        String acctOrg = getPageCache().get(ORG_FIELD);
        String costCenter = getPageCache().get("costaccount");
        String manuorg = getPageCache().get("manuorg");

        bsp.setCustomParam(ORG_FIELD, acctOrg);
        bsp.setCustomParam("costaccount", costCenter);
        bsp.setCustomParam("manuorg", manuorg);
    }

    /**
     * 获取生产组织过滤条件
     *
     * @return
     */
    protected QFilter getManuOrgQFilter() {
        // Returns null when a production org is already cached, when no org is cached, or when the
        // org has multi-factory disabled. Only the first cached org is checked.
        QFilter manuOrgQf = null;
        String manuOrgId = getPageCache().get("manuorg");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(manuOrgId)) {
            // 取组织控件值
            List<Object> orgCache = this.getOrgCache();
            if (orgCache != null) {
                String orgId = String.valueOf(orgCache.get(0));
                // 如果启用多工厂且组织不为空，则可以选择组织下有权限的工厂
                boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
                if (enableMultiFactory && !kd.bos.dataentity.utils.StringUtils.isEmpty(orgId)) {
                    List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(orgId), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                    if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                        // Adds 0 so that records with no production org also match. For example,
                        // permitted ids 11 and 12 give manuorg in (11, 12, 0), and an empty
                        // permission list gives manuorg = 0.
                        userHasPermProOrgsByAccOrg.add(0L);
                        manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                    } else {
                        manuOrgQf = new QFilter("manuorg", "=", 0L);
                    }
                }
            }
        }
        return manuOrgQf;
    }

    /**
     * 获取自定义参数的字符串值，为空时返回null
     *
     * @param key
     * @return
     */
    @Override
    protected String getCustomParam(String key) {
        // Treats both null and an empty string as absent and returns null for either. Any
        // exception while reading the parameter is logged and also returns null.
        try {
            Object pageOrg = getView().getFormShowParameter().getCustomParam(key);
            if (pageOrg == null || CadEmptyUtils.isEmpty(pageOrg.toString())) {
                return null;
            } else {
                return String.valueOf(pageOrg);
            }
        } catch (Exception ex) {
            logger.error("转换报错：", ex);
            return null;
        }
    }

}
