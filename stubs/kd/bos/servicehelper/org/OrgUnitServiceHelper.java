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

    public static List<Long> getAllOrg(String function) {
        List<Long> all = new ArrayList<>();
        for (DynamicObject org : Store.table("bos_org")) {
            all.add(Values.toLong(org.getPkValue()));
        }
        return filterOrgDuty(all, function);
    }

    /** The orgs an org of one function is related to in another: records of "bos_orgrelation" (fromorg, fromfunction, toorg, tofunction). */
    public static List<Long> getAllToOrg(String fromFunction, String toFunction, Long orgId, boolean includeSelf) {
        return related("from", "to", orgId, fromFunction, toFunction, includeSelf);
    }

    /**
     * The "<other>org" of the relations whose "<own>org" is the org, with "<own>function" and
     * "<other>function" as given; with includeSelf the org itself first when it has "<other>function".
     */
    private static List<Long> related(String own, String other, Long orgId, String ownFunction, String otherFunction,
                                      boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        if (includeSelf && checkOrgFunction(orgId, otherFunction)) {
            out.add(orgId);
        }
        for (DynamicObject r : Store.table("bos_orgrelation")) {
            if (Values.same(r.get(own + "org"), orgId) && Values.same(r.get(own + "function"), ownFunction)
                    && Values.same(r.get(other + "function"), otherFunction)) {
                out.add(Values.toLong(r.get(other + "org")));
            }
        }
        return out;
    }

    /** The orgs of the function below the given ones through their "parent", at any depth. */
    public static List<Long> getAllSubordinateOrgs(String function, List<Long> orgIds, boolean includeSelf) {
        List<Long> found = new ArrayList<>(orgIds);
        for (int i = 0; i < found.size(); i++) {
            for (DynamicObject org : Store.table("bos_org")) {
                Long id = Values.toLong(org.getPkValue());
                if (Values.same(org.get("parent"), found.get(i)) && !found.contains(id)) {
                    found.add(id);
                }
            }
        }
        if (!includeSelf) {
            found.removeAll(orgIds);
        }
        return filterOrgDuty(found, function);
    }

    /** The orgs of one function related to an org of another: the reverse of getAllToOrg. */
    public static List<Long> getFromOrgs(String toFunction, long orgId, String fromFunction, boolean includeSelf) {
        return related("to", "from", orgId, toFunction, fromFunction, includeSelf);
    }

    /** As getAllSubordinateOrgs, the function given as a number. */
    public static List<Long> getAllSubordinateOrgs(long function, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(String.valueOf(function), orgIds, includeSelf);
    }

    /** The orgs the parameter asks for: related from (toorg) or to (fromorg) the org. */
    public static List<Long> getBizRelationOrgIds(kd.bos.org.model.OrgRelationParam param) {
        return "fromorg".equals(param.getDirectViewType())
                ? getFromOrgs(param.getToViewType(), param.getOrgId(), param.getFromViewType(), param.isIncludeSelf())
                : getAllToOrg(param.getFromViewType(), param.getToViewType(), param.getOrgId(), param.isIncludeSelf());
    }

    /** The root of the org tree: the platform's root org has the fixed id 100000. */
    public static long getRootOrgId() {
        return 100000L;
    }
}
