/* Stand-in for the host platform's API: calls a platform service of an app; the services the project calls are answered here from the host's store. */
package kd.bos.web;

import java.util.List;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.web.actions.export.ExportWriterFormat;

public class DispatchServiceHelper {
    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        if ("MetadataService.getExportWriter".equals(serviceName + "." + methodName)) {
            // the columns of the import template params[1] (bos_importtemplate `fields`, `captions`), as JSON
            DynamicObject template = Store.find("bos_importtemplate", params[1]);
            if (template == null) {
                return null;
            }
            ExportWriterFormat format = new ExportWriterFormat();
            format.setFields((List<String>) (List<?>) template.get("fields"));
            format.setCaptions((List<String>) (List<?>) template.get("captions"));
            return JSON.toJSONString(format);
        }
        throw new UnsupportedOperationException(serviceName + "." + methodName);
    }
}
