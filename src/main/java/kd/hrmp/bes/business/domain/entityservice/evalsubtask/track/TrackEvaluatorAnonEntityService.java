/*
 * Reads and writes the tracking rows of anonymous evaluators (bes_trackevaluatoranon).
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;

public class TrackEvaluatorAnonEntityService extends AbstractBaseEntityService {
    public TrackEvaluatorAnonEntityService() {
        super("bes_trackevaluatoranon");
    }
}
