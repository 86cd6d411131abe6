/* Stand-in for the host platform's API: org units; an org's functions are the "functions" of its bos_org record (e.g. ["10"] for accounting). */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import host.Store;

public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String function) {
        DynamicObject org = Store.find("bos_org", orgId);
        if (org == null) {
            return false;
        }
        Object functions = org.get("functions");
        if (functions instanceof Collection) {
            return Values.in(function, functions);
        }
        return functions != null && (',' + functions.toString() + ',').contains(',' + function + ',');
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String function) {
        List<Long> out = new ArrayList<>();
        if (orgIds != null) {
            for (Long id : orgIds) {
                if (checkOrgFunction(id, function)) {
                    out.add(id);
                }
            }
        }
        return out;
    }
}
