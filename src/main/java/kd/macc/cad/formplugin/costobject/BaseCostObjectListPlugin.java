/*
 * Drives the filter panel of a cost-object list by filling the accounting-organization,
 * management-organization and cost-center dropdowns and keeping the chosen ids in the page cache
 * under the ORG_FIELD key, "manuorg" and "costcenter". filterContainerInit builds the dropdowns in
 * that order, because each later list is derived from the org id that the earlier step cached.
 * filterContainerSearchClick records new choices and reruns that init with the args saved on the
 * first call. The F7 hook narrows lookup rows by the same cached ids, and beforeShowBill and the
 * QFilter helpers reuse them. The four field keys start as null, so the filter column names come
 * from whatever a subclass assigns.
 */
package kd.macc.cad.formplugin.costobject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.base.BaseManuorgListPlugin;

public abstract class BaseCostObjectListPlugin extends BaseManuorgListPlugin {
    /**
     * Args kept from the last non-lookup init, so a search click can rebuild the dropdowns without
     * a fresh init event.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;

    /**
     * Each field key is used to find a filter column as key + ".name"; ORG_FIELD is also the
     * page-cache key of the selected org id.
     */
    protected String ORG_FIELD = null;
    protected String PROORG_FIELD = null;
    protected String COSTCENTER_FIELD = null;
    protected String BIZDATE_FIELD = null;
    /**
     * 获取组织下拉选项
     *
     * @return
     */
    protected List<ComboItem> getORGComboItemList() {
        // OrgHelper builds the options for this list's entity and app; the constant id is passed
        // through unchanged.
        return OrgHelper.getOrgComboItems(this.getBillEntityId(), "47150e89000000ac", this.getView().getFormShowParameter().getAppId());
    }


    /**
     * 获取单据列表事实单据标识
     *
     * @return
     */
    @Override
    protected String getBillEntityId() {
        // The entity name comes from the list model, so permission and option lookups follow
        // whichever bill the list shows.
        return ((IListView) getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * 获取组织内的成本中心
     *
     * @param orgId
     * @return
     */
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {
        // Returns null rather than an empty list when no cost center matches; getCostCenterQFilter
        // relies on this to add no filter.
        QFilter filter = null;
        // A missing or "null" org id falls back to org 0, so Long.valueOf is never given bad text
        // and the query still runs.
        if (!CadEmptyUtils.isEmpty(orgId) && !"null".equals(orgId)) {
            filter = new QFilter("accountorg", "=", Long.valueOf(orgId));
        } else {
            filter = new QFilter("accountorg", "=", 0L);
        }
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Only enabled cost centers whose orgduty is 4 are listed, sorted by number.
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{filter, enableFilter, orgdutyFilter}, "number asc");
        if (CadEmptyUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            // Repeats are skipped as judged by ComboItem equality.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    /**
     * 根据核算组织和管理组织获取成本中心
     *
     * @param orgId
     * @param manuOrgId
     * @return
     */
    protected List<ComboItem> getCostCenterComboItemListByManuOrg(String orgId, String manuOrgId) {
        QFilter filter;
        // With an org id, the multi-factory helper builds the filter from the org and at most one
        // management org; an empty manuOrgId passes an empty list. Unlike
        // getCostCenterComboItemListBy, no rows gives an empty list and the query is unsorted.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            List<Long> manuOrgList = new ArrayList<>();
            if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                manuOrgList.add(Long.parseLong(manuOrgId));
            }
            filter = CostCenterHelper.getCostCenterByMultFactoryForList(Long.parseLong(orgId), manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
        } else {
            filter = new QFilter("accountorg", "=", 0L);
        }
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{filter, enableFilter, orgdutyFilter});
        List<ComboItem> acctItems = new ArrayList<>();
        if (CadEmptyUtils.isEmpty(ccs)) {
            return acctItems;
        }
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the panel is left as built and the args are not saved.
        if (listShowParameter.isLookUp()) {
            return;
        }

        this.filterContainerInitArgs = args;
        // 获取用户在列表单据有查询权限的核算组织
        List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        if (null != hasPermAccountOrgIds && hasPermAccountOrgIds.size() > 0) {
            // 由于在orgfield下拉选项是0的时候无法知道是有权限的0 还是没权限的0，
            // 所以当有权限的时候不删除orgfield，没权限的时候删除orgfield 在下次筛选的时候更新下拉选项
            this.getPageCache().put("hasPermOrg", "true");
        } else {
            // Without the flag, updateOrgComboItem empties the org column when the cached org is 0
            // or missing.
            this.getPageCache().remove("hasPermOrg");
        }

        // Order matters: this call caches the default org id that the multi-factory check and the
        // two later updates read.
        updateOrgComboItem(args);
        // 多工厂启用时,才进一步展示管理组织字段
        String cachedOrg = this.getPageCache().get(ORG_FIELD);
        // A blank or "null" cached org is checked as org 0.
        if (OrgHelper.isOrgEnableMultiFactory(cachedOrg == null || "null".equals(cachedOrg) ? 0L : Long.parseLong(cachedOrg))) {
            updateProOrgComboItem(args);
        }
        updateCostCenterComboItem(args);
        // When the business-date column exists and has options, the fixed value "63" is cached
        // under "bizdate".
        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn(BIZDATE_FIELD + ".name");
        if (null == filterColumn) {
            return;
        }
        List<ComboItem> oldComboItems = filterColumn.getComboItems();
        if (null != oldComboItems && oldComboItems.size() > 0) {
            this.getPageCache().put("bizdate", "63");
        }
    }

    /**
     * 更新核算组织
     */
    private void updateOrgComboItem(FilterContainerInitArgs args) {
        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn(ORG_FIELD + ".name");
        if (null == filterColumn) {
            return;
        }

        List<ComboItem> oldComboItems = filterColumn.getComboItems();
        if (null != oldComboItems) {
            // Existing options are cleared in place before the new list is set.
            oldComboItems.clear();
        }

        List<ComboItem> newComboItems;
        String cacheKey = "ComboItem" + ORG_FIELD;
        // Options come from the page cache first and are rebuilt and cached only when that is
        // empty, so the org list is normally built once per page.
        newComboItems = getCacheComboItems(cacheKey);
        if (CadEmptyUtils.isEmpty(newComboItems)) {
            newComboItems = ((BaseCostObjectListPlugin) this).getORGComboItemList();
            setCacheComboItems(cacheKey, newComboItems);
        }

        if (CadEmptyUtils.isEmpty(newComboItems)) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String source = (String) formShowParameter.getCustomParam("source");
        // Opened from a hyperlink, the passed org overrides the cache; a missing "org" param
        // becomes the text "null" through the string concatenation, which later checks treat as no
        // org.
        if ("HyperLink".equals(source)) {
            String org = formShowParameter.getCustomParam("org") + "";
            if (!CadEmptyUtils.isEmpty(org)) {
                this.getPageCache().put(ORG_FIELD, org);
            }
        }
        filterColumn.setComboItems(newComboItems);
        String orgId = this.getPageCache().get(ORG_FIELD);
        // With no cached org, the first option becomes the default; for example, options [101,
        // 102] cache "101".
        if (StringUtils.isEmpty(orgId)) {
            orgId = CadEmptyUtils.isEmpty(newComboItems) ? null : newComboItems.get(0).getValue();
            this.getPageCache().put(ORG_FIELD, orgId);
        }

        // An org of null, "0" or "null" without the hasPermOrg flag empties the column; otherwise
        // the cached org is preselected.
        if ((orgId == null || "0".equals(orgId) || "null".equals(orgId)) && this.getPageCache().get("hasPermOrg") == null) {
            List<ComboItem> emptyList = new ArrayList<>(10);
            filterColumn.setComboItems(emptyList);
        } else {
            filterColumn.setDefaultValue(orgId);
        }
    }

    private void updateCostCenterComboItem(FilterContainerInitArgs args) {
        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn(COSTCENTER_FIELD + ".name");
        if (null == filterColumn) {
            return;
        }
        List<ComboItem> oldComboItems = filterColumn.getComboItems();
        // The column's option list must be non-null here, since it is cleared without a check.
        oldComboItems.clear();
        List<ComboItem> newComboItems;
        String orgId = this.getPageCache().get(ORG_FIELD);
        // Cost centers are rebuilt only when an org is cached; otherwise the column stays cleared.
        if (!StringUtils.isEmpty(orgId) && !"null".equals(orgId)) {
            String manuOrgId = this.getPageCache().get("manuorg");
            String cacheKey;
            // The key includes the management org, for example "ComboItem-costcenter-101-205"; the
            // list is always queried fresh here, and the cache is only written.
            if (StringUtils.isNotEmpty(manuOrgId)) {
                cacheKey = "ComboItem-costcenter-" + orgId + "-" + manuOrgId;
            } else {
                cacheKey = "ComboItem-costcenter-" + orgId;
            }
            newComboItems = this.getCostCenterComboItemListByManuOrg(orgId, manuOrgId);
            setCacheComboItems(cacheKey, newComboItems);
            filterColumn.setComboItems(newComboItems);
            String cacheId = this.getPageCache().get("costcenter");
            // With no cost center chosen, an empty string is cached and preselected, which
            // getCostCenterQFilter treats as no specific choice.
            if (StringUtils.isEmpty(cacheId)) {
                this.getPageCache().put("costcenter", "");
                filterColumn.setDefaultValue("");
            }
            return;
        } else {
            return;
        }
    }

    /**
     * 更新管理组织
     */
    private void updateProOrgComboItem(FilterContainerInitArgs args) {
        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn(PROORG_FIELD + ".name");
        if (null == filterColumn) {
            return;
        }
        List<ComboItem> oldComboItems = filterColumn.getComboItems();
        oldComboItems.clear();
        List<ComboItem> newComboItems;
        String orgId = this.getPageCache().get(ORG_FIELD);
        if (!StringUtils.isEmpty(orgId) && !"null".equals(orgId)) {
            // Management-org options are cached per org id and loaded from ImportServiceHelper
            // only on a cache miss, limited to this entity and app.
            String cacheKey = "ComboItem-manuorg-" + orgId;
            newComboItems = getCacheComboItems(cacheKey);
            if (CadEmptyUtils.isEmpty(newComboItems)) {
                newComboItems = ImportServiceHelper.getPermProOrgsByAccOrg(Long.parseLong(orgId), getBillEntityId(), getView().getFormShowParameter().getAppId());
                setCacheComboItems(cacheKey, newComboItems);
            }
            // With no permitted management org the column is left empty.
            if (CadEmptyUtils.isEmpty(newComboItems)) {
                return;
            }
            filterColumn.setComboItems(newComboItems);

            String cacheId = this.getPageCache().get("manuorg");
            // With no management org chosen, an empty string is cached and preselected, so
            // getManuOrgQFilter builds its own filter.
            if (StringUtils.isEmpty(cacheId)) {
                this.getPageCache().put("manuorg", "");
                filterColumn.setDefaultValue("");
            }
            return;
        } else {
            return;
        }
    }

    /**
     * 下拉选项值存本地缓存
     *
     * @param key
     * @param newComboItems
     */
    private void setCacheComboItems(String key, List<ComboItem> newComboItems) {
        // Options are serialized to JSON so they can be kept in the page cache as text.
        this.getPageCache().put(key, SerializationUtils.toJsonString(newComboItems));
    }

    /**
     * 从本地缓存取下拉选项
     *
     * @param key
     * @return
     */
    private List<ComboItem> getCacheComboItems(String key) {
        String cache = this.getPageCache().get(key);
        if (StringUtils.isEmpty(cache)) {
            return new ArrayList<>();
        }
        // The JSON comes back as plain maps, so each ComboItem is rebuilt by hand.
        List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(cache, List.class);
        if (CadEmptyUtils.isEmpty(list)) {
            return new ArrayList<>();
        }
        List<ComboItem> comboItems = new ArrayList<>(10);
        for (Map<String, Object> map : list) {
            ComboItem item = new ComboItem();
            Map<String, String> captionMap = (Map<String, String>) map.get("caption");
            // The caption is stored as a map of locale to text; only the first value in the map's
            // iteration order is kept, so other languages are dropped.
            item.setCaption(new LocaleString((String) captionMap.values().toArray()[0]));
            item.setValue((String) map.get("value"));
            comboItems.add(item);
        }
        return comboItems;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        // Only custom-filter entries are read.
        if (!filterValues.containsKey("customfilter")) {
            return;
        }
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        // The first FieldName of each entry decides which cached id is updated.
        for (int i = 0; i < customfilter.size(); ++i) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");
            if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                // An org change stores an empty value as "0" and drops the management-org and
                // cost-center choices, so the rerun init picks defaults for the new org.
                String orgId = String.valueOf(vals.get(0));
                this.getPageCache().put(ORG_FIELD, StringUtils.isEmpty(orgId) ? "0" : orgId);
                this.getPageCache().remove("manuorg");
                this.getPageCache().remove("costcenter");
                this.filterContainerInit(this.filterContainerInitArgs);
            }
            // The cost center is matched on the literal "costcenter.id", not COSTCENTER_FIELD, and
            // is cached without a rerun.
            if (String.format("%s.id", "costcenter").equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                this.getPageCache().put("costcenter", String.valueOf(vals.get(0)));
            }
            // A management-org change reruns init so the cost-center options follow the new
            // management org.
            if (String.format("%s.id", "manuorg").equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                this.getPageCache().put("manuorg", String.valueOf(vals.get(0)));
                this.filterContainerInit(this.filterContainerInitArgs);
            }
            if (String.format("%s.id", "bizdate").equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                this.getPageCache().put("bizdate", String.valueOf(vals.get(0)));
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        // Records which F7 field was opened, under the key "filterContainerBeforeF7Select".
        this.getPageCache().put("filterContainerBeforeF7Select", e.getFieldName());
        String fieldName = e.getFieldName();
        String accountorgId = this.getPageCache().get(ORG_FIELD);
        // A blank or "null" org becomes "0" so the Long.parseLong calls below do not fail.
        if (CadEmptyUtils.isEmpty(accountorgId) || "null".equals(accountorgId)) {
            accountorgId = "0";
        }

        if (fieldName.startsWith(ORG_FIELD)) {
            // 权限过滤
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            // The org lookup is restricted to the orgs this user may query for this bill.
            e.getQfilters().add(new QFilter("id", "in", hasPermAccountOrgIds));
        }

        if (fieldName.startsWith("costcenter")) {
            // Applies only when the field name has at most two dot-separated parts:
            // "costcenter.name" (2) qualifies, "costcenter.x.name" (3) does not.
            String[] split = fieldName.split("\\.");
            int len = split.length;
            if (len <= 2) {
                String orgId = this.getPageCache().get(ORG_FIELD);
                // 多工厂支持
                QFilter filter;
                if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId) && !"null".equals(orgId)) {
                    // The management org here is read from the cache entry keyed by the
                    // PROORG_FIELD value, not from "manuorg".
                    String manuOrgId = this.getPageCache().get(PROORG_FIELD);
                    List<Long> manuOrgList = new ArrayList<>();
                    if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                        manuOrgList.add(Long.parseLong(manuOrgId));
                    }
                    filter = CostCenterHelper.getCostCenterByMultFactoryForList(Long.parseLong(orgId), manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                } else {
                    // Without an org, cost centers are limited to accounting orgs the user holds
                    // permission on, kept by filterOrgDuty to duty "10".
                    List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs();
                    List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
                    filter = new QFilter("accountorg", "in", orgIds);
                }
                // Org "0" adds only the enabled condition; any other org also requires that
                // accounting org.
                e.getQfilters().add("0".equals(accountorgId) ? new QFilter("enable", "=", "1")
                        : new QFilter("accountorg", "=", Long.parseLong(accountorgId)).and(new QFilter("enable", "=", "1")));
                e.getQfilters().add(new QFilter("orgduty", "=", 4L));
                e.getQfilters().add(filter);
            }
        }
        if (fieldName.startsWith("manuorg")) {
            // 获取权限内的管理组织
            List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.parseLong(accountorgId), getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            e.getQfilters().add(new QFilter("id", "in", userHasPermProOrgsByAccOrg));
        }
        // The base F7 handling runs after these filters are added, so it sees them.
        super.filterContainerBeforeF7Select(e);
    }

    /**
     * 打开单据，传递自定义值
     *
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        // Cached values, possibly null or empty, go to the opened bill as custom params under
        // ORG_FIELD and "costcenter".
        String acctOrg = this.getPageCache().get(ORG_FIELD);
        String costCenter = this.getPageCache().get("costcenter");
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        bsp.setCustomParam("costcenter", costCenter);
    }

    /**
     * 成本中心过滤条件
     *
     * @return
     */
    protected QFilter getCostCenterQFilter() {
        QFilter qfCostCenter = null;

        String costCenterId = this.getPageCache().get("costcenter");
        // Only when no cost center is chosen, the filter restricts to enabled duty-4 cost centers
        // of the cached org; it returns null when one is chosen or the org has none.
        if (StringUtils.isEmpty(costCenterId)) {
            String orgId = this.getPageCache().get(ORG_FIELD);

            List<ComboItem> costCenterComboItems = this.getCostCenterComboItemListBy(orgId);
            if (costCenterComboItems != null) {
                List<Long> costCenterIds = costCenterComboItems.stream().map(o -> Long.parseLong(o.getValue())).collect(Collectors.toList());
                qfCostCenter = new QFilter("costcenter", "in", costCenterIds);
            }
        }
        return qfCostCenter;
    }

    /**
     * 管理组织过滤条件
     *
     * @return
     */
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;

        String manuOrgId = this.getPageCache().get("manuorg");
        // Only when no management org is chosen, a cached org exists and it runs multi-factory is
        // a filter built.
        if (StringUtils.isEmpty(manuOrgId)) {
            String orgId = this.getPageCache().get(ORG_FIELD);
            if (!StringUtils.isEmpty(orgId) && !"null".equals(orgId)) {
                Long orgIdL = Long.valueOf(orgId);
                // 多工厂启用时,才进一步展示管理组织字段
                if (OrgHelper.isOrgEnableMultiFactory(orgIdL)) {
                    // 获取权限内的管理组织
                    List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());

                    // 管理组织有可能为0,也应该作为过滤条件
                    if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                        // 0 is appended so rows without a management org still match: permitted
                        // [101, 102] gives manuorg in (101, 102, 0); none permitted gives only 0.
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
     * 获取简单过滤字段值
     */
    private Object getFilterVal(String field, FilterContainerSearchClickArgs e) {
        // The model's selected value is used first, falling back to the event's filter value when
        // the model has no entry.
        Map<String, Object> map = e.getFilterModel().getSelectedValues();

        Object fieldId = map.get(field);
        if (fieldId == null) {
            fieldId = e.getFilterValue(field);
        }
        return fieldId;
    }

    /**
     * 从系统参数中查询指定类型的值，仅按核算组织查询时存在手动录入则返回MANUAL
     *
     * @param appNum
     */
    protected String getInnerType(String accountOrg, String costCenter, String newTypeKey, String appNum) {

        // Returns an empty string when no row is found or no id is given.
        String result = "";
        List<QFilter> filters = new ArrayList<>();
        if (!CadEmptyUtils.isEmpty(accountOrg)) {
            filters.add(new QFilter("accountorg", "=", Long.valueOf(accountOrg)));
        }
        if (!CadEmptyUtils.isEmpty(costCenter)) {
            filters.add(new QFilter("costcenter", "=", Long.valueOf(costCenter)));
        }
        QFilter appnumFilter = null;
        // The appnum condition is added only when the view has an app id, but it compares against
        // the appNum argument.
        if (this.getView().getFormShowParameter().getAppId() != null) {
            appnumFilter = new QFilter("appnum", "=", appNum);
        }
        DynamicObject queryOne = null;
        // 按核算组织+成本中心查询
        if (!CadEmptyUtils.isEmpty(filters) && filters.size() == 2) {
            if (appnumFilter != null) {
                filters.add(appnumFilter);
            }
            queryOne = QueryServiceHelper.queryOne("cad_sysparam", newTypeKey, filters.toArray(new QFilter[0]));
            // 未找到时取核算组织下成本中心为0的配置
            if (queryOne == null) {
                List<QFilter> filters2 = new ArrayList<>();
                filters2.add(new QFilter("accountorg", "=", Long.valueOf(accountOrg)));
                filters2.add(new QFilter("costcenter", "=", Long.valueOf(0)));
                if (appnumFilter != null) {
                    filters2.add(appnumFilter);
                }
                queryOne = QueryServiceHelper.queryOne("cad_sysparam", newTypeKey, filters2.toArray(new QFilter[0]));
            }
        }

        // That branch leaves 2 or 3 filters, so this one never also runs. With a single id, org or
        // cost center alone, any MANUAL row wins; otherwise the first row's value is used.
        if (!CadEmptyUtils.isEmpty(filters) && filters.size() == 1) {
            if (appnumFilter != null) {
                filters.add(appnumFilter);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("cad_sysparam", newTypeKey, filters.toArray(new QFilter[0]));
            if (!CadEmptyUtils.isEmpty(query)) {
                for (DynamicObject dynamicObject : query) {
                    if ("MANUAL".equals(dynamicObject.getString(newTypeKey))) {
                        return "MANUAL";
                    }
                }
                // 没有手动录入时取第一条
                queryOne = query.get(0);
            }
        }

        if (queryOne != null) {
            result = queryOne.getString(newTypeKey);
        }
        return result;
    }
}
