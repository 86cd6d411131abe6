package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;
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
}
