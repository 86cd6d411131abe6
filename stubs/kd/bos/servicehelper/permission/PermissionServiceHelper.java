/* Stand-in for the host platform's API: permissions; the scenario's "permOrgs" (default: every bos_org) are the orgs the user holds, on every form. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static List<Long> permOrgs() {
        if (Host.permOrgs != null) {
            return new ArrayList<>(Host.permOrgs);
        }
        List<Long> out = new ArrayList<>();
        for (DynamicObject org : Store.table("bos_org")) {
            out.add(Values.toLong(org.getPkValue()));
        }
        return out;
    }

    /** Whether the user holds the permission item on the form; the scenario's "deniedPerms" are refused. */
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItem) {
        return !Host.deniedPerms.contains(permItem);
    }

    public static boolean isSuperUser(long userId) {
        return Host.superUser;
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return new HasPermOrgResult(permOrgs(), false);
    }

    /** The orgs on which the user holds the item: none for a denied item. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItem) {
        return new HasPermOrgResult(Host.deniedPerms.contains(permItem) ? new ArrayList<>() : permOrgs(), false);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum,
                                                  String permItem) {
        return new HasPermOrgResult(permOrgs(), false);
    }

    /** Whether the user holds the permission item on the form in the app. */
    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItem) {
        return hasSpecificPerm(userId, appId, entityNum, permItem);
    }

    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItem) {
        return permOrgs().contains(orgId) && !Host.deniedPerms.contains(permItem) ? 1 : 0;
    }
}
