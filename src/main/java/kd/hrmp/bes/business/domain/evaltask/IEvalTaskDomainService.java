/*
 * Evaluation task lifecycle: creating tasks from parameter maps or a template, starting, pausing,
 * completing and terminating them, adjusting their evaluation relations, and reading tasks,
 * contents and results back for outside callers.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.evaltask.dto.EvalObjectResultDto;
import kd.hrmp.bes.common.dto.evalrel.AdjustEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.DeleteEvalRelationDto;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

public interface IEvalTaskDomainService {

    /** Creates an anonymous task; the map holds success and message (the task, or the failure). */
    Map<String, Object> createEvalTaskPerAnonymous(Map<String, Object> evalParam);

    /** Creates a real-name task; the map holds success and message (the task, or the failure). */
    Map<String, Object> createEvalTaskPerRealName(Map<String, Object> evalParam);

    /** Creates the staging task (status S) of a template. */
    DynamicObject createEvalTaskByTpl(Long evalTplId);

    void deleteTplEvalTaskByTplId(Long evalTplId);

    /** Task id to evaltaskstatus. */
    Map<Long, String> queryByIds(List<Long> taskIds);

    DynamicObject queryById(Long taskId);

    void save(DynamicObject evalTask);

    void startUpEvalTask(List<Long> ids);

    void suspendEvalTask(List<Long> ids);

    void completedEvalTask(List<Long> ids);

    void deleteEvalTaskById(List<Long> ids);

    /** Task id to termination reason. */
    OperationResult terminateEvalTask(Map<Long, Object> param);

    OperationResult completedEvalTaskByOp(List<Long> ids);

    /** Task id to its new end date. */
    OperationResult adjustTaskEndDate(Map<Long, Date> param);

    void pageStartUpEvalTask(DynamicObject evalTaskObj);

    void pageStartUpEvalTaskBatch(DynamicObject[] evalTaskArr);

    void generateEvalSubTaskAndTrackObj(DynamicObject[] evalTaskArr);

    void pageSuspendEvalTask(DynamicObject[] evalTaskArr);

    void pageCompletedEvalTask(DynamicObject[] evalTaskArr, boolean scheduleComplete);

    DynamicObject[] queryTaskDynamicObjByBodyIds(List<Long> evalBodyIdList);

    DynamicObject[] queryTaskDynamicObjByBodyId(Long evalBodyId);

    DynamicObject getEvalTaskOriginByContentId(Long evalTaskId, Long evalContentId);

    DynamicObject getEvalTaskOriginByContentId(Long evalTaskId);

    EvaluatorTypeEnum getEvaluatorTypeEnumByTask(Long evalContentId);

    EvaluatorTypeEnum getEvaluatorTypeEnumByTask(Long evalTaskId, Long evalContentId);

    EvaluatorTypeEnum getEvaluatorTypeEnumByContentObj(DynamicObject evalTaskContentOrigin);

    String getNoLoginSettingParam(Long evalTaskId, Long evalContentId);

    String getNoLoginSettingParam(DynamicObject evalTaskContentOrigin);

    void refreshEvalResult(List<Long> evalTaskIds);

    /** Content id to the submitted sub-tasks of a content whose evaluators were not set. */
    void noSpecificEvaluatorSubmit(Map<Long, List<DynamicObject>> contentIdEvalSubTaskMap, String evaluatorType);

    void recordAnswerData(Map<Long, List<DynamicObject>> contentIdEvalSubTaskMap);

    void adjustingEvaluationRelationships(long evalTaskId);

    void adjustingEvaluationRelAnon(long evalTaskId, Map<String, AnonEntryRow> adjustEvaluatorRowMap);

    void adjustingEvaluationRelAnon(long evalTaskId, Map<String, AnonEntryRow> adjustEvaluatorRowMap, DynamicObject evalContent);

    /** Starts the tasks whose start time has come and returns their ids. */
    List<Long> scheduleStartUp();

    /** Completes the tasks whose end has passed. */
    void scheduleComplete();

    /** Content id to success and message. */
    Map<Long, Map<String, Object>> adjustEvalRelation(List<AdjustEvalRelationDto> adjustEvalRelationDtos);

    /** Each request to its error message, empty when the deletion is allowed. */
    Map<DeleteEvalRelationDto, String> deleteEvalRelVerify(List<DeleteEvalRelationDto> deleteEvalRelationDtoList);

    Map<Long, List<String>> getIncompleteEvaluator(List<Long> ids);

    List<DynamicObject> queryAuthTaskAndContentInfo();

    List<EvalObjectResultDto> queryTaslContentEvalResult(Long taskId, List<Long> contentIds);

    Map<String, Object> getEvalBodys(Long evalTaskId);

    Map<String, Object> getEvaluatorsByEvalBodys(Long evalTaskId, Map<Long, Set<Long>> cont2bodys);
}
