package kd.hrmp.bes.business.domain.evaltask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.StandInFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineHelper;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewTestData;
import kd.hrmp.bes.common.dto.LoginParamDTO;

class EvalTaskComValidatorServiceTest {
    private final EvalTaskComValidatorService service = new EvalTaskComValidatorService();
    private EvalViewTestData d;
    private StandInFormView view;
    private DynamicObject task;
    private DynamicObject content;

    @BeforeEach
    void seed() {
        // Clearing the store first keeps sub-tasks and tracking rows saved by one test out of the
        // next.
        HRBaseServiceHelper.clearAll();
        RequestContext.get().setLoginIP("127.0.0.1");
        d = EvalViewTestData.seed(false);
        view = d.onlineView(d.e1);
        // Evaluator type "3" holds for every test except the limit test, which overwrites it with
        // "1".
        view.getPageCache().put("cache_evaluatorenum", "3");
        // The page caches the content's objects as EvalOnlineHelper builds them (obj1 "C", obj2 "B").
        EvalOnlineHelper helper = new EvalOnlineHelper();
        view.getPageCache().put("objinfo_Peers", JSON.toJSONString(helper.getEvalEvalObjectList(d.login(d.e1),
                helper.getEvalSubTask(d.login(d.e1), false), false)));
        // The task is loaded fresh from the store, so field changes a test makes stay on this
        // object until it saves them.
        task = HRBaseServiceHelper.create("bes_evaltask").loadSingle(d.taskId);
        content = task.getDynamicObjectCollection("contententryentity").get(0);
    }

    @Test
    void j1TaskStatusByIdAndByObject() {
        // Both overloads give an empty string for the seeded task. The id overload reads the
        // stored record, so the paused status is saved before the id check, while the object
        // overload sees unsaved changes.
        assertEquals("", service.validatorTaskStatus(d.taskId));
        assertEquals("", service.validatorTaskStatus(task));
        task.set("evaltaskstatus", "D");
        HRBaseServiceHelper.create("bes_evaltask").saveOne(task);
        // The messages checked are "paused" for D, "completed" for E and "terminated" for F.
        assertTrue(service.validatorTaskStatus(d.taskId).contains("已暂停"));
        task.set("evaltaskstatus", "E");
        assertTrue(service.validatorTaskStatus(task).contains("已完成"));
        task.set("evaltaskstatus", "F");
        assertTrue(service.validatorTaskStatus(task).contains("已终止"));
    }

    @Test
    void j1OnlineChecksGiveTipAndTipType() {
        // e2 evaluating obj2, which it holds a sub-task for, passes the combined finish and
        // evaluator-limit check.
        assertEquals(Collections.emptyMap(), service.evalOnlineComValidAddFinishAddOverEvaluatorLimit(view, d.login(d.e2), d.obj2, task, content, false));
        assertEquals(Collections.emptyMap(), service.evalOnlineComValid(view, d.login(d.e1), d.obj2, task, content, true));

        // Removed object (e2 has no sub-task for obj1), all submitted (e1 has submitted obj1).
        assertEquals(tip("5", "抱歉，当前人员已在当前测评任务中移除。"), service.evalOnlineComValid(view, d.login(d.e2), d.obj1, task, content, false));
        assertEquals(tip("6", "抱歉，当前评价已提交，不能重复提交。"), service.evalOnlineComValidAddFinish(view, d.login(d.e1), d.obj1, task, content, false));
        // Finishing all: e2 evaluates only obj2 of the two cached objects.
        assertEquals(tip("4", "“Ann”已在当前测评任务中移除，请继续对其他对象进行评价。"), service.evalOnlineComValid(view, d.login(d.e2), d.obj2, task, content, true));
        // An evaluator without sub-tasks, on both paths.
        LoginParamDTO stranger = d.login(1L);
        // Tip 2 (the evaluation task is no longer valid) is returned for the stranger with
        // finish-all both off and on.
        assertEquals(tip("2", "抱歉，您的评价任务已失效。"), service.evalOnlineComValid(view, stranger, d.obj2, task, content, false));
        assertEquals(tip("2", "抱歉，您的评价任务已失效。"), service.evalOnlineComValid(view, stranger, d.obj2, task, content, true));

        // The content withdrawn for e2: its only sub-task now belongs to another content.
        DynamicObject subTask = EvalViewTestData.subTaskOf(d.e2, d.obj2);
        // Content id 99 belongs to no content of the task, so e2 gets tip 3 (this content has
        // lapsed, the next set follows).
        subTask.set("taskcontentid", 99L);
        HRBaseServiceHelper.create("bes_evalsubtask").saveOne(subTask);
        assertEquals(tip("3", "抱歉，您当前的测评内容已失效，将进入下一套内容。"), service.evalOnlineComValid(view, d.login(d.e2), d.obj2, task, content, false));

        task.set("evaltaskstatus", "D");
        // Only the key is checked. A paused task gives tip type 1 even for the stranger, who
        // otherwise gets tip 2, so the status check comes before the sub-task checks.
        assertEquals("1", service.evalOnlineComValid(view, stranger, d.obj2, task, content, false).keySet().iterator().next());
    }

    @Test
    void j1EvaluatorLimitOfTheTaskAndOfTheContent() {
        // Nobody named (type 1): obj2 allows one evaluator, and e1 has submitted it.
        view.getPageCache().put("cache_evaluatorenum", "1");
        // Allows a single evaluator on the content.
        content.set("evaluatornummax", 1);
        DynamicObject subTask = EvalViewTestData.subTaskOf(d.e1, d.obj2);
        // Marking e1's sub-task of obj2 as submitted ("C") fills that one place.
        subTask.set("taskstatus", "C");
        HRBaseServiceHelper.create("bes_evalsubtask").saveOne(subTask);
        // Employee id 5 holds no sub-task in the seed, so it would be a new evaluator.
        LoginParamDTO newcomer = d.login(5L);
        assertEquals(tip("7", "抱歉，当前测评任务的评价者人数已达上限。"),
                service.evalOnlineComValidAddFinishAddOverEvaluatorLimit(view, newcomer, d.obj2, task, content, false));
        // e2 holds a sub-task of obj2, so the limit does not stop it.
        assertEquals(Collections.emptyMap(), service.evalOnlineComValidAddFinishAddOverEvaluatorLimit(view, d.login(d.e2), d.obj2, task, content, false));

        // An open ("B"), unremoved sub-task of the same task under another content id changes the
        // newcomer's tip. It moves from 7 (the task's limit is reached) to 8 (this content's limit
        // is reached, move to the next set).
        DynamicObject open = HRBaseServiceHelper.create("bes_evalsubtask").generateEmptyDynamicObject();
        open.set("evaltask", d.taskId);
        open.set("taskcontentid", 99L);
        open.set("taskstatus", "B");
        open.set("removemark", Boolean.FALSE);
        HRBaseServiceHelper.create("bes_evalsubtask").saveOne(open);
        assertEquals(tip("8", "抱歉，当前测评内容的评价者人数已达上限，点击我知道了将进入下一套内容。"),
                service.evalOnlineComValidAddFinishAddOverEvaluatorLimit(view, newcomer, d.obj2, task, content, false));
    }

    @Test
    void j1NoLoginSettingAndQrCodeUse() {
        // The seeded task gives an empty setting. It becomes "4" once the task is anonymous ("2")
        // with anonymous mode "20" and the content's setting is "4".
        assertEquals("", service.getNoLoginSettingParam(task, content));
        task.set("realorcryptonym", "2");
        content.set("anonmode", "20");
        content.set("nologinsetting", "4");
        assertEquals("4", service.getNoLoginSettingParam(task, content));

        // Three tracking rows are saved: number 5 at the current IP, number 6 with a blank IP, and
        // number 7 at another IP.
        track("127.0.0.1", "5");
        track(" ", "6");
        track("127.0.0.7", "7");
        assertEquals("0", service.isQRCodeUse(num("5"), task));
        assertEquals("1", service.isQRCodeUse(num("8"), task));
        RequestContext.get().setLoginIP("127.0.0.2");
        assertEquals("0", service.isQRCodeUse(num("6"), task));
        assertEquals("1", service.isQRCodeUse(num("7"), task));
        assertEquals("2", service.isQRCodeUse(num("9"), task));
    }

    /**
     * Builds the single-entry shape the online checks return, tip type to message.
     */
    private static Map<String, String> tip(String type, String text) {
        return Collections.singletonMap(type, text);
    }

    /**
     * A login carrying only the evaluator number, the one login value isQRCodeUse is given here.
     */
    private LoginParamDTO num(String evalNum) {
        LoginParamDTO login = new LoginParamDTO();
        login.setEvalNum(evalNum);
        return login;
    }

    /**
     * Saves an anonymous-evaluator tracking row for the seeded task with the given client IP and
     * number.
     */
    private void track(String ip, String number) {
        DynamicObject row = HRBaseServiceHelper.create("bes_trackevaluatoranon").generateEmptyDynamicObject();
        row.set("evaltask", d.taskId);
        row.set("clientip", ip);
        row.set("evaluatornumber", number);
        HRBaseServiceHelper.create("bes_trackevaluatoranon").saveOne(row);
    }
}
