/*
 * Issue 9 (jobs G1-G3): creating, running and reading evaluation tasks through the task service
 * on records saved into the store.
 */
package kd.hrmp.bes.business.domain.evaltask;

import static kd.hrmp.bes.business.domain.evaltask.EvalTaskFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

/**
 * Each test starts from reset and ends by waiting for the work that started tasks queue, so that
 * work finishes before the next reset clears the store.
 */
class EvalTaskLifecycleTest {
    private final IEvalTaskDomainService service = service();

    @BeforeEach
    void setUp() {
        reset();
    }

    @AfterEach
    void tearDown() throws Exception {
        awaitBackgroundWork();
    }

    // ---- G1 ----

    @Test
    void createsRealNameAndAnonymousTasksFromParameterMaps() {
        long tplId = template();
        // The task is reloaded by id, so the asserts read what was saved. A new real-name task is
        // "1" and in status "A".
        DynamicObject real = task(created(service.createEvalTaskPerRealName(realParams(tplId))).getLong("id"));
        assertEquals("1", real.getString("realorcryptonym"));
        assertEquals("A", real.getString("evaltaskstatus"));
        DynamicObject content = content(real);
        assertEquals("1,2", content.getString("sendchannel"));
        // The content holds three discontent rows, one per name saved by reset. It has three
        // indicators (two scored plus the total) and two objects, one per employment record in the
        // map.
        assertEquals(3, content.getDynamicObjectCollection("discontent").size());
        assertEquals(3, content.getDynamicObjectCollection("indicatorsubentry").size());
        assertEquals(2, content.getDynamicObjectCollection("objinfopersubentry").size());
        assertEquals("Emp101", content.getDynamicObjectCollection("objinfopersubentry").get(0).getString("pername"));
        DynamicObject relation = content.getDynamicObjectCollection("evaluatorrealsubentry").get(0);
        // The first relation belongs to EMP1's record. EMP2 sits in a multi-value field, while the
        // outsider's id is kept in a tag string wrapped in commas, ",555,".
        assertEquals(EMP2, relation.getDynamicObjectCollection("inevaluator").get(0).getLong("fbasedataid_id"));
        assertEquals("," + OUTSIDER + ",", relation.getString("outevaluator_tag"));
        // The content keeps specificevaluator "10". needEvalBody false gives "20" for
        // evalmainbody, against "10" when a body is given.
        assertEquals("10", content.getString("setouterevaluator"));
        assertEquals("20", content.getString("evalmainbody"));

        DynamicObject anon = task(created(service.createEvalTaskPerAnonymous(anonParams(tplId, "10"))).getLong("id"));
        assertEquals("2", anon.getString("realorcryptonym"));
        DynamicObject anonContent = content(anon);
        // There is one scope row per employee in evaluatorscope. Anonymous content gets "20" for
        // setouterevaluator although "10" was passed.
        assertEquals(2, anonContent.getDynamicObjectCollection("evaluatorscope").size());
        assertEquals("20", anonContent.getString("setouterevaluator"));
        assertEquals("20", anonContent.getString("anonmode"));
    }

    @Test
    void refusesAParameterMapMissingRequiredValues() {
        Map<String, Object> param = realParams(template());
        // Two required keys are removed at once, so both must be reported.
        param.remove("name");
        param.remove("evalnoticemsg");
        Map<String, Object> result = service.createEvalTaskPerRealName(param);
        assertEquals(Boolean.FALSE, result.get("success"));
        // The message joins "<key>is null;" per missing key with no space, and no task is stored.
        assertEquals("nameis null;evalnoticemsgis null;", result.get("message"));
        assertTrue(HRBaseServiceHelper.all("bes_evaltask").isEmpty());

        Map<String, Object> anonParam = anonParams(template(), "10");
        // Anonymous mode "10" makes evalaccountanon required, and the map lacks it.
        anonParam.put("anonmode", "10");
        assertEquals("evalaccountanonis null;", service.createEvalTaskPerAnonymous(anonParam).get("message"));
    }

    @Test
    void createsOneStagingTaskPerTemplateAndDeletesIt() {
        long tplId = template();
        DynamicObject first = service.createEvalTaskByTpl(tplId);
        // A second call for the same template replaces the first, so only the second staging task,
        // in status "S", remains.
        DynamicObject second = service.createEvalTaskByTpl(tplId);
        List<DynamicObject> stored = HRBaseServiceHelper.all("bes_evaltask");
        assertEquals(1, stored.size());
        assertEquals(second.getLong("id"), stored.get(0).getLong("id"));
        assertEquals("S", stored.get(0).getString("evaltaskstatus"));
        DynamicObject content = content(stored.get(0));
        DynamicObject indicator = content.getDynamicObjectCollection("indicatorsubentry").get(0);
        DynamicObject group = content.getDynamicObjectCollection("groupsubentry").get(0);
        DynamicObject tplIndicator = new HRBaseServiceHelper("bes_evaltpl").loadSingle(tplId)
                .getDynamicObjectCollection("indicatorentryentity").get(0);
        // The content copies the template's indicators under new ids, and its group and option
        // references point at the copies.
        assertNotEquals(tplIndicator.getLong("id"), indicator.getLong("id"));
        assertEquals(group.getLong("id"), indicator.getLong("group"));
        assertEquals(indicator.getLong("id"), content.getDynamicObjectCollection("optsubentry").get(0).getLong("indicator"));
        assertNotEquals(first.getLong("id"), second.getLong("id"));

        // Deleting by template id removes the staging task.
        service.deleteTplEvalTaskByTplId(tplId);
        assertTrue(HRBaseServiceHelper.all("bes_evaltask").isEmpty());
    }

    @Test
    void queriesAndSavesTasks() {
        long taskId = created(service.createEvalTaskPerRealName(realParams(template()))).getLong("id");
        // Only existing ids map to their status; the unknown id 1 is left out.
        assertEquals(Collections.singletonMap(taskId, "A"), service.queryByIds(Arrays.asList(taskId, 1L)));
        DynamicObject task = service.queryById(taskId);
        // Employee objects ("1" in the map) give content object type "10".
        assertEquals("10", content(task).getString("evaledobjtype"));
        // A change on the queried object reaches the store through save.
        task.set("name", "Renamed");
        service.save(task);
        assertEquals("Renamed", task(taskId).getString("name"));
    }

    // ---- G2 ----

    @Test
    void startSavesStatusAndGeneratesSubTasksTrackingRowsAndCounters() {
        // Start writes status "C" and a start date. It creates three open ("B") sub-tasks, one per
        // pair, plus tracking rows per object (2) and per evaluator (3). Counters start at 3 total
        // and 0 completed.
        DynamicObject task = startedRealTask();
        long taskId = task.getLong("id");
        assertEquals("C", task.getString("evaltaskstatus"));
        assertEquals("C", task.getString("status"));
        assertNotNull(task.getDate("startdate"));
        List<DynamicObject> subTasks = rows("bes_evalsubtask", taskId);
        assertEquals(3, subTasks.size());
        assertTrue(subTasks.stream().allMatch(sub -> "B".equals(sub.getString("taskstatus"))));
        assertEquals(2, rows("bes_trackevalobjper", taskId).size());
        assertEquals(3, rows("bes_trackevaluatorreal", taskId).size());
        assertEquals(3, task.getInt("totalsubtask"));
        assertEquals(0, task.getInt("completedsubtask"));
        assertEquals(2, task.getInt("evalobjnum"));
        assertEquals(3, task.getInt("evalnum"));
    }

    @Test
    void aFailingStartIsReportedAsABusinessError() {
        long taskId = created(service.createEvalTaskPerRealName(realParams(template()))).getLong("id");
        // Deleting EMP3's employment record (203) before start makes start fail. The failure
        // reaches the caller as KDBizException.
        new HRBaseServiceHelper("hrpi_empposorgrel").deleteOne(EMP3 + 100);
        assertThrows(KDBizException.class, () -> service.startUpEvalTask(Arrays.asList(taskId)));
    }

    @Test
    void suspendsAndCompletesATask() {
        long taskId = startedRealTask().getLong("id");
        service.suspendEvalTask(Arrays.asList(taskId));
        // Suspension sets "D", and the completion below starts from this paused state.
        assertEquals("D", task(taskId).getString("evaltaskstatus"));

        // Only the first sub-task is answered, with 80 and 90.
        answer(rows("bes_evalsubtask", taskId).get(0), 80, 90);
        service.completedEvalTask(Arrays.asList(taskId));
        DynamicObject task = task(taskId);
        assertEquals("E", task.getString("evaltaskstatus"));
        assertNotNull(task.getDate("enddate"));
        // Completing by call sets autoend "0"; scheduled completion sets "1".
        assertEquals("0", task.getString("autoend"));
        // After completion the counters cover only the answered sub-task, 1 of 1, and one report
        // row names the task.
        assertEquals(1, task.getInt("totalsubtask"));
        assertEquals(1, task.getInt("completedsubtask"));
        List<DynamicObject> reports = HRBaseServiceHelper.all("soeem_evalreport");
        assertEquals(1, reports.size());
        assertEquals(taskId, reports.get(0).getLong("evaltask"));
    }

    @Test
    void completeOperationCompletesTheTask() {
        long taskId = startedRealTask().getLong("id");
        List<DynamicObject> subTasks = rows("bes_evalsubtask", taskId);
        answer(subTasks.get(0), 80, 90);
        assertTrue(service.completedEvalTaskByOp(Arrays.asList(taskId)).isSuccess());
        DynamicObject task = task(taskId);
        assertEquals("E", task.getString("evaltaskstatus"));
        assertNotNull(task.getDate("enddate"));
        assertEquals("0", task.getString("autoend"));
        // process mode "2": the unanswered sub-tasks are marked removed
        assertEquals(Arrays.asList(false, true, true), rows("bes_evalsubtask", taskId).stream()
                .map(sub -> sub.getBoolean("removemark")).collect(java.util.stream.Collectors.toList()));
        // The answered object's total is 86: 80 × 40% + 90 × 60% = 32 + 54.
        assertEquals(1, task.getInt("completedsubtask"));
        assertEquals(0, rows("bes_trackevalobjper", taskId).stream().filter(row -> row.getLong("objinfoperentryid") == subTasks.get(0).getLong("objinfoperentryid"))
                .findFirst().get().getBigDecimal("totalscore").compareTo(new java.math.BigDecimal("86")));
        assertEquals(taskId, HRBaseServiceHelper.all("soeem_evalreport").get(0).getLong("evaltask"));
    }

    @Test
    void terminatesTasksAndMovesTheirEndDates() {
        long running = startedRealTask().getLong("id");
        // One task is paused, so termination is tried from both the running and the paused state.
        long paused = startedRealTask().getLong("id");
        service.suspendEvalTask(Arrays.asList(paused));
        Map<Long, Object> reasons = new HashMap<>();
        reasons.put(running, "Reorganised");
        reasons.put(paused, "Cancelled");
        // An id with no task: termination still succeeds, and loading that id still finds nothing.
        reasons.put(-1L, "No such task");
        assertTrue(service.terminateEvalTask(reasons).isSuccess());
        // Each task ends in "F" with its own reason in terminatersn and an end date set.
        for (long taskId : new long[]{running, paused}) {
            DynamicObject task = task(taskId);
            assertEquals("F", task.getString("evaltaskstatus"));
            assertEquals(reasons.get(taskId), task.getString("terminatersn"));
            assertNotNull(task.getDate("enddate"));
        }
        assertNull(task(-1L));

        Map<Long, Date> dates = new HashMap<>();
        dates.put(running, new Date(1_700_000_000_000L));
        dates.put(paused, new Date(1_800_000_000_000L));
        // Plan end dates are set per id and read back unchanged.
        assertTrue(service.adjustTaskEndDate(dates).isSuccess());
        assertEquals(dates.get(running), task(running).getDate("planenddate"));
        assertEquals(dates.get(paused), task(paused).getDate("planenddate"));

        // Deletion by id removes the task record.
        service.deleteEvalTaskById(Arrays.asList(running));
        assertNull(task(running));
    }

    @Test
    void schedulesStartAndCompletionByTheirDates() {
        long tplId = template();
        Map<String, Object> due = realParams(tplId);
        due.put("autostart", Boolean.TRUE);
        // The due task's start was a minute ago; the later one starts a day ahead.
        due.put("startdate", new Date(System.currentTimeMillis() - 60_000L));
        Map<String, Object> later = realParams(tplId);
        later.put("autostart", Boolean.TRUE);
        later.put("startdate", new Date(System.currentTimeMillis() + 86_400_000L));
        long dueId = created(service.createEvalTaskPerRealName(due)).getLong("id");
        long laterId = created(service.createEvalTaskPerRealName(later)).getLong("id");

        // Only the due task is started and returned, and the later one stays in "A".
        assertEquals(Arrays.asList(dueId), service.scheduleStartUp());
        assertEquals("C", task(dueId).getString("evaltaskstatus"));
        assertEquals("A", task(laterId).getString("evaltaskstatus"));

        DynamicObject ended = task(dueId);
        // The due task's plan end moves one second into the past, while the later task is started
        // by hand with its plan end still a day ahead.
        ended.set("planenddate", new Date(System.currentTimeMillis() - 1000L));
        service.save(ended);
        service.startUpEvalTask(Arrays.asList(laterId));
        // Only the overdue task is completed, with autoend "1"; the other stays running in "C".
        service.scheduleComplete();
        assertEquals("E", task(dueId).getString("evaltaskstatus"));
        assertEquals("1", task(dueId).getString("autoend"));
        assertEquals("C", task(laterId).getString("evaltaskstatus"));
    }

    @Test
    void refreshCountsAnsweredSubTasksAndScoresTheEvaluatedObjects() {
        long taskId = startedRealTask().getLong("id");
        // The first object row is EMP1's, which has two evaluators, EMP2 and the outsider.
        long firstObj = content(task(taskId)).getDynamicObjectCollection("objinfopersubentry").get(0).getLong("id");
        for (DynamicObject subTask : rows("bes_evalsubtask", taskId)) {
            if (subTask.getLong("objinfoperentryid") == firstObj) {
                answer(subTask, 80, 90);
            }
        }
        // The refresh counts 2 completed sub-tasks. The object's total is 86, since each answer
        // gives 0.4 × 80 + 0.6 × 90, and completeevalnum counts both evaluators.
        service.refreshEvalResult(Arrays.asList(taskId));
        assertEquals(2, task(taskId).getInt("completedsubtask"));
        DynamicObject tracked = rows("bes_trackevalobjper", taskId).stream()
                .filter(row -> row.getLong("objinfoperentryid") == firstObj).findFirst().get();
        assertEquals(0, tracked.getBigDecimal("totalscore").compareTo(new java.math.BigDecimal("86")));
        assertEquals(2, tracked.getInt("completeevalnum"));
    }

    // ---- G3 ----

    @Test
    void looksUpTaskContentTypeAndNoLoginSetting() {
        long tplId = template();
        DynamicObject real = startedRealTask();
        long contentId = content(real).getLong("id");
        // A started real-name task with no evaluation body gives REAL_USER_NO_MAIN_BODY. The
        // two-id lookup returns the task itself, and its no-login setting is empty.
        assertEquals(EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY, service.getEvaluatorTypeEnumByTask(contentId));
        assertEquals(real.getLong("id"), service.getEvalTaskOriginByContentId(real.getLong("id"), contentId).getLong("id"));
        assertEquals("", service.getNoLoginSettingParam(real.getLong("id"), contentId));

        DynamicObject anon = created(service.createEvalTaskPerAnonymous(anonParams(tplId, "10")));
        long anonContentId = content(anon).getLong("id");
        // The anonymous task is not started; its content is found by content id alone.
        DynamicObject origin = service.getEvalTaskOriginByContentId(anonContentId);
        assertEquals(EvaluatorTypeEnum.ANON_NO_MAIN_BODY, service.getEvaluatorTypeEnumByContentObj(origin));
        // "2" is the nologinsetting from anonParams.
        assertEquals("2", service.getNoLoginSettingParam(origin));
        DynamicObject noEvaluator = created(service.createEvalTaskPerAnonymous(anonParams(tplId, "20")));
        // specificevaluator "20" gives ANON_NO_EVALUATOR and an empty no-login setting, though the
        // map still holds "2".
        assertEquals(EvaluatorTypeEnum.ANON_NO_EVALUATOR,
                service.getEvaluatorTypeEnumByTask(noEvaluator.getLong("id"), content(noEvaluator).getLong("id")));
        assertEquals("", service.getNoLoginSettingParam(noEvaluator.getLong("id"), content(noEvaluator).getLong("id")));
    }

    @Test
    void listsIncompleteEvaluatorsAndTheTasksTheUserMaySee() {
        long taskId = startedRealTask().getLong("id");
        // A second task, created but not started and given no permission row.
        long hiddenId = created(service.createEvalTaskPerRealName(realParams(template()))).getLong("id");
        // None of the three sub-tasks is answered, so all three evaluators are listed under the
        // task's id.
        assertEquals(3, service.getIncompleteEvaluator(Arrays.asList(taskId)).get(taskId).size());

        // A data-permission row for the current user (9101) on soeem_evaltask covers the started
        // task only; the permission item is used as given.
        DynamicObject grant = new HRBaseServiceHelper("hrcs_dataperm").generateEmptyDynamicObject();
        grant.set("user", EMP1 + 9000);
        grant.set("entitynumber", "soeem_evaltask");
        grant.set("permitem", "4+QMSV7BUV1=");
        grant.set("dataid", taskId);
        new HRBaseServiceHelper("hrcs_dataperm").saveOne(grant);
        List<DynamicObject> visible = service.queryAuthTaskAndContentInfo();
        // Only the granted task is returned.
        assertEquals(1, visible.size());
        assertEquals(taskId, visible.get(0).getLong("id"));
        assertNotEquals(hiddenId, visible.get(0).getLong("id"));
    }

    @Test
    void findsTasksByEvaluationBodyAndTheBodiesEvaluators() {
        Map<String, Object> param = realParams(template());
        param.put("needEvalBody", Boolean.TRUE);
        // Body 77 with weight 100 is tagged on every relation, so the content's evalmainbody
        // becomes "10".
        param.put("evalBodyInfoList", Arrays.asList(map("evalBodyId", 77L, "weight", 100, "description", "Peers")));
        for (Object relation : (List<?>) param.get("evalRelationList")) {
            ((Map<String, Object>) relation).put("evalBodyId", 77L);
        }
        DynamicObject task = created(service.createEvalTaskPerRealName(param));
        long taskId = task.getLong("id");
        long contentId = content(task).getLong("id");
        assertEquals("10", content(task(taskId)).getString("evalmainbody"));

        // Body 77 finds the task, and a list of 77 with the unknown 78 still finds it first. 78
        // alone finds nothing.
        assertEquals(1, service.queryTaskDynamicObjByBodyId(77L).length);
        assertEquals(taskId, service.queryTaskDynamicObjByBodyIds(Arrays.asList(77L, 78L))[0].getLong("id"));
        assertEquals(0, service.queryTaskDynamicObjByBodyId(78L).length);

        Map<String, Object> bodies = service.getEvalBodys(taskId);
        // The success flag is the string "true", and resultInfo is JSON text checked by substring.
        assertEquals("true", bodies.get("success"));
        String bodyJson = (String) bodies.get("resultInfo");
        assertTrue(bodyJson.contains("\"evalbodyid\":77") && bodyJson.contains("\"evalbodydesreal\":\"Peers\""), bodyJson);

        // Maps the content id to the set of body ids whose evaluators are wanted.
        Map<Long, java.util.Set<Long>> cont2bodys = Collections.singletonMap(contentId, new HashSet<>(Arrays.asList(77L)));
        String evaluators = (String) service.getEvaluatorsByEvalBodys(taskId, cont2bodys).get("resultInfo");
        // The JSON lists both inner evaluators by employee id, with EMP3's person number P103 and
        // name Emp103, and the outsider by name.
        assertTrue(evaluators.contains("\"inneremployeeid\":" + EMP2), evaluators);
        assertTrue(evaluators.contains("\"inneremployeeid\":" + EMP3), evaluators);
        assertTrue(evaluators.contains("\"innernumber\":\"P" + EMP3 + "\"") && evaluators.contains("\"innername\":\"Emp" + EMP3 + "\""), evaluators);
        assertTrue(evaluators.contains("\"outerevaloroutname\":\"Olga\""), evaluators);
    }
}
