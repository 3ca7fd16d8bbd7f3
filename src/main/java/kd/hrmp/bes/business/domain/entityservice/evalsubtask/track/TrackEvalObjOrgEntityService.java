/*
 * Reads and writes the tracking rows of evaluated organisations (bes_trackevalobjorg).
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;

public class TrackEvalObjOrgEntityService extends AbstractBaseEntityService {
    public TrackEvalObjOrgEntityService() {
        super("bes_trackevalobjorg");
    }
}
