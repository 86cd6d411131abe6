/*
 * Abstract base for cost-setting list pages that ties the list to one cost type at a time. The
 * filter panel handlers fill the cost-type filter with the types available to the current app and
 * record the chosen id in the page cache under "costtype". beforeShowBill, beforeItemClick and
 * subclasses read that entry later. Edits are gated by isAnalogCostType: for other cost types the
 * bill opens read-only and the standard toolbar operations are cancelled with a tip. After data
 * binding, each visible row's bizctrl cell is filled from getBizCtrl, which subclasses override to
 * name the entity and fields to query.
 */
package kd.macc.cad.formplugin.bom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.formplugin.price.PriceCommon;

abstract class CadSettingBaseListPlugin extends AbstractListPlugin {

	public void initialize() {
		super.initialize();
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tblnew", "tbldel", "tblsubmit", "tblunsubmit", "tblaudit", "tblunaudit", "tbldisable", "tblenable");
	}

	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);

		// In lookup mode the filter and the page cache are left untouched.
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			return;
		}

		String pageCacheCosttype = null;

		List<FilterColumn> colums = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn : colums) {
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			// Only the first filter column whose field starts with "costtype." is rebuilt, and the
			// loop breaks after it whether or not cost types were found.
			if (!fieldName.startsWith("costtype.")) {
				continue;
			}

			@SuppressWarnings("unchecked")
			List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
			// The configured options are cleared first, so when no cost types are available the
			// column ends up empty and only a tip is shown.
			listcomitem.clear();
			List<ComboItem> costTypes = getCostTypeComboItemList();
			if ((costTypes == null) || (costTypes.isEmpty())) {
				this.getView().showTipNotification(ResManager.loadKDString("当前用户没有可使用的成本类型。", "CadSettingBaseListPlugin_0", "macc-cad-formplugin", new Object[0]));
			} else {
				commonFilterColumn.setComboItems(costTypes);

				// The first item of the sorted list becomes the default and is cached, so the
				// toolbar actions work before the user runs any search.
				ComboItem item = (ComboItem) costTypes.get(0);
				commonFilterColumn.setDefaultValue(item.getValue());
				pageCacheCosttype = item.getValue();
			}

			break;
		}

		if (pageCacheCosttype != null)
			this.getPageCache().put("costtype", pageCacheCosttype);
	}

	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
		super.filterContainerBeforeF7Select(e);
		String field = e.getFieldName();
		if (("costtype.id".equals(field)) || ("costtype.name".equals(field))) {
			// Limits the cost-type F7 picker to the current app's cost types, and also applies the
			// base-data control filter when one is returned.
			e.addCustomQFilter(CostTypeHelper.getCostTypeByAppNum(getView()));

			QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
			if (null != baseDataFilter) {
				e.getQfilters().add(baseDataFilter);
			}
		}
	}

	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);

		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		// Scheme filters are read first and may set the cache; a costtype.id entry in the custom
		// filters then overrides that value.
		schemeSearch(filterValues);
		if (!filterValues.containsKey("customfilter")) {
			return;
		}

		List<Map<String, List<Object>>> customfilter = (List) filterValues.get("customfilter");
		if ((customfilter == null) || (customfilter.isEmpty())) {
			return;
		}

		String pageCacheCosttype = null;

		// The first custom filter that names costtype.id decides the outcome. Its first value is
		// cached, or, if it has no values, the method returns and keeps the earlier cache entry.
		for (Map<String, List<Object>> map : customfilter) {
			List<Object> names = (List) map.get("FieldName");
			boolean isCost = false;
			for (Object name : names) {
				if ("costtype.id".equals(String.valueOf(name))) {
					isCost = true;
					break;
				}
			}
			if (isCost) {
				List<Object> vals = (List) map.get("Value");
				if ((vals != null) && (!vals.isEmpty())) {
					pageCacheCosttype = String.valueOf(vals.get(0));
					break;
				}

				return;
			}

		}

		if (pageCacheCosttype != null)
			this.getPageCache().put("costtype", pageCacheCosttype);
	}

	protected void schemeSearch(Map<String, List<Map<String, List<Object>>>> filterValues) {
		List<Map<String, List<Object>>> filterMapList = (List) filterValues.get("schemefilter");
		if (CadEmptyUtils.isEmpty(filterMapList)) {
			return;
		}

		String pageCacheCosttype = null;
		// Each matching scheme entry overwrites the candidate, so the last costtype.name entry
		// that has an Id wins. Entries without a field name or an Id are skipped.
		for (Map<String, List<Object>> filterMap : filterMapList) {
			List<Object> fieldName = (List) filterMap.get("FieldName");
			if (CadEmptyUtils.isEmpty(fieldName)) {
				continue;
			}

			if (!"costtype.name".equals(fieldName.get(0))) {
				continue;
			}

			List<Object> ids = (List) filterMap.get("Id");
			if (CadEmptyUtils.isEmpty(ids)) {
				continue;
			}

			pageCacheCosttype = ids.get(0).toString();
		}
		if (pageCacheCosttype != null)
			this.getPageCache().put("costtype", pageCacheCosttype);
	}

	public void setFilter(SetFilterEvent e) {
		String appId = this.getView().getFormShowParameter().getAppId();
		// In the aca app the list shows only rows whose cost type has type "1".
		if ("aca".equals(appId)) {
			e.getQFilters().add(new QFilter("costtype.type", "=", "1"));
		}
	}

	protected List<ComboItem> getCostTypeComboItemList() {
		List<ComboItem> acctItems = new ArrayList();
		String appNum = this.getView().getFormShowParameter().getAppId();
		// Cost types come from BomRouterHelper for the current app id and are sorted by type
		// before conversion, which decides which item becomes the default in filterContainerInit.
		DynamicObject[] costTypes = BomRouterHelper.getAllCostTypes(appNum);
		if ((costTypes == null) || (costTypes.length <= 0)) {
			return acctItems;
		}

		List<DynamicObject> costTypeList = Arrays.asList(costTypes);

		CostTypeHelper.sortByType(costTypeList);

		for (DynamicObject costType : costTypeList) {
			// In the sca app, the cost type whose id equals CommonConstant.ACA_COST_TYPE_ID is
			// left out of the options.
			if ("sca".equals(appNum)) {
				if (CommonConstant.ACA_COST_TYPE_ID.equals(costType.getLong("id"))) {
					continue;
				}
			}

			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(costType.getString("name")));
			item.setValue(costType.getString("id"));
			// An item that contains() reports as already present is not added again.
			if (!acctItems.contains(item)) {
				acctItems.add(item);
			}
		}

		return acctItems;
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// The cost type stored on the opened record takes priority, and the cached filter value is
		// only a fallback.
		String costTypeId = PriceCommon.getCostTypeId(e.getParameter().getFormId(), e.getParameter().getPkId());
		if (StringUtils.isEmpty(costTypeId)) {
			costTypeId = this.getPageCache().get("costtype");
		}

		// If neither source gives a cost type, opening is cancelled.
		if (StringUtils.isEmpty(costTypeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前用户没有可使用的成本类型。", "CadSettingBaseListPlugin_0", "macc-cad-formplugin", new Object[0]));
			e.setCancel(true);
		} else {
			e.getParameter().setCustomParam("costtype", costTypeId);
		}

		// Records under a cost type that is not analog open in view status.
		if ((costTypeId != null) && (!BomRouterHelper.isAnalogCostType(Long.valueOf(costTypeId)))) {
			e.getParameter().setStatus(OperationStatus.VIEW);
		}
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Business-control values are recomputed for the current rows after every data bind.
		setBizCtrl();
		String appId = this.getView().getFormShowParameter().getAppId();
		if ("aca".equals(appId))
			this.getView().setVisible(Boolean.valueOf(false), new String[] { "quickupdate" });
	}

	private void setBizCtrl() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
		Map<Object, String> bizctrls = getBizCtrl(rows, null, null);
		// i tracks the row's position on the page, so setCellFieldValue writes to the same row
		// whose id was looked up.
		int i = 0;
		for (ListSelectedRow row : rows) {
			String id = row.getPrimaryKeyValue().toString();
			if ((StringUtils.isNotEmpty(id)) && (bizctrls.containsKey(id))) {
				billList.setCellFieldValue("bizctrl", i, (String) bizctrls.get(id));
			}

			i++;
		}
	}

	protected Map<Object, String> getBizCtrl(ListSelectedRowCollection rows, String fields, String entity) {
		// The base version returns null unless both fields and entity are given. setBizCtrl passes
		// null for both, so the values come from a subclass override.
		if ((CadEmptyUtils.isEmpty(rows)) || (StringUtils.isEmpty(fields)) || (StringUtils.isEmpty(entity))) {
			return null;
		}

		List<Object> ids = new ArrayList();
		for (ListSelectedRow row : rows) {
			ids.add(row.getPrimaryKeyValue());
		}
		QFilter filter = new QFilter("id", "in", ids);
		// One query fetches every row on the current page by id, and BomRouterHelper turns the
		// results into bizctrl strings that setBizCtrl looks up by row id.
		DynamicObjectCollection routers = QueryServiceHelper.query(entity, fields, new QFilter[] { filter });
		return BomRouterHelper.getMatBizCtrl(routers);
	}

	public void beforeItemClick(BeforeItemClickEvent e) {
		// Without a cached cost type, no check is made and the operation proceeds.
		String costType = this.getPageCache().get("costtype");
		if (costType == null) {
			return;
		}

		switch (e.getItemKey()) {
			case "tblnew":
			case "tbldel":
			case "tblsubmit":
			case "tblunsubmit":
			case "tblaudit":
			case "tblunaudit":
			case "tbldisable":
			case "tblenable":
				// The eight standard maintenance buttons are cancelled, with a tip naming this
				// list's caption, whenever the cached cost type is not analog. Other buttons pass
				// through.
				if (!BomRouterHelper.isAnalogCostType(Long.valueOf(costType))) {
					String tips = String.format(ResManager.loadKDString("核算成本属性的成本类型不支持手工编辑。请通过成本更新操作更新%s。", "CadSettingBaseListPlugin_1", "macc-cad-formplugin", new Object[0]), new Object[] {this.getView().getFormShowParameter().getCaption() });

					this.getView().showTipNotification(tips);

					e.setCancel(true);
				}
		}
	}
}
