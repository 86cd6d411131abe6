package kd.macc.cad.common.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * The app a form runs in (sca, aca, eca, ...).
 */
public class AppIdHelper {

    public static String getCurAppNum(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }

    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appNum = getCurAppNum(view);
        return StringUtils.isEmpty(appNum) ? "sca" : appNum;
    }

    public static boolean isSCA(IFormView view) {
        return "sca".equals(getCurAppNum(view));
    }

    /** Records of the view's app (field appnum). */
    public static QFilter getAppIdFilter(IFormView view) {
        return new QFilter("appnum", "=", getCurAppNum(view));
    }

    /** Whether the form runs in one of the costing apps that keep their bills apart by appnum. */
    public static boolean isMacc(IFormView view) {
        String appNum = getCurAppNum(view);
        return "sca".equals(appNum) || "aca".equals(appNum) || "eca".equals(appNum);
    }

    /** Stamps the app number (appnum) on a bill being created. */
    public static void setAppIdWhenAddNew(IFormView view, IDataModel model) {
        if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            model.setValue("appnum", getCurAppNum(view));
        }
    }
}
