/*
 * The README example: saves three people and an evaluation template into the stand-in store,
 * then creates a real-name evaluation task from a parameter map, starts it, answers its
 * sub-tasks, completes it and prints the sub-tasks and the results the task service gives back.
 * Run: mvn -B -q -Pexample compile exec:java
 */
package kd.hrmp.bes.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.IEvalTaskDomainService;
import kd.hrmp.bes.business.domain.evaltask.dto.EvalGroup;
import kd.hrmp.bes.business.domain.evaltask.dto.EvalIndicatorScore;
import kd.hrmp.bes.business.domain.evaltask.dto.EvalObjectPersonResultInfo;
import kd.hrmp.bes.business.domain.evaltask.dto.EvalObjectResultDto;

/**
 * Works only through the task domain service and the base helpers: people and a template are
 * written first so the ids in the parameter map point at stored rows, then the task goes through
 * creation, start and completion.
 */
public final class EvalTaskExample {
    /**
     * Array order fixes the ids: Ann gets employee 101 and employment record 201, Ben 102 and 202,
     * Cho 103 and 203; the parameter map below refers to these numbers.
     */
    private static final String[] NAMES = {"Ann", "Ben", "Cho"};

    private EvalTaskExample() {
    }

    public static void main(String[] args) {
        // Raising the root logger to WARNING hides lower java.util.logging records, so only the
        // printed lines show.
        Logger.getLogger("").setLevel(Level.WARNING);
        // Set before any service call so that code reading the request context sees user 9001,
        // which is none of the users 9101 to 9103 that person() links to the three employees.
        RequestContext.get().setCurrUserId(9001L);
        for (int i = 0; i < NAMES.length; i++) {
            person(101L + i, NAMES[i]);
        }
        IEvalTaskDomainService service = BesServiceFactory.getService(EvalTaskDomainServiceImpl.class);

        // Ann is evaluated by Ben and Cho, Ben by Cho.
        Map<String, Object> param = new HashMap<>();
        param.put("number", "T001");
        param.put("org", 1L);
        param.put("adminorg", 1L);
        param.put("name", "Annual review");
        param.put("evalscen", 1L);
        param.put("autostart", Boolean.FALSE);
        param.put("autoend", Boolean.FALSE);
        // Seven days ahead: 7 * 86,400,000 ms is 604,800,000 ms added to the current time.
        param.put("planenddate", new Date(System.currentTimeMillis() + 7 * 86_400_000L));
        param.put("responsemode", "1");
        param.put("allow", "1");
        param.put("processmode", "2");
        // template() runs while the map is filled, so the template is already saved and the
        // parameter holds its id.
        param.put("evaltemp", template());
        param.put("evalnoticemsg", "Please evaluate your colleagues");
        param.put("sendchannel", Collections.singletonList("1"));
        param.put("specificevaluator", "10");
        param.put("needEvalBody", Boolean.FALSE);
        // Evaluated objects are named by employment record ids (201 for Ann, 202 for Ben),
        // evaluators by employee ids (102, 103).
        param.put("evalObjectList", Arrays.asList(map("evalObjType", "1", "empposorgrelId", 201L),
                map("evalObjType", "1", "empposorgrelId", 202L)));
        param.put("evaluatorList", Arrays.asList(map("evaluatorType", "1", "employeeId", 102L),
                map("evaluatorType", "1", "employeeId", 103L)));
        // Three object-evaluator pairs: 201 with 102 and 103, and 202 with 103; Cho's record 203
        // is never evaluated.
        param.put("evalRelationList", Arrays.asList(
                map("evalObjectId", 201L, "evalObjectType", "1", "evaluatorList", Arrays.asList(
                        map("evaluatorId", 102L, "evaluatorType", "1"), map("evaluatorId", 103L, "evaluatorType", "1"))),
                map("evalObjectId", 202L, "evalObjectType", "1", "evaluatorList", Arrays.asList(
                        map("evaluatorId", 103L, "evaluatorType", "1")))));
        Map<String, Object> created = service.createEvalTaskPerRealName(param);
        // The "message" entry is cast to the saved task row, whose id drives every later call.
        long taskId = ((DynamicObject) created.get("message")).getLong("id");
        System.out.println("created task " + taskId + ": success=" + created.get("success"));

        service.startUpEvalTask(Collections.singletonList(taskId));
        System.out.println("started, status " + status(taskId));
        HRBaseServiceHelper subTaskHelper = new HRBaseServiceHelper("bes_evalsubtask");
        // Sub-tasks are read through a plain helper on bes_evalsubtask, filtered to this task and
        // ordered by number.
        DynamicObject[] subTasks = subTaskHelper.query("", new QFilter("evaltask", "=", taskId).toArray(), "number");
        // Each score-indicator answer takes score += 5 before it is stored, so the answers get 75,
        // 80, 85 and so on in loop order across all sub-tasks.
        double score = 70;
        for (DynamicObject subTask : subTasks) {
            System.out.println("  sub-task " + subTask.getString("number") + "  " + subTask.getString("name")
                    + "  status " + subTask.getString("taskstatus"));
            // Status and answers are written and saved straight through the helper rather than
            // through the domain service, so no answer-page step runs.
            subTask.set("taskstatus", "C");
            for (DynamicObject answer : subTask.getDynamicObjectCollection("entryentity")) {
                // Only rows of indicator classify "1" get a value; the template's "Total" row has
                // classify "2" and is left alone.
                if ("1".equals(answer.getString("indicatorclassify"))) {
                    answer.set("numerical", BigDecimal.valueOf(score += 5));
                }
            }
            subTaskHelper.saveOne(subTask);
        }

        service.completedEvalTask(Collections.singletonList(taskId));
        DynamicObject task = new HRBaseServiceHelper("bes_evaltask").loadSingle(taskId);
        System.out.println("completed, status " + status(taskId) + ", sub-tasks done " + task.getInt("completedsubtask")
                + " of " + task.getInt("totalsubtask"));
        // The results query takes content ids, so the first content row of the reloaded task
        // supplies the one asked for.
        long contentId = task.getDynamicObjectCollection("contententryentity").get(0).getLong("id");
        for (EvalObjectResultDto result : service.queryTaslContentEvalResult(taskId, Collections.singletonList(contentId))) {
            System.out.println("results of " + result.getEvalTaskName() + " / " + result.getEvalContentName());
            for (EvalObjectPersonResultInfo person : result.getEvalObjectPersonResult()) {
                System.out.println("  " + person.getPerName() + " (" + person.getPerNumber() + ") total " + person.getTotalScore());
                for (EvalGroup group : person.getGroups()) {
                    for (EvalIndicatorScore indicator : group.getIndicatorScores()) {
                        System.out.println("    " + group.getGroupName() + " / " + indicator.getIndicatorName() + ": "
                                + indicator.getIndicatorScore());
                    }
                }
            }
        }
    }

    /**
     * Returns the map value for the task id, which is null when the map holds no entry for it.
     */
    private static String status(long taskId) {
        return service().queryByIds(Collections.singletonList(taskId)).get(taskId);
    }

    /**
     * The static helpers cannot see main's local service, so they fetch one from the factory on
     * each call.
     */
    private static IEvalTaskDomainService service() {
        return BesServiceFactory.getService(EvalTaskDomainServiceImpl.class);
    }

    /** An employee with user 9000 + id, a current employment record (id + 100) and contacts. */
    private static void person(long id, String name) {
        // The employee is saved first, and the same object is then set as the employee reference
        // of the user link, the employment record and the contact.
        DynamicObject employee = create("hrpi_employee");
        employee.set("id", id);
        employee.set("name", name);
        employee.set("empnumber", "E" + id);
        save(employee);
        DynamicObject userRel = create("hrpi_personuserrel");
        userRel.set("employee", employee);
        userRel.set("user", 9000L + id);
        save(userRel);
        DynamicObject posRel = create("hrpi_empposorgrel");
        // For person(101, "Ann") this gives record 201, user 9101, number "E101" and phone
        // "1380000101".
        posRel.set("id", id + 100);
        posRel.set("employee", employee);
        posRel.set("isprimary", Boolean.TRUE);
        posRel.set("iscurrentdata", "1");
        save(posRel);
        DynamicObject contact = create("hrpi_percontact");
        contact.set("employee", employee);
        contact.set("phone", "1380000" + id);
        save(contact);
    }

    /** A template with one group of two weighted score indicators and a total-score indicator. */
    private static long template() {
        DynamicObject tpl = create("bes_evaltpl");
        tpl.set("indicatorevaltype", 20L);
        tpl.set("calcmethod", "1");
        tpl.set("scoreaccuracy", 1L);
        tpl.set("carrytype", 20L);
        // The group's id is generated before the indicators are built, so the two weighted
        // indicators can carry it in values[3].
        DynamicObject group = tpl.getDynamicObjectCollection("groupentryentity").addNew();
        group.set("id", ID.genLongId());
        group.set("groupname", "Teamwork");
        // Each array holds name, weight, classify and group id; "Total" has weight 0 and group 0L,
        // so it sits outside the group, while the weights 40 and 60 add up to 100.
        List<Object[]> indicators = Arrays.asList(new Object[]{"Helps others", 40, "1", group.getLong("id")},
                new Object[]{"Shares knowledge", 60, "1", group.getLong("id")}, new Object[]{"Total", 0, "2", 0L});
        for (Object[] values : indicators) {
            DynamicObject indicator = tpl.getDynamicObjectCollection("indicatorentryentity").addNew();
            indicator.set("id", ID.genLongId());
            indicator.set("indicatorname", values[0]);
            indicator.set("weight", new BigDecimal((Integer) values[1]));
            indicator.set("indicatortype", "C");
            indicator.set("indicatorclassify", values[2]);
            // Area code "0" for classify "1" rows and "2" for the others.
            indicator.set("areacode", "1".equals(values[2]) ? "0" : "2");
            indicator.set("group", values[3]);
        }
        return save(tpl).getLong("id");
    }

    private static DynamicObject create(String entity) {
        return new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
    }

    private static DynamicObject save(DynamicObject obj) {
        // The entity name comes from the object's own type, so one helper serves every entity
        // written here.
        return new HRBaseServiceHelper(obj.getDynamicObjectType().getName()).saveOne(obj);
    }

    /**
     * Reads the arguments as key, value pairs: map("evalObjType", "1", "empposorgrelId", 201L)
     * gives two entries. A non-String key throws ClassCastException, an odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
