/* Stand-in for the host platform's API: the orgs a user holds a permission on. */
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final List<Long> hasPermOrgs;
    private final boolean allOrgs;

    public HasPermOrgResult(List<Long> hasPermOrgs, boolean allOrgs) {
        this.hasPermOrgs = hasPermOrgs;
        this.allOrgs = allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }
}
