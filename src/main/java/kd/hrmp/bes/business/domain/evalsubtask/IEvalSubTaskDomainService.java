/*
 * Domain service of evaluation sub-tasks (bes_evalsubtask): builds them when tasks start, keeps
 * them in step when evaluation relations change, closes them when tasks complete and answers the
 * progress and look-up questions the task service asks.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @implNote 评价子任务领域服务
 */
public interface IEvalSubTaskDomainService {

    void createEvalSubTaskByEvalTaskObj(List<DynamicObject> evalTaskList, EvalTaskDependOnDbData evalTaskDependOnDbData);

    void adjustEvalSubTaskByEvalTaskObj(List<DynamicObject> evalTaskList, EvalTaskDependOnDbData evalTaskDependOnDbData);

    void adjustEvalSubTaskByEvalTaskObjAnon(DynamicObject evalTaskObj, Map<String, AnonEntryRow> adjustEvaluatorRowMap);

    void completeEvalSubTask(Map<Boolean, List<DynamicObject>> evalTaskParByProcessMode);

    /**
     * Task id to (total sub-tasks, completed sub-tasks).
     */
    Map<Long, Pair<Integer, Integer>> getEvalTotalProgressByEvalTask(List<Long> evalTaskIdList);

    void noEvaluatorAnonSupplementaryValue(List<DynamicObject> evalSubTaskList, String evaluatorNumber);

    void noEvaluatorRealSupplementaryValue(List<DynamicObject> evalSubTaskList, DynamicObject evalTaskObj,
                                           EvalTaskDependOnDbData evalTaskDependOnDbData);

    DynamicObject[] queryEvalSubTaskByIpAndAnonNum(String loginIP, Set<Long> evalContentIds);

    void save(DynamicObject[] evalSubTaskArr);
}
