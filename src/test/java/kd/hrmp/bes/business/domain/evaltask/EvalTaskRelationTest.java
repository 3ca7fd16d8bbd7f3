/*
 * Issue 10 (jobs G4-G6): answers, relation changes and results of a started task, through the
 * task service on records saved into the store.
 */
package kd.hrmp.bes.business.domain.evaltask;

import static kd.hrmp.bes.business.domain.evaltask.EvalTaskFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.evaltask.dto.EvalGroup;
import kd.hrmp.bes.business.domain.evaltask.dto.EvalObjectResultDto;
import kd.hrmp.bes.common.dto.evalrel.AdjustEvalRelationDto;
import kd.hrmp.bes.common.dto.evalrel.DeleteEvalRelationDto;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

/**
 * Each test starts a task from fixture parameters, drives one service call, then reloads state
 * through task(), content() and rows() to check sub-tasks, tracking rows and task counters.
 */
class EvalTaskRelationTest {
    /**
     * reset() runs before every test, so each test builds its task and rows from scratch through
     * this instance.
     */
    private final IEvalTaskDomainService service = service();

    @BeforeEach
    void setUp() {
        reset();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Waits for background work before the test ends, so it finishes before the next test's
        // reset.
        awaitBackgroundWork();
    }

    /**
     * Creates the task through the real-name or anonymous call, then starts it from a copy freshly
     * loaded by id; only the id is returned because callers reload the task after every service
     * call instead of keeping a stale object.
     */
    private long startedTask(Map<String, Object> param, boolean real) {
        DynamicObject task = created(real ? service.createEvalTaskPerRealName(param) : service.createEvalTaskPerAnonymous(param));
        service.pageStartUpEvalTask(task(task.getLong("id")));
        return task.getLong("id");
    }

    /** A submitted sub-task of the task's first content for its first evaluated object. */
    private DynamicObject submitted(long taskId) {
        // Built in memory only: status C and a score of 70 on every indicator of the first content
        // make it look like a finished answer, and the service call it is passed to decides
        // whether it is stored.
        DynamicObject content = content(task(taskId));
        DynamicObject subTask = new HRBaseServiceHelper("bes_evalsubtask").generateEmptyDynamicObject();
        subTask.set("evaltask", task(taskId));
        subTask.set("taskcontentid", content.getLong("id"));
        // The first row of objinfopersubentry, so the answer is always for the content's first
        // evaluated object.
        subTask.set("objinfoperentryid", content.getDynamicObjectCollection("objinfopersubentry").get(0).getLong("id"));
        subTask.set("taskstatus", "C");
        // One entry per indicator, each scored 70, which later checks compare against.
        for (DynamicObject indicator : content.getDynamicObjectCollection("indicatorsubentry")) {
            DynamicObject entry = subTask.getDynamicObjectCollection("entryentity").addNew();
            entry.set("evalindicatorentryid", indicator.getLong("id"));
            entry.set("numerical", new BigDecimal("70"));
        }
        return subTask;
    }

    /**
     * Keys the sub-tasks by the id of the task's first content, the shape the submit and record
     * calls take; the list is an ArrayList rather than the fixed-size view Arrays.asList returns.
     */
    private Map<Long, List<DynamicObject>> submission(long taskId, DynamicObject... subTasks) {
        return Collections.singletonMap(content(task(taskId)).getLong("id"), new ArrayList<>(Arrays.asList(subTasks)));
    }

    // ---- G4 ----

    @Test
    void realNameSubmitWithoutSpecifiedEvaluatorsMakesTheUserTheEvaluator() {
        Map<String, Object> param = realParams(template());
        // specificevaluator 20 with an empty evaluator list: the assertion after the start expects
        // no sub-task until someone submits.
        param.put("specificevaluator", "20");
        param.put("evaluatorList", Collections.emptyList());
        param.put("evalRelationList", Arrays.asList(relation(EMP1 + 100), relation(EMP2 + 100)));
        long taskId = startedTask(param, true);
        assertTrue(rows("bes_evalsubtask", taskId).isEmpty());

        // Expects the submitting user, EMP1 here, to become the evaluator of the one new sub-task,
        // its entries to land in the content's first group, and one real-name tracking row for
        // EMP1.
        service.noSpecificEvaluatorSubmit(submission(taskId, submitted(taskId)), EvaluatorTypeEnum.REAL_NO_EVALUATOR.getCode());
        List<DynamicObject> subTasks = rows("bes_evalsubtask", taskId);
        assertEquals(1, subTasks.size());
        assertEquals(EMP1, subTasks.get(0).getLong("evalinternalper_id"));
        long groupId = content(task(taskId)).getDynamicObjectCollection("groupsubentry").get(0).getLong("id");
        assertEquals(groupId, subTasks.get(0).getDynamicObjectCollection("entryentity").get(0).getLong("groupentryid"));
        List<DynamicObject> evaluators = rows("bes_trackevaluatorreal", taskId);
        assertEquals(1, evaluators.size());
        assertEquals(EMP1, evaluators.get(0).getLong("evalinternalper.id"));

        // the same user submits again for the content: no second evaluator row
        service.noSpecificEvaluatorSubmit(submission(taskId, submitted(taskId)), EvaluatorTypeEnum.REAL_NO_EVALUATOR.getCode());
        // Sub-tasks are counted per submission, so there are two; the tracking row is counted per
        // evaluator, so there is still one.
        assertEquals(2, rows("bes_evalsubtask", taskId).size());
        assertEquals(1, rows("bes_trackevaluatorreal", taskId).size());
    }

    @Test
    void anonymousSubmitWithoutSpecifiedEvaluatorsNumbersEachSubmission() {
        long taskId = startedTask(anonParams(template(), "20"), false);
        // An empty submission map must leave the store unchanged.
        service.noSpecificEvaluatorSubmit(new HashMap<>(), EvaluatorTypeEnum.ANON_NO_EVALUATOR.getCode());
        assertTrue(rows("bes_evalsubtask", taskId).isEmpty());

        // Two submissions are numbered 001 and 002 in turn; the tracking rows are sorted before
        // comparing, the sub-tasks are not, so that check depends on the order rows() returns.
        service.noSpecificEvaluatorSubmit(submission(taskId, submitted(taskId)), EvaluatorTypeEnum.ANON_NO_EVALUATOR.getCode());
        service.noSpecificEvaluatorSubmit(submission(taskId, submitted(taskId)), EvaluatorTypeEnum.ANON_NO_EVALUATOR.getCode());
        assertEquals(Arrays.asList("001", "002"), rows("bes_evalsubtask", taskId).stream()
                .map(sub -> sub.getString("evaluatornumber")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("001", "002"), rows("bes_trackevaluatoranon", taskId).stream()
                .map(row -> row.getString("evaluatornumber")).sorted().collect(Collectors.toList()));
    }

    @Test
    void recordsAnswersOverTheSubTaskAnsweredFromTheSameDevice() {
        // Anonymous mode 10 creates sub-tasks at start, two in this setup.
        long taskId = startedTask(anonParams(template(), "10"), false);
        List<DynamicObject> stored = rows("bes_evalsubtask", taskId);
        assertEquals(2, stored.size());
        DynamicObject first = stored.get(0);
        // Stamps an IP and client name on the first stored sub-task, so that the next answer, from
        // the same IP and with the same evaluator number, can be matched to it.
        first.set("clientip", "127.0.0.1");
        first.set("clientname", "web");
        new HRBaseServiceHelper("bes_evalsubtask").saveOne(first);

        DynamicObject answer = submitted(taskId);
        answer.set("evaluatornumber", first.getString("evaluatornumber"));
        // Expects the stored sub-task to be updated in place: status C, the earlier client name
        // kept, the score 70 copied over and still two sub-tasks in all.
        service.recordAnswerData(submission(taskId, answer));
        DynamicObject updated = new HRBaseServiceHelper("bes_evalsubtask").loadSingle(first.getLong("id"));
        assertEquals("C", updated.getString("taskstatus"));
        assertEquals("web", updated.getString("clientname"));
        assertEquals(0, new BigDecimal("70").compareTo(updated.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("numerical")));
        assertEquals(2, rows("bes_evalsubtask", taskId).size());

        // a second device (another IP) adds its own sub-task
        kd.bos.context.RequestContext.get().setLoginIP("127.0.0.2");
        service.recordAnswerData(submission(taskId, submitted(taskId)));
        assertEquals(3, rows("bes_evalsubtask", taskId).size());
    }

    // ---- G5 ----

    @Test
    void rebuildsSubTasksAndTrackingRowsAfterTheEvaluatorsChange() {
        long taskId = startedTask(realParams(template()), true);
        DynamicObject task = task(taskId);
        // Replaces the inner evaluators of the content's second relation row with EMP1 and saves
        // the task directly, changing the relations under the started task without the service.
        DynamicObject relation = content(task).getDynamicObjectCollection("evaluatorrealsubentry").get(1);
        relation.getDynamicObjectCollection("inevaluator").clear();
        relation.getDynamicObjectCollection("inevaluator").addNew().set("fbasedataid_id", EMP1);
        new HRBaseServiceHelper("bes_evaltask").saveOne(task);

        // Expected rebuild: internal (source 1) sub-tasks now for EMP1 and EMP2, an active
        // tracking row for EMP1 with removemark false, and totalsubtask 3.
        service.adjustingEvaluationRelationships(taskId);
        List<Long> internal = rows("bes_evalsubtask", taskId).stream().filter(sub -> "1".equals(sub.getString("evaluatorsource")))
                .map(sub -> sub.getLong("evalinternalper_id")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(EMP1, EMP2), internal);
        assertTrue(rows("bes_trackevaluatorreal", taskId).stream()
                .anyMatch(row -> row.getLong("evalinternalper.id") == EMP1 && !row.getBoolean("removemark")));
        assertEquals(3, task(taskId).getInt("totalsubtask"));
    }

    @Test
    void anEvaluatorOfTwoObjectsIsTrackedOnce() {
        Map<String, Object> param = realParams(template());
        // EMP3 evaluates both objects and OUTSIDER (type 2) evaluates the first; internal sub-task
        // names read object then evaluator.
        param.put("evalRelationList", Arrays.asList(
                relation(EMP1 + 100, map("evaluatorId", EMP3, "evaluatorType", "1"), map("evaluatorId", OUTSIDER, "evaluatorType", "2")),
                relation(EMP2 + 100, map("evaluatorId", EMP3, "evaluatorType", "1"))));
        long taskId = startedTask(param, true);
        assertEquals(Arrays.asList("Emp101 -> Emp103", "Emp102 -> Emp103"), rows("bes_evalsubtask", taskId).stream()
                .filter(sub -> "1".equals(sub.getString("evaluatorsource"))).map(sub -> sub.getString("name")).sorted().collect(Collectors.toList()));
        // EMP3 counts once despite evaluating two objects, so tracking rows and evalnum are both
        // 2, and running the adjustment again must not raise either.
        assertEquals(2, rows("bes_trackevaluatorreal", taskId).size());
        assertEquals(2, task(taskId).getInt("evalnum"));

        service.adjustingEvaluationRelationships(taskId);
        assertEquals(2, rows("bes_trackevaluatorreal", taskId).size());
        assertEquals(2, task(taskId).getInt("evalnum"));
    }

    @Test
    void rebuildsAnonymousSubTasksFromTheAdjustedRows() {
        long taskId = startedTask(anonParams(template(), "10"), false);
        // a second content without specific evaluators is left alone, the first is still adjusted
        DynamicObject task = task(taskId);
        // The added content row carries only specificevaluator 20.
        task.getDynamicObjectCollection("contententryentity").addNew().set("specificevaluator", "20");
        new HRBaseServiceHelper("bes_evaltask").saveOne(task);
        // Keys are the evaluator numbers, and each row carries only its number.
        Map<String, AnonEntryRow> rowMap = new HashMap<>();
        for (String number : new String[]{"001", "002", "003"}) {
            AnonEntryRow row = new AnonEntryRow();
            row.setEvaluatorNumber(number);
            rowMap.put(number, row);
        }
        // Three rows give three sub-tasks and tracking rows 001 to 003, replacing the two
        // sub-tasks the start created.
        service.adjustingEvaluationRelAnon(taskId, rowMap);
        assertEquals(3, rows("bes_evalsubtask", taskId).size());
        assertEquals(Arrays.asList("001", "002", "003"), rows("bes_trackevaluatoranon", taskId).stream()
                .map(row -> row.getString("evaluatornumber")).sorted().collect(Collectors.toList()));

        // After dropping 003 and calling the overload that takes the first content, its sub-task
        // and tracking row must go and totalsubtask must fall to 2.
        rowMap.remove("003");
        service.adjustingEvaluationRelAnon(taskId, rowMap, content(task(taskId)));
        assertEquals(Arrays.asList("001", "002"), rows("bes_evalsubtask", taskId).stream()
                .map(sub -> sub.getString("evaluatornumber")).sorted().collect(Collectors.toList()));
        assertEquals(2, task(taskId).getInt("totalsubtask"));
        assertEquals(Arrays.asList("001", "002"), rows("bes_trackevaluatoranon", taskId).stream()
                .map(row -> row.getString("evaluatornumber")).sorted().collect(Collectors.toList()));
    }

    /**
     * Fresh real-name parameters with template id 0, plus the task and first content ids and
     * message sending on under app number soeem; tests then replace evalRelationList with the
     * relations they want.
     */
    private Map<String, Object> adjustParams(long taskId) {
        Map<String, Object> param = realParams(0L);
        param.put("evalTaskId", taskId);
        param.put("evalContentId", content(task(taskId)).getLong("id"));
        param.put("needSendMsg", Boolean.TRUE);
        param.put("sendMsgAppNumber", "soeem");
        return param;
    }

    @Test
    void adjustsRelationsFromDtosAndTellsTheAddedEvaluators() {
        long taskId = startedTask(realParams(template()), true);
        Map<String, Object> param = adjustParams(taskId);
        param.put("evalRelationList", Arrays.asList(
                relation(EMP1 + 100, map("evaluatorId", EMP2, "evaluatorType", "1"), map("evaluatorId", EMP3, "evaluatorType", "1")),
                relation(EMP2 + 100, map("evaluatorId", EMP3, "evaluatorType", "1"))));
        // Keeps only the first two entries of the fixture's evaluator list.
        param.put("evaluatorList", ((List<?>) param.get("evaluatorList")).subList(0, 2));
        // Clears earlier messages, so the count checked at the end covers only this adjustment.
        MessageCenterServiceHelper.clearSentMessages();
        long contentId = content(task(taskId)).getLong("id");

        // Expects success for the content, three sub-tasks (EMP2 and EMP3 for the first object,
        // EMP3 for the second), no source-2 sub-task, setouterevaluator 20 and two messages sent.
        Map<Long, Map<String, Object>> result = service.adjustEvalRelation(EvalRelationConvert.convertAdjustMapToDto(param));
        assertEquals(Boolean.TRUE, result.get(contentId).get("success"));
        List<DynamicObject> subTasks = rows("bes_evalsubtask", taskId);
        assertEquals(3, subTasks.size());
        assertTrue(subTasks.stream().noneMatch(sub -> "2".equals(sub.getString("evaluatorsource"))));
        assertEquals("20", content(task(taskId)).getString("setouterevaluator"));
        assertEquals(2, MessageCenterServiceHelper.getSentMessages().size());
    }

    @Test
    void leavesOutADtoTheVerificationRefuses() {
        long taskId = startedTask(realParams(template()), true);
        Map<String, Object> param = adjustParams(taskId);
        // The second relation lists no evaluator, which the verification refuses.
        param.put("evalRelationList", Arrays.asList(relation(EMP1 + 100, map("evaluatorId", EMP2, "evaluatorType", "1")),
                relation(EMP2 + 100)));
        long contentId = content(task(taskId)).getLong("id");
        List<AdjustEvalRelationDto> dtos = EvalRelationConvert.convertAdjustMapToDto(param);

        // Expects failure naming Emp102 and no change at all: still three sub-tasks, and the first
        // relation's outside-evaluator tag as the fixture set it.
        Map<Long, Map<String, Object>> result = service.adjustEvalRelation(dtos);
        assertEquals(Boolean.FALSE, result.get(contentId).get("success"));
        assertEquals("请为Emp102设置评价者数据。", result.get(contentId).get("message"));
        assertEquals(3, rows("bes_evalsubtask", taskId).size());
        assertEquals(",555,", content(task(taskId)).getDynamicObjectCollection("evaluatorrealsubentry").get(0).getString("outevaluator_tag"));
    }

    @Test
    void refusesToDeleteEvaluatorsAndObjectsThatWereEvaluated() {
        long taskId = startedTask(realParams(template()), true);
        long contentId = content(task(taskId)).getLong("id");
        // EMP2 answers with 80 and 90 and results are refreshed, so both EMP2 and the object that
        // sub-task belongs to now count as evaluated.
        DynamicObject emp2Sub = rows("bes_evalsubtask", taskId).stream()
                .filter(sub -> sub.getLong("evalinternalper_id") == EMP2).findFirst().get();
        answer(emp2Sub, 80, 90);
        service.refreshEvalResult(Arrays.asList(taskId));

        // Going by the expected results, deleteType 1 targets evaluators and 2 evaluated objects;
        // the last entry repeats the fourth but has EMP2 set as its inner evaluator.
        List<DeleteEvalRelationDto> dtos = EvalRelationConvert.convertDeleteMapToDto(Arrays.asList(
                deletion(contentId, taskId, "1", "1", EMP2, "Emp102"),
                deletion(contentId, taskId, "1", "1", EMP3, "Emp103"),
                deletion(contentId, taskId, "2", "1", EMP1 + 100, "Emp101"),
                deletion(contentId, taskId, "2", "1", EMP2 + 100, "Emp102"),
                deletion(contentId, taskId, "2", "1", EMP2 + 100, "Emp102")));
        dtos.get(4).setInnerEvaluatorInfoList(Arrays.asList(map("id", EMP2, "name", "Emp102")));
        // Empty text means deletion is allowed: EMP3 never answered, and the object Emp102 alone
        // had no progress; Emp101 is refused with code 101, and the repeated Emp102 entry with
        // code 102 because its inner evaluator has answers.
        Map<DeleteEvalRelationDto, String> result = service.deleteEvalRelVerify(dtos);
        assertEquals("评价者Emp102已经进行了评价，不能删除。", result.get(dtos.get(0)));
        assertEquals("", result.get(dtos.get(1)));
        assertEquals("只有评价进度为0的被测评对象允许删除。", result.get(dtos.get(2)));
        assertEquals("101", dtos.get(2).getErrorCode());
        assertEquals("", result.get(dtos.get(3)));
        assertEquals("Emp102：评价者“Emp102“已有评价信息，不允许删除。", result.get(dtos.get(4)));
        assertEquals("102", dtos.get(4).getErrorCode());
    }

    /**
     * Builds one delete request map in the shape convertDeleteMapToDto reads.
     */
    private static Map<String, Object> deletion(long contentId, long taskId, String deleteType, String businessType,
                                                long businessId, String name) {
        return map("evalContentId", contentId, "evalTaskId", taskId, "deleteType", deleteType, "businessType", businessType,
                "businessId", businessId, "businessName", name);
    }

    // ---- G6 ----

    @Test
    void returnsTheScoresOfAContentsEvaluatedPersonsAndOrganisations() {
        long taskId = startedTask(realParams(template()), true);
        DynamicObject content = content(task(taskId));
        long firstObj = content.getDynamicObjectCollection("objinfopersubentry").get(0).getLong("id");
        // Only sub-tasks of the first evaluated object are answered, with 80 and 90, so only it
        // has scores after the refresh.
        for (DynamicObject subTask : rows("bes_evalsubtask", taskId)) {
            if (subTask.getLong("objinfoperentryid") == firstObj) {
                answer(subTask, 80, 90);
            }
        }
        service.refreshEvalResult(Arrays.asList(taskId));

        // Id 1 is not a content of this task, so only one result is expected.
        List<EvalObjectResultDto> results = service.queryTaslContentEvalResult(taskId, Arrays.asList(content.getLong("id"), 1L));
        assertEquals(1, results.size());
        EvalObjectResultDto result = results.get(0);
        assertEquals("10", result.getEvalObjType());
        assertEquals("Review", result.getEvalContentName());
        assertEquals(2, result.getEvalObjectPersonResult().size());
        kd.hrmp.bes.business.domain.evaltask.dto.EvalObjectPersonResultInfo emp101 = result.getEvalObjectPersonResult().stream()
                .filter(per -> "Emp101".equals(per.getPerName())).findFirst().get();
        // Emp101's total is 86 and the second indicator of its first group, Skills, is 90; its
        // second group has no indicator scores.
        assertEquals(0, new BigDecimal("86").compareTo(emp101.getTotalScore()));
        EvalGroup skills = emp101.getGroups().get(0);
        assertEquals("Skills", skills.getGroupName());
        assertEquals(2, skills.getIndicatorScores().size());
        assertEquals(0, new BigDecimal("90").compareTo(skills.getIndicatorScores().get(1).getIndicatorScore()));
        assertTrue(emp101.getGroups().get(1).getIndicatorScores().isEmpty());

        // the same content over organisations reads the organisation tracking rows
        DynamicObject task = task(taskId);
        // Switches the content to evaluated type 20 and saves a hand-built organisation tracking
        // row with total 75 and a weighted score of 75 for the first indicator; the query must
        // then read that row instead of the person results.
        content(task).set("evaledobjtype", "20");
        new HRBaseServiceHelper("bes_evaltask").saveOne(task);
        DynamicObject org = new HRBaseServiceHelper("bes_trackevalobjorg").generateEmptyDynamicObject();
        org.set("evaltask", taskId);
        org.set("taskcontentid", content.getLong("id"));
        org.set("removemark", Boolean.FALSE);
        org.set("orgname", "Sales");
        org.set("totalscore", new BigDecimal("75"));
        DynamicObject score = org.getDynamicObjectCollection("scoreentry").addNew();
        score.set("scoreevalindientryid", content.getDynamicObjectCollection("indicatorsubentry").get(0).getLong("id"));
        score.set("weightedavgscore", new BigDecimal("75"));
        new HRBaseServiceHelper("bes_trackevalobjorg").saveOne(org);
        EvalObjectResultDto orgResult = service.queryTaslContentEvalResult(taskId, Arrays.asList(content.getLong("id"))).get(0);
        assertEquals("20", orgResult.getEvalObjType());
        assertEquals("Sales", orgResult.getEvalObjectObjResult().get(0).getOrgName());
        assertEquals(0, new BigDecimal("75").compareTo(orgResult.getEvalObjectObjResult().get(0).getGroups().get(0)
                .getIndicatorScores().get(0).getIndicatorScore()));
    }
}
