/*
 * Fetches administrative organisation details from the haos service through HRMServiceHelper,
 * keyed by organisation id, and can then fetch the parent organisations of a map it already
 * returned.
 */
package kd.hrmp.bes.business.domain.application.external;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class AdminOrgInfoQueryService {

    public Map<Long, DynamicObject> adminOrgInfoQuery(List<Long> adminOrgIdList) {
        // The effective date defaults to the moment of the call.
        return adminOrgInfoQuery(adminOrgIdList, new Date());
    }

    public Map<Long, DynamicObject> adminOrgInfoQuery(List<Long> adminOrgIdList, Date date) {
        return (Map) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService", "queryAdminOrgDetailInfoByBoidToMap", new Object[]{adminOrgIdList, date, null});
    }

    public Map<Long, DynamicObject> adminOrgParentInfoQuery(Map<Long, DynamicObject> adminOrgInfoMap) {
        // Organisations with a null parentorg add no id, so top-level ones drop out. Siblings
        // repeat their parent id because there is no distinct step. Parents are queried as of the
        // current date, not the date of the first query.
        List<Long> parentIdList = adminOrgInfoMap.values().stream().filter((adminOrgInfo) -> {
            return adminOrgInfo.get("parentorg") != null;
        }).map((adminOrgInfo) -> {
            return adminOrgInfo.getLong("parentorg.id");
        }).collect(Collectors.toList());
        return this.adminOrgInfoQuery(parentIdList);
    }
}
