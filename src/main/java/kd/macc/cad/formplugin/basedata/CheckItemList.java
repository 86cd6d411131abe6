/*
 * Limits the check item list to rows whose appnum equals the current app and sorts it by number.
 */
package kd.macc.cad.formplugin.basedata;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class CheckItemList extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The app filter is added only for list show parameters. The sort by number always
		// applies.
		if (getView().getFormShowParameter() instanceof ListShowParameter) {
			String appNum = getView().getFormShowParameter().getAppId();
			QFilter appNumFilter = new QFilter("appnum", "=", appNum);
			e.getQFilters().add(appNumFilter);
		}
		e.setOrderBy("number asc");
	}
}
