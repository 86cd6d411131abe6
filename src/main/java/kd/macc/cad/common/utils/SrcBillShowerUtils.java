/*
 * Opens source bills in a new main tab: one id opens that bill read-only in its own form, and any
 * other count opens the list of the source entity filtered to the ids.
 */
package kd.macc.cad.common.utils;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Opens the source (upstream) bills of a bill: one bill in its form, several in their list.
 */
public class SrcBillShowerUtils {

    public static void showSearchUpBill(IFormView view, String srcEntity, List<?> ids) {
        // Zero ids also take the list path.
        if (ids.size() == 1) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(srcEntity);
            parameter.setPkId(ids.get(0));
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
        } else {
            showSearchUpBillList(view, srcEntity, ids, null);
        }
    }

    public static void showSearchUpBillList(IFormView view, String srcEntity, List<?> ids, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        // The generic list form bos_list shows the source entity's bills through setBillFormId.
        parameter.setFormId("bos_list");
        parameter.setBillFormId(srcEntity);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
        // Custom params reach only the list; showSearchUpBill passes none.
        if (params != null) {
            parameter.setCustomParams(params);
        }
        view.showForm(parameter);
    }

    public static void showSearchUpBillOrList(IFormView view, String srcEntity, List<Object> ids,
                                              Map<String, Object> params) {
        // With one id the params are not passed on, because the bill form path takes none.
        if (ids.size() == 1) {
            showSearchUpBill(view, srcEntity, ids);
        } else {
            showSearchUpBillList(view, srcEntity, ids, params);
        }
    }
}
