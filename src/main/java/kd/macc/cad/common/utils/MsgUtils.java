package kd.macc.cad.common.utils;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;

/**
 * Result messages of background tasks, kept in a map: "type" (success, error, ...) and "msg",
 * the texts of one type joined line by line.
 */
public class MsgUtils {

    public static void putMsg2Map(String type, String msg, Map<String, String> map) {
        String old = map.get("msg");
        map.put("msg", CadEmptyUtils.isEmpty(old) || !type.equals(map.get("type")) ? msg : old + "\n" + msg);
        map.put("type", type);
    }

    /** Shows the message as its type asks (error, success, else a message box), then refreshes the list. */
    public static void showMsgAndRefresh(Map<String, String> map, IFormView view, BillList billList) {
        String msg = map.get("msg");
        if (!CadEmptyUtils.isEmpty(msg)) {
            if ("error".equals(map.get("type"))) {
                view.showErrorNotification(msg);
            } else if ("success".equals(map.get("type"))) {
                view.showSuccessNotification(msg);
            } else {
                view.showMessage(msg);
            }
        }
        billList.refresh();
    }
}
