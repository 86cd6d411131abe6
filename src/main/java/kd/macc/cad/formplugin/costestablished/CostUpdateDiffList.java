/*
 * Filters the cost update difference list by accounting organization and cost account book, and
 * passes the chosen values to any bill opened from the list. Filter initialization fills both
 * combo columns. A search that changes the organization stores the new ids in the page cache and
 * re-runs initialization with the saved init arguments, so the book choices follow the
 * organization. The page cache keys "org" (a JSON id list) and "costaccountbook" are the shared
 * state that beforeShowBill reads. Lookup mode skips all of this.
 */
package kd.macc.cad.formplugin.costestablished;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostUpdateDiffList extends AbstractListPlugin {

	/**
	 * Kept from the last non-lookup initialization so filterContainerSearchClick can rebuild the
	 * columns; it stays null until filterContainerInit has run once outside lookup mode.
	 */
	private FilterContainerInitArgs filterContainerInitArgs = null;
	/**
	 * Stays FALSE in this class, so resetCostAccount always preselects the first book.
	 */
	private Boolean isCostAccountDef = Boolean.FALSE;

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			return;
		}
		this.filterContainerInitArgs = args;
		// 设置过滤列表组织和成本账簿的默认显示值
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			// Read again on each column, so if the org column comes before the book column, the
			// book column sees the default org that resetOrg has just cached.
			List<Object> orgIdList = this.getOrgCache();
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();
			// 核算组织
			if (fieldName.startsWith(String.format("%s.", "org"))) {
				this.resetOrg(commonFilterColumn, orgIdList);
			}
			// 成本账簿
			if (fieldName.startsWith("costaccountbook.")) {
				this.resetCostAccount(commonFilterColumn, orgIdList);
			}

		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
		if (customfilter == null || customfilter.isEmpty()) {
			return;
		}
		// Each custom filter entry maps "FieldName" and "Value" to lists, and only the first field
		// name is compared.
		for (int i = 0; i < customfilter.size(); i++) {
			Map<String, List<Object>> map = customfilter.get(i);
			List<Object> names = map.get("FieldName");
			if (String.format("%s.id", "org").equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (CadEmptyUtils.isEmpty(vals)) {
					continue;
				}
				// putOrgCache also drops the cached book, and the re-init below caches the new
				// default book for the new organization.
				this.putOrgCache(vals);
				//将最新的组织id保存到缓存，并重新初始化成本账簿下拉值
				this.filterContainerInit(filterContainerInitArgs);
			}
			//记录所选成本账簿
			if ("costaccountbook.id".equals(String.valueOf(names.get(0)))) {
				List<Object> vals = map.get("Value");
				if (vals != null && !vals.isEmpty()) {
					this.getPageCache().put("costaccountbook", String.valueOf(vals.get(0)));
				}
			}
		}

	}

	/**
	 * 根据核算组织缓存查询出对应核算组织的成本账簿下拉值，并设置默认选中项
	 *
	 * @param commonFilterColumn
	 *            列表中成本账簿过滤列
	 */
	private void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
		// 清空成本账簿下拉值
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		listcomitem.clear();
		List<ComboItem> comboItems = this.getCostAccountComboItemListBy(orgIdList);
		if (CollectionUtils.isEmpty(comboItems)) {
			return;
		}
		commonFilterColumn.setComboItems(comboItems);
		// 默认选中第一个成本账簿，isCostAccountDef 为真时默认值为空
		ComboItem item = comboItems.get(0);
		// An empty default is stored in the page cache as well, so beforeShowBill would then pass
		// an empty book.
		String defVal = this.isCostAccountDef.booleanValue() ? "" : item.getValue();
		commonFilterColumn.setDefaultValue(defVal);
		this.getPageCache().put("costaccountbook", defVal);
	}
	
	protected String getBillEntityId() {
		return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
	}

	/**
	 * 根据用户找到他的所有组织并设置为列表过滤栏中的值，并且显示默认选中值
	 * 
	 * @param commonFilterColumn
	 *            列表中组织过滤列
	 */
	private void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
		// 清空组织列表下拉值
		List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
		listcomitem.clear();
		List<ComboItem> acctOrgs = OrgHelper.getOrgComboItems(getBillEntityId(),this.getView().getFormShowParameter().getAppId());
		if (CadEmptyUtils.isEmpty(acctOrgs)) {
			return;
		}
		String defOrgId = null;
		commonFilterColumn.setComboItems(acctOrgs);
		// 组织默认选中列表第一个
		ComboItem item = acctOrgs.get(0);
		// defOrgId is still null here, so the first combo item always becomes the fallback
		// default.
		defOrgId = StringUtils.isEmpty(defOrgId) ? item.getValue() : defOrgId;
		// A cached selection wins over the first item; for example, cached ids ["1002"] keep 1002
		// selected after the combo list is rebuilt.
		if (CadEmptyUtils.isEmpty(orgIdList)) {// 第一次进入界面时缓存值为空
			orgIdList = Collections.singletonList(defOrgId);
		}
		commonFilterColumn.setDefaultValues(orgIdList);
		// 将最新的默认选中的组织id保存到缓存，下面跳转会用到
		this.putOrgCache(orgIdList);
	}

	// 从缓存中获取组织ID
	private List<Object> getOrgCache() {
		String orgId = this.getPageCache().get("org");
		if (StringUtils.isNotEmpty(orgId)) {
			// Inverse of putOrgCache: the cached value is the JSON form of the id list.
			return (List<Object>) SerializationUtils.fromJsonString(orgId, List.class);
		}
		return null;
	}

	/**
	 * 保存组织ID到缓存，并清除缓存中的成本账簿ID
	 */
	private void putOrgCache(List<Object> vals) {
		this.getPageCache().put("org", SerializationUtils.toJsonString(vals));
		// The cached book belonged to the previous organization, so it is cleared until
		// resetCostAccount or a search stores a new one.
		this.getPageCache().remove("costaccountbook");
	}

	/**
	 * 根据组织id查询当前组织用权限的成本账簿
	 * 
	 * @param orgId
	 */
	private List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
		if (!CadEmptyUtils.isEmpty(orgId)) {
			// Only the first selected organization drives the book list, even when several orgs
			// are selected.
			Long id = Long.valueOf(orgId.get(0).toString());
			return StartCostHelper.getCostAccountItems(id,AppIdHelper.getCurAppNum(this.getView()));
		}
		return new ArrayList<>();

	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter bsp = e.getParameter();
		// The org value is passed on as the raw JSON list string, such as ["1001"];
		// CostUpdateDiffPlugin.afterCreateNewData strips the quotes from it.
		String acctOrg = this.getPageCache().get("org");
		String costCenter = this.getPageCache().get("costaccountbook");
		bsp.setCustomParam("org",acctOrg);
		bsp.setCustomParam("costaccountbook",costCenter);
	}
}
