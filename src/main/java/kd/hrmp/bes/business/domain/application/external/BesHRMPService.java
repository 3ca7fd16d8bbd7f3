/*
 * Calls into the permission app (hrcs) for the current user.
 */
package kd.hrmp.bes.business.domain.application.external;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class BesHRMPService {

    /**
     * For each data id of the entity, whether the current user holds the permission item on it;
     * every id given gets an entry.
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Boolean> getDataPermResult(List<Long> dataIds, String permItemId, String entityNumber) {
        return (Map<Long, Boolean>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getDataPermResult", new Object[]{RequestContext.get().getCurrUserId(), entityNumber, permItemId, dataIds});
    }
}
