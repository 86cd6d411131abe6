package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Org permissions of users.
 */
public class PermissionHelper {

    /** The orgs where the user holds the permission item on the entity; null when he holds it on every org. */
    public static List<Long> getUserPermOrgs(Long userId, String entity, String permItem) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, null, entity, permItem);
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }

    /** Whether the current user holds the permission item on the entity in the org. */
    public static boolean checkPermission(String appId, long orgId, String entity, String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.checkPermission(userId, orgId, appId, entity, permItem) == 1;
    }

    /** Whether the record is locked under the network-control key (another session holds it). */
    public static Boolean isLock(String pk, String netCtrlKey, String entity) {
        try (DLock lock = DLock.create(entity + "/" + pk + "/" + netCtrlKey, netCtrlKey)) {
            return !lock.tryLock();
        }
    }
}
