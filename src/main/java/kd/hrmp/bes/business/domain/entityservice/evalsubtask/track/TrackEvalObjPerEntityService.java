/*
 * Reads and writes the tracking rows of evaluated persons (bes_trackevalobjper).
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;

public class TrackEvalObjPerEntityService extends AbstractBaseEntityService {
    public TrackEvalObjPerEntityService() {
        super("bes_trackevalobjper");
    }

    /**
     * Every person row of the task, with its score, group-score and no-score entries.
     */
    public DynamicObject[] queryByTaskId(Long taskId) {
        return loadDynamicObjectArray(new QFilter("evaltask.id", "=", taskId).toArray());
    }
}
