/*
 * Result summaries of an evaluation task's contents, as input for the assistant.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.util.List;

import kd.hrmp.bes.business.domain.evaltask.aidto.EvalObjectResultDtoAi;

public interface IEvalTaskAIDomainService {

    /**
     * One summary per content id of the task that has a content row, in the order of contentIds.
     */
    List<EvalObjectResultDtoAi> queryEvalScoreResult(Long taskId, List<Long> contentIds);
}
