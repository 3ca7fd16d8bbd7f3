/*
 * Checks the two evaluator validators of EvaluatorValHelper against hand-built content rows:
 * validEvaluatorScope weighs scope totals against the configured cap and participant numbers, and
 * validOuterEntry checks the outside-evaluator rows. Both append messages to a caller-owned list
 * rather than throwing, so each test asserts the accumulated list and clears it between cases.
 * setUp stores one internal contact whose phone number the duplicate check is expected to
 * recognise.
 */
package kd.hrmp.bes.business.domain.checkservice;

import static kd.hrmp.bes.business.domain.checkservice.EvalTaskEvaluatorRealCheckHelperTest.row;
import static kd.hrmp.bes.business.domain.checkservice.EvalTaskEvaluatorRealCheckHelperTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class EvaluatorValHelperTest {

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearAll();
        new HRBaseServiceHelper("hrpi_percontact").saveOne(row("employee", row("id", 301L, "name", "内部员工"), "phone", "13900000000"));
    }

    private static DynamicObject outer(String name, String phone, String company) {
        return row("evaloroutnameanon", name, "evalorouttelanon", phone, "evaloroutcompanyanon", company);
    }

    /** A content with specific evaluators, two inner evaluators and outside evaluators included. */
    private static DynamicObject content(String evalMainBody, DynamicObject... outers) {
        // The counts stay fixed for every case: two scope rows (ids 901 and 902), a cap of 4, and
        // three anonymous body rows whose participant numbers add up to 1 + 2 + 2 = 5. Only
        // evalmainbody and the outsider rows vary per call.
        return row("specificevaluator", "10", "setouterevaluator", "10", "evalmainbody", evalMainBody, "evaluatornummax", 4,
                "evaluatorscope", rows(row("fbasedataid", row("id", 901L)), row("fbasedataid", row("id", 902L))),
                "anonoutsidersubentry", rows(outers),
                "evaluatoranonsubentry", rows(row("evalbodynameanon", "上级", "participantnumber", 1),
                        row("evalbodynameanon", "同事", "participantnumber", 2), row("evalbodynameanon", "上级", "participantnumber", 2)));
    }

    @Test
    void evaluatorCountsMustMeetTheConfiguredTotal() {
        List<String> messages = new ArrayList<>();
        // Two scope rows plus two outsiders give four, matching the cap of 4, and neither
        // main-body value adds a message.
        EvaluatorValHelper.validEvaluatorScope(content("20", outer("甲", "13800000001", "A公司"), outer("乙", "13800000002", "B公司")), messages);
        EvaluatorValHelper.validEvaluatorScope(content("10", outer("甲", "13800000001", "A公司"), outer("乙", "13800000002", "B公司")), messages);
        assertTrue(messages.isEmpty());

        // With one outsider there are three against the cap of 4, and exactly the first message is
        // recorded.
        EvaluatorValHelper.validEvaluatorScope(content("20", outer("甲", "13800000001", "A公司")), messages);
        assertEquals(Collections.singletonList("“评价者范围总数”与“人数上限”不一致，请调整“评价者范围”或“人数上限”。"), messages);
        messages.clear();
        DynamicObject noOuter = content("10", outer("甲", "13800000001", "A公司"), outer("乙", "13800000002", "B公司"));
        // Only setouterevaluator changes here, from "10" to "20", and the resulting message
        // concerns the participant numbers, whose sum in the fixture is 5.
        noOuter.set("setouterevaluator", "20");
        EvaluatorValHelper.validEvaluatorScope(noOuter, messages);
        assertEquals(Collections.singletonList("“评价者范围”总数与各评价主体“参与人数”总数不一致，请调整“评价者范围”或各评价主体“参与人数”。"), messages);
    }

    @Test
    void outsideEvaluatorRowsAreChecked() {
        List<String> messages = new ArrayList<>();
        EvaluatorValHelper.validOuterEntry(content("20", outer("甲", "13800000001", "A公司"), outer("乙", "13800000002", "B公司")), messages);
        assertTrue(messages.isEmpty());

        // An empty outsider list and a row with a blank phone each add one message. The expected
        // order follows the call order because both calls write to the same list.
        EvaluatorValHelper.validOuterEntry(content("20"), messages);
        EvaluatorValHelper.validOuterEntry(content("20", outer("甲", "13800000001", "A公司"), outer("乙", "", "B公司")), messages);
        assertEquals(Arrays.asList("请设置外部评价者范围。", "请按要求填写”手机号码“。"), messages);

        messages.clear();
        // Three rows share one phone, yet only one duplicate message is expected, so a repeated
        // number is reported once rather than once per extra row. The fourth row's phone matches
        // the contact saved in setUp.
        EvaluatorValHelper.validOuterEntry(content("20", outer("甲", "13800000001", "A公司"), outer("乙", "13800000001", "B公司"),
                outer("丙", "13800000001", "C公司"), outer("丁", "13900000000", "D公司")), messages);
        assertEquals(Arrays.asList("手机号码“13800000001”在外部评价者中已存在。", "手机号码“13900000000”在内部人员系统中已存在。"), messages);
    }
}
