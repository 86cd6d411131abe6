/* Stand-in for the host platform's API: calls a service of another app; the services the project calls are answered here from the host's store. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        switch (serviceName + "." + methodName) {
            case "IMasterDataStandardService.getGroupByOrgs":
                // groups of the classification standard params[2] created by one of the orgs params[1]
                return new QFilter("standard", "=", params[2]).and(new QFilter("createorg", "in", (List<?>) params[1]));
            default:
                throw new UnsupportedOperationException(serviceName + "." + methodName);
        }
    }
}
