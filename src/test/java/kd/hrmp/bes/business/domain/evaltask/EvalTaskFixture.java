/*
 * Test data for the task service: three employees (ids 101-103, employment records 201-203, users
 * 9101-9103, persons 401-403) and one template with two scored indicators (weights 40/60) in one group and a
 * total-score indicator; parameter maps of a real-name task (employee 101 evaluated by 102 and an
 * outsider, 102 by 103) and of an anonymous task (two anonymous evaluators). The current user is
 * employee 101's user, logged in from 127.0.0.1.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.thread.BESThreadExecutor;
import kd.hrmp.bes.business.thread.BESUnifiedTaskTypeEnum;

/**
 * Static helpers shared by the task tests. reset must run before the others, since it installs the
 * request context and the person records that the parameter maps point at.
 */
final class EvalTaskFixture {
    static final long EMP1 = 101L;
    static final long EMP2 = 102L;
    static final long EMP3 = 103L;
    /**
     * An outside evaluator id with no person records of its own; its name and phone travel in the
     * evaluator map.
     */
    static final long OUTSIDER = 555L;

    private EvalTaskFixture() {
    }

    /**
     * Each call fetches the implementation through BesServiceFactory.
     */
    static IEvalTaskDomainService service() {
        return BesServiceFactory.getService(EvalTaskDomainServiceImpl.class);
    }

    /** Waits for the role assignments the started tasks queued (one thread, run in order). */
    static void awaitBackgroundWork() throws Exception {
        // Queues a no-op on the same pool and waits at most ten seconds for its future, so its
        // completion means the work queued before it has finished. A timeout throws
        // TimeoutException and fails the calling test.
        BESThreadExecutor.execute(() -> { }, BESUnifiedTaskTypeEnum.BES_EVALTASKDOMAINSERVICEIMPL_POOL).get(10, TimeUnit.SECONDS);
    }

    static void reset() {
        HRBaseServiceHelper.clearAll();
        // A new context on each reset, so a login IP changed by one test does not carry over. User
        // 9101 is EMP1's user relation.
        RequestContext context = new RequestContext();
        context.setCurrUserId(EMP1 + 9000);
        context.setLoginIP("127.0.0.1");
        context.setClient("mobile");
        RequestContext.set(context);
        for (long emp : new long[]{EMP1, EMP2, EMP3}) {
            person(emp);
        }
        // These three names become a created content's discontent rows, one row each.
        for (String name : new String[]{"姓名", "公司", "部门"}) {
            save("bes_evaledobjdiscont", "name", name);
        }
    }

    /**
     * Saves one employee's person, employee, user relation, primary current employment record and
     * contact. Ids derive from emp: 102 gives person 402, employment record 202 and user 9102.
     */
    private static void person(long emp) {
        // Each record is first saved with one field, then the returned object is filled in and
        // saved again.
        DynamicObject person = save("hrpi_person", "id", emp + 300);
        person.set("name", "Emp" + emp);
        person.set("number", "P" + emp);
        save(person);
        DynamicObject employee = save("hrpi_employee", "id", emp);
        employee.set("name", "Emp" + emp);
        employee.set("empnumber", "E" + emp);
        employee.set("person_id", emp + 300);
        save(employee);
        // The relation links the saved employee to user emp + 9000.
        DynamicObject userRel = save("hrpi_personuserrel", "employee", employee);
        userRel.set("user", emp + 9000);
        save(userRel);
        DynamicObject posRel = save("hrpi_empposorgrel", "id", emp + 100);
        posRel.set("employee", employee);
        posRel.set("isprimary", Boolean.TRUE);
        posRel.set("iscurrentdata", "1");
        // Company, department, position and job are unsaved references built by named.
        posRel.set("company", named("Co"));
        posRel.set("adminorg", named("Dept"));
        posRel.set("position", named("Pos"));
        posRel.set("job", named("Job"));
        save(posRel);
        DynamicObject contact = save("hrpi_percontact", "employee", employee);
        contact.set("phone", "1380000" + emp);
        contact.set("busemail", emp + "@corp.test");
        save(contact);
    }

    /** A template with areas, one group, two scored indicators, a total indicator and options. */
    static long template() {
        DynamicObject tpl = save("bes_evaltpl", "name", "Tpl");
        tpl.set("indicatorevaltype", 20L);
        tpl.set("calcmethod", "1");
        tpl.set("score", 100L);
        tpl.set("scoreaccuracy", 1L);
        tpl.set("carrytype", 20L);
        // Row ids are set when a row is added, so the area and group ids can be read before the
        // template is saved.
        long area = row(tpl, "areaentryentity", "areacode", "0").getLong("id");
        long group = row(tpl, "groupentryentity", "groupname", "Skills").getLong("id");
        // Two scored indicators ("1") weighted 40 and 60, each with one option. Answering 80 and
        // 90 gives 0.4 × 80 + 0.6 × 90 = 32 + 54 = 86.
        for (int weight : new int[]{40, 60}) {
            DynamicObject ind = row(tpl, "indicatorentryentity", "indicatorname", "Ind" + weight);
            ind.set("indicatortype", "C");
            ind.set("indicatorclassify", "1");
            ind.set("areacode", "0");
            ind.set("area", area);
            ind.set("group", group);
            ind.set("weight", new BigDecimal(weight));
            // The option points at its indicator by the indicator row's id.
            row(tpl, "optentryentity", "optname", "Good").set("indicator", ind.getLong("id"));
        }
        // The total indicator is classified "2", so answer never scores it.
        DynamicObject total = row(tpl, "indicatorentryentity", "indicatorname", "Total");
        total.set("indicatortype", "C");
        total.set("indicatorclassify", "2");
        total.set("areacode", "2");
        total.set("group", 0L);
        return save(tpl).getLong("id");
    }

    static Map<String, Object> baseParams(long tplId) {
        Map<String, Object> param = new HashMap<>();
        // A fresh long id in the number keeps tasks created within one test distinct.
        param.put("number", "T" + ID.genLongId());
        param.put("org", 1L);
        param.put("adminorg", 2L);
        param.put("name", "Review");
        param.put("evalscen", 3L);
        param.put("autostart", Boolean.FALSE);
        param.put("autoend", Boolean.TRUE);
        // Plan end is one day (86,400,000 ms) ahead, so a new task is not overdue. autostart is
        // false, so a task starts only when started explicitly.
        param.put("planenddate", new Date(System.currentTimeMillis() + 86_400_000L));
        param.put("responsemode", "1");
        param.put("allow", "1");
        param.put("processmode", "2");
        param.put("evaltemp", tplId);
        return param;
    }

    static Map<String, Object> realParams(long tplId) {
        Map<String, Object> param = baseParams(tplId);
        param.put("evalnoticemsg", "Please evaluate");
        // Send channels are given as a list; the stored content joins them as "1,2".
        param.put("sendchannel", Arrays.asList("1", "2"));
        param.put("specificevaluator", "10");
        param.put("needEvalBody", Boolean.FALSE);
        param.put("needSendMsg", Boolean.FALSE);
        // Objects are given by employment record id (emp + 100), inner evaluators by employee id
        // and the outsider by outEvaluatorId.
        param.put("evalObjectList", Arrays.asList(map("evalObjType", "1", "empposorgrelId", EMP1 + 100),
                map("evalObjType", "1", "empposorgrelId", EMP2 + 100)));
        param.put("evaluatorList", Arrays.asList(map("evaluatorType", "1", "employeeId", EMP2, "evaluatorOpType", "1"),
                map("evaluatorType", "1", "employeeId", EMP3, "evaluatorOpType", "1"),
                map("evaluatorType", "2", "outEvaluatorId", OUTSIDER, "name", "Olga", "phone", "13900000000",
                        "evaluatorOpType", "1")));
        // There are three object-evaluator pairs in all, which is where a started task's three
        // sub-tasks come from.
        param.put("evalRelationList", Arrays.asList(
                relation(EMP1 + 100, map("evaluatorId", EMP2, "evaluatorType", "1"), map("evaluatorId", OUTSIDER, "evaluatorType", "2")),
                relation(EMP2 + 100, map("evaluatorId", EMP3, "evaluatorType", "1"))));
        return param;
    }

    @SafeVarargs
    static Map<String, Object> relation(long empPosOrgRelId, Map<String, Object>... evaluators) {
        return map("evalObjectId", empPosOrgRelId, "evalObjectType", "1", "evaluatorList", Arrays.asList(evaluators));
    }

    /**
     * specificEvaluator is passed through as given; the lifecycle tests use "10" and "20".
     * Everything else is fixed: anonymous mode "20", at most 2 evaluators and no-login setting
     * "2".
     */
    static Map<String, Object> anonParams(long tplId, String specificEvaluator) {
        Map<String, Object> param = baseParams(tplId);
        param.put("specificevaluator", specificEvaluator);
        param.put("anonmode", "20");
        param.put("evalmainbody", "20");
        param.put("evaluatornummax", 2);
        param.put("nologinsetting", "2");
        param.put("evalObjectList", Arrays.asList(map("evalObjType", "1", "empposorgrelId", EMP1 + 100)));
        param.put("evaluatorscope", Arrays.asList(EMP2, EMP3));
        return param;
    }

    /**
     * A result whose success is not Boolean.TRUE becomes an AssertionError carrying its message.
     * Otherwise the message entry holds the created task.
     */
    static DynamicObject created(Map<String, Object> result) {
        if (!Boolean.TRUE.equals(result.get("success"))) {
            throw new AssertionError(String.valueOf(result.get("message")));
        }
        return (DynamicObject) result.get("message");
    }

    /** A real-name task created from the parameter map and started. */
    static DynamicObject startedRealTask() {
        // Uses a fresh template, starts the task, then reloads it so the status and counters
        // written by start are read from the store.
        DynamicObject task = created(service().createEvalTaskPerRealName(realParams(template())));
        service().startUpEvalTask(Arrays.asList(task.getLong("id")));
        return task(task.getLong("id"));
    }

    static DynamicObject task(long taskId) {
        // Gives null for an unknown id, which the terminate and delete tests rely on.
        return new HRBaseServiceHelper("bes_evaltask").loadSingle(taskId);
    }

    static DynamicObject content(DynamicObject task) {
        // Tasks here hold one content row, and this takes the first.
        return task.getDynamicObjectCollection("contententryentity").get(0);
    }

    static List<DynamicObject> rows(String entity, long taskId) {
        // Loads the rows of an entity whose evaltask matches the id, copied into a modifiable
        // list.
        return new ArrayList<>(Arrays.asList(new HRBaseServiceHelper(entity).query("",
                new QFilter[]{new QFilter("evaltask", "=", taskId)}, "id")));
    }

    /** Answers a sub-task: evaluated, the scored indicators in order get the scores. */
    static void answer(DynamicObject subTask, double... scores) {
        // Marks the sub-task evaluated ("C") before writing scores.
        subTask.set("taskstatus", "C");
        int i = 0;
        for (DynamicObject entry : subTask.getDynamicObjectCollection("entryentity")) {
            // Scores go only to scored ("1") entries, in entry order. i advances only on use, so
            // surplus scores are ignored, missing ones leave later entries unset, and total
            // entries are skipped.
            if (i < scores.length && "1".equals(entry.getString("indicatorclassify"))) {
                entry.set("numerical", BigDecimal.valueOf(scores[i++]));
            }
        }
        save(subTask);
    }

    /**
     * Pairs keys and values from alternating arguments, and a repeated key keeps the later value.
     * An odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
     * ClassCastException.
     */
    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Creates an empty object of the entity, sets one field, saves it and returns the saved
     * object.
     */
    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject obj = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        obj.set(field, value);
        return save(obj);
    }

    private static DynamicObject save(DynamicObject obj) {
        // The entity name is taken from the object's own type, so one helper saves records of any
        // entity.
        return new HRBaseServiceHelper(obj.getDynamicObjectType().getName()).saveOne(obj);
    }

    private static DynamicObject named(String name) {
        // A reference with a fresh id and a name; it is never saved itself.
        DynamicObject ref = new DynamicObject();
        ref.set("id", ID.genLongId());
        ref.set("name", name);
        return ref;
    }

    private static DynamicObject row(DynamicObject parent, String entry, String field, Object value) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
        DynamicObject row = rows.addNew();
        // The id is set on creation, so other rows can refer to this one before the parent is
        // saved.
        row.set("id", ID.genLongId());
        row.set(field, value);
        return row;
    }
}
