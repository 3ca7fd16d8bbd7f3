/*
 * Tracking rows of evaluation tasks: one row per evaluated person or organisation and per real-name
 * or anonymous evaluator of each content, with their progress counts and summarised results.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;

/**
 * Several methods take the same arguments as their IEvalSubTaskDomainService counterparts: a task
 * list with the shared EvalTaskDependOnDbData, one task with adjusted anonymous rows, or tasks
 * grouped under a Boolean process-mode key.
 */
public interface ITrackDomainService {

    /**
     * The EvalTaskDependOnDbData passed here is the batch data holding employee user ids and the
     * display values copied onto real-name evaluator rows.
     */
    void createTrackEvalObj(List<DynamicObject> evalTaskList, EvalTaskDependOnDbData evalTaskDependOnDbData);

    void adjustTrackEvalObj(List<DynamicObject> evalTaskList, EvalTaskDependOnDbData evalTaskDependOnDbData);

    /**
     * The adjusted-row map has the type AnonEvalSubTaskGenerator reads; there it is keyed by
     * evaluator number for anonymous mode "20" with body "20", and by account for mode "10".
     */
    void adjustTrackObjAnon(DynamicObject evalTaskObj, Map<String, AnonEntryRow> adjustEvaluatorRowMap);

    void deleteTrackEvalObj(List<DynamicObject> evalTaskList);

    Map<Long, String> queryEvalProgressPer(List<Long> foperIdList);

    Map<Long, String> queryEvalProgressOrg(List<Long> foorgIdsList);

    Map<Long, Boolean> checkEvalProgress(List<Long> foperIdsList);

    Map<Long, Integer> getEvalEvaluatorNum(List<Long> evalTaskIdList);

    Map<Long, Integer> getEvalEvalObjNum(List<Long> evalTaskIdList);

    void updateTrackProgress(List<DynamicObject> evalTaskList);

    /**
     * Has the same signature as IEvalSubTaskDomainService.completeEvalSubTask, taking the tasks
     * grouped under a Boolean process-mode key.
     */
    void completeEvalSubTask(Map<Boolean, List<DynamicObject>> evalTaskParByProcessMode);

    void calcEvalObjResult(List<DynamicObject> evalTaskList);

    void calcEvaluatorResult(List<DynamicObject> evalTaskList);

    /**
     * Takes the arguments of noEvaluatorRealSupplementaryValue plus the content row, and returns a
     * single evaluator row.
     */
    DynamicObject generatorRealOneEvaluator(List<DynamicObject> evalSubTaskList, DynamicObject evalTaskObj,
                                            EvalTaskDependOnDbData evalTaskDependOnDbData, DynamicObject evalContentObj);

    /**
     * Takes the sub-task list and task of noEvaluatorAnonSupplementaryValue, its evaluator number,
     * and the content row.
     */
    DynamicObject generatorAnonOneEvaluator(List<DynamicObject> evalSubTaskList, DynamicObject evalTaskObj,
                                            String evaluatorNumber, DynamicObject evalContentObj);

    Map<Long, List<DynamicObject>> getEvalObjPerByEvalTaskId(List<Long> evalTaskIdList);

    Map<Long, List<DynamicObject>> getEvaluatorPerByEvalTaskId(List<Long> evalTaskIdList);

    Map<Long, List<String>> getIncompleteEvaluator(List<Long> ids);

    void updateIPInfoByEvalSubTask(DynamicObject evalSubTask);

    Map<Long, List<DynamicObject>> queryEvalProgressByEvalTask(Map<Long, List<Long>> evalObjIdMap,
                                                               DynamicObjectCollection evalContentColl, long evalTaskId);

    List<DynamicObject> queryEvaluatorByEvalTask(long evalTaskId);

    List<DynamicObject> queryEvaluatorByEvalTaskAndContent(long evalTaskId, long evalContentId);

    List<DynamicObject> queryEvaluatorByNumber(long evalTaskId, Collection<String> evaluatorNumber);
}
