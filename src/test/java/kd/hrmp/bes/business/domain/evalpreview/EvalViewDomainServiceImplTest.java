/*
 * Covers EvalViewDomainServiceImpl, which reads evaluation tasks, contents, indicators and
 * sub-task results, and which builds or rewrites sub-tasks on save and submit. Each test seeds
 * fresh data, loads the task with getEvalTaskWithAllContent, and picks the content with
 * getContentByTask. This is needed because mulUpdateSubTaskResultEntry and getEvalObjByEntryId
 * take those loaded rows rather than ids. Answers reach mulUpdateSubTaskResultEntry as maps keyed
 * by content id and then object id, alongside a status map of the same shape. The no-login tests
 * reseed with seed(true) and set the request IP themselves.
 */
package kd.hrmp.bes.business.domain.evalpreview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalsubtask.EvalSubTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

class EvalViewDomainServiceImplTest {
    private final EvalViewDomainServiceImpl service = new EvalViewDomainServiceImpl();
    /**
     * The data is reseeded before each test. Tests that need no-login data clear it again and
     * replace it.
     */
    private EvalViewTestData d;

    @BeforeEach
    void seed() {
        HRBaseServiceHelper.clearAll();
        d = EvalViewTestData.seed(false);
    }

    @Test
    void h1TaskContentsIndicatorsAndFields() {
        DynamicObject row = service.getEvalTaskById(d.taskId, d.contentId);
        assertEquals("Peers", row.getString("contentname"));
        assertEquals("10", row.getString("evaledobjtype"));
        // Passing obj1 where a content id is expected returns null, so a row is found only for a
        // content of that task.
        assertNull(service.getEvalTaskById(d.taskId, d.obj1));
        assertEquals(d.contentId, service.getEvalContentById(d.taskId, d.contentId).getLong("id"));
        assertEquals(EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY, service.getEvaluatorTypeEnumByTask(d.taskId));

        DynamicObject task = service.getEvalTaskWithAllContent(d.taskId);
        List<DynamicObject> contents = service.getContentByTask(task, null);
        assertEquals(1, contents.size());
        assertEquals(1, service.getContentByTask(task, Collections.singletonList(d.contentId)).size());
        // An explicit id list filters the contents, and an id matching none of them gives an empty
        // list; null returns all of them.
        assertTrue(service.getContentByTask(task, Collections.singletonList(d.obj1)).isEmpty());
        // getContentById does not reject a non-matching id here: asking with obj1 still yields the
        // list's only content.
        DynamicObject content = service.getContentById(contents, d.obj1);
        assertEquals(d.contentId, content.getLong("id"));

        Map<Boolean, List<String>> disc = service.getEvalDiscByContent(content);
        // The true list holds the same fields as the "pername,age" string the online helper
        // reports as discontents. The false list holds the other eight person fields.
        assertEquals(Arrays.asList("pername", "age"), disc.get(true));
        assertEquals(Arrays.asList("pernumber", "gender", "birthday", "percompany", "peradminorg", "perposition", "perjob",
                "cadrecategory"), disc.get(false));

        List<Pair<String, List<DynamicObject>>> groups = service.getEvalIndGroupByContent(content);
        // Groups come back with the total-evaluation group last, and that group holds indTotal.
        assertEquals(Arrays.asList("Attitude", "Skills", "总体评价"), groups.stream().map(Pair::getKey).collect(Collectors.toList()));
        assertEquals(d.indTotal, groups.get(2).getValue().get(0).getLong("id"));
        // Options are keyed by indicator id and keep the order Good, Fair.
        List<DynamicObject> options = service.getEvalIndOptionByContent(content).get(d.ind1);
        assertEquals(Arrays.asList("Good", "Fair"), options.stream().map(o -> o.getString("optname")).collect(Collectors.toList()));

        // The field name depends on the enum and the second argument, and the four-argument form
        // also takes a boolean. ANON_NO_MAIN_BODY with "0" maps to an empty name.
        assertEquals("evalinternalper", service.getEvalSubTaskFieldByEnum(EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY, "0", false));
        assertEquals("evaloutsiderentryid", service.getEvalSubTaskFieldByEnum(EvaluatorTypeEnum.REAL_USER_MAIN_BODY, "0", true));
        assertEquals("evalinternalper", service.getEvalSubTaskFieldByEnum(EvaluatorTypeEnum.REAL_NO_EVALUATOR, "0"));
        assertEquals("evalbodynameanon", service.getEvalSubTaskFieldByEnum(EvaluatorTypeEnum.ANON_MAIN_BODY, "0"));
        assertEquals("evaluatoranonentryid", service.getEvalSubTaskFieldByEnum(EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY, "0"));
        assertEquals("", service.getEvalSubTaskFieldByEnum(EvaluatorTypeEnum.ANON_NO_MAIN_BODY, "0"));
        // ANON_MAIN_BODY maps to evalbodynameanon with "0" but to evalorouttel with "1".
        // REAL_NO_EVALUATOR gives accountanon with "2".
        assertEquals("evalorouttel", service.getEvalSubTaskFieldByEnum(EvaluatorTypeEnum.ANON_MAIN_BODY, "1"));
        assertEquals("accountanon", service.getEvalSubTaskFieldByEnum(EvaluatorTypeEnum.REAL_NO_EVALUATOR, "2"));
    }

    @Test
    void h2StatusResultsTotalsAndUpdates() {
        // Statuses are keyed by object entry id: C for obj1 and B for obj2 under type "10".
        Map<Long, String> status = service.getEvalSubStatusWithObjEntry(d.taskId, d.contentId, "10", "evalinternalper", d.e1);
        assertEquals(map(d.obj1, "C", d.obj2, "B"), status);
        // At content level, the status for the same login reads A.
        assertEquals(Collections.singletonMap(d.contentId, "A"), service.getEvalStatusWithContent(d.taskId,
                Collections.singletonList(d.contentId), "1", d.login(d.e1), "evalinternalper", d.e1));
        assertEquals(Collections.singletonList(d.contentId), service.getAllEvalContByEvaluator(d.taskId, "evalinternalper", d.e1));

        // Mode "1" returns results for one object keyed by indicator id. Mode "2" returns results
        // for one indicator keyed by object id, and an object with no answer still gets an entry
        // with an empty choice.
        Map<Long, ResultObjectDTO> perIndicator = service.getEvalSubResultEntry(d.taskId, d.contentId, "10", "1", d.obj1, "evalinternalper", d.e1);
        assertEquals("1", perIndicator.get(d.ind1).getSingleChoice());
        Map<Long, ResultObjectDTO> perObject = service.getEvalSubResultEntry(d.taskId, d.contentId, "10", "2", d.ind1, "evalinternalper", d.e1);
        assertEquals("1", perObject.get(d.obj1).getSingleChoice());
        assertEquals("", perObject.get(d.obj2).getSingleChoice());

        DynamicObject task = service.getEvalTaskWithAllContent(d.taskId);
        List<DynamicObject> contents = service.getContentByTask(task, null);
        // Results are nested by content id, object id and indicator id; obj1's indTotal numerical
        // is 87.456.
        Map<Long, Map<Long, Map<Long, ResultObjectDTO>>> bySubTask = service.getEvalSubResultEntryBySubTask(d.taskId, contents, "1", "evalinternalper", d.e1);
        assertEquals(0, new BigDecimal("87.456").compareTo(bySubTask.get(d.contentId).get(d.obj1).get(d.indTotal).getNumerical()));
        // With 2 as the numeric argument, obj1's total reads "87.45" while its stored indTotal
        // numerical is 87.456. obj2 reads "0.00".
        assertEquals(map(d.obj1, "87.45", d.obj2, "0.00"), service.getAllPerTotal(d.taskId, d.contentId, "10", 2, "evalinternalper", d.e1));

        DynamicObject content = contents.get(0);
        // For the status map built above, objects come back with obj2 first and then obj1.
        List<DynamicObject> objects = service.getEvalObjByEntryId(content, status);
        assertEquals(Arrays.asList(d.obj2, d.obj1), objects.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        assertEquals(2, service.getAllEvalObjByEvalTask(task).get(0).getValue().size());

        // Saving answers for both objects rewrites only the sub-task still open (obj2); obj1 is submitted.
        Map<Long, List<ResultObjectDTO>> answers = new HashMap<>();
        answers.put(d.obj1, Collections.singletonList(answer(d.ind1, "2", null)));
        answers.put(d.obj2, Collections.singletonList(answer(d.ind1, "2", null)));
        // Mode "3" with false as the last argument rewrites stored sub-tasks. The returned obj2
        // row takes status C and the new choice "2".
        List<DynamicObject> updated = service.mulUpdateSubTaskResultEntry("3", "10", d.login(d.e1),
                Collections.singletonMap(d.contentId, answers), Collections.singletonMap(d.contentId, map(d.obj1, "C", d.obj2, "C")),
                task, content, false);
        assertEquals(1, updated.size());
        assertEquals(d.obj2, updated.get(0).getLong("objinfoperentryid"));
        assertEquals("C", updated.get(0).getString("taskstatus"));
        assertEquals("2", updated.get(0).getDynamicObjectCollection("entryentity").get(0).getString("singlechoice"));

        // Only indTotal is supplied for obj1, so its third entry row becomes 90 while the first
        // row keeps choice "1". This holds even though obj1's sub-task has status C.
        service.updateEvalObjByEntry(d.taskId, d.contentId, "10", d.obj1,
                Collections.singletonMap(d.obj1, Collections.singletonList(answer(d.indTotal, "", new BigDecimal("90")))), "evalinternalper", d.e1);
        DynamicObject stored = EvalViewTestData.subTaskOf(d.e1, d.obj1);
        assertEquals(0, new BigDecimal("90").compareTo(stored.getDynamicObjectCollection("entryentity").get(2).getBigDecimal("numerical")));
        assertEquals("1", stored.getDynamicObjectCollection("entryentity").get(0).getString("singlechoice"));
    }

    @Test
    void submitWithoutNamedEvaluatorBuildsNewSubTasks() {
        DynamicObject task = service.getEvalTaskWithAllContent(d.taskId);
        DynamicObject content = service.getContentByTask(task, null).get(0);
        ResultObjectDTO total = answer(d.indTotal, "", new BigDecimal("70"));
        // With mode "1" and true as the last argument, a new sub-task is built for obj2. It is
        // unsaved, so its id is 0, and it has evaldatasource "12", weight 100, and only the
        // supplied indTotal answer.
        List<DynamicObject> created = service.mulUpdateSubTaskResultEntry("1", "10", d.login(d.e1),
                Collections.singletonMap(d.contentId, Collections.singletonMap(d.obj2, Collections.singletonList(total))),
                Collections.singletonMap(d.contentId, Collections.singletonMap(d.obj2, "C")), task, content, true);
        assertEquals(1, created.size());
        DynamicObject subTask = created.get(0);
        assertEquals(0L, subTask.getLong("id"));
        assertEquals("12", subTask.getString("evaldatasource"));
        assertEquals("C", subTask.getString("taskstatus"));
        assertEquals(100, subTask.getInt("evalbodyweight"));
        assertEquals(d.indTotal, subTask.getDynamicObjectCollection("entryentity").get(0).getLong("evalindicatorentryid"));
    }

    @Test
    void submitWithoutNamedEvaluatorBuildsASubTaskPerContentAndObject() {
        DynamicObject task = service.getEvalTaskWithAllContent(d.taskId);
        // A content id the task does not contain still gets its own sub-task. Each content key
        // yields one sub-task carrying the status given for it, C or A.
        long other = ID.genLongId();
        Map<Long, Map<Long, List<ResultObjectDTO>>> answers = new HashMap<>();
        answers.put(d.contentId, Collections.singletonMap(d.obj2, Collections.singletonList(answer(d.ind1, "2", null))));
        answers.put(other, Collections.singletonMap(d.obj2, Collections.singletonList(answer(d.ind1, "1", null))));
        Map<Long, Map<Long, String>> status = new HashMap<>();
        status.put(d.contentId, Collections.singletonMap(d.obj2, "C"));
        status.put(other, Collections.singletonMap(d.obj2, "A"));
        List<DynamicObject> created = service.mulUpdateSubTaskResultEntry("1", "10", d.login(d.e1), answers, status, task,
                service.getContentByTask(task, null).get(0), true);
        assertEquals(map(d.contentId, "C", other, "A"), created.stream().collect(Collectors.toMap(
                s -> s.getLong("taskcontentid"), s -> s.getString("taskstatus"))));
    }

    @Test
    void submitAppendsAnswersWithTheirClassification() {
        DynamicObject task = service.getEvalTaskWithAllContent(d.taskId);
        ResultObjectDTO total = answer(d.indTotal, "", new BigDecimal("70"));
        // The type and classification set on the DTO are copied to the appended entry row, so
        // indicatorclassify reads "2".
        total.setIndicatorType("C");
        total.setIndicatorClassify("2");
        List<DynamicObject> submitted = service.mulUpdateSubTaskResultEntry("3", "10", d.login(d.e1),
                Collections.singletonMap(d.contentId, Collections.singletonMap(d.obj2, Collections.singletonList(total))),
                Collections.singletonMap(d.contentId, Collections.singletonMap(d.obj2, "C")), task, service.getContentByTask(task, null).get(0), true);
        assertEquals("2", submitted.get(0).getDynamicObjectCollection("entryentity").get(0).getString("indicatorclassify"));
    }

    @Test
    void noLoginSetting4SubmitUpdatesTheStoredAnswersOnce() {
        HRBaseServiceHelper.clearAll();
        d = EvalViewTestData.seed(true);
        DynamicObject stored = HRBaseServiceHelper.create("bes_evaltask").loadSingle(d.taskId);
        // The stored task's content is switched to no-login setting "4" and saved before the task
        // is loaded, so the loaded rows carry that setting.
        stored.getDynamicObjectCollection("contententryentity").get(0).set("nologinsetting", "4");
        HRBaseServiceHelper.create("bes_evaltask").saveOne(stored);
        DynamicObject task = service.getEvalTaskWithAllContent(d.taskId);
        // The login uses id 0 and evaluator number "2". The result keeps all three entry rows and
        // changes only the ind1 choice to "2", so existing answers are updated rather than
        // appended.
        LoginParamDTO login = d.login(0L);
        login.setEvalNum("2");
        List<DynamicObject> submitted = service.mulUpdateSubTaskResultEntry("8", "10", login,
                Collections.singletonMap(d.contentId, Collections.singletonMap(d.obj2, Collections.singletonList(answer(d.ind1, "2", null)))),
                Collections.singletonMap(d.contentId, Collections.singletonMap(d.obj2, "C")), task, service.getContentByTask(task, null).get(0), true);
        DynamicObjectCollection rows = submitted.get(0).getDynamicObjectCollection("entryentity");
        assertEquals(3, rows.size());
        assertEquals("2", rows.get(0).getString("singlechoice"));
    }

    @Test
    void anonymousNoLoginSaveAfterASubmitFindsTheFreeEvaluatorNumber() {
        HRBaseServiceHelper.clearAll();
        d = EvalViewTestData.seed(true);
        DynamicObject task = service.getEvalTaskWithAllContent(d.taskId);
        DynamicObject content = service.getContentByTask(task, null).get(0);
        Map<Long, Map<Long, List<ResultObjectDTO>>> answers = Collections.singletonMap(d.contentId,
                Collections.singletonMap(d.obj2, Collections.singletonList(answer(d.ind1, "2", null))));
        RequestContext.get().setLoginIP("127.0.0.5");
        List<DynamicObject> submitted = service.mulUpdateSubTaskResultEntry("8", "10", d.login(0L), answers,
                Collections.singletonMap(d.contentId, Collections.singletonMap(d.obj2, "C")), task, content, true);
        new EvalSubTaskDomainServiceImpl().save(submitted.toArray(new DynamicObject[0]));

        RequestContext.get().setLoginIP("127.0.0.6");
        // The save from the second IP is given evaluator number 1 and keeps status A.
        List<DynamicObject> saved = service.mulUpdateSubTaskResultEntry("8", "10", d.login(0L), answers,
                Collections.singletonMap(d.contentId, Collections.singletonMap(d.obj2, "A")), task, content, false);
        assertEquals(1, saved.size());
        assertEquals(1, saved.get(0).getInt("evaluatornumber"));
        assertEquals("A", saved.get(0).getString("taskstatus"));
        RequestContext.get().setLoginIP("");
    }

    /**
     * Builds an answer for one indicator. The choice may be empty and the numerical null, as the
     * total-score and choice answers in these tests use.
     */
    private static ResultObjectDTO answer(long indicatorId, String choice, BigDecimal numerical) {
        ResultObjectDTO dto = new ResultObjectDTO();
        dto.setIndicatorId(indicatorId);
        dto.setSingleChoice(choice);
        dto.setNumerical(numerical);
        return dto;
    }

    /**
     * Holds two entries only; equal keys would leave just the second value.
     */
    private static Map<Long, String> map(long k1, String v1, long k2, String v2) {
        Map<Long, String> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }
}
