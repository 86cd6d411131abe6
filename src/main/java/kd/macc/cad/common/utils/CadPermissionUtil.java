package kd.macc.cad.common.utils;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission checks of the current user.
 */
public class CadPermissionUtil {

    /** Whether the user holds the permission item on the form for the org; an empty org passes only when emptyOrgPasses. */
    public static boolean check(Long userId, String orgId, boolean emptyOrgPasses, String appId, String entityId,
                                String permItemId) {
        if (CadEmptyUtils.isEmpty(orgId) || "0".equals(orgId)) {
            return emptyOrgPasses;
        }
        return PermissionServiceHelper.checkPermission(userId, Long.valueOf(orgId), appId, entityId, permItemId) == 1;
    }
}
