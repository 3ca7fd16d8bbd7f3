/*
 * Stand-in for the organisation app's (haos) batch query of administrative organisations,
 * answered from the store's haos_adminorghr records. A record is one version of an organisation:
 * boid is the organisation's id (the record's own id when not set), bsed/bsled its optional
 * effective dates, parentorg its parent.
 */
package kd.hr.hbp.business.servicehelper.mservice.haos;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IHAOSBatchAdminOrgInfoQueryService {

    /** The version of each organisation (by boid) in effect at the date; the third argument (the
     * fields to return) is not used here: whole records are returned. */
    public Map<Long, DynamicObject> queryAdminOrgDetailInfoByBoidToMap(List<Long> boids, Date date, Object fields) {
        Map<Long, DynamicObject> result = new HashMap<>();
        if (boids == null || boids.isEmpty()) {
            return result;
        }
        for (DynamicObject org : HRBaseServiceHelper.all("haos_adminorghr")) {
            long boid = org.getLong("boid") != 0L ? org.getLong("boid") : org.getLong("id");
            Date bsed = org.getDate("bsed");
            Date bsled = org.getDate("bsled");
            boolean inEffect = date == null || ((bsed == null || !bsed.after(date)) && (bsled == null || !bsled.before(date)));
            if (boids.contains(boid) && inEffect) {
                result.put(boid, org);
            }
        }
        return result;
    }
}
