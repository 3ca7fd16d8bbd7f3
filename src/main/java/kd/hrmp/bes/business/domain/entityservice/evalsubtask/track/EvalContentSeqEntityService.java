/*
 * Serial counters of bes_evalcontentseq, one record per evaluation task: the numbers given to
 * anonymous evaluators generated at submit time.
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;

public class EvalContentSeqEntityService extends AbstractBaseEntityService {
    public EvalContentSeqEntityService() {
        super("bes_evalcontentseq");
    }

    /**
     * Increments the task's counter and returns the new value: 1 for the task's first call. The
     * caller holds the task's lock.
     */
    public int queryAndIncrementSeq(Long evalTaskId) {
        DynamicObject seqObj = queryOne("id,evaltask,seq", new QFilter("evaltask", "=", evalTaskId).toArray());
        if (seqObj == null) {
            seqObj = generateEmptyDynamicObject();
            seqObj.set("evaltask", evalTaskId);
        }
        int seq = seqObj.getInt("seq") + 1;
        seqObj.set("seq", seq);
        save(seqObj);
        return seq;
    }
}
