/*
 * Drives the quick-filter bar of plan fee allocation list pages. It keeps a chain of selections in
 * the page cache: accounting organization, cost account, plan scheme and period, plus production
 * organization and cost center. filterContainerInit fills each filter column's items and default
 * from that cache, and filterContainerBeforeF7Select narrows lookup dialogs to the same chain.
 * filterContainerSearchClick reads the submitted values back, writes them to the cache and re-runs
 * the init for the columns that depend on the changed one. The organization and production
 * organization are cached as JSON lists, while the cost account, plan scheme and period are cached
 * as plain id strings.
 */
package kd.macc.cad.formplugin.planfeealloc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.formplugin.base.BaseListPlugin;

import net.sf.json.JSONArray;

/**
 * Abstract base: subclasses inherit the filter handling and can set isCostAccountDef or override
 * the protected reset and cache methods to change defaults.
 */
public abstract class PlanOrgAndCostAccountListPlugin extends BaseListPlugin {

    protected static final Log logger = LogFactory.getLog(PlanOrgAndCostAccountListPlugin.class);
    /**
     * When TRUE, resetCostAccount leaves the cost account default blank instead of picking one,
     * unless a HyperLink "costaccount" page parameter supplies it.
     */
    protected Boolean isCostAccountDef = Boolean.FALSE;
    protected static final String ACCTORG = "org";
    protected static final String COSTCENTER = "costcenter";

    /**
     * Set by initClickEvent when the value now shown in a column differs from the one cached
     * before, and read by filterContainerSearchClick to drop the filters that depend on that
     * column. Each of these three flags does this for one column: the organization, the production
     * organization and the cost account. A flag keeps its previous value when nothing is cached
     * for its field.
     */
    private volatile boolean orgClick = false;
    private volatile boolean manuOrgClick = false;
    private volatile boolean costaccountClick = false;

    // 记录计划方案或计划期间的comboItems
    private List<ComboItem> comboItems;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Must run before the rebuild below, because the reset methods rewrite the organization,
        // cost account and plan scheme cache entries that this comparison needs in their earlier
        // state.
        initClickEvent(args);
        // A null initName makes every common filter column be rebuilt.
        filterContainerInit(args, null);
    }

    /**
     * 记录核算组织、生产组织、成本账簿是否被切换
     */
    private void initClickEvent(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator iterator = filterColumns.iterator();
        // The organization and production organization entries hold JSON lists whose first element
        // is compared.
        String org = getPageCache().get(ORG_FIELD);
        String manuorg = getPageCache().get("manuorg");
        getPageCache().get("planscheme");
        String costaccount = getPageCache().get("costaccount");
        while (iterator.hasNext()) {
            FilterColumn filterColumn = (FilterColumn) iterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List selectValue = (List) ClickEventHelper.getSelectValue(((Object) commonFilterColumn).getClass(), commonFilterColumn);
            // The first selected value of a column counts as its current value; with no selection
            // it is the empty string. Example: the cache holds ["100"] for the organization and
            // the column shows "200", so orgClick becomes true.
            boolean selNotNull = selectValue != null && selectValue.size() > 0;
            Object defaultValue = "";
            if (selNotNull) {
                defaultValue = selectValue.get(0);
            }
            if (fieldName.startsWith("org.")) {
                // Nothing cached yet means there is no earlier selection to compare with, so
                // orgClick keeps its previous value.
                if (org != null && !"".equals(org)) {
                    List<String> list = (List<String>) SerializationUtils.fromJsonString(org, List.class);
                    String oldOrgId = list.get(0);
                    if (!defaultValue.equals(oldOrgId)) {
                        orgClick = true;
                    } else {
                        orgClick = false;
                    }
                }
            }
            if (fieldName.startsWith("manuorg.")) {
                // 生产组织版本
                if (manuorg != null && !"".equals(manuorg)) {
                    List<String> list = (List<String>) SerializationUtils.fromJsonString(manuorg, List.class);
                    String oldOrgId = list.get(0);
                    if (!defaultValue.equals(oldOrgId)) {
                        manuOrgClick = true;
                    } else {
                        manuOrgClick = false;
                    }
                }
            }
            if (fieldName.startsWith("costaccount.")) {
                // The cost account cache holds a plain id string, so it is compared directly with
                // the column's first selected value.
                if (!CadEmptyUtils.isEmpty(costaccount)) {
                    if (!defaultValue.equals(costaccount)) {
                        costaccountClick = true;
                    } else {
                        costaccountClick = false;
                    }
                }
            }
        }
    }

    /**
     * Narrows the F7 lookup of each filter field to values that fit the cached selections. Each
     * branch appends a filter to args, and a "1=0" filter yields an empty lookup when the
     * organization it needs is not cached.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        // The prefix has no dot here, so any field name beginning with "costaccount" takes this
        // branch.
        if (fieldName.startsWith("costaccount")) {// 成本账簿
            List<Object> orgIdList = this.getOrgCache();
            if (orgIdList == null) {
                args.getQfilters().add(QFilter.of("1=0"));
            } else {
                // Only the cost accounts that getCostAccounts returns for the cached organizations
                // can be picked.
                List<Long> costAccounts = this.getCostAccounts(orgIdList);
                QFilter idQf = new QFilter("id", "in", costAccounts);
                args.getQfilters().add(idQf);
            }
        } else if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
            // When getORGComboItemList offers no organizations the lookup is emptied; otherwise
            // only the filters already in args apply.
            List<ComboItem> acctOrgs = this.getORGComboItemList();
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        } else if (fieldName.startsWith("period")) {// 期间
            List<Object> orgIdList = this.getOrgCache();
            if (orgIdList != null) {
                String planSchemeSel = this.getPageCache().get("planscheme");
                // Without a cached plan scheme, the lookup is limited to periods from the earliest
                // start period among all cost accounts of the organization, in that start period's
                // period type.
                if (CadEmptyUtils.isEmpty(planSchemeSel)) {
                    List<Long> costAccounts = this.getCostAccounts(orgIdList);
                    // Long.MAX_VALUE marks that no cost account had a control entry. Example:
                    // accounts with start periods 30 and 20 give startPeriod 20 and that entry's
                    // period type, so the filter becomes id >= 20 and periodtype equal to it. Ties
                    // keep the first account's type because the comparison is strict.
                    Long startPeriod = Long.MAX_VALUE;//开始期间
                    Long periodType = 0L;//期间类型
                    for (Long costaccountId : costAccounts) {
                        DynamicObject sysCtrlEntity = this.getPeriodSetDynamicObject(costaccountId);
                        if (sysCtrlEntity != null) {
                            Long cperiod = sysCtrlEntity.getLong("startperiod");
                            if (startPeriod > cperiod) {
                                startPeriod = cperiod;
                                periodType = sysCtrlEntity.getLong("periodtype");
                            }
                        }
                    }
                    if (startPeriod == Long.MAX_VALUE) {
                        args.getQfilters().add(QFilter.of("1=0"));
                    } else {
                        QFilter idQf = new QFilter("id", ">=", startPeriod);
                        idQf.and("periodtype", "=", periodType);
                        args.getQfilters().add(idQf);
                    }
                } else {
                    // With a plan scheme cached, only the periods the helper returns for that
                    // scheme are offered; the cached value must be a numeric id or Long.valueOf
                    // throws.
                    QFilter idQf = new QFilter("id", "in",
                            PlanFeeAllocHelper.getPlanStartAllPeriods(Long.valueOf(planSchemeSel)));
                    args.getQfilters().add(idQf);
                }
            } else {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        } else if (fieldName.startsWith(String.format("%s.", COSTCENTER))) {
            // getSelectOrgId reads the first element of the cached JSON list, or returns null.
            Long orgId = getSelectOrgId(ORG_FIELD);
            QFilter filter = null;
            if (!CadEmptyUtils.isEmpty(orgId)) {
                // 选择了组织
                Long manuOrgId = getSelectOrgId("manuorg");
                List<Long> manuOrgList = new ArrayList<Long>();
                // A cached production organization narrows the cost centers; without one the
                // helper gets an empty list for the whole organization.
                if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                    manuOrgList.add(manuOrgId);
                }
                filter = CostCenterHelper.getCostCenterByMultFactoryForList(orgId, manuOrgList,
                        this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
            } else {
                // With no organization selected, cost centers are allowed for any organization the
                // current user has permission on that also passes filterOrgDuty with duty "10".
                List<Long> permOrgIds = PermissionServiceHelper
                        .getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
                // 过滤出指定职能的组织
                List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
                filter = new QFilter("accountorg", "in", orgIds);

            }
            String entityId = this.getBillEntityId();
            if ("cad_resourcplanrate".equals(entityId)) {
                // 过滤常规资源成本中心
                filter.and("orgduty", "=", 4L);
            }
            args.getQfilters().add(filter);
        } else if (fieldName.startsWith("manuorg.")) {// 生产组织
            List<Object> orgIdList = this.getOrgCache();
            if (orgIdList == null) {
                args.getQfilters().add(QFilter.of("1=0"));
            } else {
                // Only the first cached organization is used; a non-numeric value makes
                // Long.valueOf throw.
                Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
                List<ComboItem> comboItems = ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(),
                        this.getView().getFormShowParameter().getAppId());
                List<Long> ids = new ArrayList<Long>(10);
                // The permitted production organizations come back as combo items, so their string
                // values are turned into ids for the IN filter.
                for(ComboItem item : comboItems){
                    ids.add(Long.valueOf(item.getValue()));
                }
                args.getQfilters().add(new QFilter("id", "in", ids));
            }
        } else if (fieldName.startsWith("planscheme.")) {// 计划方案
            List<Object> orgIdList = this.getOrgCache();
            if (orgIdList == null) {
                args.getQfilters().add(QFilter.of("1=0"));
            } else {
                String costaccountSel = this.getPageCache().get("costaccount");
                List<Long> ids = new ArrayList<>(10);
                // With no cost account cached, schemes enabled for every cost account of the
                // organization are gathered; an id repeated across accounts does no harm inside an
                // IN filter.
                if (CadEmptyUtils.isEmpty(costaccountSel)) {
                    List<Long> costAccounts = this.getCostAccounts(orgIdList);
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


    /**
     * Finds the system control entry whose line references the cost account and returns its start
     * period, current period and period type under the aliases startperiod, currentperiod and
     * periodtype. The caller skips a null result.
     */
    private DynamicObject getPeriodSetDynamicObject(Long costaccountId) {
        QFilter costaccountFilter = new QFilter("entry.costaccount", "=", costaccountId);
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id," +
                "entry.startperiod startperiod," +
                "entry.currentperiod currentperiod," +
                "entry.calpolicy.periodtype periodtype", new QFilter[]{costaccountFilter});
        return sysCtrlEntity;
    }

    /**
     * Rebuilds the filter columns from the page cache. When initName is not empty, only columns
     * whose field name contains it are rebuilt, which filterContainerSearchClick uses to refresh
     * just the dependents of a changed column. Lookup lists return before any of this.
     */
    private void filterContainerInit(FilterContainerInitArgs args, String initName) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        // Kept in the inherited field so filterContainerSearchClick can call this method again
        // with the same event arguments.
        filterContainerInitArgs = args;
        // After this loop the multi-selected cost center cache is always reset to an empty JSON
        // list, so filterContainerSearchClick must write it only after its own rebuild calls.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            // Read again for every column because resetOrg writes the organization cache. Columns
            // after the organization column therefore see the new value. Each dependent column
            // relies on the column order: organization before cost account, cost account before
            // plan scheme, and plan scheme before period.
            List<Object> orgIdList = this.getOrgCache();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (StringUtils.isNotEmpty(initName) && !fieldName.contains(initName)) {
                continue;
            }
            if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {
                this.resetOrg(commonFilterColumn, orgIdList);
                continue;
            } else if (fieldName.startsWith("costaccount.")) {
                this.resetCostAccount(commonFilterColumn, orgIdList);
                continue;
            } else if (fieldName.startsWith("manuorg.")) {
                // 生产组织筛选框赋值
                if (orgIdList != null) {
                    this.resetManuorg(commonFilterColumn, orgIdList);
                }
                continue;
            } else if (fieldName.startsWith("planscheme.")) {
                // The plan scheme column is built from the cost account cached by
                // resetCostAccount, and the period column from the scheme cached by
                // resetPlanScheme.
                String costaccount = this.getPageCache().get("costaccount");
                this.resetPlanScheme(commonFilterColumn, costaccount);
                continue;
            } else if (fieldName.startsWith("period.")) {
                String planschemeId = this.getPageCache().get("planscheme");
                this.resetPeriod(commonFilterColumn, planschemeId);
                continue;
            } else if (fieldName.startsWith("costcenter.")) {
                // Rebuilt from the organization and production organization now cached; the items
                // are cleared first, so with no cost centers found the column is left empty.
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                Long orgId = this.getSelectOrgId(ORG_FIELD);
                Long manuOrgId = this.getSelectOrgId("manuorg");
                List<ComboItem> comboItems = this.getCostCenterComboItemListByManuOrg(orgId == null ? "" : String.valueOf(orgId), manuOrgId == null ? "" : String.valueOf(manuOrgId));
                // 赋值
                if (!CollectionUtils.isEmpty(comboItems)) {
                    commonFilterColumn.setComboItems(comboItems);
                    // 默认选中第一条成本中心
                    ComboItem item = comboItems.get(0);
                    // When the inherited ORG_FIELD equals "org" no cost center is preselected;
                    // otherwise the first one is.
                    String defVal = ORG_FIELD.equals("org") ? "" : item.getValue();
                    commonFilterColumn.setDefaultValue(defVal);
                }
            }
        }
        // 筛选器的最后一步，重置已选中的成本中心为空
        this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(new ArrayList<Long>()));
    }

    /**
     * 根据生产组织获取成本中心
     */
    @Override
    protected List<ComboItem> getCostCenterComboItemListByManuOrg(String orgId, String manuOrgId) {
        // An empty or "0" organization id widens the query to the current accounting organizations
        // from OrgHelper. Otherwise the helper builds the filter for that organization and the
        // optional production organization.
        QFilter filter = null;
        if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), this.getAppId());
            filter = new QFilter("accountorg", "in", orgIds);
        } else {
            // 选择了组织
            List<Long> manuOrgList = new ArrayList<Long>();
            if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                manuOrgList.add(Long.parseLong(manuOrgId));
            }
            filter = CostCenterHelper
                    .getCostCenterByMultFactoryForList(Long.parseLong(orgId), manuOrgList, this.getAppId(),
                            getBillEntityId());
        }
        String entityId = this.getBillEntityId();
        // Only enabled cost centers ("1") are read, together with the organization filter built
        // above.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        if ("cad_resourcplanrate".equals(entityId)) {
            // 过滤常规资源成本中心
            filter.and("orgduty", "=", 4L);
        }
        DynamicObjectCollection ccs = QueryServiceHelper
                .query("bos_costcenter", "id,name", new QFilter[]{filter, enableFilter});
        if (CollectionUtils.isEmpty(ccs)) {
            // Returns null, not an empty list, when nothing matches; callers test the result with
            // isEmpty before use.
            return null;
        }
        final List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            // Duplicates are skipped as judged by ComboItem.equals, and the query order is kept.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    /**
     * Fills the production organization column only when a cost account is cached and
     * CostAccountHelper reports it multi-factory. Otherwise the column is left with no items and
     * the cache entry is not touched.
     */
    private void resetManuorg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        // Callers pass a non-null list; only its first organization is used.
        if (orgIdList.get(0) != null) {
            Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
            String costAccoutId = this.getPageCache().get("costaccount");
            boolean enableMulFactory = false;
            if (costAccoutId != null && !"".equals(costAccoutId)) {
                enableMulFactory = CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccoutId));
            }
            if (enableMulFactory) {
                // 获取组织版本
                List<ComboItem> comboItems = ImportServiceHelper
                        .getPermProOrgsByAccOrg(orgId, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                // 赋值
                if (!CollectionUtils.isEmpty(comboItems)) {
                    commonFilterColumn.setComboItems(comboItems);
                    // 默认选中第一条组织版本
                    ComboItem item = comboItems.get(0);
                    // A cached production organization that is still offered wins. Otherwise the
                    // default is empty when ORG_FIELD equals "org", else the first item. Example:
                    // cache ["205"] with items 201 and 205 gives "205".
                    String defVal = ORG_FIELD.equals("org") ? "" : item.getValue();
                    Long manuOrgId = this.getSelectOrgId("manuorg");
                    // 从已选组织版本中获取需要预置回显的组织版本
                    if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                        String manuorgSel = manuOrgId.toString();
                        for (ComboItem cbItem : comboItems) {
                            if (cbItem.getValue().equals(manuorgSel)) {
                                defVal = manuorgSel;
                                break;
                            }
                        }
                    }
                    commonFilterColumn.setDefaultValue(defVal);

                    // Cached as a JSON list such as ["205"], the shape that getSelectOrgId and
                    // filterContainerSearchClick expect.
                    if (!CadEmptyUtils.isEmpty(defVal)) {
                        this.getPageCache().put("manuorg", JSON.toJSONString(Lists.newArrayList(defVal)));
                    }

                }
            }
        }
    }

    /**
     * Fills the organization column and fixes the organization cache. The default starts as the
     * first offered organization, a HyperLink "org" page parameter replaces it, and a non-empty
     * "org" custom parameter from getCustomParam takes precedence over both. A non-empty
     * organization list already cached is kept as the column's values; otherwise the default alone
     * is used.
     */
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> acctOrgs = this.getORGComboItemList();

        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            return;
        }
        String defOrgId = null;
        commonFilterColumn.setComboItems(acctOrgs);
        ComboItem item = acctOrgs.get(0);
        String defVal = item.getValue();
        // 获取页面参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String source = (String) formShowParameter.getCustomParam("source");
        if ("HyperLink".equals(source)) {
            // Appending "" turns a missing parameter into the text "null", hence the extra check.
            String org = formShowParameter.getCustomParam("org") + "";
            if (!CadEmptyUtils.isEmpty(org) && !"null".equals(org)) {
                defVal = org;
            }
        }
        defOrgId = this.getCustomParam("org");
        defOrgId = StringUtils.isEmpty(defOrgId) ? defVal : defOrgId;
        if (CadEmptyUtils.isEmpty(orgIdList)) {// 如果选择的有组织，则根据最新页面选择的组织，来筛选
            orgIdList = Collections.singletonList(defOrgId);
        }
        commonFilterColumn.setDefaultValues(orgIdList);
        // Read before putOrgCache clears the cost account entry, then written back below only if
        // the new organizations still offer that account. Example: cached "12" with accounts 11
        // and 12 offered keeps "12"; with only 11 offered the entry stays "".
        String costaccount = this.getPageCache().get("costaccount");

        this.putOrgCache(orgIdList);

        // 为成本账簿赋值页面记录值
        if (!CadEmptyUtils.isEmpty(costaccount)) {
            List<ComboItem> accountItems = this.getCostAccountComboItemListBy(orgIdList);
            for (ComboItem ac : accountItems) {
                if (ac.getValue().equals(costaccount)) {
                    this.getPageCache().put("costaccount", costaccount);
                    break;
                }
            }
        }
    }

    /**
     * Fills the cost account column; with no accounts the cache entry is removed and the default
     * set to "0". Otherwise the default comes from, in order, the "costaccount" custom parameter,
     * the cached account if still offered, or the first account. isCostAccountDef then blanks it,
     * and a HyperLink "costaccount" parameter overrides everything. The result is cached as a
     * plain id string, which the plan scheme and production organization columns read.
     */
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIdList);
        if (CollectionUtils.isEmpty(comboItems)) {
            this.getPageCache().remove("costaccount");
            commonFilterColumn.setDefaultValue("0");
            return;
        }
        commonFilterColumn.setComboItems(comboItems);
        ComboItem item = comboItems.get(0);
        String defVal = this.getCustomParam("costaccount");
        if (CadEmptyUtils.isEmpty(defVal)) {
            String costaccount = this.getPageCache().get("costaccount");
            for (ComboItem cbitem : comboItems) {
                if (cbitem.getValue().equals(costaccount)) {
                    defVal = costaccount;
                    break;
                }
            }
            if (CadEmptyUtils.isEmpty(defVal)) {
                defVal = item.getValue();
            }
        }

        defVal = isCostAccountDef ? "" : defVal;
        // 获取页面参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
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

    /**
     * 获取计划期间开始到结束可选的期间
     */
    protected List<ComboItem> getPeriodComboItemsPlanStart(Long schemeId) {
        // Items are built from the period ids PlanFeeAllocHelper.getPlanLastEnablePeriods returns
        // for the scheme, with the period name as caption and the id as a string value, in query
        // order.
        List<Long> periodIds = PlanFeeAllocHelper.getPlanLastEnablePeriods(schemeId);
        QFilter periodFilter = new QFilter("id", "in", periodIds);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,name", periodFilter.toArray());
        List<ComboItem> items = new ArrayList<>(10);
        for (DynamicObject dyn : periods) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(dyn.getString("name")));
            item.setValue(dyn.getString("id"));
            items.add(item);
        }
        return items;
    }

    /**
     * Fills the plan scheme column from the schemes enabled for the cached cost account; an empty
     * account id is passed on as 0L.
     */
    protected void resetPlanScheme(CommonFilterColumn commonFilterColumn, String costaccount) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        Long costaccountId = 0L;
        if (StringUtils.isNotEmpty(costaccount)) {
            costaccountId = Long.parseLong(costaccount);
        }

        // Writes the shared comboItems field. resetPeriod overwrites it, and setPeriodValue later
        // checks the chosen period against whatever list the latest of the two stored.
        comboItems = getPlanSchemeComboItemsPlanStart(costaccountId);
        if (CollectionUtils.isEmpty(comboItems)) {
            commonFilterColumn.setDefaultValue("");
            // An empty scheme entry makes a following resetPeriod use scheme 0L.
            this.getPageCache().put("planscheme", "");
            return;
        }
        commonFilterColumn.setComboItems(comboItems);
        String defVal = null;
        // The cached scheme is kept if still offered, else the first scheme is used; a HyperLink
        // "planscheme" page parameter overrides both.
        String planSchemeSel = this.getPageCache().get("planscheme");
        for (ComboItem cbitem : comboItems) {
            if (cbitem.getValue().equals(planSchemeSel)) {
                defVal = planSchemeSel;
                break;
            }
        }
        if (CadEmptyUtils.isEmpty(defVal)) {
            defVal = comboItems.get(0).getValue();
        }
        // 获取页面参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String source = (String) formShowParameter.getCustomParam("source");
        if ("HyperLink".equals(source)) {
            String planSchemeParam = formShowParameter.getCustomParam("planscheme") + "";
            if (!CadEmptyUtils.isEmpty(planSchemeParam) && !"null".equals(planSchemeParam)) {
                defVal = planSchemeParam;
            }
        }
        commonFilterColumn.setDefaultValue(defVal);
        this.getPageCache().put("planscheme", defVal);
    }

    /**
     * 获取计划方案
     */
    private List<ComboItem> getPlanSchemeComboItemsPlanStart(Long costaccountId) {
        List<Long> schemeIds = PlanFeeAllocHelper.getPlanEnableSchemeList(costaccountId);
        QFilter schemeFilter = new QFilter("id", "in", schemeIds);
        DynamicObjectCollection schemes = QueryServiceHelper.query("cad_planscheme", "id,name", schemeFilter.toArray());
        List<ComboItem> items = new ArrayList<>(10);
        for (DynamicObject scheme : schemes) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(scheme.getString("name")));
            item.setValue(scheme.getString("id"));
            items.add(item);
        }
        return items;
    }

    /**
     * Fills the period column for the cached plan scheme, defaulting to the first period. When the
     * list is empty it returns without touching the column default or the period cache entries.
     */
    protected void resetPeriod(CommonFilterColumn commonFilterColumn, String planSchemeId) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        Long planScheme = 0L;
        if (StringUtils.isNotEmpty(planSchemeId)) {
            planScheme = Long.parseLong(planSchemeId);
        }

        comboItems = getPeriodComboItemsPlanStart(planScheme);
        if (CollectionUtils.isEmpty(comboItems)) {
            return;
        }
        commonFilterColumn.setComboItems(comboItems);
        String defVal = comboItems.get(0).getValue();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        boolean linkQuery = false;
        // If the cast or the call fails, the error is logged and the page is treated as not being
        // a linked query.
        try {
            LinkQueryPkIdCollection linkQueryPkIdCollection = ((ListShowParameter) formShowParameter)
                    .getLinkQueryPkIdCollection();
            linkQuery = !CadEmptyUtils.isEmpty(linkQueryPkIdCollection);
        } catch (Exception e) {
            logger.error("getLinkQueryPkIdCollection error -> {}", e.getMessage());
        }
        // Linked queries get no default period; otherwise a HyperLink "period" page parameter
        // replaces the first period.
        if (linkQuery) {
            // 关联查询
            defVal = "";
        } else {
            // 获取页面参数
            String source = (String) formShowParameter.getCustomParam("source");
            if ("HyperLink".equals(source)) {
                String period = formShowParameter.getCustomParam("period") + "";
                if (!CadEmptyUtils.isEmpty(period) && !"null".equals(period)) {
                    defVal = period;
                }
            }
        }

        commonFilterColumn.setDefaultValue(defVal);
        // The period is cached twice: as a plain id under "period" and as a one-element JSON list
        // under "periodmul", for example "11" and ["11"].
        this.getPageCache().put("period", defVal);
        this.getPageCache().put("periodmul", JSON.toJSONString(Lists.newArrayList(defVal)));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // "new" needs the organization, cost account and plan scheme selected and must pass the
        // period check; "delete" only needs the period check. Any failure shows a tip and cancels
        // the operation; other operations pass.
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        boolean hasNullValue = false;
        switch (operateKey) {
            case "new":// 新增
                // 检查选择的核算组织、成本账簿、方案是否为空
                hasNullValue = this.checkNullValue();
                if (hasNullValue) {
                    e.setCancel(true);
                    return;
                }
                if (this.validatePeriodClosed()) {
                    e.setCancel(true);
                    return;
                }
                break;
            case "delete":// 删除
                if (this.validatePeriodClosed()) {
                    e.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 做单期间已结账不允许操作
     */
    private boolean validatePeriodClosed() {
        // Returns true, meaning cancel, when no plan scheme is cached or when the helper returns a
        // non-empty message for that scheme, which is then shown as the tip.
        String planSchemeId = this.getPageCache().get("planscheme");
        if (CadEmptyUtils.isEmpty(planSchemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择计划方案。",
                    "PlanOrgAndCostAccountListPlugin_2", "macc-cad-formplugin"));
            return true;
        }
        String errorMsg = PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(Long.parseLong(planSchemeId));
        if (!CadEmptyUtils.isEmpty(errorMsg)) {
            this.getView().showTipNotification(errorMsg);
            return true;
        } else {
            return false;
        }
    }

    private boolean checkNullValue() {
        // Checks the three selections in order and stops at the first missing one, showing its tip
        // and returning true.
        Long orgId = getSelectOrgId(ORG_FIELD);
        if (CadEmptyUtils.isEmpty(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                    "PlanOrgAndCostAccountListPlugin_0", "macc-cad-formplugin"));
            return true;
        }
        String costaccountId = this.getPageCache().get("costaccount");
        if (CadEmptyUtils.isEmpty(costaccountId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                    "PlanOrgAndCostAccountListPlugin_1", "macc-cad-formplugin"));
            return true;
        }
        String planSchemeId = this.getPageCache().get("planscheme");
        if (CadEmptyUtils.isEmpty(planSchemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择计划方案。",
                    "PlanOrgAndCostAccountListPlugin_2", "macc-cad-formplugin"));
            return true;
        }
        logger.info("checkOrgAndCostAccount accountorgId==>{},costaccountId ==>{}", orgId, costaccountId);
        return false;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        // Applies the user's search. The flags set by initClickEvent first drop filters that
        // depend on a changed column. A first pass over the custom filters then collects the
        // chosen cost account and plan scheme, and a second pass writes each value to the cache
        // and rebuilds the dependent columns. Finally the period and the multi-selected cost
        // centers are checked.
        super.filterContainerSearchClick(e);
        // 清除自定义快捷过滤条件
        if (orgClick) {
            ClickEventHelper.deleteCustomFilter(e, "costcenter.id");
            ClickEventHelper.deleteCustomFilter(e, "costaccount.id");
            ClickEventHelper.deleteCustomFilter(e, "planscheme.id");
            ClickEventHelper.deleteCustomFilter(e, "period.id");
        }
        // 切换生产组织时清空成本中心
        if (manuOrgClick) {
            ClickEventHelper.deleteCustomFilter(e, "costcenter.id");
        }
        // 计划方案为空时，删除计划方案和期间的过滤条件
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");

        // With no custom filter entries there is nothing to cache or rebuild; the deletions made
        // from the flags still apply.
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        Long costaccountId = 0L;
        Long planschemeId = 0L;
        // First pass: record the chosen cost account and plan scheme ids, where 0 stands for none
        // chosen.
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");
            List<Object> vals = map.get("Value");
            if (vals == null || vals.isEmpty()) {
                continue;
            }
            String val = String.valueOf(vals.get(0));
            if (CadEmptyUtils.isEmpty(val)) {
                if ("planscheme.id".equals(String.valueOf(names.get(0)))) {
                    ClickEventHelper.deleteCustomFilter(e, "planscheme.id");
                    ClickEventHelper.deleteCustomFilter(e, "period.id");
                }
            } else {
                if ("costaccount.id".equals(String.valueOf(names.get(0)))) {
                    costaccountId = Long.valueOf(val);
                } else if ("planscheme.id".equals(String.valueOf(names.get(0)))) {
                    planschemeId = Long.valueOf(val);
                }
            }
        }
        // 计划方案不是成本账簿的方案时，应该清空方案和期间
        if (!CadEmptyUtils.isEmpty(planschemeId)) {
            if (CadEmptyUtils.isEmpty(costaccountId)
                    || !PlanFeeAllocHelper.getPlanEnableSchemeList(costaccountId).contains(planschemeId)) {
                ClickEventHelper.deleteCustomFilter(e, "planscheme.id");
                ClickEventHelper.deleteCustomFilter(e, "period.id");
            }
        }
        // Stays an empty map unless a period entry with values is found.
        Map<String, List<Object>> nowPeriodMap = Maps.newHashMapWithExpectedSize(16);
        // 其他筛选值更改 重新构建过滤条件
        String orgIdStr = "";
        // Second pass: each changed field updates its cache entry and reruns filterContainerInit
        // for the columns built from it, so a later entry in this list sees the cache left by
        // earlier ones.
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");
            if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (!CadEmptyUtils.isEmpty(vals)) {
                    orgIdStr = (String) vals.get(0);
                    List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), AppIdHelper.getCurAppNum(this.getView()));
                    // An empty or unpermitted organization resets the organization cache to an
                    // empty list, clears the cost account and cost center, and rebuilds every
                    // column, so resetOrg falls back to its default organization.
                    if (CadEmptyUtils.isEmpty(orgIdStr) || !hasPermAccountOrgIds.contains(Long.parseLong(orgIdStr))) {
                        this.getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(new ArrayList<Object>()));
                        this.getPageCache().put("costaccount", "");
                        this.getPageCache().remove("costcenter");
                        ClickEventHelper.deleteCustomFilter(e, "org.id");
                        // 重置筛选条件中的组织列表
                        filterContainerInit(filterContainerInitArgs, null);
                    } else {
                        // putOrgCache also clears the cost account; the full rebuild then lets
                        // resetOrg and resetCostAccount restore or replace it.
                        this.putOrgCache(vals);
                        // 重置筛选条件中的组织列表
                        filterContainerInit(filterContainerInitArgs, null);
                    }
                }
            } else if ("costaccount.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                String val = String.valueOf(vals.get(0));
                // Cached before the rebuilds because they read it. resetPlanScheme must run before
                // the period rebuild, since it caches the scheme that resetPeriod then reads.
                this.getPageCache().put("costaccount", val);
                // 重置计划方案、期间和生产组织
                filterContainerInit(filterContainerInitArgs, "planscheme");
                filterContainerInit(filterContainerInitArgs, "period");
                filterContainerInit(filterContainerInitArgs, "manuorg");
            } else if ("manuorg.id".equals(String.valueOf(names.get(0)))) {
                // 生产组织
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                // Cached as the JSON list of all values, although getSelectOrgId later uses only
                // the first.
                this.getPageCache().put("manuorg", JSON.toJSONString(vals));
                // 重置成本中心
                filterContainerInit(filterContainerInitArgs, "costcenter");
            } else if ("planscheme.id".equals(String.valueOf(names.get(0)))) {
                // 计划方案
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                String val = String.valueOf(vals.get(0));
                this.getPageCache().put("planscheme", val);

                // 重置计划期间
                filterContainerInit(filterContainerInitArgs, "period");

            } else if ("period.id".equals(String.valueOf(names.get(0)))) {
                // 计划期间
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                // Kept so that setPeriodValue, called after this loop, can check the value against
                // the comboItems left by the last rebuild and rewrite it in place in the submitted
                // filter.
                nowPeriodMap = map;
                String val = String.valueOf(vals.get(0));
                this.getPageCache().put("period", val);
                this.getPageCache().put("periodmul", JSON.toJSONString(vals));
            } else if ("costcenter.id".equals(String.valueOf(names.get(0)))) {
                // 成本中心
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                // Stored as the list's string form, for example [1, 2].
                this.getPageCache().put("costcenter", String.valueOf(vals));
            }
        }
        // 检查期间
        setPeriodValue(nowPeriodMap);
        Long orgId = getSelectOrgId(ORG_FIELD);
        if (!CadEmptyUtils.isEmpty(orgId)) {
            // 多成本中心
            List<Long> multiCostCenters = CadUtils.getMultiCostCentersByFilterName(e, "costcenter.id", orgId);
            this.getPageCache().put("multiselectcostcenters", SerializationUtils.toJsonString(multiCostCenters));
        }

    }

    /**
     * 期间处理
     */
    private void setPeriodValue(Map<String, List<Object>> nowPeriodMap) {
        // Keeps the submitted period consistent with comboItems. Example: items 11 and 12 with a
        // submitted 15 rewrite the value to 11 and cache "11" and ["11"]. An empty submitted value
        // clears both cache entries, and with no items at all the value becomes "" and both
        // entries are cleared.
        if (CadEmptyUtils.isEmpty(nowPeriodMap)) {
            return;
        }
        if (CadEmptyUtils.isEmpty(comboItems)) {
            List<Object> value = nowPeriodMap.get("Value");
            if (!CadEmptyUtils.isEmpty(value)) {
                value.clear();
                value.add("");
                this.getPageCache().put("period", "");
                this.getPageCache().put("periodmul", SerializationUtils.toJsonString(new ArrayList<Object>()));
            }
        } else {
            List<Object> values = nowPeriodMap.get("Value");
            if (!CadEmptyUtils.isEmpty(values)) {
                // Item values are strings; the submitted first value is kept only if it equals one
                // of them.
                Set<String> collect = comboItems.stream().map(o -> o.getValue()).collect(Collectors.toSet());
                if ("".equals(values.get(0))) {
                    this.getView().getPageCache().put("period", "");
                    this.getPageCache().put("periodmul", SerializationUtils.toJsonString(new ArrayList<Object>()));
                } else {
                    if (!collect.contains(values.get(0))) {
                        values.clear();
                        values.add(comboItems.get(0).getValue());
                        this.getView().getPageCache().put("period", comboItems.get(0).getValue());
                        this.getPageCache().put("periodmul", JSON.toJSONString(Lists.newArrayList(comboItems.get(0).getValue())));
                    }
                }
            }
        }
    }

    /**
     * Any new organization list clears the cost account and cost center selections, which the
     * later resets derive again.
     */
    protected void putOrgCache(List<Object> vals) {
        this.getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(vals));
        this.getPageCache().put("costaccount", "");
        this.getPageCache().remove("costcenter");
    }

    /**
     * Returns null when nothing or an empty string is cached, otherwise the deserialized list;
     * callers use its first element as the organization.
     */
    protected List<Object> getOrgCache() {
        String orgId = this.getPageCache().get(ORG_FIELD);
        if (StringUtils.isNotEmpty(orgId)) {
            return (List<Object>) SerializationUtils.fromJsonString(orgId, List.class);
        }
        return null;
    }

    /**
     * 打开单据时传递核算组织、成本账簿和生产组织
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The raw cache strings are passed on: the organization and production organization as
        // JSON lists, and the cost account as a plain id.
        BillShowParameter bsp = e.getParameter();
        // 核算组织、成本账簿传递
        String acctOrg = this.getPageCache().get(ORG_FIELD);
        String costCenter = this.getPageCache().get("costaccount");
        String manuorg = this.getPageCache().get("manuorg");
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        bsp.setCustomParam("costaccount", costCenter);
        bsp.setCustomParam("manuorg", manuorg);
    }

    /**
     * Builds a production organization filter only when none is cached and the cached organization
     * is one OrgHelper reports multi-factory; in every other case it returns null. Example:
     * permitted production organizations 101 and 102 give manuorg in (101, 102, 0); none permitted
     * gives manuorg = 0.
     */
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;
        String manuOrgId = this.getPageCache().get("manuorg");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(manuOrgId)) {
            // 核算组织必须存在
            List<Object> orgCache = this.getOrgCache();
            if (orgCache != null) {
                // Only the first cached organization counts.
                String orgId = String.valueOf(orgCache.get(0));
                boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
                if (enableMultiFactory && !kd.bos.dataentity.utils.StringUtils.isEmpty(orgId)) {
                    List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                            Long.valueOf(orgId), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                    if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                        // 有生产组织版本 加入0允许过滤出生产组织版本为0的数据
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
     * Reads a page custom parameter as a string; null and empty values give null, and any
     * exception is logged and also gives null.
     */
    @Override
    protected String getCustomParam(String key) {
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

    /**
     * Parses the cached JSON list and returns its first element as a Long. Example: ["100"] gives
     * 100, while a missing entry, [] or [""] gives null; a non-numeric first element makes
     * Long.valueOf throw.
     */
    protected Long getSelectOrgId(String key) {
        String orgId = this.getPageCache().get(key);
        if (CadEmptyUtils.isEmpty(orgId)) {
            return null;
        }
        JSONArray orgArr = JSONArray.fromObject(orgId);
        if (!orgArr.isEmpty()) {
            if (CadEmptyUtils.isEmpty(orgArr.getString(0))) {
                return null;
            }

            return Long.valueOf(orgArr.getString(0));
        } else {
            return null;
        }
    }
}
