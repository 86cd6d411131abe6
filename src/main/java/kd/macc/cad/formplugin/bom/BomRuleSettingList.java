/*
 * Backs the list of manufacturing BOM rule settings and keeps the currently chosen cost type id in
 * the page cache under "costtype". On filter panel init, it rebuilds the first cost type filter
 * column from the cost types returned for the app and makes the first one the default. On search,
 * it reads the cost type from the saved scheme filter and then from the custom filter. The F7
 * picker for cost type is narrowed to type "1" plus the control filter. Rows are sorted by cost
 * type number, then by number.
 */
package kd.macc.cad.formplugin.bom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 制造BOM规则设置  列表插件
 */
public class BomRuleSettingList extends AbstractListPlugin {

	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		this.addItemClickListeners("tblnew", "tbldel", "tbldisable", "tblenable");
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// In lookup mode the filter panel is left as configured and the page cache is not written.
		if(listShowParameter.isLookUp()) return;
		String pageCacheCosttype = null;
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			// Only the first column whose field starts with "costtype." is rewritten, because both
			// branches below end with break.
			if(!fieldName.startsWith("costtype.")) {
				continue;
			}
			
			// 设置成本类型过滤条件
			List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
			// Existing options are cleared before the empty check, so with no cost types the
			// column is left with no options and the user only gets a tip.
			listcomitem.clear();
			List<ComboItem> costTypes = this.getCostTypeComboItemList();
			if (costTypes == null || costTypes.isEmpty()) {	
				this.getView()
						.showTipNotification(ResManager.loadKDString("当前用户没有可使用的成本类型。", "BomRuleSettingList_0", "macc-cad-formplugin", new Object[0]));
				break;
			}
			commonFilterColumn.setComboItems(costTypes);
			// The sorted list's first entry becomes both the default and the cached value; for
			// sorted items [A, B], A's id is cached.
			ComboItem item = costTypes.get(0);
			commonFilterColumn.setDefaultValue(item.getValue());
			pageCacheCosttype = item.getValue();
			
			break;
		}
		
		// Stays null when no cost type column exists or the list was empty, so any earlier cached
		// value is kept.
		if (pageCacheCosttype != null) {
			this.getPageCache().put("costtype", pageCacheCosttype);
		}
	}
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
		super.filterContainerBeforeF7Select(e);
		
		String field = e.getFieldName();
		if("costtype.id".equals(field) || "costtype.name".equals(field)) {
			e.addCustomQFilter(new QFilter("type","=","1"));
			
			QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
			if(baseDataFilter != null) {
				e.getQfilters().add(baseDataFilter);
			}
		}
	}
	
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		
		Map<String,List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		
		// The scheme filter is read first, so a cost type in the custom filter overwrites it in
		// the cache.
		schemeSearch(filterValues);
		if(filterValues.containsKey("customfilter")) {
			List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
			if(customfilter == null || customfilter.isEmpty()) {
				return;
			}
			
			String pageCacheCosttype = null;
			for (Map<String, List<Object>> map : customfilter) {
				// A row counts as the cost type row when any of its FieldName entries is
				// "costtype.id".
				List<Object> names = map.get("FieldName");
				boolean isCost = false;
				for (Object name : names) {
					if("costtype.id".equals(String.valueOf(name))) {
						isCost = true;
						break;
					}
				}
				if(isCost) {
					List<Object> vals = map.get("Value");
					if(vals == null || vals.isEmpty()) {
						// An empty value returns without touching the cache, leaving whatever the
						// scheme search stored.
						return;
					}
					pageCacheCosttype = String.valueOf(vals.get(0));
					break;
				}
			}
			if (pageCacheCosttype != null) {
				this.getPageCache().put("costtype", pageCacheCosttype);
			}
		}
	}
	protected void schemeSearch(Map<String,List<Map<String, List<Object>>>> filterValues) {
		List<Map<String, List<Object>>> filterMapList =filterValues.get("schemefilter");
		if(CadEmptyUtils.isEmpty(filterMapList)) {
			return;
		}
		
		String pageCacheCosttype = null;
		for (Map<String, List<Object>> filterMap : filterMapList) {
			List<Object> fieldName = filterMap.get("FieldName");
			if(CadEmptyUtils.isEmpty(fieldName)) {
				continue;
			}
			Object name = fieldName.get(0);
			// Only the first field name is compared, and the id comes from "Id" rather than
			// "Value"; there is no break, so the last matching row wins.
			if("costtype.name".equals(name)) {
				List<Object> ids = filterMap.get("Id");
				if(CadEmptyUtils.isEmpty(ids)) {
					continue;
				}
				pageCacheCosttype = ids.get(0).toString();
			}
			
		}
		if (pageCacheCosttype != null) {
			this.getPageCache().put("costtype", pageCacheCosttype);
		}
	}
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		
		e.setOrderBy("costtype.number asc,number asc");
	}

	/**
	 * 获取所有成本类型组成ComboItem列表，添加至过滤面板
	 * 
	 * @return ComboItem列表
	 */
	protected List<ComboItem> getCostTypeComboItemList() {
		List<ComboItem> acctItems = new ArrayList<>();
		
		String appNum = this.getView().getFormShowParameter().getAppId();
		DynamicObject[] costTypes = BomRouterHelper.getAllCostTypes(appNum);
		if (costTypes != null && costTypes.length > 0) {
			List<DynamicObject> costTypeList = Arrays.asList(costTypes);
			CostTypeHelper.sortByType(costTypeList);
			// After sorting, an item is added only if the list does not already contain an equal
			// one.
			for (DynamicObject costType : costTypeList) {
				// SCA应用，不显示id为ACA_COST_TYPE_ID的成本类型
				if ("sca".equals(appNum) && CommonConstant.ACA_COST_TYPE_ID.equals(costType.getLong("id"))) {
					continue;
				}

				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(costType.getString("name")));
				item.setValue(costType.getString("id"));
				if (!acctItems.contains(item)) {
					acctItems.add(item);
				}
			}
		}
		return acctItems;
	}
}
