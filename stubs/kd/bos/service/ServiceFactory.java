/* Stand-in for the host platform's API: the host's services by interface; the operation log prints its entries. */
package kd.bos.service;

import host.Host;
import kd.bos.log.api.ILogService;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) (ILogService) (app, form, op, desc) -> Host.print("log " + form + " " + op + ": " + desc);
        }
        throw new UnsupportedOperationException(type.getName());
    }
}
