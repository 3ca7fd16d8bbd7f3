/*
 * Test data: one evaluation task saved into the store with one content, two evaluated objects and
 * three evaluators (real-name: two employees and one outsider; anonymous: numbers 001 to 003), and
 * its sub-tasks as start-up leaves them (one per evaluator and object, status "B", one answer row
 * per score indicator). The content scores two indicators weighted 40/60 in one group, plus a
 * total-score indicator; scores keep one decimal rounded up (carrytype "20").
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;

/**
 * Holds one test task and the ids generated while building it, so tests can find its tracking rows
 * and sub-tasks again. Instances come only from task or startedTask, which build and save the task
 * straight away.
 */
public final class EvalTaskTestData {
    /**
     * EMP1 and EMP2 are the first real-name evaluators. EMP3 only appears in dbData and when tests
     * replace evaluators. dbData maps each id to a user id 5000 higher, so EMP1 becomes user 6001.
     */
    public static final long EMP1 = 1001L;
    public static final long EMP2 = 1002L;
    public static final long EMP3 = 1003L;

    /**
     * real sets realorcryptonym to "1" or "2" and decides whether the outsider and the evaluator
     * row are built. objType "10" selects person entries, and any other value selects organisation
     * entries.
     */
    public final boolean real;
    public final String objType;
    /**
     * These are the in-memory objects; edits made through them reach the store only when save() is
     * called.
     */
    public DynamicObject task;
    public DynamicObject content;
    /** Entry ids of the two evaluated objects (person or organisation rows of the content). */
    public final List<Long> objEntryIds = new ArrayList<>();
    /** Ids of the two scored indicators, the total-score indicator and the group. */
    public long ind1;
    public long ind2;
    public long totalInd;
    public long groupId;
    /**
     * Stays 0 on anonymous tasks, because the outsider row is built only when real is true.
     */
    public long outsiderId;
    /** Sub-tasks in order object 0 (evaluators 0..2), then object 1. */
    public final List<DynamicObject> subTasks = new ArrayList<>();

    private EvalTaskTestData(boolean real, String objType) {
        this.real = real;
        this.objType = objType;
    }

    /** A saved task, real-name or anonymous, over persons ("10") or organisations ("20"). */
    public static EvalTaskTestData task(boolean real, String objType) {
        EvalTaskTestData data = new EvalTaskTestData(real, objType);
        data.buildTask();
        return data;
    }

    /** The same task with its sub-tasks saved as after start-up. */
    public static EvalTaskTestData startedTask(boolean real, String objType) {
        // startUp reads task, content, objEntryIds, ind1, ind2 and groupId, so it must run after
        // buildTask has filled and saved them.
        EvalTaskTestData data = task(real, objType);
        data.startUp();
        return data;
    }

    private void buildTask() {
        // Ids are generated here and not left to saving, so the group, indicator and object ids
        // can be read back before the task is stored.
        task = HRBaseServiceHelper.create("bes_evaltask").generateEmptyDynamicObject();
        task.set("id", ID.genLongId());
        task.set("number", "T01");
        task.set("name", "Task");
        task.set("realorcryptonym", real ? "1" : "2");
        task.set("processmode", "2");
        task.set("evaltaskstatus", "C");
        task.set("enable", "1");
        content = task.getDynamicObjectCollection("contententryentity").addNew();
        content.set("id", ID.genLongId());
        content.set("contentcode", "C01");
        content.set("contentname", "Content");
        content.set("evaledobjtype", objType);
        content.set("specificevaluator", "10");
        content.set("evalmainbody", "20");
        content.set("anonmode", "20");
        content.set("evaluatornummax", 3);
        content.set("calcmethod", "1");
        content.set("carrytype", "20");
        content.set("scoreaccuracy", 1);
        content.set("indicatorevaltype", "20");
        // The group row has to exist before the indicators, because indicator() copies groupId
        // into each indicator's "group" field; built earlier, they would all get 0.
        groupId = row("groupsubentry", "groupareacode", "0").getLong("id");
        ind1 = indicator("0", 40).getLong("id");
        ind2 = indicator("0", 60).getLong("id");
        // The total indicator is built like the others with weight 0. Its group is then reset to
        // 0, so it sits outside the scored group. startUp gives it no answer row.
        DynamicObject total = indicator("2", 0);
        total.set("indicatorclassify", "2");
        total.set("group", 0L);
        totalInd = total.getLong("id");
        // Objects are created in the order 1 then 2, with numbers "N1" and "N2". objEntryIds keeps
        // that order, and answer() and the tests use it as index 0 and 1.
        boolean person = "10".equals(objType);
        for (int i = 1; i <= 2; i++) {
            DynamicObject obj = person ? row("objinfopersubentry", "pername", "Person " + i)
                    : row("objinfoorgsubentry", "orgname", "Org " + i);
            obj.set(person ? "pernumber" : "orgnumber", "N" + i);
            obj.set("perdatasource", "1");
            objEntryIds.add(obj.getLong("id"));
        }
        // setEvaluators writes outsiderId into the evaluator row, so the outsider row must be
        // created first. Anonymous tasks get no evaluator entry at all.
        if (real) {
            DynamicObject outsider = row("realoutsidersubentry", "evaloroutname", "Out One");
            outsider.set("evalorouttel", "13900000000");
            outsiderId = outsider.getLong("id");
            setEvaluators(EMP1, EMP2);
        }
        save();
    }

    /**
     * Adds a score indicator of type "C" in the given area. The int weight becomes a BigDecimal,
     * so 40 is stored as 40.
     */
    private DynamicObject indicator(String areaCode, int weight) {
        DynamicObject indicator = row("indicatorsubentry", "indicatortype", "C");
        indicator.set("areacode", areaCode);
        indicator.set("weight", new BigDecimal(weight));
        indicator.set("group", groupId);
        return indicator;
    }

    /**
     * Adds a row with a fresh id to one sub-entry of content and sets one field; callers set any
     * further fields on the returned row.
     */
    private DynamicObject row(String entry, String field, Object value) {
        DynamicObject row = content.getDynamicObjectCollection(entry).addNew();
        row.set("id", ID.genLongId());
        row.set(field, value);
        return row;
    }

    /** Replaces the real evaluators by the given employees plus the outsider (task not saved). */
    public void setEvaluators(long... employeeIds) {
        // Clearing first means a repeated call replaces the evaluators instead of adding to them.
        // A single row carries every employee in "inevaluator" and names the outsider in
        // comma-wrapped form, for example ",123,", with body 1 and weight zero.
        DynamicObjectCollection evaluatorEntry = content.getDynamicObjectCollection("evaluatorrealsubentry");
        evaluatorEntry.clear();
        DynamicObject evaluatorRow = evaluatorEntry.addNew();
        evaluatorRow.set("id", ID.genLongId());
        evaluatorRow.set("evalbody", ref("bes_evalbody", 1L));
        evaluatorRow.set("evalbodyweightreal", BigDecimal.ZERO);
        evaluatorRow.set("outevaluator_tag", "," + outsiderId + ",");
        for (long employeeId : employeeIds) {
            evaluatorRow.getDynamicObjectCollection("inevaluator").addNew().set("fbasedataid", employee(employeeId));
        }
    }

    /**
     * Stores the task together with its content and every sub-entry; tests call it after editing
     * content so the service sees the change.
     */
    public void save() {
        HRBaseServiceHelper.create("bes_evaltask").saveOne(task);
    }

    /** Employees read from the store's objects as the domain service prefetches them. */
    public static EvalTaskDependOnDbData dbData() {
        // For each of the three employees this builds name "Emp <id>", number "E<id>" and a phone
        // made of the prefix plus the id, so EMP1 gets "Emp 1001", "E1001" and "13800001001".
        EvalTaskDependOnDbData dbData = new EvalTaskDependOnDbData();
        Map<Long, Map<String, Object>> infoMap = new HashMap<>();
        Map<Long, Long> userMap = new HashMap<>();
        for (long employeeId : new long[]{EMP1, EMP2, EMP3}) {
            Map<String, Object> info = new HashMap<>();
            info.put("name", "Emp " + employeeId);
            info.put("number", "E" + employeeId);
            info.put("phone", "1380000" + employeeId);
            infoMap.put(employeeId, info);
            userMap.put(employeeId, employeeId + 5000);
        }
        dbData.setEmployeeInfoMap(infoMap);
        dbData.setEmployeeUserIdMap(userMap);
        return dbData;
    }

    private void startUp() {
        // The outer loop runs over objects and the inner loop over evaluators 0 to 2. That gives
        // six sub-tasks stored at index obj * 3 + evaluator, the layout answer() relies on.
        HRBaseServiceHelper subTaskHelper = HRBaseServiceHelper.create("bes_evalsubtask");
        for (long objEntryId : objEntryIds) {
            for (int evaluator = 0; evaluator < 3; evaluator++) {
                DynamicObject subTask = subTaskHelper.generateEmptyDynamicObject();
                subTask.set("evaltask", ref("bes_evaltask", task.getLong("id")));
                subTask.set("taskcontentid", content.getLong("id"));
                subTask.set("taskstatus", "B");
                subTask.set("removemark", Boolean.FALSE);
                subTask.set("10".equals(objType) ? "objinfoperentryid" : "objinfoorgentryid", objEntryId);
                subTask.set("evalbodyweight", BigDecimal.ZERO);
                // Real-name sub-tasks: evaluators 0 and 1 are EMP1 and EMP2 with source "1".
                // Evaluator 2 is the outsider with source "2", linked through outsiderId.
                if (!real) {
                    subTask.set("evaluatornumber", "00" + (evaluator + 1));
                } else if (evaluator < 2) {
                    subTask.set("evaluatorsource", "1");
                    subTask.set("evalinternalper", employee(evaluator == 0 ? EMP1 : EMP2));
                } else {
                    subTask.set("evaluatorsource", "2");
                    subTask.set("evaloutsiderentryid", outsiderId);
                }
                // Answer rows are made only for ind1 and ind2, in that order. So answer() puts
                // scores[0] on ind1 and scores[1] on ind2, and the total indicator has no row.
                for (long indicatorId : new long[]{ind1, ind2}) {
                    DynamicObject answer = subTask.getDynamicObjectCollection("entryentity").addNew();
                    answer.set("evalindicatorentryid", indicatorId);
                    answer.set("indicatortype", "C");
                    answer.set("groupentryid", groupId);
                }
                subTaskHelper.saveOne(subTask);
                subTasks.add(subTask);
            }
        }
    }

    /** Submits one sub-task: its status and the scores of the two indicators (none for "B"/"D"). */
    public void answer(int obj, int evaluator, String status, double... scores) {
        // For example, answer(1, 0, ...) updates subTasks.get(3), the first evaluator's sub-task
        // on object 1. With no scores only the status changes, and the sub-task is stored at once.
        DynamicObject subTask = subTasks.get(obj * 3 + evaluator);
        subTask.set("taskstatus", status);
        DynamicObjectCollection answers = subTask.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < scores.length; i++) {
            answers.get(i).set("numerical", BigDecimal.valueOf(scores[i]));
        }
        HRBaseServiceHelper.create("bes_evalsubtask").saveOne(subTask);
    }

    /**
     * The name matches the one dbData gives the same id, so tests can compare names coming from
     * either source.
     */
    public static DynamicObject employee(long id) {
        DynamicObject employee = ref("hrpi_employee", id);
        employee.set("name", "Emp " + id);
        return employee;
    }

    /**
     * Builds an empty object of the entity with only its id set; it is used as a reference value
     * in fields.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject ref = HRBaseServiceHelper.create(entity).generateEmptyDynamicObject();
        ref.set("id", id);
        return ref;
    }

    /** Tracking rows of an entity belonging to this task. */
    public List<DynamicObject> rows(String entity) {
        // Scans every row of the entity and keeps those whose evaltask.id equals this task's id,
        // so several tasks built in one test stay apart.
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : HRBaseServiceHelper.all(entity)) {
            if (row.getLong("evaltask.id") == task.getLong("id")) {
                rows.add(row);
            }
        }
        return rows;
    }

    public List<DynamicObject> taskList() {
        // Reads the task back from the store by id through loadSingle; the service methods under
        // test take this one-element list.
        List<DynamicObject> list = new ArrayList<>();
        list.add(HRBaseServiceHelper.create("bes_evaltask").loadSingle(task.getLong("id")));
        return list;
    }
}
