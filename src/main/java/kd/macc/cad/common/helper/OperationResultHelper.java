package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Texts of operation results.
 */
public class OperationResultHelper {

    /** The operation's error and validation messages, one a line; its message when it has none. */
    public static String errorMsgHandle(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages.isEmpty() ? String.valueOf(result.getMessage()) : String.join("\n", messages);
    }
}
