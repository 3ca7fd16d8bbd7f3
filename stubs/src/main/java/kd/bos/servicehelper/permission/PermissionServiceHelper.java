/*
 * Stand-in for the platform's permission queries, answered from the store: a perm_role record
 * (id, number, name) is a role, a perm_userrole record (user, role, startdate, enddate) assigns
 * it to a user.
 */
package kd.bos.servicehelper.permission;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.RoleInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** Ids of the roles assigned to the user and in force today. */
    public static Set<String> getRolesByUser(Long userId) {
        Date now = new Date();
        Set<String> roleIds = new LinkedHashSet<>();
        for (DynamicObject rel : new HRBaseServiceHelper("perm_userrole").query("user,role,startdate,enddate",
                new QFilter[]{new QFilter("user", "=", userId)}, "id")) {
            Date start = rel.getDate("startdate");
            Date end = rel.getDate("enddate");
            if ((start == null || !start.after(now)) && (end == null || !end.before(now))) {
                roleIds.add(rel.getString("role.id"));
            }
        }
        return roleIds;
    }

    /** The role with this id, or null when the store holds none. */
    public static RoleInfo getRoleInfos(String roleId) {
        DynamicObject role = new HRBaseServiceHelper("perm_role").loadSingle(roleId);
        if (role == null) {
            return null;
        }
        RoleInfo info = new RoleInfo();
        info.setId(role.getString("id"));
        info.setNum(role.getString("number"));
        info.setName(role.getString("name"));
        return info;
    }
}
