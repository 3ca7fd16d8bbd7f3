/*
 * Keeps the evaluation sub-tasks (bes_evalsubtask), one per evaluator and evaluated object of a
 * content. Creation replaces the sub-tasks of the tasks' contents with what the generators build:
 * RealEvalSubTaskGenerator for real-name tasks, AnonEvalSubTaskGenerator for anonymous contents
 * with specified evaluators (contents without evaluators get theirs when answers are submitted).
 * Adjustment regenerates a content's sub-tasks and compares them with the stored ones by object
 * and evaluator: new pairs are added, numbered on after the highest stored number, and stored
 * pairs that are gone are deleted unless already answered. Completion closes unanswered
 * sub-tasks, and the rest are the progress, look-up and save calls the task service makes.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Lists;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.AbstractEvalSubTaskGenerator;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.AnonEvalSubTaskGenerator;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.RealEvalSubTaskGenerator;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @implNote 评价子任务领域服务实现
 */
public class EvalSubTaskDomainServiceImpl implements IEvalSubTaskDomainService {

    private final EvalSubTaskEntityService evalSubTaskEntityService = BesServiceFactory.getService(EvalSubTaskEntityService.class);

    @Override
    public void createEvalSubTaskByEvalTaskObj(List<DynamicObject> evalTaskList, EvalTaskDependOnDbData evalTaskDependOnDbData) {
        List<DynamicObject> evalSubTaskList = Lists.newArrayList();
        List<Long> contentIdList = Lists.newArrayList();
        for (DynamicObject evalTaskObj : evalTaskList) {
            for (DynamicObject content : evalTaskObj.getDynamicObjectCollection("contententryentity")) {
                contentIdList.add(content.getLong("id"));
                AbstractEvalSubTaskGenerator generator = getGenerator(evalTaskObj, content, evalTaskDependOnDbData);
                if (generator != null) {
                    // Each content numbers its sub-tasks from 1.
                    generator.generateEvalSubTask(evalSubTaskList, 1);
                }
            }
        }
        // Generation is finished before anything stored is replaced.
        if (CollectionUtils.isNotEmpty(contentIdList)) {
            evalSubTaskEntityService.deleteByFilter(new QFilter("taskcontentid", QCP.in, contentIdList).toArray());
        }
        evalSubTaskEntityService.save(evalSubTaskList.toArray(new DynamicObject[0]));
    }

    /**
     * Real-name tasks ("1") use the real-name generator; anonymous tasks ("2") the anonymous one,
     * except for contents whose specificevaluator is "20" (no evaluators set).
     */
    private AbstractEvalSubTaskGenerator getGenerator(DynamicObject evalTaskObj, DynamicObject content,
                                                     EvalTaskDependOnDbData evalTaskDependOnDbData) {
        String realAnonymous = evalTaskObj.getString("realorcryptonym");
        if ("1".equals(realAnonymous)) {
            return new RealEvalSubTaskGenerator(evalTaskObj, content, evalTaskDependOnDbData);
        }
        if ("2".equals(realAnonymous) && !"20".equals(content.getString("specificevaluator"))) {
            return new AnonEvalSubTaskGenerator(evalTaskObj, content);
        }
        return null;
    }

    @Override
    public void adjustEvalSubTaskByEvalTaskObj(List<DynamicObject> evalTaskList, EvalTaskDependOnDbData evalTaskDependOnDbData) {
        for (DynamicObject evalTaskObj : evalTaskList) {
            for (DynamicObject content : evalTaskObj.getDynamicObjectCollection("contententryentity")) {
                adjustContentEvalSubTask(evalTaskObj, content, getGenerator(evalTaskObj, content, evalTaskDependOnDbData));
            }
        }
    }

    @Override
    public void adjustEvalSubTaskByEvalTaskObjAnon(DynamicObject evalTaskObj, Map<String, AnonEntryRow> adjustEvaluatorRowMap) {
        for (DynamicObject content : evalTaskObj.getDynamicObjectCollection("contententryentity")) {
            // 指定评估人场景下不调整
            if ("20".equals(content.getString("specificevaluator"))) {
                continue;
            }
            adjustContentEvalSubTask(evalTaskObj, content, new AnonEvalSubTaskGenerator(evalTaskObj, content, adjustEvaluatorRowMap));
        }
    }

    /**
     * Compares the generated sub-tasks of one content with all stored ones by object and
     * evaluator. A pair already stored (removed or not) is not added again; a stored pair no
     * longer generated is deleted while it is still unanswered and not removed.
     */
    private void adjustContentEvalSubTask(DynamicObject evalTaskObj, DynamicObject content, AbstractEvalSubTaskGenerator generator) {
        if (generator == null) {
            return;
        }
        DynamicObject[] dbEvalSubTaskArr = evalSubTaskEntityService.query(
                "id,number,taskstatus,removemark,objinfoperentryid,objinfoorgentryid,evaluatorsource,evalinternalper,evaloutsiderentryid,evaluatornumber",
                new QFilter("taskcontentid", QCP.equals, content.getLong("id")).toArray());
        List<DynamicObject> genEvalSubTaskList = Lists.newArrayList();
        generator.generateEvalSubTask(genEvalSubTaskList, 1);

        Set<String> dbKeySet = Arrays.stream(dbEvalSubTaskArr).map(EvalSubTaskDomainServiceImpl::getEvalSubTaskKey).collect(Collectors.toSet());
        Set<String> genKeySet = genEvalSubTaskList.stream().map(EvalSubTaskDomainServiceImpl::getEvalSubTaskKey).collect(Collectors.toSet());
        // New sub-tasks are numbered on after the highest number stored for the content.
        int contentTaskNum = Arrays.stream(dbEvalSubTaskArr)
                .mapToInt(obj -> AbstractEvalSubTaskGenerator.getSubTaskSeq(obj.getString("number"))).max().orElse(0) + 1;
        List<DynamicObject> newEvalSubTaskList = Lists.newArrayList();
        for (DynamicObject genEvalSubTask : genEvalSubTaskList) {
            if (dbKeySet.add(getEvalSubTaskKey(genEvalSubTask))) {
                genEvalSubTask.set("number", AbstractEvalSubTaskGenerator.getSubTaskNumber(evalTaskObj, content, contentTaskNum++));
                newEvalSubTaskList.add(genEvalSubTask);
            }
        }
        Object[] delIds = Arrays.stream(dbEvalSubTaskArr)
                .filter(obj -> !obj.getBoolean("removemark") && !isFinished(obj) && !genKeySet.contains(getEvalSubTaskKey(obj)))
                .map(obj -> obj.get("id")).toArray();
        evalSubTaskEntityService.save(newEvalSubTaskList.toArray(new DynamicObject[0]));
        if (delIds.length > 0) {
            evalSubTaskEntityService.delete(delIds);
        }
    }

    /**
     * Object entry ids plus the evaluator: the anonymous number when there is one, else the
     * internal employee for source "1" or the outsider entry id.
     */
    private static String getEvalSubTaskKey(DynamicObject evalSubTask) {
        String evaluatorKey;
        if (HRStringUtils.isNotEmpty(evalSubTask.getString("evaluatornumber"))) {
            evaluatorKey = "N" + evalSubTask.getString("evaluatornumber");
        } else if ("1".equals(evalSubTask.getString("evaluatorsource"))) {
            evaluatorKey = "I" + evalSubTask.getLong("evalinternalper");
        } else {
            evaluatorKey = "O" + evalSubTask.getLong("evaloutsiderentryid");
        }
        return evalSubTask.getLong("objinfoperentryid") + "_" + evalSubTask.getLong("objinfoorgentryid") + "_" + evaluatorKey;
    }

    /**
     * Evaluated and abstained sub-tasks are finished.
     */
    private static boolean isFinished(DynamicObject evalSubTask) {
        String taskStatus = evalSubTask.getString("taskstatus");
        return EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(taskStatus)
                || EvalSubTaskStatusEnum.ABSTAIN.getCode().equals(taskStatus);
    }

    /**
     * Unfinished sub-tasks of waiver-mode tasks (TRUE) become abstained; those of the other tasks
     * (FALSE) are marked removed, so progress counts only what was answered.
     */
    @Override
    public void completeEvalSubTask(Map<Boolean, List<DynamicObject>> evalTaskParByProcessMode) {
        closeUnfinishedEvalSubTask(evalTaskParByProcessMode.get(Boolean.TRUE), true);
        closeUnfinishedEvalSubTask(evalTaskParByProcessMode.get(Boolean.FALSE), false);
    }

    private void closeUnfinishedEvalSubTask(List<DynamicObject> evalTaskList, boolean waiver) {
        if (CollectionUtils.isEmpty(evalTaskList)) {
            return;
        }
        List<Long> evalTaskIdList = evalTaskList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        DynamicObject[] unfinishedArr = Arrays.stream(evalSubTaskEntityService.query("taskstatus,removemark,endtime",
                        new QFilter[]{new QFilter("evaltask.id", QCP.in, evalTaskIdList), getRemoveMarkFilter()}))
                .filter(obj -> !isFinished(obj)).toArray(DynamicObject[]::new);
        Date now = new Date();
        for (DynamicObject evalSubTask : unfinishedArr) {
            if (waiver) {
                evalSubTask.set("taskstatus", EvalSubTaskStatusEnum.ABSTAIN.getCode());
                evalSubTask.set("endtime", now);
            } else {
                evalSubTask.set("removemark", Boolean.TRUE);
            }
        }
        evalSubTaskEntityService.save(unfinishedArr);
    }

    private static QFilter getRemoveMarkFilter() {
        return new QFilter("removemark", QCP.equals, Boolean.FALSE);
    }

    /**
     * Counts the sub-tasks not marked removed per task: left all of them, right the finished
     * ones. Tasks without sub-tasks are absent.
     */
    @Override
    public Map<Long, Pair<Integer, Integer>> getEvalTotalProgressByEvalTask(List<Long> evalTaskIdList) {
        List<DynamicObject> evalSubTaskList = evalSubTaskEntityService.queryOriginalList("evaltask.id evaltask_id,taskstatus",
                new QFilter[]{new QFilter("evaltask.id", QCP.in, evalTaskIdList), getRemoveMarkFilter()});
        return evalSubTaskList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("evaltask_id"),
                Collectors.collectingAndThen(Collectors.toList(), list ->
                        Pair.of(list.size(), (int) list.stream().filter(EvalSubTaskDomainServiceImpl::isFinished).count()))));
    }

    /**
     * Sub-tasks submitted to an anonymous content without evaluators all belong to the one
     * evaluator number drawn for the submission.
     */
    @Override
    public void noEvaluatorAnonSupplementaryValue(List<DynamicObject> evalSubTaskList, String evaluatorNumber) {
        for (DynamicObject evalSubTask : evalSubTaskList) {
            evalSubTask.set("evaluatornumber", evaluatorNumber);
            evalSubTask.set("removemark", Boolean.FALSE);
        }
    }

    /**
     * Sub-tasks submitted to a real-name content without evaluators get the submitting user's
     * employee (the one employee of the data) as internal evaluator, with its phone and a name
     * "evaluated object -> evaluator".
     */
    @Override
    public void noEvaluatorRealSupplementaryValue(List<DynamicObject> evalSubTaskList, DynamicObject evalTaskObj,
                                                  EvalTaskDependOnDbData evalTaskDependOnDbData) {
        Map<Long, Long> employeeUserIdMap = evalTaskDependOnDbData.getEmployeeUserIdMap();
        Long employeeId = MapUtils.isEmpty(employeeUserIdMap) ? null : employeeUserIdMap.keySet().iterator().next();
        Map<Long, Map<String, Object>> employeeInfoMap = evalTaskDependOnDbData.getEmployeeInfoMap();
        Map<String, Object> employeeInfo = employeeId == null || MapUtils.isEmpty(employeeInfoMap)
                ? Collections.emptyMap() : employeeInfoMap.getOrDefault(employeeId, Collections.emptyMap());
        Map<Long, DynamicObject> contentMap = evalTaskObj.getDynamicObjectCollection("contententryentity").stream()
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        for (DynamicObject evalSubTask : evalSubTaskList) {
            evalSubTask.set("evaluatorsource", "1");
            evalSubTask.set("removemark", Boolean.FALSE);
            if (employeeId == null) {
                continue;
            }
            evalSubTask.set("evalinternalper_id", employeeId);
            evalSubTask.set("user", employeeUserIdMap.get(employeeId));
            evalSubTask.set("evalorouttel", employeeInfo.get("phone"));
            String evalObjName = getEvalObjName(contentMap.get(evalSubTask.getLong("taskcontentid")), evalSubTask);
            evalSubTask.set("name", evalObjName + " -> " + Objects.toString(employeeInfo.get("name"), ""));
        }
    }

    /**
     * Name of the person or organisation row the sub-task evaluates, empty when not found.
     */
    private static String getEvalObjName(DynamicObject content, DynamicObject evalSubTask) {
        if (content == null) {
            return "";
        }
        boolean perEvalObj = "10".equals(content.getString("evaledobjtype"));
        long evalObjId = evalSubTask.getLong(perEvalObj ? "objinfoperentryid" : "objinfoorgentryid");
        return content.getDynamicObjectCollection(perEvalObj ? "objinfopersubentry" : "objinfoorgsubentry").stream()
                .filter(obj -> obj.getLong("id") == evalObjId)
                .map(obj -> obj.getString(perEvalObj ? "pername" : "orgname"))
                .findFirst().orElse("");
    }

    /**
     * Stored anonymous sub-tasks (those with an evaluator number) of the given contents that were
     * answered from this IP. A blank IP finds nothing.
     */
    @Override
    public DynamicObject[] queryEvalSubTaskByIpAndAnonNum(String loginIP, Set<Long> evalContentIds) {
        if (HRStringUtils.isBlank(loginIP)) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("clientip", QCP.equals, loginIP);
        filter.and(new QFilter("taskcontentid", QCP.in, evalContentIds));
        filter.and(QFilter.isNotNull("evaluatornumber"));
        return evalSubTaskEntityService.loadDynamicObjectArray(filter.toArray());
    }

    @Override
    public void save(DynamicObject[] evalSubTaskArr) {
        evalSubTaskEntityService.save(evalSubTaskArr);
    }

    /**
     * Records the current request's login IP and client on the sub-task while it has none, so the
     * first answering device is kept. The caller saves the sub-task.
     */
    public void setIPInfo(DynamicObject evalSubTask) {
        if (HRStringUtils.isBlank(evalSubTask.getString("clientip"))) {
            evalSubTask.set("clientip", RequestContext.get().getLoginIP());
            evalSubTask.set("clientname", RequestContext.get().getClient());
        }
    }
}
