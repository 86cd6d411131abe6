/*
 * Drives a list's filter panel by accounting org and manufacturing org, and turns its expiry date
 * range into an overlap test on effective and expiry dates. The chosen orgs are kept in the page
 * cache as a JSON list under "org", and the manufacturing org as a string under "manuorg".
 * filterContainerInit fills the org combo and the manufacturing org options from that cache.
 * filterContainerSearchClick writes the new org list and reruns init with the stored args. Before
 * a refresh, setFilter replaces the "expdate" condition with the overlap filter, and the "new"
 * operation is cancelled while no org is cached.
 */
package kd.macc.cad.formplugin.base;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 按核算组织、生产组织及失效日期过滤的列表插件基类
 *
 */
public class BaseOrgAndManuAndExpdateListPlugin extends AbstractListPlugin {
	private static final String ORG = "org";
	private static final String MANUORG = "manuorg";
	/**
	 * This is true when the org column's selection differs from the first cached org. The next
	 * search then drops the manufacturing org condition and resets its cache entry.
	 */
	private volatile boolean orgClick = false;

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		initClickEvent(args);
		// Kept in lookup mode too: an org search runs this init again with them.
		filterContainerInitArgs = args;
		// 是否是列表F7选择界面
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			return;
		}

		for (Object field : args.getFilterContainerInitEvent().getCommonFilterColumns()) {

			// The cache is read per column, so the manufacturing org column, coming after the org
			// column, sees the list that resetOrg just cached.
			List<Object> orgIdList = getOrgCache();
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) field;
			// 获取当前过滤字段的名称
			String fieldName = commonFilterColumn.getFieldName();
			if (fieldName.startsWith(String.format("%s.", ORG))) {// 核算组织

				resetOrg(commonFilterColumn, orgIdList);
			}
			if (fieldName.startsWith(String.format("%s.", MANUORG)))
				resetManuorg(commonFilterColumn, orgIdList);
		}
	}

	/**
	 * The comparison is made against the first entry of the cached JSON list and is skipped when
	 * no list is cached. Equal sets orgClick to false and different sets it to true.
	 */
	private void initClickEvent(FilterContainerInitArgs args) {
		List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (Object field : filterColumns) {
			FilterColumn filterColumn = (FilterColumn) field;
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			// 获取当前过滤字段的名称
			String fieldName = commonFilterColumn.getFieldName();
			List selectValue = (List) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);
			boolean selNotNull = selectValue != null && selectValue.size() > 0;
			Object defaultValue = "";
			if (selNotNull) {
				defaultValue = selectValue.get(0);
			}
			if (fieldName.startsWith("org.")) {
				List<Object> list = getOrgCache();
				if (list == null) {
					continue;
				}
				String org = list.get(0).toString();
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

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
		super.filterContainerSearchClick(e);
		if (orgClick) {
			ClickEventHelper.deleteCustomFilter(e, "manuorg.id");
			this.getPageCache().put("manuorg", null);
		}
		Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customFilter = filterValues.get("customfilter");
		if (customFilter == null || customFilter.isEmpty()) {
			return;
		}

		for (int i = 0; i < customFilter.size(); i++) {
			Map<String, List<Object>> map = customFilter.get(i);
			List<Object> names = map.get("FieldName");

			// An org search with values caches the whole list and reruns init, so the
			// manufacturing org options follow its first entry. An empty selection keeps the old
			// cache.
			if (String.format("%s.id", ORG).equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (CadEmptyUtils.isEmpty(vals)) {
					continue;
				}
				this.putOrgCache(vals);
				this.filterContainerInit(this.filterContainerInitArgs);
			}
			if (MANUORG.concat(".id").equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (vals == null || vals.isEmpty()) {
					continue;
				}
				this.getPageCache().put(MANUORG, String.valueOf(vals.get(0)));
			}
		}
	}

	@Override

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();

		// Only "new" is checked; other operations pass through unchanged.
		switch (operateKey) {
		case "new":
			// 新增前校验是否已选择核算组织
			checkParamIsSelect(e);
			break;

		default:
			break;
		}
	}

	/**
	 * Cancels the operation with a tip when the org cache is absent or empty.
	 */
	private void checkParamIsSelect(BeforeDoOperationEventArgs e) {
		List<Object> orgCache = getOrgCache();
		if (CadEmptyUtils.isEmpty(orgCache)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择核算组织。", "BaseOrgAndManuAndExpdateListPlugin_0",
							"macc-cad-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
	}

	/**
	 * The list is serialized as JSON so that a multi-value selection fits one string cache entry,
	 * for example [100, 200]; getOrgCache reads it back.
	 */
	protected void putOrgCache(List<Object> vals) {
		this.getPageCache().put(ORG, SerializationUtils.toJsonString(vals));
	}

	@SuppressWarnings("unchecked")
	protected List<Object> getOrgCache() {
		String orgId = this.getPageCache().get(ORG);
		if (StringUtils.isNotEmpty(orgId)) {
			return (List<Object>) SerializationUtils.fromJsonString(orgId, List.class);
		}
		return null;
	}

	/**
	 * Clears the options, then refills them from the first org in the list only. A null or empty
	 * list leaves the column with no options.
	 */
	public void resetManuorg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
		// 设置生产组织过滤的选择项
		List<ComboItem> listComItem = commonFilterColumn.getComboItems();
		listComItem.clear();
		if (!CollectionUtils.isEmpty(orgIdList)) {
			Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
			List<ComboItem> comboItems = ImportServiceHelper.getPermProOrgsByAccOrg(orgId, getBillEntityId(),
					this.getView().getFormShowParameter().getAppId());
			if (!CollectionUtils.isEmpty(comboItems)) {
				commonFilterColumn.setComboItems(comboItems);
			}
		}
	}

	protected String getBillEntityId() {
		return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
	}

	/**
	 * The options are the orgs OrgHelper returns for this entity and app. The cached list stays
	 * the default, or the first option is used when nothing is cached, and the result is written
	 * back to the cache. With no options the method returns early, leaving the combo empty and the
	 * cache untouched.
	 */
	protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
		List<ComboItem> listComItem = commonFilterColumn.getComboItems();
		listComItem.clear();
		List<ComboItem> acctOrgs = OrgHelper.getMultiOrgComboItems(getBillEntityId(),
				this.getView().getFormShowParameter().getAppId());

		if (CadEmptyUtils.isEmpty(acctOrgs)) {
			return;
		}
		commonFilterColumn.setComboItems(acctOrgs);
		ComboItem item = acctOrgs.get(0);
		String defOrgId = item.getValue();

		if (CadEmptyUtils.isEmpty(orgIdList)) {
			orgIdList = Collections.singletonList(defOrgId);
		}
		commonFilterColumn.setDefaultValues(orgIdList);
		this.putOrgCache(orgIdList);
	}

	/**
	 * filterContainerInit sets this, and filterContainerSearchClick reuses it to rerun init.
	 */
	protected FilterContainerInitArgs filterContainerInitArgs = null;

	/**
	 * 刷新列表前将失效日期过滤替换为与生效期间有交集的过滤
	 * 
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		Map<String, Date> dateMap = removeDateFilter(filters);
		setEffectDateFilter(filters, dateMap);
	}

	/**
	 * Removes every "expdate" condition, taking the start from the filter's value and the end from
	 * its first nested filter. When there are several, the last one's dates remain; an empty map
	 * means none was found.
	 */
	protected Map<String, Date> removeDateFilter(List<QFilter> filters) {
		Iterator<QFilter> iter;
		Map<String, Date> result = new HashMap<String, Date>(8);
		for (iter = filters.iterator(); iter.hasNext();) {

			QFilter filter = iter.next();
			if (("expdate").equals(filter.getProperty())) {
				Date startDate = (Date) filter.getValue();
				Date endDate = (Date) ((QFilter.QFilterNest) filter.getNests(true).get(0)).getFilter().getValue();
				result.put("startDate", startDate);
				result.put("endDate", endDate);
				iter.remove();
			}
		}
		return result;
	}

	/**
	 * Adds one OR of four cases, so a row matches if it is in effect at the start or its effective
	 * date falls inside the range. For a range of day 5 to day 8, a row effective day 3 and
	 * expiring day 10 matches the first case, one effective day 6 matches the third, and one
	 * expiring day 4 matches none. The end date first passes through DateUtils.getLastSecond with
	 * 1.
	 */
	protected void setEffectDateFilter(List<QFilter> filters, Map<String, Date> dateMap) {

		if (dateMap.isEmpty()) {
			return;
		}
		Date startDate = (Date) dateMap.get("startDate");
		Date endDate = DateUtils.getLastSecond((Date) dateMap.get("endDate"), 1);
		QFilter dateFilter1 = new QFilter("effectdate", "<", startDate).and(new QFilter("expdate", ">=", startDate));
		QFilter dateFilter2 = new QFilter("effectdate", "<=", startDate).and(new QFilter("expdate", ">", startDate));

		QFilter dateFilter3 = new QFilter("effectdate", ">=", startDate).and(new QFilter("effectdate", "<", endDate));

		QFilter dateFilter4 = new QFilter("effectdate", ">", startDate).and(new QFilter("effectdate", "<=", endDate));

		filters.add(dateFilter1.or(dateFilter2).or(dateFilter3).or(dateFilter4));
	}
}
