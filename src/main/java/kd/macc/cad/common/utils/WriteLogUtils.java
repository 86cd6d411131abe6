/*
 * Writes operation log entries through the given ILogService, one addLog call per entry; the
 * request context, and the model in the form variant, do not enter the entries.
 */
package kd.macc.cad.common.utils;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.ILogService;

/**
 * Operation log entries.
 */
public class WriteLogUtils {

    /** One entry for the form's data. */
    public static void writeLog(ILogService logService, RequestContext context, String opName, String opDesc,
                                String formId, IDataModel model) {
        // No app id is passed for form-level entries.
        logService.addLog(null, formId, opName, opDesc);
    }

    /** One entry of the app. */
    public static void writeLog(ILogService logService, RequestContext context, String opName, String opDesc,
                                String formId, String appId) {
        logService.addLog(appId, formId, opName, opDesc);
    }

    /** One entry per description. */
    public static void addBatchLog(ILogService logService, RequestContext context, String bizAppId, String opName,
                                   Set<String> descriptions, String formId) {
        // The set holds distinct descriptions, so each text is logged once; an empty set writes
        // nothing.
        for (String description : descriptions) {
            logService.addLog(bizAppId, formId, opName, description);
        }
    }
}
