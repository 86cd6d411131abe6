/*
 * List plugin that narrows a list of collected records to the caller's "colobj" and "appnum"
 * custom params and adds a coldate-descending sort after any user sort. It also rebuilds the org
 * filter's choices from OrgHelper for this list's entity and app, preselecting the caller's "org"
 * param. Org F7 picks are limited to the ids OrgHelper.getCurrAccountOrg returns, and bills opened
 * from the list take the list form's name as caption.
 */
package kd.macc.cad.formplugin.colreport;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.macc.cad.common.helper.OrgHelper;

public class CollectReportList extends AbstractListPlugin {

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// The list form's own name becomes the caption of any bill opened from this list.
		String formName = this.getView().getFormShowParameter().getFormName();
		BillShowParameter parameter = e.getParameter();
		parameter.setCaption(formName);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		Object colObj = this.getView().getFormShowParameter().getCustomParam("colobj");
		Object appNum = this.getView().getFormShowParameter().getCustomParam("appnum");
		// Each param adds an equality filter only when it is present and its string form is
		// non-empty, so a missing or "" param leaves that field unfiltered.
		if (colObj != null) {
			String colObjStr = colObj.toString();
			if (!StringUtils.isEmpty(colObjStr)) {
				qFilters.add(new QFilter("colobj", "=", colObjStr));
			}
		}
		if (appNum != null) {
			String appNumStr = appNum.toString();
			if (!StringUtils.isEmpty(appNumStr)) {
				qFilters.add(new QFilter("appnum", "=", appNumStr));
			}
		}
		// 设置默认排序
		String orderBy = e.getOrderBy();
		// Example: a user sort "billno asc" becomes "billno asc,coldate desc", so coldate only
		// breaks ties; with no sort the list falls back to "coldate desc" alone.
		if (StringUtils.isEmpty(orderBy)) {
			orderBy = "coldate desc";
		} else {
			orderBy = orderBy.concat(",coldate desc");
		}
		e.setOrderBy(orderBy);
	}
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		CommonFilterColumn filterColumn = (CommonFilterColumn)args.getFilterColumn("org.id");
		if (filterColumn == null) {
			return;
		}

		// The old items are emptied in place before the new list is set on the column.
		List<ComboItem> oldComboItems = filterColumn.getComboItems();
		if (oldComboItems != null) {
			oldComboItems.clear();
		}

		List<ComboItem> orgComboItems = OrgHelper.getOrgComboItems(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
		// With no org items the column gets an empty list rather than null, and no default is set
		// since there is nothing to select.
		if (orgComboItems == null || orgComboItems.isEmpty()) {
			filterColumn.setComboItems(Lists.newArrayListWithExpectedSize(0));
		} else {
			filterColumn.setComboItems(orgComboItems);
			// The caller's "org" param, if given, preselects that org by its string form, and only
			// once items exist.
			Object org = this.getView().getFormShowParameter().getCustomParam("org");
			if (org != null){
				filterColumn.setDefaultValue(org.toString());
			}
		}
	}
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// Any field whose name starts with "org" gets this limit, not just the org id column.
		if (fieldName.startsWith("org")) {   //业务单元
			List<Long> accountOrgs = OrgHelper.getCurrAccountOrg(((IListView)this.getView()).getListModel().getDataEntityType().getName(), this.getView().getFormShowParameter().getAppId());
			// The F7 only offers orgs whose id is in the list returned for this entity and app.
			args.getQfilters().add(new QFilter("id", "in", accountOrgs));
		}
	}
	/**
	 * The list model's entity type name, used as the lookup key for the org combo items.
	 */
	protected String getBillEntityId() {
		return ((IListView)this.getView()).getListModel().getDataEntityType().getName();
	}
}
