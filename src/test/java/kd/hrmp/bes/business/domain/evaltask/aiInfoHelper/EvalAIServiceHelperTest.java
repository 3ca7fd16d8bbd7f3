/*
 * Checks the text the AI helper builds from evaluation results seeded by
 * EvalTaskAIDomainServiceImplTest.seed(). Each content gets one input whose mode follows its score
 * flag and whose text comes from the matching template. The first test goes through the key
 * extraction and evalResultDataForAI; the second calls every template of EvalNoScoreInfoHelper and
 * EvalScoreInfoHelper directly on one result dto and checks which sections appear and which are
 * absent. The store is cleared and reseeded before every test, so both read the same data.
 */
package kd.hrmp.bes.business.domain.evaltask.aiInfoHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskAIDomainServiceImplTest;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalAIDataInputDTO;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalObjectResultDtoAi;
import kd.hrmp.bes.common.enums.EvalModeEnum;

class EvalAIServiceHelperTest {

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearAll();
        EvalTaskAIDomainServiceImplTest.seed();
    }

    @Test
    void evalResultDataForAIRendersEachContentWithItsTemplate() {
        // Insertion order is 2002 then 2001, yet the expected inputs list the scored content 2001
        // first, so output order follows the flag and not the map order.
        Map<Long, Boolean> flags = new LinkedHashMap<>();
        flags.put(2002L, false);
        flags.put(2001L, true);
        List<Map<Long, Boolean>> contentIdAndIsScore = Collections.singletonList(flags);
        EvalAIServiceHelper helper = new EvalAIServiceHelper();
        assertEquals(Collections.singletonList(2001L), helper.extractTrueKeys(contentIdAndIsScore));
        assertEquals(Collections.singletonList(2002L), helper.extractFalseKeys(contentIdAndIsScore));

        // Content 2001 (flag true) must get the scored mode with evaluator and indicator groups;
        // 2002 (flag false) the non-scored mode without total area.
        List<EvalAIDataInputDTO> inputs = helper.evalResultDataForAI(1001L, contentIdAndIsScore);

        assertEquals(2, inputs.size());
        EvalAIDataInputDTO scored = inputs.get(0);
        assertEquals(EvalModeEnum.SCORE_WITH_EVAL_AND_IND_GROUP, scored.getEvaModeType());
        assertEquals(Long.valueOf(2001L), scored.getEvalContentId());
        String text = scored.getInputInfoStr();
        // The average 71.50 is (83.00 + 60.00) / 2 over the two objects' totals, and ranks follow
        // those totals from high to low.
        assertContains(text, "评估任务：2024年度评估（评估场景：年度）", "评价人共2人，评价主体1个：上级（权重100.00%）",
                "平均分71.50，最高分83.00，最低分60.00", "张三（工号001）:83.00（排名1）、李四:60.00（排名2）",
                "【能力】得分51.00", "- 沟通：得分85.00；上级评分85.00", "选项优秀：1票（50.00%），上级票数1");
        // Ungrouped indicators must come before the named groups in the text.
        assertTrue(text.indexOf("【未分组指标】") < text.indexOf("【能力】"), text);

        EvalAIDataInputDTO plain = inputs.get(1);
        assertEquals(EvalModeEnum.NOSCORE_NO_EVAL_NO_IND_GROUP_WITHOUT_TOTAL_AREA, plain.getEvaModeType());
        assertEquals(Long.valueOf(2002L), plain.getEvalContentId());
        assertContains(plain.getInputInfoStr(), "评估内容：满意度（不打分）", "王五", "选项是：1票（100.00%）；共1位评价者对该选项填写了评价原因，分别为：1): 服务好；");
        assertFalse(plain.getInputInfoStr().contains("平均分"), plain.getInputInfoStr());
        assertFalse(plain.getInputInfoStr().contains("评价人共"), plain.getInputInfoStr());
    }

    @Test
    void eachModeHasItsOwnText() {
        // Loads the result of content 2001 once and feeds the same dto to every template.
        EvalObjectResultDtoAi dto = new kd.hrmp.bes.business.domain.evaltask.EvalTaskAIDomainServiceImpl()
                .queryEvalScoreResult(1001L, Collections.singletonList(2001L)).get(0);
        String withTotal = EvalNoScoreInfoHelper.nonScoreWithEvalAndIndGroupWithTotalArea(dto);
        String withoutTotal = EvalNoScoreInfoHelper.nonScoreWithEvalAndIndGroupWithoutTotalArea(dto);
        String noGroup = EvalNoScoreInfoHelper.nonScoreWithEvalNoIndGroupWithTotalArea(dto);
        String noEval = EvalNoScoreInfoHelper.nonScoreNoEvalWithIndGroupWithTotalArea(dto);

        assertContains(withTotal, "各对象总得分：张三（工号001）:83.00（排名1）", "【未分组指标】", "上级票数1");
        assertFalse(withoutTotal.contains("各对象总得分"), withoutTotal);
        assertFalse(noGroup.contains("【"), noGroup);
        assertContains(noGroup, "评价人共2人");
        assertContains(noEval, "【能力】");
        assertFalse(noEval.contains("上级"), noEval);

        // The remaining texts, non-scored and scored, each through its own template.
        assertRenders(EvalNoScoreInfoHelper.nonScoreWithEvalNoIndGroupWithoutTotalArea(dto), "评价人共2人", "各对象总得分", "【");
        assertRenders(EvalNoScoreInfoHelper.nonScoreNoEvalWithIndGroupWithoutTotalArea(dto), "【能力】", "各对象总得分", "评价人共");
        assertRenders(EvalNoScoreInfoHelper.nonScoreNoEvalNoIndGroupWithTotalArea(dto), "各对象总得分", "【", "评价人共");
        assertRenders(EvalScoreInfoHelper.scoreWithEvalNoIndGroup(dto), "：总分83", "【", "不打分");
        assertRenders(EvalScoreInfoHelper.scoreNoEvalWithIndGroup(dto), "【能力】得分51.00", "评价人共", "不打分");
        assertRenders(EvalScoreInfoHelper.scoreNoEvalNoIndGroup(dto), "：总分60", "【", "评价人共");
    }

    /**
     * Checks one expected part and that none of the given parts appear, printing the whole text on
     * failure.
     */
    private static void assertRenders(String text, String expected, String... absent) {
        assertContains(text, expected);
        for (String part : absent) {
            assertFalse(text.contains(part), "unexpected [" + part + "] in:\n" + text);
        }
    }

    /**
     * Checks every part in turn and prints the whole text with the first missing one.
     */
    private static void assertContains(String text, String... parts) {
        for (String part : Arrays.asList(parts)) {
            assertTrue(text.contains(part), "missing [" + part + "] in:\n" + text);
        }
    }
}
