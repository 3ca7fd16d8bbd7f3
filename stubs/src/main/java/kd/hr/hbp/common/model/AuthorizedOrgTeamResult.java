/*
 * Stand-in for the platform's answer to "which organisations may this user see": either all of
 * them, or the permitted ids grouped by organisation-team type (1010 = administrative organisation).
 */
package kd.hr.hbp.common.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthorizedOrgTeamResult {
    private boolean hasAllOrgPerm;
    private Map<Long, List<Long>> hasPermOrgTeamMap = new HashMap<>();

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public Map<Long, List<Long>> getHasPermOrgTeamMap() {
        return hasPermOrgTeamMap;
    }

    public void setHasPermOrgTeamMap(Map<Long, List<Long>> hasPermOrgTeamMap) {
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }
}
