/*
 * List plugin that filters its rows by the caller's "appnum" custom param and adds a
 * createtime-descending sort after any user sort. It refills the org filter's choices from
 * OrgHelper for this list's entity and app, preselecting the caller's "org" param. Unlike the
 * collect list, its org column is keyed "org.name", and it neither restricts F7 picks nor sets
 * captions.
 */
package kd.macc.cad.formplugin.colreport;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.macc.cad.common.helper.OrgHelper;

public class MfgFeeReportList extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		Object appNum = this.getView().getFormShowParameter().getCustomParam("appnum");
		if (appNum != null) {
			String appNumStr = appNum.toString();
			// The filter is added only when the param exists and is non-empty; otherwise all app
			// numbers are listed.
			if (!StringUtils.isEmpty(appNumStr)) {
				qFilters.add(new QFilter("appnum", "=", appNumStr));
			}
		}
		// 设置默认排序
		String orderBy = e.getOrderBy();
		// Example: a user sort "billno asc" becomes "billno asc,createtime desc"; with none, only
		// "createtime desc" applies.
		if (StringUtils.isEmpty(orderBy)) {
			orderBy = "createtime desc";
		} else {
			orderBy = orderBy.concat(",createtime desc");
		}
		e.setOrderBy(orderBy);
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// If the list has no "org.name" filter column, the filter panel is left as it is.
		CommonFilterColumn filterColumn = (CommonFilterColumn)args.getFilterColumn("org.name");
		if (filterColumn == null) {
			return;
		}

		List<ComboItem> oldComboItems = filterColumn.getComboItems();
		if (oldComboItems != null) {
			oldComboItems.clear();
		}

		List<ComboItem> orgComboItems = OrgHelper.getOrgComboItems(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
		if (orgComboItems == null || orgComboItems.isEmpty()) {
			// An empty list is set instead of null, so the column shows no choices and no default.
			filterColumn.setComboItems(Lists.newArrayListWithExpectedSize(0));
		} else {
			filterColumn.setComboItems(orgComboItems);
			// The default comes from the caller's "org" param, applied only when org items were
			// found.
			Object org = this.getView().getFormShowParameter().getCustomParam("org");
			if (org != null){
				filterColumn.setDefaultValue(org.toString());
			}
		}
	}

	protected String getBillEntityId() {
		return ((IListView)this.getView()).getListModel().getDataEntityType().getName();
	}
}
