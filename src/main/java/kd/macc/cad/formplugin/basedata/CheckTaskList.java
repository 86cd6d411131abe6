/*
 * Adapts the check-task list to the application it is opened from. When the filter panel is built,
 * caltype options that belong to the other application are removed from the filter column. Every
 * list query is also limited to rows whose appnum equals the current app id, the value
 * CheckTaskEdit stamps on its records.
 */
package kd.macc.cad.formplugin.basedata;

import java.util.Iterator;
import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.enums.SysParamEnum;

/**
 * 检查任务维护列表
 */
public class CheckTaskList extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        CommonFilterColumn filterColumn = (CommonFilterColumn) args.getFilterColumn("caltype");
        // A missing caltype column, or a column without options, leaves the filter panel
        // unchanged.
        if (filterColumn == null) {
            return;
        }
        List<ComboItem> oldComboItems = filterColumn.getComboItems();
        if (oldComboItems == null) {
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        // Removal goes through the iterator, editing the column's option list in place; calling
        // remove on the list itself inside this loop would throw ConcurrentModificationException.
        Iterator<ComboItem> iterator = oldComboItems.iterator();
        // In sca the two ACA terminal types are dropped; elsewhere six sca-only types are dropped.
        // These mirror the option sets CheckTaskEdit.afterBindData offers for each app.
        if ("sca".equals(appId)) {
            while (iterator.hasNext()) {
                ComboItem item = iterator.next();
                if (SysParamEnum.CALTYPE_ACA_TERMINALCALWIZARDS.getValue().equals(item.getValue())
                        || SysParamEnum.CALTYPE_ACA_TERMINALCALWIZARDS_IN.getValue().equals(item.getValue())) {
                    iterator.remove();
                }
            }
        } else {
            while (iterator.hasNext()) {
                ComboItem item = iterator.next();
                if (SysParamEnum.CALTYPE_SCA_FINISHCALWIZARDS.getValue().equals(item.getValue())
                        || SysParamEnum.CALTYPE_SCA_WIPCALWIZARDS.getValue().equals(item.getValue())
                        || SysParamEnum.CALTYPE_SCA_DIFFERENCECALCWIZARDS.getValue().equals(item.getValue())
                        || SysParamEnum.CALTYPE_SCA_REALTIMEFINISHCAL.getValue().equals(item.getValue())
                        || SysParamEnum.CALTYPE_CAD_COSTUPDATENEW.getValue().equals(item.getValue())
                        || SysParamEnum.CALTYPE_CAD_STDCALCNEW_SALE.getValue().equals(item.getValue())) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The appnum restriction is added only when the view was opened with a list show
        // parameter; otherwise the query is not narrowed here.
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            String appNum = this.getView().getFormShowParameter().getAppId();
            QFilter appNumFilter = new QFilter("appnum","=", appNum);
            e.getQFilters().add(appNumFilter);
        }
    }
}
