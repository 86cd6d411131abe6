/*
 * Narrows the list's filter panel so that every common filter column on a costtype property offers
 * only cost types whose type is 1, and applies the same rule to the filter's F7 picker. It also
 * keeps the cost type the user last searched by. filterContainerInit fills the combo items before
 * the panel is shown. filterContainerSearchClick then takes the chosen costtype.id from the
 * "customfilter" group and stores it in the page cache under "costtype", where other handlers of
 * the same page can read it.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcRulePlanListPlugin extends AbstractListPlugin {
	/**
	 * Holds the init args of the last non-lookup initialisation. It stays null while the list is
	 * opened as a lookup, because the method returns before assigning it.
	 */
	protected FilterContainerInitArgs filterContainerInitArgs = null;

	@SuppressWarnings("unchecked")
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// In lookup mode the columns keep their default items, and super.filterContainerInit is
		// skipped as well.
		if (listShowParameter.isLookUp())
			return;

		this.filterContainerInitArgs = args;

		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			// Matches properties of costtype such as "costtype.name" or "costtype.id", but not a
			// bare "costtype" column, because the dot is required.
			if (fieldName.startsWith(String.format("%s.", "costtype"))) {
				this.resetCostType(commonFilterColumn);
			}
		}

		super.filterContainerInit(args);
	}

	/**
	 * Replaces the column's combo items with one item per cost type of type 1, ordered by number,
	 * using the name as the caption and the id as a string value. If the query returns no rows,
	 * the column ends up with an empty item list.
	 */
	private void resetCostType(CommonFilterColumn commonFilterColumn) {
		
		QFilter filter = new QFilter("type", "=", "1");
		DynamicObjectCollection cols = QueryServiceHelper.query("cad_costtype", "id,name,number", new QFilter[] { filter }, "number asc");
		
		List<ComboItem> items = new ArrayList<>(50);
		for (DynamicObject col : cols) {
			String id = col.getString("id");
			String name = col.getString("name");
			
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(name));
			item.setValue(id);
			items.add(item);
		}

		commonFilterColumn.setComboItems(items);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
		super.filterContainerBeforeF7Select(e);

		String field = e.getFieldName();

		// Uses the same prefix rule as filterContainerInit, so the F7 picker and the combo list
		// offer the same set of cost types.
		if (field.startsWith(String.format("%s.", "costtype"))) {
			e.addCustomQFilter(new QFilter("type", "=", "1"));
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
		super.filterContainerSearchClick(e);

		Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();

		if (filterValues.containsKey("customfilter")) {
			List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");

			if (customfilter == null || customfilter.isEmpty())
				return;

			String pageCacheCosttype = null;

			// Rows with no "Value" entries are skipped. If several rows carry costtype.id, the
			// last one scanned wins.
			for (int i = 0; i < customfilter.size(); i++) {
				Map<String, List<Object>> map = customfilter.get(i);

				List<Object> listValue = map.get("Value");
				if (listValue == null || listValue.size() == 0)
					continue;

				List<Object> listFieldName = map.get("FieldName");

				for (int j = 0; j < listFieldName.size(); j++) {
					// "FieldName" and "Value" are read as parallel lists, so the value at index j
					// belongs to the field name at index j.
					if ("costtype.id".equals(listFieldName.get(j)))
						pageCacheCosttype = (String) listValue.get(j);
				}
			}

			// If no costtype.id was found, the cache entry is left as it was, so an earlier
			// selection stays in place.
			if(pageCacheCosttype != null)
				this.getPageCache().put("costtype", pageCacheCosttype);
		}
	}
}
