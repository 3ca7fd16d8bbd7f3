/*
 * Exercises EvalSubTaskDomainServiceImpl against the in-memory store, using tasks built by
 * EvalTaskTestData. The service creates, adjusts, completes and queries bes_evalsubtask rows, and
 * the assertions read every stored row back. clear empties the store before each test, so stored,
 * numbers and count see only that test's rows. relate rewrites the real-name evaluator relations
 * and saves the task, and answer changes one stored row's status to act as a response. Both must
 * run before the service call whose outcome they steer.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;

class EvalSubTaskDomainServiceImplTest {

    private final EvalSubTaskDomainServiceImpl service = BesServiceFactory.getService(EvalSubTaskDomainServiceImpl.class);

    @BeforeEach
    void clear() {
        HRBaseServiceHelper.clearAll();
    }

    /**
     * Real-name relations as the task service writes them: one evaluator row per evaluated object
     * (evaledobj), holding the given employees and the outsider.
     */
    private static void relate(EvalTaskTestData data, long... employeeIds) {
        // Existing relations are cleared first, so each call replaces the evaluator set instead of
        // adding to it; the outsider id is stored between commas in outevaluator_tag.
        DynamicObjectCollection rows = data.content.getDynamicObjectCollection("evaluatorrealsubentry");
        rows.clear();
        for (long objEntryId : data.objEntryIds) {
            DynamicObject row = rows.addNew();
            row.set("id", ID.genLongId());
            row.set("evaledobj", objEntryId);
            row.set("outevaluator_tag", "," + data.outsiderId + ",");
            for (long employeeId : employeeIds) {
                row.getDynamicObjectCollection("inevaluator").addNew().set("fbasedataid", EvalTaskTestData.employee(employeeId));
            }
        }
        data.save();
    }

    private static List<DynamicObject> stored() {
        return HRBaseServiceHelper.all("bes_evalsubtask");
    }

    private static Set<String> numbers() {
        return stored().stream().map(obj -> obj.getString("number")).collect(Collectors.toSet());
    }

    private static long count(String field, Object value) {
        // Values are compared as text through String.valueOf, so a long id matches a field read
        // with getString, and a field that is absent never matches.
        return stored().stream().filter(obj -> String.valueOf(value).equals(obj.getString(field))).count();
    }

    private static void answer(String field, Object value, String status) {
        // Takes the first matching stored row; get() throws NoSuchElementException when no row
        // matches.
        DynamicObject subTask = stored().stream().filter(obj -> String.valueOf(value).equals(obj.getString(field))).findFirst().get();
        subTask.set("taskstatus", status);
        HRBaseServiceHelper.create("bes_evalsubtask").saveOne(subTask);
    }

    @Test
    void realNameTaskGetsOneSubTaskPerEvaluatorAndObject() {
        EvalTaskTestData data = EvalTaskTestData.task(true, "10");
        relate(data, EvalTaskTestData.EMP1, EvalTaskTestData.EMP2);
        service.createEvalSubTaskByEvalTaskObj(data.taskList(), EvalTaskTestData.dbData());

        List<DynamicObject> subTasks = stored();
        // Two objects times three evaluators (EMP1, EMP2 and the outsider) give 6 sub tasks,
        // numbered T01_C01_1 to _6, with every object-evaluator-outsider triple distinct.
        assertEquals(6, subTasks.size());
        assertEquals(new HashSet<>(Arrays.asList("T01_C01_1", "T01_C01_2", "T01_C01_3", "T01_C01_4", "T01_C01_5", "T01_C01_6")), numbers());
        Set<String> pairs = subTasks.stream().map(obj -> obj.getLong("objinfoperentryid") + "/"
                + obj.getLong("evalinternalper") + "/" + obj.getString("evaloutsiderentryid")).collect(Collectors.toSet());
        assertEquals(6, pairs.size());
        for (DynamicObject subTask : subTasks) {
            assertTrue(data.objEntryIds.contains(subTask.getLong("objinfoperentryid")));
            assertEquals("B", subTask.getString("taskstatus"));
            // compareTo is used so that the expected weight of 100 matches whatever scale the
            // stored decimal has.
            assertEquals(0, new BigDecimal(100).compareTo(subTask.getBigDecimal("evalbodyweight")));
            // Result rows follow the indicator order ind1, ind2, total, and the first row carries
            // the group id.
            assertEquals(Arrays.asList(data.ind1, data.ind2, data.totalInd), subTask.getDynamicObjectCollection("entryentity")
                    .stream().map(row -> row.getLong("evalindicatorentryid")).collect(Collectors.toList()));
            assertEquals(data.groupId, subTask.getDynamicObjectCollection("entryentity").get(0).getLong("groupentryid"));
        }
        assertEquals(2, count("evalinternalper", EvalTaskTestData.EMP1));
        assertEquals(2, count("user", EvalTaskTestData.EMP2 + 5000));
        assertEquals(2, count("evalorouttel", "13900000000"));
        assertEquals(2, count("evaldatasource", "11"));
    }

    @Test
    void anonymousTaskGetsTheSubTasksItsCountAsksFor() {
        EvalTaskTestData data = EvalTaskTestData.task(false, "20");
        // No dbData is passed for the anonymous task. Three anonymous numbers times two objects
        // give six rows, two per number.
        service.createEvalSubTaskByEvalTaskObj(data.taskList(), null);

        assertEquals(6, stored().size());
        for (String number : new String[]{"001", "002", "003"}) {
            assertEquals(2, count("evaluatornumber", number));
        }
        // Each organisation object appears under all three numbers, and all six rows carry
        // perdatasource "3".
        assertEquals(3, count("objinfoorgentryid", data.objEntryIds.get(1)));
        assertEquals(6, count("perdatasource", "3"));
    }

    @Test
    void adjustDeletesRemovedEvaluatorsUnansweredSubTasksAndAddsNoneTwice() {
        EvalTaskTestData data = EvalTaskTestData.task(true, "10");
        relate(data, EvalTaskTestData.EMP1, EvalTaskTestData.EMP2);
        service.createEvalSubTaskByEvalTaskObj(data.taskList(), EvalTaskTestData.dbData());
        // EMP2's first sub task is marked "C" before the new relations replace EMP2 with EMP3.
        answer("evalinternalper", EvalTaskTestData.EMP2, "C");

        relate(data, EvalTaskTestData.EMP1, EvalTaskTestData.EMP3);
        // Adjusting twice must give the same result as once. Six rows, minus EMP2's unanswered
        // one, plus two for EMP3, leave 7. The new numbers continue at _7 and _8 instead of
        // reusing the deleted one.
        service.adjustEvalSubTaskByEvalTaskObj(data.taskList(), EvalTaskTestData.dbData());
        service.adjustEvalSubTaskByEvalTaskObj(data.taskList(), EvalTaskTestData.dbData());

        assertEquals(7, stored().size());
        assertEquals(1, count("evalinternalper", EvalTaskTestData.EMP2));
        assertEquals("C", stored().stream().filter(obj -> obj.getLong("evalinternalper") == EvalTaskTestData.EMP2)
                .findFirst().get().getString("taskstatus"));
        assertEquals(2, count("evalinternalper", EvalTaskTestData.EMP1));
        assertEquals(2, count("evalinternalper", EvalTaskTestData.EMP3));
        assertTrue(numbers().containsAll(Arrays.asList("T01_C01_7", "T01_C01_8")));
    }

    @Test
    void anonymousAdjustKeepsAnsweredAndAddsNewNumbers() {
        EvalTaskTestData data = EvalTaskTestData.task(false, "10");
        service.createEvalSubTaskByEvalTaskObj(data.taskList(), null);
        // The new number set drops 003 and adds 004. The unanswered 003 row is deleted, the
        // answered one stays, and 004 gets one row per object: 6 - 1 + 2 = 7.
        answer("evaluatornumber", "003", "C");

        Map<String, AnonEntryRow> rows = new LinkedHashMap<>();
        for (String number : new String[]{"001", "002", "004"}) {
            AnonEntryRow row = new AnonEntryRow();
            row.setEvaluatorNumber(number);
            rows.put(number, row);
        }
        service.adjustEvalSubTaskByEvalTaskObjAnon(data.taskList().get(0), rows);

        assertEquals(7, stored().size());
        assertEquals(1, count("evaluatornumber", "003"));
        assertEquals(2, count("evaluatornumber", "004"));
    }

    @Test
    void completionAndProgressCountTheSavedSubTasks() {
        EvalTaskTestData data = EvalTaskTestData.task(false, "10");
        service.createEvalSubTaskByEvalTaskObj(data.taskList(), null);
        answer("evaluatornumber", "001", "C");
        answer("evaluatornumber", "002", "D");
        long taskId = data.task.getLong("id");
        // The pair is expected as (total, finished). Of six rows, the "C" one and the "D" one
        // count as finished, giving (6, 2).
        assertEquals(Pair.of(6, 2), service.getEvalTotalProgressByEvalTask(Collections.singletonList(taskId)).get(taskId));

        Map<Boolean, List<DynamicObject>> byMode = new HashMap<>();
        byMode.put(Boolean.FALSE, data.taskList());
        // The FALSE key completes without waiver. The four unfinished rows get removemark "1" and
        // leave the total, so progress becomes (2, 2).
        service.completeEvalSubTask(byMode);

        assertEquals(Pair.of(2, 2), service.getEvalTotalProgressByEvalTask(Collections.singletonList(taskId)).get(taskId));
        assertEquals(4, count("removemark", "1"));
    }

    @Test
    void waiverCompletionAbstainsUnfinishedSubTasks() {
        EvalTaskTestData data = EvalTaskTestData.task(false, "10");
        service.createEvalSubTaskByEvalTaskObj(data.taskList(), null);
        answer("evaluatornumber", "001", "C");

        // With the TRUE key, the five unfinished rows become "D" and stay in the total, so
        // progress reaches (6, 6).
        service.completeEvalSubTask(Collections.singletonMap(Boolean.TRUE, data.taskList()));

        long taskId = data.task.getLong("id");
        assertEquals(Pair.of(6, 6), service.getEvalTotalProgressByEvalTask(Collections.singletonList(taskId)).get(taskId));
        assertEquals(5, count("taskstatus", "D"));
    }

    @Test
    void supplementaryValuesFillTheSubmittingEvaluator() {
        EvalTaskTestData data = EvalTaskTestData.task(true, "10");
        DynamicObject subTask = HRBaseServiceHelper.create("bes_evalsubtask").generateEmptyDynamicObject();
        subTask.set("taskcontentid", data.content.getLong("id"));
        subTask.set("objinfoperentryid", data.objEntryIds.get(0));
        EvalTaskDependOnDbData dbData = new EvalTaskDependOnDbData();
        dbData.setEmployeeUserIdMap(Collections.singletonMap(EvalTaskTestData.EMP1, 77L));
        dbData.setEmployeeInfoMap(EvalTaskTestData.dbData().getEmployeeInfoMap());

        // Only the content and object ids are set beforehand. The service is expected to fill
        // evaluator EMP1, user 77 from the map, and a name and phone taken from the employee info.
        service.noEvaluatorRealSupplementaryValue(Collections.singletonList(subTask), data.task, dbData);
        service.save(new DynamicObject[]{subTask});

        DynamicObject saved = stored().get(0);
        assertEquals(EvalTaskTestData.EMP1, saved.getLong("evalinternalper.id"));
        assertEquals(77L, saved.getLong("user"));
        assertEquals("Person 1 -> Emp 1001", saved.getString("name"));
        assertEquals("13800001001", saved.getString("evalorouttel"));

        DynamicObject anonSubTask = HRBaseServiceHelper.create("bes_evalsubtask").generateEmptyDynamicObject();
        // The anonymous supplement is expected to set the given number and removemark FALSE on a
        // blank record.
        service.noEvaluatorAnonSupplementaryValue(Collections.singletonList(anonSubTask), "012");
        assertEquals("012", anonSubTask.getString("evaluatornumber"));
        assertEquals(Boolean.FALSE, anonSubTask.get("removemark"));
    }

    @Test
    void ipQueryFindsSubTasksAnsweredFromThatIp() {
        EvalTaskTestData data = EvalTaskTestData.task(false, "10");
        service.createEvalSubTaskByEvalTaskObj(data.taskList(), null);
        DynamicObject subTask = stored().get(0);
        // setIPInfo runs twice with different login IPs. The queries expect only the first IP to
        // find the row, so the second call must not replace it.
        RequestContext.get().setLoginIP("127.0.0.1");
        service.setIPInfo(subTask);
        RequestContext.get().setLoginIP("127.0.0.2");
        service.setIPInfo(subTask);
        RequestContext.get().setLoginIP("");
        service.save(new DynamicObject[]{subTask});

        Set<Long> contentIds = Collections.singleton(data.content.getLong("id"));
        DynamicObject[] found = service.queryEvalSubTaskByIpAndAnonNum("127.0.0.1", contentIds);
        assertEquals(1, found.length);
        assertEquals(subTask.getLong("id"), found[0].getLong("id"));
        assertEquals(0, service.queryEvalSubTaskByIpAndAnonNum("127.0.0.2", contentIds).length);
        // An empty IP is expected to match no sub task.
        assertEquals(0, service.queryEvalSubTaskByIpAndAnonNum("", contentIds).length);
    }
}
