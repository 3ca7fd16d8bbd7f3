/*
 * Stand-in for the permission app's (hrcs) data permission service, answered from the store's
 * hrcs_dataperm records: each grants a user a permission item on one data id of an entity
 * (user, entitynumber, permitem, dataid), dataid 0 granting all data of that entity.
 * Organisation grants are hrcs_orgteamperm records (user, app, entitynumber, permitem): either
 * allorg = true or one permitted organisation (orgteam) of a team type (teamtype, 1010 =
 * administrative organisation).
 */
package kd.hr.hbp.business.servicehelper.mservice.hrcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;

public class IHRCSBizDataPermissionService {

    /** Each data id to whether the user holds the item on it. */
    public Map<Long, Boolean> getDataPermResult(Long userId, String entityNumber, String permItemId, List<Long> dataIds) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("entitynumber", "=", entityNumber))
                .and(new QFilter("permitem", "=", permItemId));
        Set<Long> granted = new HashSet<>();
        for (DynamicObject grant : new HRBaseServiceHelper("hrcs_dataperm").query("dataid", filter.toArray())) {
            granted.add(grant.getLong("dataid"));
        }
        Map<Long, Boolean> result = new HashMap<>(dataIds.size());
        for (Long dataId : dataIds) {
            result.put(dataId, granted.contains(0L) || granted.contains(dataId));
        }
        return result;
    }

    /** The organisations the user may see for the entity and item under the app: all of them when
     * a grant says so, else the granted ids by team type (none without grants). The property key
     * names the entity's organisation field and does not narrow the grants. */
    public AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String appId, String entityNumber,
                                                         String permItemId, String propKey) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("app", "=", appId))
                .and(new QFilter("entitynumber", "=", entityNumber)).and(new QFilter("permitem", "=", permItemId));
        AuthorizedOrgTeamResult result = new AuthorizedOrgTeamResult();
        Map<Long, List<Long>> orgTeams = new HashMap<>();
        for (DynamicObject grant : new HRBaseServiceHelper("hrcs_orgteamperm").query("", filter.toArray(), "id")) {
            if (grant.getBoolean("allorg")) {
                result.setHasAllOrgPerm(true);
            } else {
                orgTeams.computeIfAbsent(grant.getLong("teamtype"), k -> new ArrayList<>()).add(grant.getLong("orgteam.id"));
            }
        }
        result.setHasPermOrgTeamMap(orgTeams);
        return result;
    }
}
