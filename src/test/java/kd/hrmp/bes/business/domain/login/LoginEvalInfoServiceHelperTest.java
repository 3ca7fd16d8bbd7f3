package kd.hrmp.bes.business.domain.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.web.vo.HrUserContext;
import kd.bos.ext.hr.web.vo.HrUserVO;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.StandInFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewTestData;

class LoginEvalInfoServiceHelperTest {
    /**
     * Message expected each time an evaluator is refused in these tests.
     */
    private static final String NOT_FOUND = "抱歉，没有找到您的评价任务。";
    private final List<String> messages = new ArrayList<>();
    /**
     * Records each message instead of showing it; the view argument is ignored.
     */
    private final BiConsumer<IFormView, String> consumer = (view, message) -> messages.add(message);
    private EvalViewTestData d;
    private long bizParamId;

    @BeforeEach
    void seed() {
        HRBaseServiceHelper.clearAll();
        RequestContext.get().setLoginIP("127.0.0.1");
        HrUserContext.set(new HrUserVO());
        d = EvalViewTestData.seed(false);
        // The id of this saved record is what links pass as bizCustomParam, and the record points
        // back to the seeded task.
        DynamicObject bizParam = LoginBizParamDomainService.REPOSITORY.generateEmptyDynamicObject();
        bizParam.set("evaltaskid", d.taskId);
        bizParamId = LoginBizParamDomainService.REPOSITORY.saveOne(bizParam).getLong("id");
    }

    @Test
    void j2CustomParamsOfALinkAreReadAndPassedOn() {
        // With bizUserId equal to realBizUserId the link resolves to type 0 and the business user
        // id itself.
        HrUserVO user = HrUserContext.get();
        user.setBizUserId("u1");
        user.setRealBizUserId("u1");
        FormShowParameter self = open("bizCustomParam", String.valueOf(bizParamId));
        assertEquals(d.taskId, (Long) self.getCustomParam("taskId"));
        assertEquals("0", self.getCustomParam("evaluatoridtype"));
        assertEquals("u1", self.getCustomParam("evaluatorid"));

        // Once the real user differs, the expected type is 1 and the evaluator id becomes the
        // phone number.
        user.setRealBizUserId("u0");
        user.setPhone("13800000000");
        FormShowParameter batch = open("bizCustomParam", String.valueOf(bizParamId));
        assertEquals("1", batch.getCustomParam("evaluatoridtype"));
        assertEquals("13800000000", batch.getCustomParam("evaluatorid"));

        // No business user: the employee of the current user.
        user.setBizUserId(null);
        // Current user 77 is linked to employee e1, and that employee id is what the link must
        // resolve to.
        RequestContext.get().setCurrUserId(77L);
        DynamicObject rel = HRBaseServiceHelper.create("hrpi_personuserrel").generateEmptyDynamicObject();
        rel.set("user", 77L);
        rel.set("employee", d.e1);
        HRBaseServiceHelper.create("hrpi_personuserrel").saveOne(rel);
        assertEquals(d.e1, (Long) open("bizCustomParam", String.valueOf(bizParamId)).getCustomParam("evaluatorid"));

        // One link for many people: the task id comes with the link; anonymous by account.
        DynamicObject task = HRBaseServiceHelper.create("bes_evaltask").loadSingle(d.taskId);
        // Anonymous task (realorcryptonym 2) with anonmode 10, opened with urlType 1 and the task
        // id in the link: expected type 2 with the user name as evaluator id.
        task.set("realorcryptonym", "2");
        task.getDynamicObjectCollection("contententryentity").get(0).set("anonmode", "10");
        HRBaseServiceHelper.create("bes_evaltask").saveOne(task);
        user.setUserName("anon-1");
        FormShowParameter many = open("urlType", "1", "taskId", String.valueOf(d.taskId));
        assertTrue(LoginEvalInfoServiceHelper.isOneUrlManyPersonMode(many));
        assertEquals("2", many.getCustomParam("evaluatoridtype"));
        assertEquals("anon-1", many.getCustomParam("evaluatorid"));
        assertFalse(LoginEvalInfoServiceHelper.isOneUrlManyPersonMode(new FormShowParameter()));
    }

    @Test
    void j2BadOrUnknownLinkParameterCancelsTheOpening() {
        // Non-numeric id, an id with no record, an unknown urlType and no parameters at all must
        // each fail verification and cancel the opening with the same message, leaving no
        // evaluator id set.
        for (String[] params : Arrays.asList(new String[]{"bizCustomParam", "abc"}, new String[]{"bizCustomParam", "12345"},
                new String[]{"urlType", "2"}, new String[0])) {
            FormShowParameter showParameter = new FormShowParameter();
            for (int i = 0; i < params.length; i += 2) {
                showParameter.setCustomParam(params[i], params[i + 1]);
            }
            PreOpenFormEventArgs args = new PreOpenFormEventArgs(showParameter);
            assertFalse(LoginEvalInfoServiceHelper.verifyLinkParameter(args));
            LoginEvalInfoServiceHelper.handleCustomParam(args);
            assertTrue(args.isCancel());
            assertEquals("Illegal link parameter", args.getCancelMessage());
            assertNull(showParameter.getCustomParam("evaluatorid"));
        }
        // The imitate flag alone passes verification.
        FormShowParameter imitate = new FormShowParameter();
        imitate.setCustomParam("imitate", "1");
        assertTrue(LoginEvalInfoServiceHelper.verifyLinkParameter(new PreOpenFormEventArgs(imitate)));
    }

    @Test
    void j2TaskStatusEvaluatorAndQrCodeChecks() {
        // The view carries the parameters handleCustomParam would have filled; e2 is accepted as
        // evaluator, while id 1 is refused and adds the first recorded message.
        StandInFormView view = new StandInFormView(new DynamicObject());
        view.getFormShowParameter().setCustomParam("bizCustomParam", String.valueOf(bizParamId));
        view.getFormShowParameter().setCustomParam("taskId", d.taskId);
        view.getFormShowParameter().setCustomParam("evaluatoridtype", "0");
        view.getFormShowParameter().setCustomParam("evaluatorid", String.valueOf(d.e2));
        assertTrue(LoginEvalInfoServiceHelper.handleTaskStatusValidate(view, consumer));
        assertTrue(LoginEvalInfoServiceHelper.handleEvaluatorValidate(view, consumer));
        view.getFormShowParameter().setCustomParam("evaluatorid", "1");
        assertFalse(LoginEvalInfoServiceHelper.handleEvaluatorValidate(view, consumer));

        DynamicObject task = HRBaseServiceHelper.create("bes_evaltask").loadSingle(d.taskId);
        task.set("evaltaskstatus", "E");
        HRBaseServiceHelper.create("bes_evaltask").saveOne(task);
        // A completed real-name task still opens; a paused one does not.
        assertTrue(LoginEvalInfoServiceHelper.handleTaskStatusValidate(view, consumer));
        task.set("evaltaskstatus", "D");
        HRBaseServiceHelper.create("bes_evaltask").saveOne(task);
        assertFalse(LoginEvalInfoServiceHelper.handleTaskStatusValidate(view, consumer));

        // QR code used once only (setting 3), then one device per code (setting 4).
        task.set("realorcryptonym", "2");
        // The content row is changed in memory only and reaches the QR check through the task
        // object passed in.
        DynamicObject content = task.getDynamicObjectCollection("contententryentity").get(0);
        content.set("anonmode", "20");
        content.set("nologinsetting", "3");
        // With number 3 tracked under status A and no IP, the check passes once and is then
        // refused for the same number.
        track("", "3", "A");
        view.getFormShowParameter().setCustomParam("evalNum", "3");
        assertTrue(LoginEvalInfoServiceHelper.handleQRCodeValidate(view, consumer, task));
        assertFalse(LoginEvalInfoServiceHelper.handleQRCodeValidate(view, consumer, task));
        content.set("nologinsetting", "4");
        // A row for number 4 from this device's IP makes code 3 refused here, while code 4 itself
        // passes.
        track("127.0.0.1", "4", "B");
        assertFalse(LoginEvalInfoServiceHelper.handleQRCodeValidate(view, consumer, task));
        view.getFormShowParameter().setCustomParam("evalNum", "4");
        assertTrue(LoginEvalInfoServiceHelper.handleQRCodeValidate(view, consumer, task));
        assertEquals(Arrays.asList(NOT_FOUND, "抱歉，当前测评任务已暂停，请留意消息通知，重新启动后再进行评价。", "该二维码已被使用。",
                "当前设备已有二维码扫描记录，无法扫描其他二维码。"), messages);
    }

    @Test
    void j2ChecksOfTheNewStructure() {
        DynamicObject task = HRBaseServiceHelper.create("bes_evaltask").loadSingle(d.taskId);
        // For the new structure, evaluators come from the comma-separated evaluator field of a
        // content row on the form data, with evaluator type 10.
        DynamicObject form = new DynamicObject();
        form.set("evaltask", task);
        DynamicObject content = form.getDynamicObjectCollection("contententryentity").addNew();
        content.set("specificevaluator", "10");
        content.set("evaluator", d.e1 + "," + d.e2);
        StandInFormView view = new StandInFormView(form);
        view.getFormShowParameter().setCustomParam("evaluatoridtype", "0");
        view.getFormShowParameter().setCustomParam("evaluatorid", d.e1);
        assertTrue(LoginEvalInfoServiceHelper.handleTaskStatusValidate4NewStructure(view, consumer));
        assertTrue(LoginEvalInfoServiceHelper.handleEvaluatorValidate4NewStructure(view, consumer));
        // Both an evaluated object id and the e2 id with its first digit cut off are refused, so
        // only a whole listed id matches.
        view.getFormShowParameter().setCustomParam("evaluatorid", d.obj1);
        assertFalse(LoginEvalInfoServiceHelper.handleEvaluatorValidate4NewStructure(view, consumer));
        view.getFormShowParameter().setCustomParam("evaluatorid", String.valueOf(d.e2).substring(1));
        assertFalse(LoginEvalInfoServiceHelper.handleEvaluatorValidate4NewStructure(view, consumer));

        // Status F must now be refused with the first status message.
        task.set("evaltaskstatus", "F");
        HRBaseServiceHelper.create("bes_evaltask").saveOne(task);
        assertFalse(LoginEvalInfoServiceHelper.handleTaskStatusValidate4NewStructure(view, consumer));

        task.set("realorcryptonym", "2");
        content.set("anonmode", "20");
        content.set("nologinsetting", "3");
        // Code 3 is tracked with status B; the check refuses it until needReset 1 is set, after
        // which it passes.
        track("", "3", "B");
        view.getFormShowParameter().setCustomParam("evalNum", "3");
        assertFalse(LoginEvalInfoServiceHelper.handleQRCodeValidate4NewStructure(view, consumer, task));
        view.getFormShowParameter().setCustomParam("needReset", "1");
        assertTrue(LoginEvalInfoServiceHelper.handleQRCodeValidate4NewStructure(view, consumer, task));
        assertEquals(Arrays.asList(NOT_FOUND, NOT_FOUND, "抱歉，当前测评任务已终止，您不能再进行评价。", "该二维码已被使用。"), messages);
    }

    /**
     * Builds the form parameter from alternating name and value pairs, runs handleCustomParam and
     * asserts it was not cancelled; returns the parameter so the caller reads what was filled in.
     */
    private static FormShowParameter open(String... params) {
        FormShowParameter showParameter = new FormShowParameter();
        for (int i = 0; i < params.length; i += 2) {
            showParameter.setCustomParam(params[i], params[i + 1]);
        }
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(showParameter);
        LoginEvalInfoServiceHelper.handleCustomParam(args);
        assertFalse(args.isCancel());
        return showParameter;
    }

    /**
     * Saves an anonymous tracking row for the seeded task with the given IP, evaluator number and
     * QR-code status, as the QR checks read them.
     */
    private void track(String ip, String number, String qrCodeStatus) {
        DynamicObject row = HRBaseServiceHelper.create("bes_trackevaluatoranon").generateEmptyDynamicObject();
        row.set("evaltask", d.taskId);
        row.set("clientip", ip);
        row.set("evaluatornumber", number);
        row.set("qrcodestatus", qrCodeStatus);
        HRBaseServiceHelper.create("bes_trackevaluatoranon").saveOne(row);
    }
}
