/*
 * Seeds one evaluation task into the store through HRBaseServiceHelper and keeps the generated
 * ids, so tests can address each row. seed writes the task with its single content, then three sub
 * tasks with result rows and one tracking row per evaluator; it must run before onlineView or
 * subTaskOf can find anything. onlineView repeats the online page's call sequence on
 * EvalOnlineHelper and copies the returned DTOs into a form model. The private add and set helpers
 * fill records from alternating field names and values.
 */
package kd.hrmp.bes.business.domain.evalpreview;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.StandInFormView;
import kd.bos.id.ID;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineHelper;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalresult.EvalResultDTO;

/**
 * Test data of the preview and online-answer tests: a started task with one content (two indicator
 * groups and a total indicator, options, a discontent list), two evaluated persons and two internal
 * evaluators; the display fields and the evaluators are referenced by id, as the task service sets them. Evaluator e1 has submitted obj1 (total 87.456) and not yet obj2; e2 has obj2 open.
 */
public final class EvalViewTestData {
    /**
     * Each field draws its own id from ID.genLongId when the object is built, in declaration
     * order; seed writes these ids into the rows instead of letting the store choose them.
     */
    public final long taskId = id(), contentId = id(), group1 = id(), group2 = id();
    public final long ind1 = id(), ind2 = id(), indTotal = id(), obj1 = id(), obj2 = id(), e1 = id(), e2 = id();

    /** Seeds the task; anonymous makes it an anonymous, named, no-login-name content with no-login setting 2. */
    public static EvalViewTestData seed(boolean anonymous) {
        EvalViewTestData d = new EvalViewTestData();
        // realorcryptonym is "2" for an anonymous task and "1" otherwise; in the real-name case
        // the content's anonmode and nologinsetting are empty strings.
        DynamicObject task = HRBaseServiceHelper.create("bes_evaltask").generateEmptyDynamicObject();
        set(task, "id", d.taskId, "name", "Review 2024", "realorcryptonym", anonymous ? "2" : "1", "evaltaskstatus", "C",
                "responsemode", "1", "startdate", new java.util.Date());
        DynamicObject c = add(task.getDynamicObjectCollection("contententryentity"), "id", d.contentId, "contentname", "Peers",
                "contentcode", "C01", "evaledobjtype", "10", "scoreaccuracy", 2, "carrytype", "10", "indicatorevaltype", "20",
                "specificevaluator", "10", "evalmainbody", "20", "anonmode", anonymous ? "20" : "", "nologinsetting", anonymous ? "2" : "");
        // Each display field is a saved bes_evaledobjdiscont record, which the content references
        // only by its returned id through fbasedataid_id.
        for (String code : new String[]{"pername", "age"}) {
            add(c.getDynamicObjectCollection("discontent"), "fbasedataid_id", save("bes_evaledobjdiscont", "identifying", code));
        }
        // Areas, groups, options and evaluated persons are each added with descending seq values,
        // so insertion order differs from seq order; for example the area with seq 2 comes before
        // the one with seq 1.
        add(c.getDynamicObjectCollection("areasubentry"), "id", id(), "acode", "2", "areaname", "Overall", "seq", 2);
        add(c.getDynamicObjectCollection("areasubentry"), "id", id(), "acode", "1", "areaname", "Indicators", "seq", 1);
        add(c.getDynamicObjectCollection("groupsubentry"), "id", d.group1, "groupname", "Skills", "groupareacode", "1", "groupareaseq", 2);
        add(c.getDynamicObjectCollection("groupsubentry"), "id", d.group2, "groupname", "Attitude", "groupareacode", "1", "groupareaseq", 1);
        DynamicObjectCollection inds = c.getDynamicObjectCollection("indicatorsubentry");
        // The two ordinary indicators share area "1" but sit in different groups; the total
        // indicator is classify "2" in area "2" and has no group.
        add(inds, "id", d.ind1, "indicatorname", "Teamwork", "indicatortype", "A", "indicatorclassify", "1", "areacode", "1", "group", d.group1, "indicgroupseq", 1);
        add(inds, "id", d.ind2, "indicatorname", "Drive", "indicatortype", "B", "indicatorclassify", "1", "areacode", "1", "group", d.group2, "indicgroupseq", 1);
        add(inds, "id", d.indTotal, "indicatorname", "Total", "indicatortype", "C", "indicatorclassify", "2", "areacode", "2", "indicgroupseq", 1);
        add(c.getDynamicObjectCollection("optsubentry"), "id", id(), "indicator", d.ind1, "optname", "Fair", "optscore", new BigDecimal("3"), "optsindicaseq", 2);
        add(c.getDynamicObjectCollection("optsubentry"), "id", id(), "indicator", d.ind1, "optname", "Good", "optscore", new BigDecimal("5"), "optsindicaseq", 1);
        add(c.getDynamicObjectCollection("objinfopersubentry"), "id", d.obj1, "pername", "Ann", "pernumber", "P001", "seq", 2,
                "perdatasource", "1", "birthday", "1990-01-02 00:00:00");
        add(c.getDynamicObjectCollection("objinfopersubentry"), "id", d.obj2, "pername", "Bob", "pernumber", "P002", "seq", 1, "perdatasource", "1");
        save("hrpi_employee", "id", d.e1, "name", "Eve");
        save("hrpi_employee", "id", d.e2, "name", "Sam");
        // e1 is related to both objects and e2 only to obj2, giving three evaluator-object pairs,
        // one for each sub task written below.
        DynamicObject rel1 = add(c.getDynamicObjectCollection("evaluatorrealsubentry"), "id", id(), "evaledobj", d.obj1);
        add(rel1.getDynamicObjectCollection("inevaluator"), "fbasedataid_id", d.e1);
        DynamicObject rel2 = add(c.getDynamicObjectCollection("evaluatorrealsubentry"), "id", id(), "evaledobj", d.obj2);
        add(rel2.getDynamicObjectCollection("inevaluator"), "fbasedataid_id", d.e1);
        add(rel2.getDynamicObjectCollection("inevaluator"), "fbasedataid_id", d.e2);
        add(c.getDynamicObjectCollection("evaluatoranonsubentry"), "id", id(), "accountanon", "anon-1");
        // The task is saved before the sub tasks and tracking rows, which point at it only through
        // taskId and contentId.
        HRBaseServiceHelper.create("bes_evaltask").saveOne(task);

        // e1's sub task for obj1 has status C, single choice "1" and numeric answers 4 and 87.456.
        // Both obj2 sub tasks have status B and no answers, and only e1's has a client IP.
        d.subTask(d.e1, d.obj1, "C", 1, "", "1", new BigDecimal("4"), new BigDecimal("87.456"));
        d.subTask(d.e1, d.obj2, "B", 1, "127.0.0.9", "", null, null);
        d.subTask(d.e2, d.obj2, "B", 2, "", "", null, null);
        // Each evaluator gets one tracking row: status "A" for e1 and "B" for e2.
        for (long evaluator : new long[]{d.e1, d.e2}) {
            DynamicObject track = HRBaseServiceHelper.create("bes_trackevaluatorreal").generateEmptyDynamicObject();
            set(track, "evaltask", d.taskId, "taskcontentid", d.contentId, "evalinternalper", evaluator, "evalstatus", evaluator == d.e1 ? "A" : "B");
            HRBaseServiceHelper.create("bes_trackevaluatorreal").saveOne(track);
        }
        return d;
    }

    /**
     * Writes one bes_evalsubtask with a result row per indicator, in the order ind1, ind2,
     * indTotal. choice goes only to the single-choice row, and num and total go to the two
     * numerical rows; null leaves that answer empty.
     */
    private void subTask(long evaluator, long obj, String status, int number, String ip, String choice, BigDecimal num, BigDecimal total) {
        DynamicObject st = HRBaseServiceHelper.create("bes_evalsubtask").generateEmptyDynamicObject();
        set(st, "evaltask", taskId, "taskcontentid", contentId, "objinfoperentryid", obj, "evalinternalper", evaluator,
                "taskstatus", status, "evaluatornumber", number, "clientip", ip, "perdatasource", "1", "removemark", Boolean.FALSE);
        DynamicObjectCollection rows = st.getDynamicObjectCollection("entryentity");
        add(rows, "evalindicatorentryid", ind1, "indicatortype", "A", "indicatorclassify", "1", "singlechoice", choice);
        add(rows, "evalindicatorentryid", ind2, "indicatortype", "B", "indicatorclassify", "1", "numerical", num);
        add(rows, "evalindicatorentryid", indTotal, "indicatortype", "C", "indicatorclassify", "2", "numerical", total);
        HRBaseServiceHelper.create("bes_evalsubtask").saveOne(st);
    }

    /**
     * Builds the login DTO that every EvalOnlineHelper call in onlineView receives; only the
     * evaluator id varies.
     */
    public LoginParamDTO login(long evaluatorId) {
        LoginParamDTO login = new LoginParamDTO();
        login.setEvalTaskId(taskId);
        login.setEvaluatorId(evaluatorId);
        login.setEvaluatorIdType("0");
        login.setEvaluatorType("1");
        return login;
    }

    /** The online answer form as its page fills it from EvalOnlineHelper for the evaluator. */
    public StandInFormView onlineView(long evaluatorId) {
        EvalOnlineHelper helper = new EvalOnlineHelper();
        LoginParamDTO login = login(evaluatorId);
        // Order matters. The no-login IP flag comes from the contents, and the sub-task query
        // takes that flag. The object and result lists are then built from those sub tasks.
        List<EvalContentDTO> contents = helper.getEvalContentList(login);
        Boolean ip = helper.checkIsNologinIp(contents);
        DynamicObject[] subTasks = helper.getEvalSubTask(login, ip);
        List<EvalObjectDTO> objects = helper.getEvalEvalObjectList(login, subTasks, ip);
        List<EvalResultDTO> results = helper.getEvalEvalResultList(login, subTasks, contents, ip);
        // The form model is filled by hand: the task goes in as loaded, concombo holds the content
        // id as text, and areas, groups and indicators are stored as JSON strings.
        DynamicObject form = new DynamicObject(new DynamicObjectType("bes_evalonline"));
        set(form, "evaltask", HRBaseServiceHelper.create("bes_evaltask").loadSingle(taskId), "concombo", String.valueOf(contentId));
        for (EvalContentDTO c : contents) {
            DynamicObject row = add(form.getDynamicObjectCollection("contententryentity"), "contentid", c.getEvalContentId(),
                    "contentname", c.getEvalContentName(), "evaledobjtype", c.getEvalObjType(), "anonmode", c.getAnonmode(),
                    "specificevaluator", c.getSpecificevaluator(), "evalmainbody", c.getEvalmainbody(), "nologinsetting", c.getNologinsetting(),
                    "indicatorevaltype", c.getIndicatorEvalType(), "carrytype", c.getCarrytype(), "scoreaccuracy", c.getScoreaccuracy(),
                    "areainfo", JSON.toJSONString(c.getEvalContentArea()), "groupinfo", JSON.toJSONString(c.getEvalContentGroup()),
                    "indicatorinfo", JSON.toJSONString(c.getEvalContentIndicator()));
            // Every object and every result is copied under each content row without filtering by
            // content; with the single seeded content, each is copied once.
            for (EvalObjectDTO o : objects) {
                add(row.getDynamicObjectCollection("objsubentryentity"), "evalobjid", o.getEvalObjId(), "evalobjinfo", JSON.toJSONString(o));
            }
            for (EvalResultDTO r : results) {
                // unicode joins object id and indicator id with an underscore, so obj1 with ind1
                // gives "<obj1>_<ind1>".
                add(row.getDynamicObjectCollection("resultsubentryentity"), "unicode", r.getEvalObjId() + "_" + r.getEvalIndicatorEntryId(),
                        "evalindicatorentryid", r.getEvalIndicatorEntryId(), "indicatortype", r.getIndicatorType(),
                        "indicatorclassify", r.getIndicatorClassify(), "singlechoice", r.getSingleChoice(), "numerical", r.getNumerical());
            }
        }
        return new StandInFormView(form);
    }

    /**
     * Loads the sub task for one evaluator and object; each seeded pair has one row, so (e1, obj2)
     * finds the status-B row with the client IP.
     */
    public static DynamicObject subTaskOf(long evaluator, long obj) {
        return HRBaseServiceHelper.create("bes_evalsubtask").loadDynamicObject(new kd.bos.orm.query.QFilter("evalinternalper", "=", evaluator)
                .and(new kd.bos.orm.query.QFilter("objinfoperentryid", "=", obj)));
    }

    private static long id() {
        return ID.genLongId();
    }

    /** Saves a record of the entity and gives its id. */
    private static long save(String entity, Object... kv) {
        // One helper instance generates the empty record and another saves it; the id is read from
        // the record that saveOne returns.
        return HRBaseServiceHelper.create(entity).saveOne(set(HRBaseServiceHelper.create(entity).generateEmptyDynamicObject(), kv)).getLong("id");
    }

    private static DynamicObject add(DynamicObjectCollection rows, Object... kv) {
        return set(rows.addNew(), kv);
    }

    private static DynamicObject set(DynamicObject obj, Object... kv) {
        // kv alternates field name and value. An odd length throws ArrayIndexOutOfBoundsException
        // at the last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }
}
