/*
 * Stand-in for the HR platform's role assignment: stores a perm_userrole record tying the user to
 * the perm_role with the given number (see PermissionServiceHelper).
 */
package kd.sdk.hr.hbp.business.helper.permission;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HRPermissionServiceHelper {
    private HRPermissionServiceHelper() {
    }

    /** Assigns the role to the user for [startDate, endDate]; an unknown role number fails. */
    public static Map<String, Object> userAssignRole(Long userId, String roleNumber, Date startDate, Date endDate,
                                                     boolean includeSubOrg, Long orgId, Long operatorId) {
        DynamicObject role = new HRBaseServiceHelper("perm_role").queryOne("id", new QFilter("number", "=", roleNumber));
        Map<String, Object> result = new HashMap<>(2);
        if (role == null) {
            result.put("success", Boolean.FALSE);
            result.put("message", "role not found: " + roleNumber);
            return result;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_userrole");
        DynamicObject rel = helper.generateEmptyDynamicObject();
        rel.set("user", userId);
        rel.set("role", role.get("id"));
        rel.set("startdate", startDate);
        rel.set("enddate", endDate);
        rel.set("includesub", includeSubOrg);
        rel.set("org", orgId);
        rel.set("creator", operatorId);
        helper.saveOne(rel);
        result.put("success", Boolean.TRUE);
        return result;
    }
}
