/*
 * Runs TrackDomainServiceImpl against the test store. Each test clears the store, builds tasks
 * with EvalTaskTestData, calls service methods and reads the tracking rows back per task.
 * createTrackEvalObj (or adjustTrackEvalObj) has to create the object and evaluator tracking rows
 * before progress, result, completion or query calls are checked. Sub-task answers are saved
 * through answer() before updateTrackProgress or the result calculations run. The helpers compare
 * fields in their string form, so ids are matched as text, and decimals are compared with
 * compareTo, so scale does not matter.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import static kd.hrmp.bes.business.domain.evalsubtask.EvalTaskTestData.EMP1;
import static kd.hrmp.bes.business.domain.evalsubtask.EvalTaskTestData.EMP2;
import static kd.hrmp.bes.business.domain.evalsubtask.EvalTaskTestData.EMP3;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.common.enums.ProcessModeEnum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TrackDomainServiceImplTest {
    /**
     * Entities of the tracking rows for evaluated persons, real-name evaluators and anonymous
     * evaluators.
     */
    private static final String PER = "bes_trackevalobjper";
    private static final String REAL = "bes_trackevaluatorreal";
    private static final String ANON = "bes_trackevaluatoranon";

    private final TrackDomainServiceImpl service = new TrackDomainServiceImpl();

    @BeforeEach
    void setUp() {
        // Each test starts from an empty store, so service calls that are not filtered by task see
        // only this test's data.
        HRBaseServiceHelper.clearAll();
    }

    /**
     * Collects values into a set, so duplicates collapse; three rows with evalstatus "C" give
     * {"C"}.
     */
    private static Set<Object> values(List<DynamicObject> rows, String field) {
        return rows.stream().map(row -> row.getString(field)).collect(Collectors.toSet());
    }

    /**
     * Compares getString against String.valueOf, so a long id such as 1001 matches the text
     * "1001". It returns null when no row matches.
     */
    private static DynamicObject rowOf(List<DynamicObject> rows, String field, Object value) {
        return rows.stream().filter(row -> row.getString(field).equals(String.valueOf(value))).findFirst().orElse(null);
    }

    /**
     * compareTo ignores scale, so "86" matches 86.0. The actual value must be a BigDecimal, or the
     * cast fails.
     */
    private static void assertDecimal(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void trackRowsAreCreatedAdjustedAndDeleted() {
        // A real-name person task without sub-tasks: its tracking rows come from the content
        // alone.
        EvalTaskTestData data = EvalTaskTestData.task(true, "10");
        service.createTrackEvalObj(data.taskList(), EvalTaskTestData.dbData());
        List<DynamicObject> perRows = data.rows(PER);
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(data.objEntryIds.get(0)), String.valueOf(data.objEntryIds.get(1)))),
                values(perRows, "objinfoperentryid"));
        // Three score rows: the two scored indicators plus the total-score indicator.
        assertEquals(3, perRows.get(0).getDynamicObjectCollection("scoreentry").size());
        assertEquals(data.groupId, perRows.get(0).getDynamicObjectCollection("groupscoreentry").get(0).getLong("groupentryid"));
        List<DynamicObject> realRows = data.rows(REAL);
        // Three evaluator rows: EMP1, EMP2 and the outsider.
        assertEquals(3, realRows.size());
        DynamicObject emp1Row = rowOf(realRows, "evalinternalper", EMP1);
        // The number joins the task number and the content code, "T01" and "C01". Name and user
        // come from dbData: "Emp 1001" and 1001 + 5000 = 6001.
        assertEquals("T01_C01", emp1Row.getString("number"));
        assertEquals("Emp 1001", emp1Row.getString("evaloroutname"));
        assertEquals(6001L, emp1Row.getLong("user"));
        assertEquals("Out One", rowOf(realRows, "evaluatorsource", "2").getString("evaloroutname"));

        // EMP2 leaves, EMP3 joins, the outsider's phone changes and person 2 is removed
        data.setEvaluators(EMP1, EMP3);
        data.content.getDynamicObjectCollection("realoutsidersubentry").get(0).set("evalorouttel", "13911111111");
        data.content.getDynamicObjectCollection("objinfopersubentry").remove(1);
        data.save();
        // After adjusting, the internal evaluators are EMP1 and EMP3, and the outsider's row has
        // an empty internal person. EMP1 keeps the same row id, so its row is updated in place
        // rather than rebuilt.
        service.adjustTrackEvalObj(data.taskList(), EvalTaskTestData.dbData());
        realRows = data.rows(REAL);
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(EMP1), String.valueOf(EMP3), "")), values(realRows, "evalinternalper"));
        assertEquals(emp1Row.getLong("id"), rowOf(realRows, "evalinternalper", EMP1).getLong("id"));
        assertEquals("13911111111", rowOf(realRows, "evaluatorsource", "2").getString("evalorouttel"));
        // Removing person 2 from the content deletes its tracking row, leaving only person 1.
        assertEquals(Collections.singleton(String.valueOf(data.objEntryIds.get(0))), values(data.rows(PER), "objinfoperentryid"));

        EvalTaskTestData org = EvalTaskTestData.task(true, "20");
        service.createTrackEvalObj(org.taskList(), EvalTaskTestData.dbData());
        assertEquals(new HashSet<>(Arrays.asList("Org 1", "Org 2")), values(org.rows("bes_trackevalobjorg"), "orgname"));

        EvalTaskTestData anon = EvalTaskTestData.task(false, "10");
        service.createTrackEvalObj(anon.taskList(), EvalTaskTestData.dbData());
        assertEquals(new HashSet<>(Arrays.asList("001", "002", "003")), values(anon.rows(ANON), "evaluatornumber"));
        // Keys "1", "2" and "4" come out as "001", "002" and "004". "003", which is absent from
        // the map, is gone afterwards.
        Map<String, AnonEntryRow> adjustRows = new LinkedHashMap<>();
        for (String number : new String[]{"1", "2", "4"}) {
            AnonEntryRow row = new AnonEntryRow();
            row.setEvaluatorNumber(number);
            adjustRows.put(number, row);
        }
        service.adjustTrackObjAnon(anon.taskList().get(0), adjustRows);
        assertEquals(new HashSet<>(Arrays.asList("001", "002", "004")), values(anon.rows(ANON), "evaluatornumber"));

        // Deleting works only on data's task, so the anonymous task's three rows survive.
        service.deleteTrackEvalObj(data.taskList());
        assertTrue(data.rows(PER).isEmpty());
        assertTrue(data.rows(REAL).isEmpty());
        assertEquals(3, anon.rows(ANON).size());
    }

    @Test
    void adjustingAContentWithoutStoredEvaluatorRowsAddsThem() {
        EvalTaskTestData data = EvalTaskTestData.task(true, "10");
        // No createTrackEvalObj has run here, yet adjusting still creates all three evaluator
        // rows.
        service.adjustTrackEvalObj(data.taskList(), EvalTaskTestData.dbData());
        assertEquals(3, data.rows(REAL).size());

        EvalTaskTestData anon = EvalTaskTestData.task(false, "10");
        AnonEntryRow row = new AnonEntryRow();
        row.setEvaluatorNumber("1");
        // Key "1" becomes "001"; the task's other anonymous numbers do not end up in the store.
        service.adjustTrackObjAnon(anon.taskList().get(0), Collections.singletonMap("1", row));
        assertEquals(Collections.singleton("001"), values(anon.rows(ANON), "evaluatornumber"));
    }

    @Test
    void oneRealAndOneAnonEvaluatorRowAreGeneratedAlone() {
        EvalTaskTestData data = EvalTaskTestData.startedTask(true, "10");
        service.createTrackEvalObj(data.taskList(), EvalTaskTestData.dbData());
        DynamicObject task = data.taskList().get(0);
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").get(0);
        // EMP1 is tracked already
        assertNull(service.generatorRealOneEvaluator(Collections.singletonList(data.subTasks.get(0)), task,
                EvalTaskTestData.dbData(), content));
        // The copy is not saved and its evaluator is switched to EMP3. Name and user (1003 + 5000
        // = 6003) on the returned row come from dbData.
        DynamicObject subTask = data.subTasks.get(0).copy();
        subTask.set("evalinternalper", EvalTaskTestData.employee(EMP3));
        DynamicObject realRow = service.generatorRealOneEvaluator(Collections.singletonList(subTask), task,
                EvalTaskTestData.dbData(), content);
        assertEquals(EMP3, realRow.getLong("evalinternalper"));
        assertEquals("Emp 1003", realRow.getString("evaloroutname"));
        assertEquals(6003L, realRow.getLong("user"));
        // Called with no sub-tasks and the number "009", it still builds a row tied to the
        // content's id.
        DynamicObject anonRow = service.generatorAnonOneEvaluator(Collections.emptyList(), task, "009", content);
        assertEquals("009", anonRow.getString("evaluatornumber"));
        assertEquals(data.content.getLong("id"), anonRow.getLong("taskcontentid"));
        // Both generator calls leave the store with the same three real rows, so the rows they
        // return are not stored by these calls.
        assertEquals(3, data.rows(REAL).size());
    }

    @Test
    void progressCountsAndTrackingQueries() {
        EvalTaskTestData data = EvalTaskTestData.startedTask(true, "10");
        List<DynamicObject> tasks = data.taskList();
        long taskId = data.task.getLong("id");
        long contentId = data.content.getLong("id");
        long p1 = data.objEntryIds.get(0);
        long p2 = data.objEntryIds.get(1);
        service.createTrackEvalObj(tasks, EvalTaskTestData.dbData());
        // Object 0: evaluators 0 and 2 answer with "C", and evaluator 1 ends with "D" and no
        // scores. Object 1 stays untouched in "B".
        data.answer(0, 0, "C", 80, 90);
        data.answer(0, 1, "D");
        data.answer(0, 2, "C", 70, 70);
        service.updateTrackProgress(tasks);

        // p1 counts all three sub-tasks as handled, including the "D" one. p2, with none handled,
        // reads "0/3".
        Map<Long, String> progress = service.queryEvalProgressPer(Arrays.asList(p1, p2));
        assertEquals("3/3", progress.get(p1));
        assertEquals("0/3", progress.get(p2));
        Map<Long, Boolean> notStarted = service.checkEvalProgress(Arrays.asList(p1, p2));
        assertEquals(Boolean.FALSE, notStarted.get(p1));
        assertEquals(Boolean.TRUE, notStarted.get(p2));
        DynamicObject p1Row = rowOf(data.rows(PER), "objinfoperentryid", p1);
        // reviewednum counts the two "C" sub-tasks and waiverevalnum counts the one "D"; the row's
        // evalstatus stays "B".
        assertEquals(2, p1Row.getInt("reviewednum"));
        assertEquals(1, p1Row.getInt("waiverevalnum"));
        assertEquals("B", p1Row.getString("evalstatus"));
        DynamicObject emp2Row = rowOf(data.rows(REAL), "evalinternalper", EMP2);
        // EMP2 has one sub-task per object, so two in total. Only the "D" on object 0 is counted
        // as complete.
        assertEquals(2, emp2Row.getInt("totalevalnum"));
        assertEquals(1, emp2Row.getInt("completeevalnum"));

        // These two counts come out as 2 and 3, matching the number of evaluated objects and of
        // evaluators. After the outsider is removed further down, the second count drops to 2.
        assertEquals(Integer.valueOf(2), service.getEvalEvaluatorNum(Collections.singletonList(taskId)).get(taskId));
        assertEquals(Integer.valueOf(3), service.getEvalEvalObjNum(Collections.singletonList(taskId)).get(taskId));
        // Employees are listed as name(number) and the outsider as name(phone). All three appear
        // because each still has an open sub-task on object 1.
        assertEquals(new HashSet<>(Arrays.asList("Emp 1001(E1001)", "Emp 1002(E1002)", "Out One(13900000000)")),
                new HashSet<>(service.getIncompleteEvaluator(Collections.singletonList(taskId)).get(taskId)));
        // Results are grouped by content id: two object rows and three evaluator rows.
        assertEquals(2, service.getEvalObjPerByEvalTaskId(Collections.singletonList(taskId)).get(contentId).size());
        assertEquals(3, service.getEvaluatorPerByEvalTaskId(Collections.singletonList(taskId)).get(contentId).size());
        assertEquals("3", service.queryPerEvalProgressByEvalContent(taskId, contentId).get(p1).getString("completeevalnum"));
        // The content-to-objects map narrows the result to p2 alone.
        Map<Long, List<DynamicObject>> byTask = service.queryEvalProgressByEvalTask(
                Collections.singletonMap(contentId, Collections.singletonList(p2)), tasks.get(0).getDynamicObjectCollection("contententryentity"), taskId);
        assertEquals(p2, byTask.get(contentId).get(0).getLong("objinfoperentryid"));

        // anonymous evaluators are matched to their sub-tasks by evaluator number
        EvalTaskTestData anon = EvalTaskTestData.startedTask(false, "10");
        long anonTaskId = anon.task.getLong("id");
        service.createTrackEvalObj(anon.taskList(), EvalTaskTestData.dbData());
        // Evaluator 001 answers both objects. 002 waives object 0. 003 does nothing.
        anon.answer(0, 0, "C", 60, 60);
        anon.answer(1, 0, "C", 60, 60);
        anon.answer(0, 1, "D");
        service.updateTrackProgress(anon.taskList());
        // Only 001 and 002, the evaluators with handled sub-tasks, come back here. The content
        // query below returns all three.
        assertEquals(new HashSet<>(Arrays.asList("001", "002")), values(service.queryEvaluatorByEvalTask(anonTaskId), "evaluatornumber"));
        assertEquals(3, service.queryEvaluatorByEvalTaskAndContent(anonTaskId, anon.content.getLong("id")).size());
        List<DynamicObject> first = service.queryEvaluatorByNumber(anonTaskId, Collections.singletonList("001"));
        // 001 has completed both of its sub-tasks, yet its status reads "B".
        assertEquals(2, first.get(0).getInt("completeevalnum"));
        assertEquals("B", first.get(0).getString("evalstatus"));
    }

    @Test
    void organisationProgressByEntryAndByContent() {
        EvalTaskTestData org = EvalTaskTestData.startedTask(true, "20");
        long taskId = org.task.getLong("id");
        long o1 = org.objEntryIds.get(0);
        long o2 = org.objEntryIds.get(1);
        service.createTrackEvalObj(org.taskList(), EvalTaskTestData.dbData());
        // Only evaluator 0 on the first organisation answers, so o1 reads "1/3" and o2 "0/3".
        org.answer(0, 0, "C", 80, 90);
        service.updateTrackProgress(org.taskList());

        Map<Long, String> progress = service.queryEvalProgressOrg(Arrays.asList(o1, o2));
        assertEquals("1/3", progress.get(o1));
        assertEquals("0/3", progress.get(o2));
        // Keyed by organisation entry id; each row carries the organisation name and the content
        // id.
        Map<Long, DynamicObject> byContent = service.queryEvalProgressByEvalContent(taskId);
        assertEquals("Org 1", byContent.get(o1).getString("orgname"));
        assertEquals(org.content.getLong("id"), byContent.get(o2).getLong("taskcontentid"));
        assertEquals(2, service.queryOrgEvalProgressByEvalContent(taskId, org.content.getLong("id")).size());
    }

    @Test
    void resultsCompletionIpAndEndStatus() {
        EvalTaskTestData data = EvalTaskTestData.startedTask(true, "10");
        List<DynamicObject> tasks = data.taskList();
        long taskId = data.task.getLong("id");
        service.createTrackEvalObj(tasks, EvalTaskTestData.dbData());
        data.answer(0, 0, "C", 80, 90);
        data.answer(0, 1, "C", 71, 77);
        service.updateTrackProgress(tasks);
        service.calcEvalObjResult(tasks);

        // person 1 by hand: EMP1 80*0.4 + 90*0.6 = 86, EMP2 71*0.4 + 77*0.6 = 74.6; the outsider has
        // not answered but his sub-task counts: (86 + 74.6) / 3 = 53.533.. rounded up to 53.6
        DynamicObject p1Row = rowOf(data.rows(PER), "objinfoperentryid", data.objEntryIds.get(0));
        assertDecimal("53.6", p1Row.get("totalscore"));
        DynamicObject ind1Row = rowOf(p1Row.getDynamicObjectCollection("scoreentry"), "scoreevalindientryid", data.ind1);
        // This is (80 + 71) / 3 = 50.33.., rounded up to 50.4. The outsider's empty sub-task
        // counts, and the indicator weight is not applied. Max and min cover only the answered
        // scores.
        assertDecimal("50.4", ind1Row.get("weightedavgscore"));
        assertDecimal("80", ind1Row.get("maxval"));
        assertDecimal("71", ind1Row.get("minval"));
        DynamicObject totalRow = rowOf(p1Row.getDynamicObjectCollection("scoreentry"), "scoreevalindientryid", data.totalInd);
        assertDecimal("86", totalRow.get("maxval"));
        assertDecimal("74.6", totalRow.get("minval"));
        // With a single group, the group score equals the total, 53.6.
        assertDecimal("53.6", service.queryGroupScore(p1Row.getLong("id"), "10").get(0).get("groupscore"));
        // Person 2 has no answers, so its total score stays null.
        assertNull(rowOf(data.rows(PER), "objinfoperentryid", data.objEntryIds.get(1)).get("totalscore"));

        service.calcEvaluatorResult(tasks);
        DynamicObject emp1Row = rowOf(data.rows(REAL), "evalinternalper", EMP1);
        // EMP1's total is (86 + 0) / 2 = 43 over its two sub-tasks, the unanswered one on person 2
        // counting as zero. For ind1 this gives (80 + 0) / 2 = 40.
        assertDecimal("43", emp1Row.get("totalscore"));
        assertDecimal("40", rowOf(emp1Row.getDynamicObjectCollection("scoreentry"), "scoreevalindientryid", data.ind1).get("weightedavgscore"));
        assertDecimal("43", service.queryGroupScoreEvaluator(emp1Row.getLong("id"), "1").get(0).get("groupscore"));

        // waiver mode keeps every evaluator; other modes remove those who never answered
        service.completeEvalSubTask(Collections.singletonMap(Boolean.TRUE, tasks));
        assertEquals(Integer.valueOf(3), service.getEvalEvalObjNum(Collections.singletonList(taskId)).get(taskId));
        // The tasks are grouped by whether their process mode is the waiver code. After the second
        // call, the outsider, who answered nothing, is marked removed and the count falls from 3
        // to 2.
        Map<Boolean, List<DynamicObject>> byMode = tasks.stream()
                .collect(Collectors.groupingBy(t -> ProcessModeEnum.WAIVER.getCode().equals(t.getString("processmode"))));
        service.completeEvalSubTask(byMode);
        assertTrue(rowOf(data.rows(REAL), "evaluatorsource", "2").getBoolean("removemark"));
        assertEquals(Integer.valueOf(2), service.getEvalEvalObjNum(Collections.singletonList(taskId)).get(taskId));

        EvalTaskTestData anon = EvalTaskTestData.startedTask(false, "10");
        service.createTrackEvalObj(anon.taskList(), EvalTaskTestData.dbData());
        RequestContext.get().setLoginIP("127.0.0.1");
        RequestContext.get().setClient("mobile");
        service.updateIPInfoByEvalSubTask(anon.subTasks.get(1));
        RequestContext.get().setLoginIP("127.0.0.2");
        service.updateIPInfoByEvalSubTask(anon.subTasks.get(1));
        DynamicObject anonRow = rowOf(anon.rows(ANON), "evaluatornumber", "002");
        assertEquals("127.0.0.1", anonRow.getString("clientip"));
        assertEquals("mobile", anonRow.getString("clientname"));

        // Ending data's task sets its person and real rows to "C"; rows of the anonymous task keep
        // "A".
        service.updateTaskEndStatus(taskId);
        assertEquals(Collections.singleton("C"), values(data.rows(PER), "evalstatus"));
        assertEquals(Collections.singleton("C"), values(data.rows(REAL), "evalstatus"));
        assertEquals(Collections.singleton("A"), values(anon.rows(ANON), "evalstatus"));
    }

    @Test
    void anonymousMainBodyAveragesEachIndicatorOverItsEvaluators() {
        EvalTaskTestData anon = EvalTaskTestData.startedTask(false, "10");
        // Changing evalmainbody to "10" and saving is what this test varies against the other
        // anonymous cases.
        anon.content.set("evalmainbody", "10");
        anon.save();
        service.createTrackEvalObj(anon.taskList(), EvalTaskTestData.dbData());
        for (int evaluator = 0; evaluator < 3; evaluator++) {
            // The body name is set in memory only; answer() then stores each sub-task along with
            // it.
            anon.subTasks.get(evaluator).set("evalbodynameanon", "Peers");
        }
        // the third evaluator's sub-task has no row for the first indicator
        anon.subTasks.get(2).getDynamicObjectCollection("entryentity").remove(0);
        anon.answer(0, 0, "C", 80, 90);
        anon.answer(0, 1, "C", 60, 70);
        // Status "B" with no scores also stores sub-task 2, which now holds only its
        // second-indicator row.
        anon.answer(0, 2, "B");
        service.calcEvalObjResult(anon.taskList());
        // the second indicator averages over its own three evaluators: (90 + 70) / 3 = 53.33.. rounded up
        DynamicObject p1Row = rowOf(anon.rows(PER), "objinfoperentryid", anon.objEntryIds.get(0));
        assertDecimal("53.4", rowOf(p1Row.getDynamicObjectCollection("scoreentry"), "scoreevalindientryid", anon.ind2).get("weightedavgscore"));
    }

    @Test
    void taskWithoutSubTasksKeepsEmptyProgressAndResults() {
        // No startUp call is made, so the task has tracking rows but no sub-tasks.
        EvalTaskTestData data = EvalTaskTestData.task(true, "10");
        List<DynamicObject> tasks = data.taskList();
        service.createTrackEvalObj(tasks, EvalTaskTestData.dbData());
        service.updateTrackProgress(tasks);
        service.calcEvalObjResult(tasks);
        service.calcEvaluatorResult(tasks);
        long p1 = data.objEntryIds.get(0);
        // With no sub-tasks, progress reads "0" rather than a fraction.
        assertEquals("0", service.queryEvalProgressPer(Collections.singletonList(p1)).get(p1));
        assertNull(rowOf(data.rows(PER), "objinfoperentryid", p1).get("totalscore"));
        long taskId = data.task.getLong("id");
        // All three evaluators count as incomplete even though none has a sub-task.
        assertEquals(3, service.getIncompleteEvaluator(Collections.singletonList(taskId)).get(taskId).size());
        // An empty sub-task list ends in IndexOutOfBoundsException instead of a null result.
        assertThrows(IndexOutOfBoundsException.class, () -> service.generatorRealOneEvaluator(Collections.emptyList(),
                tasks.get(0), EvalTaskTestData.dbData(), data.content));
    }
}
