/*
 * Reads and writes evaluation sub-tasks (bes_evalsubtask): one per evaluator and evaluated object
 * of a content, holding its status and, in entryentity, one answer row per indicator.
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask;

import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;

public class EvalSubTaskEntityService extends AbstractBaseEntityService {
    public EvalSubTaskEntityService() {
        super("bes_evalsubtask");
    }
}
