/*
 * Narrows a list page's filter panel to an accounting org, a manufacturing org and a cost center,
 * keeping the chosen ids in the page cache under ORG_FIELD, "manuorg" and "costcenter".
 * filterContainerInit fills the combo options and defaults. filterContainerSearchClick reads the
 * submitted values, updates the cache and reruns init with the stored args, so the dependent
 * combos follow the new choice. initClickEvent runs at each init to set orgClick, which makes the
 * next search drop the cost center, cost account and period conditions. The cache then feeds the
 * cost center F7 filter, the parameters passed to opened bills and the QFilter builders that
 * subclasses call.
 */
package kd.macc.cad.formplugin.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 基础档案筛选条件为核算组织和成本中心的插件
 */
public abstract class BaseOrgAndCostCenterFilterList extends BaseListPlugin {

    /**
     * These are page-cache keys and filter field prefixes. ACCTORG is compared with ORG_FIELD to
     * decide whether the cost center and manufacturing org combos get a blank default.
     */
    protected static final String COSTCENTER = "costcenter";
	protected static final String ACCTORG = "org";
	protected static final String MANUORG = "manuorg";
    
	/**
	 * initClickEvent sets this when the org column's selected value differs from the cached org.
	 * The next search click reads it to clear the dependent conditions.
	 */
	private volatile boolean orgClick = false;
	
	/**
	 * 过滤条件中的成本中心只能显示当前核算组织下的成本中心
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// Only the cost center F7 is narrowed; other fields keep whatever the superclass added.
		if (fieldName.startsWith("costcenter.")) {
			String orgId = this.getPageCache().get(ORG_FIELD);
			QFilter filter = null;
			// A cached org that is empty or "0" (the value a search stores when the org is
			// cleared) counts as no org. The lookup then falls back to the orgs the user has
			// permission for, kept to those that filterOrgDuty passes with "10".
			if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId)) {
				String manuOrgId = this.getPageCache().get(MANUORG);
				List<Long> manuOrgList = new ArrayList<>();
				// The manufacturing org list holds at most the one cached id. When it is empty,
				// only the org goes to CostCenterHelper.
				if (!CadEmptyUtils.isEmpty(manuOrgId)) {
					manuOrgList.add(Long.parseLong(manuOrgId));
				}

				filter = CostCenterHelper.getCostCenterByMultFactoryForList(Long.parseLong(orgId), manuOrgList,
						this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
			} else {
				List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId())
						.getHasPermOrgs();
				List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
				filter = new QFilter("accountorg", "in", orgIds);
			}
			String entityId = getBillEntityId();
			// For every entity except the two named here, the lookup is further limited to orgduty
			// 4.
			if (!"sca_mfgfeeallocstdnew".equals(entityId) && !"sca_diycostdriver".equals(entityId)) {
				filter.and("orgduty", "=", 4L);
			}

			args.getQfilters().add(filter);
		} 

	}
	
	/**
     * 点击查询按钮时，重新设置成本中心
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    	super.filterContainerInit(args);
    	// initClickEvent must run before the columns are rebuilt, because it compares each
    	// column's current selection with the org cached by the previous pass.
    	initClickEvent(args);
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // F7 lookup lists keep their columns untouched, and the args are not stored for them.
        if (listShowParameter.isLookUp()) {
            return;
        }
        // 每次点击查询时重新给核算组织，成本中心赋值
        filterContainerInitArgs = args;
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
        	// The org is reread from the cache for each column, so the cost center and
        	// manufacturing org columns see the value that a preceding org column put there.
        	String orgId = this.getPageCache().get(ORG_FIELD);
        	// With nothing cached, the login org is used only if it passes checkOrgFunction with
        	// "10" and checkPermission returns 1 for this app and entity; otherwise orgId stays
        	// empty.
        	if(StringUtils.isEmpty(orgId)) {
        		// 获取当前组织起是否启用成本核算，是否有权限核算组织当前数据的维护与查看
        		long currentOrgId = RequestContext.getOrCreate().getOrgId();
        		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        		Long userId = RequestContext.get().getCurrUserId();
        		String appInnerId = AppMetadataCache.getAppInfo(AppIdHelper.getCurAppNumAndDefaultSca(this.getView())).getId();
        		//看当前核算组织权限。
        		int hasPermissin = PermissionServiceHelper.checkPermission(userId, currentOrgId, appInnerId, getBillEntityId(), "47150e89000000ac");
        		if(isaccount && hasPermissin == 1) {
        			orgId = String.valueOf(currentOrgId);
        		}
        	}
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            // 获取当前过滤字段的名称
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {// 核算组织
                // 设置过滤的组织选择项，默认值
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                List<ComboItem> acctOrgs = this.getORGComboItemList();
                if (!CollectionUtils.isEmpty(acctOrgs)) {// 条件组织控件的可选项
                    commonFilterColumn.setComboItems(acctOrgs);
                    ComboItem item = acctOrgs.get(0);
                    // A cached or permitted org wins; otherwise the first option becomes the
                    // default. For example, an empty cache with options [A, B] gives A.
                    orgId = StringUtils.isEmpty(orgId)?item.getValue():orgId;
                    
                }
                if(StringUtils.isNotEmpty(orgId)) {
	                commonFilterColumn.setDefaultValue(orgId);
	                // 保存在缓存中，方便可以在其它地方获取到
	                this.getPageCache().put(ORG_FIELD, orgId);
	                this.getPageCache().remove(COSTCENTER);
                }
            }
            if (fieldName.startsWith("costcenter.")) {// 成本中心
                // 设置成本中心过滤的选择项，默认值
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                String manuOrgId = getPageCache().get(MANUORG);
                // The options depend on both the org and the cached manufacturing org, so a
                // manufacturing org chosen in a search narrows this list on the rerun.
                List<ComboItem> comboItems = this.getCostCenterComboItemListByManuOrg(orgId, manuOrgId);
                if (!CollectionUtils.isEmpty(comboItems)) {
                    commonFilterColumn.setComboItems(comboItems);
                    ComboItem item = comboItems.get(0);
                    // When ORG_FIELD is "org", the default is blank and the blank is cached;
                    // otherwise the first option is preselected and cached.
                    String defVal = ORG_FIELD.equals(ACCTORG) ? "" : item.getValue();
                    commonFilterColumn.setDefaultValue(defVal);

                    this.getPageCache().put(COSTCENTER, defVal);
                }
            }
            if (fieldName.startsWith("manuorg.")) {// 生产组织
            	// Without an org, the user is warned and the whole method returns, so columns
            	// after this one are not processed on this pass.
            	if (StringUtils.isEmpty(orgId)) {
            		this.getView().showTipNotification(
                    		ResManager.loadKDString("当前用户没有有权限的核算组织权限。", "BaseOrgAndCostCenterFilterList_0", "macc-sca-form",
                    				new Object[0]));
					return;
            	}
                // 设置生产组织过滤的选择项，默认值
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                // orgId must be a numeric string here, or Long.valueOf throws.
                List<ComboItem> comboItems = this.getManuOrgComboItemsList(Long.valueOf(orgId));
                if (!CollectionUtils.isEmpty(comboItems)) {
                    commonFilterColumn.setComboItems(comboItems);
                    ComboItem item = comboItems.get(0);
                    String defVal = ORG_FIELD.equals(ACCTORG) ? "" : item.getValue();
                    commonFilterColumn.setDefaultValue(defVal);
                }
            }
        }

    }

    @Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
		super.filterContainerSearchClick(e);
		// When init found that the org selection changed, the cost center, cost account and period
		// conditions are removed before they reach the query.
		if( orgClick ) {
			ClickEventHelper.deleteCustomFilter(e, "costcenter.id");
	    	ClickEventHelper.deleteCustomFilter(e, "costaccount.id");
	    	ClickEventHelper.deleteCustomFilter(e, "period.id");
		}
		Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
    	List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
		// With no custom filter rows there is nothing to cache.
		if (customfilter == null || customfilter.isEmpty()) {
			return;
		}

		for (int i = 0; i < customfilter.size(); i++) {
			Map<String, List<Object>> map = customfilter.get(i);
			List<Object> names = map.get("FieldName");

			// On a new org, an empty value is cached as "0". The manufacturing org is cleared only
			// when the org actually changed, the cost center is always cleared, and init reruns to
			// rebuild the dependent combos.
			if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (vals == null || vals.isEmpty()) {
					continue;
				}
				String orgId = String.valueOf(vals.get(0));
				String newOrgId = StringUtils.isEmpty(orgId)?"0":orgId;
				if (!newOrgId.equals(this.getPageCache().get(ORG_FIELD))) {
					this.getPageCache().remove(MANUORG);
				}
				this.getPageCache().put(ORG_FIELD, newOrgId);
				this.getPageCache().remove(COSTCENTER);
				this.filterContainerInit(this.filterContainerInitArgs);
			}
			// A chosen cost center is cached, so getCostCenterFilter skips its all-cost-centers
			// fallback and beforeShowBill passes the id on.
			if (COSTCENTER.concat(".id").equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (vals == null || vals.isEmpty()) {
					continue;
				}
				this.getPageCache().put(COSTCENTER, String.valueOf(vals.get(0)));
			}
			// A cleared manufacturing org removes its cache entry. In either case init reruns, so
			// the cost center options follow the manufacturing org.
			if (MANUORG.concat(".id").equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (vals == null || vals.isEmpty()) {
					this.getPageCache().remove(MANUORG);
					this.filterContainerInit(this.filterContainerInitArgs);
					continue;
				}
				this.getPageCache().put(MANUORG, String.valueOf(vals.get(0)));
				this.filterContainerInit(this.filterContainerInitArgs);
			}
		}
	}
	
	/**
	 * For each column whose name starts with "org.", the first selected value from
	 * ClickEventHelper.getSelectValue (or "" when nothing is selected) is compared with the cached
	 * org. Equal sets orgClick to false and different sets it to true; an empty cache leaves it
	 * unchanged.
	 */
	private void initClickEvent(FilterContainerInitArgs args) {
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		Iterator<FilterColumn> iterator = filterColumns.iterator();
		while(iterator.hasNext()) {
			FilterColumn filterColumn = iterator.next();
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			List selectValue = (List) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);
			boolean selNotNull = selectValue != null && selectValue.size() > 0;
			Object defaultValue = "";
			if (selNotNull) {
				defaultValue = selectValue.get(0);
			}
			if (fieldName.startsWith("org.")) {
				String org = this.getPageCache().get(ORG_FIELD);
				if (org == null || "".equals(org)) {
					continue;
				}
				if (defaultValue.equals(org)) {
					orgClick = false;
				} else {
					orgClick = true;
					continue;
				}
			}
		}
	}

	/**
     * 打开单据之前，把需要的参数传递到单据对应的插件类中
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The bill receives the cached org, cost center and manufacturing org as custom parameters
        // under the same keys; any of them is null if never cached.
        BillShowParameter bsp = (BillShowParameter) e.getParameter();
        String acctOrg = this.getPageCache().get(ORG_FIELD);
        String costCenter = this.getPageCache().get(COSTCENTER);
        String manuorg = this.getPageCache().get(MANUORG);
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        bsp.setCustomParam(COSTCENTER, costCenter);
        bsp.setCustomParam(MANUORG, manuorg);
    }

    /**
     * 重新构造成本中心的过滤条件
     */
    protected QFilter getCostCenterFilter() {
        // Returns null when a cost center is cached, leaving the caller to filter by it. Otherwise
        // it matches every cost center option of the cached org plus id 0; for example, options 11
        // and 12 give costcenter in (11, 12, 0). No options also yields null.
        QFilter qfCostCenter = null;
        // 成本中心
        String costCenterId = this.getPageCache().get(COSTCENTER);
        if (StringUtils.isEmpty(costCenterId)) {// 如果没有选择成本中心，则核算组织下所有成本中心
            String orgId = this.getPageCache().get(ORG_FIELD);
            List<ComboItem> costCenterComboItems = getCostCenterComboItemListBy(orgId);
            if (!CollectionUtils.isEmpty(costCenterComboItems)) {
                List<Long> costCenterIds = costCenterComboItems.stream()
                        .map(s -> Long.parseLong(s.getValue()))
                        .collect(Collectors.toList());
                costCenterIds.add(0L);
                qfCostCenter = new QFilter("costcenter", "in", costCenterIds);
            }
        }

        return qfCostCenter;
    }
	
	/**
	 * Builds a condition only for an org with multi-factory enabled and no cached manufacturing
	 * org. The result is the user's permitted manufacturing orgs plus 0, or just 0 when there are
	 * none. Every other case returns null, so the caller adds no condition.
	 */
	protected QFilter getManuOrgQFilter() {
		QFilter manuOrgQf = null;
		String manuOrgId = this.getPageCache().get(MANUORG);
		if (StringUtils.isEmpty(manuOrgId)) {// 如果没有选择生产组织，则取核算组织下用户有权限的生产组织
			String orgId = this.getPageCache().get(ORG_FIELD);
			if (!StringUtils.isEmpty(orgId)) {
				Long orgIdL = Long.valueOf(orgId);

				if (OrgHelper.isOrgEnableMultiFactory(orgIdL)) {
					List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL,
							this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
					if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
						userHasPermProOrgsByAccOrg.add(0L);
						manuOrgQf = new QFilter(MANUORG, "in", userHasPermProOrgsByAccOrg);
					} else {
						manuOrgQf = new QFilter(MANUORG, "=", 0L);
					}
				}

			}
		}

		return manuOrgQf;
	}
	
	/**
	 * Unlike getManuOrgQFilter, this uses the getManuOrgComboItemsList options and ignores the
	 * multi-factory switch. For example, ids 5 and 6 give manuorg in (5, 6, 0), so rows with
	 * manufacturing org 0 also match; no options gives null.
	 */
	protected QFilter getManuorgFilter() {
		QFilter qfManuorg = null;
		// 生产组织
		String manuorgId = this.getPageCache().get(MANUORG);
		if (StringUtils.isEmpty(manuorgId)) {// 如果没有选择生产组织，则取核算组织下所有生产组织
			String orgId = this.getPageCache().get(ORG_FIELD);
			if (!CadEmptyUtils.isEmpty(orgId)) {

				List<ComboItem> manuorgIdComboItems = getManuOrgComboItemsList(Long.valueOf(orgId));
				if (!CollectionUtils.isEmpty(manuorgIdComboItems)) {
					List<Long> manuorgIds = new ArrayList<>(16);
					for (ComboItem combo : manuorgIdComboItems) {
						manuorgIds.add(Long.valueOf(combo.getValue()));
					}
					manuorgIds.add(0L);
					qfManuorg = new QFilter(MANUORG, "in", manuorgIds);
				}
			}
		}

		return qfManuorg;

	}
	
	/**
	 * 获取组织下的所有成本中心
	 */
	protected List<ComboItem> getCostCenterComboItemList(String orgId) {
		// This is an overridable entry point that delegates unchanged to the inherited lookup.
		return getCostCenterComboItemListBy(orgId);
	}

	protected List<ComboItem> getManuOrgComboItemsList(Long orgId) {

		// ImportServiceHelper returns these options for this org, entity and app; they serve both
		// the combo and getManuorgFilter.
		return ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(),
				this.getView().getFormShowParameter().getAppId());
	}




}
