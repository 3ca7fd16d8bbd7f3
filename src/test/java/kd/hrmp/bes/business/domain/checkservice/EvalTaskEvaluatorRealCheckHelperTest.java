/*
 * Tests the checks of EvalTaskEvaluatorRealCheckHelper on tasks built from in-memory rows, saved
 * and loaded back. Each check returns a CheckValidateMsg with a pass flag, a noteType and a list
 * of messages. In these cases a message carries a "content name：" prefix when the task has more
 * than one content. noteType is 1 when more than one message comes back and 0 otherwise. The
 * helpers content(), relation() and task() build the rows, row() and rows() fill fields from name
 * and value pairs, and ids() makes ranges of evaluator ids.
 */
package kd.hrmp.bes.business.domain.checkservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

class EvalTaskEvaluatorRealCheckHelperTest {

    /**
     * Shared evaluation bodies. Their names are what the messages quote, for example "李四_上级" or
     * "“上级”、“同事”".
     */
    private static final DynamicObject BOSS = row("id", 9L, "name", "上级");
    private static final DynamicObject PEER = row("id", 10L, "name", "同事");

    @BeforeEach
    void setUp() {
        HRBaseServiceHelper.clearAll();
    }

    /** A person content with specific evaluators: 张三 (row 71) and 李四 (row 72). */
    private static DynamicObject content(String name, DynamicObject... relations) {
        // Rows 71 and 72 are the evaluated objects. The messages name them by their pername.
        return row("contentname", name, "specificevaluator", "10", "evaledobjtype", "10", "evalmainbody", "10",
                "objinfopersubentry", rows(row("id", 71L, "pername", "张三"), row("id", 72L, "pername", "李四")),
                "evaluatorrealsubentry", rows(relations));
    }

    /**
     * Each evaluator is wrapped in an fbasedataid row named "评价者" plus its id, so 901 shows up as
     * "评价者901". The body may be null.
     */
    private static DynamicObject relation(long evaledObj, DynamicObject body, long... evaluatorIds) {
        DynamicObjectCollection evaluators = new DynamicObjectCollection();
        for (long id : evaluatorIds) {
            evaluators.add(row("fbasedataid", row("id", id, "name", "评价者" + id)));
        }
        return row("evaledobj", evaledObj, "evalbody", body, "inevaluator", evaluators);
    }

    /**
     * Saves and reloads the task, so the helper sees the stored form. The reload uses the id the
     * save put on the task.
     */
    private static DynamicObject task(DynamicObject... contents) {
        DynamicObject task = row("name", "年度测评", "contententryentity", rows(contents));
        new HRBaseServiceHelper("bes_evaltask").saveOne(task);
        return new HRBaseServiceHelper("bes_evaltask").loadSingle(task.getLong("id"));
    }

    @Test
    void evaluatorSaveCheckNamesObjectsWithoutEvaluators() {
        // Each object has at least one evaluator, so the check passes with an empty message list.
        CheckValidateMsg ok = EvalTaskEvaluatorRealCheckHelper.evaluatorSaveCheck(task(content("领导力",
                relation(71L, null, 901L), relation(72L, BOSS, 902L))));
        assertTrue(ok.getPass());
        assertTrue(ok.getMsgList().isEmpty());

        DynamicObject withOuter = relation(72L, BOSS);
        withOuter.set("outevaluator_tag", "外部");
        // Content "领导力" has no evaluators on either object. That gives "张三" (no body, so no
        // suffix) and "李四_上级" (the body name after an underscore). Content "协作" passes: object 72
        // has no evaluators but does have an outevaluator_tag. The single message is prefixed
        // because the task has two contents.
        CheckValidateMsg failed = EvalTaskEvaluatorRealCheckHelper.evaluatorSaveCheck(task(
                content("领导力", relation(71L, null), relation(72L, BOSS)),
                content("协作", relation(71L, null, 901L), withOuter)));
        assertFalse(failed.getPass());
        assertEquals(0, failed.getNoteType());
        assertEquals(Collections.singletonList("领导力：请为“张三”、“李四_上级”设置评价者数据。"), failed.getMsgList());
    }

    @Test
    void outEvaluatorAndSpecificEvaluatorChecks() {
        // setouterevaluator is "10" and realoutsidersubentry is empty, so each content fails with
        // its own message, and the two messages give noteType 1. Adding one outsider row to
        // needsOuter makes it pass.
        DynamicObject needsOuter = content("领导力");
        needsOuter.set("setouterevaluator", "10");
        DynamicObject alsoNeedsOuter = content("协作");
        alsoNeedsOuter.set("setouterevaluator", "10");
        CheckValidateMsg outer = EvalTaskEvaluatorRealCheckHelper.outEvaluatorSaveValid(task(needsOuter, alsoNeedsOuter));
        assertFalse(outer.getPass());
        assertEquals(1, outer.getNoteType());
        assertEquals(Arrays.asList("领导力：请设置外部评价者，或切换外部评价者为不需要。", "协作：请设置外部评价者，或切换外部评价者为不需要。"),
                outer.getMsgList());
        needsOuter.getDynamicObjectCollection("realoutsidersubentry").add(row("id", 5L));
        assertTrue(EvalTaskEvaluatorRealCheckHelper.outEvaluatorSaveValid(task(needsOuter)).getPass());

        // specificevaluator values "10" and "20" disagree, which gives one task-wide message with
        // no prefix. Two contents with "10" pass.
        DynamicObject noSpecific = content("协作");
        noSpecific.set("specificevaluator", "20");
        CheckValidateMsg specific = EvalTaskEvaluatorRealCheckHelper.specificEvaluatorValid(task(content("领导力"), noSpecific));
        assertFalse(specific.getPass());
        assertEquals(0, specific.getNoteType());
        assertEquals(Collections.singletonList("不同测评内容下，“具体评价者”的值需要保持一致。"), specific.getMsgList());
        assertTrue(EvalTaskEvaluatorRealCheckHelper.specificEvaluatorValid(task(content("领导力"), content("协作"))).getPass());
    }

    @Test
    void repeatedEvaluatorUnderOneObjectIsReported() {
        // Evaluator 901 appears under two different objects, which is allowed; repeats are counted
        // only within one object.
        CheckValidateMsg ok = EvalTaskEvaluatorRealCheckHelper.repeatEvaluatorValid(task(content("领导力",
                relation(71L, BOSS, 901L), relation(72L, BOSS, 901L))));
        assertTrue(ok.getPass());
        assertEquals(0, ok.getNoteType());

        // Object 71 has 901 under both BOSS and PEER, so the message names both bodies and that
        // evaluator. Evaluator 902 appears only once and is not reported.
        CheckValidateMsg single = EvalTaskEvaluatorRealCheckHelper.repeatEvaluatorValid(task(content("领导力",
                relation(71L, BOSS, 901L), relation(71L, PEER, 901L, 902L))));
        assertFalse(single.getPass());
        assertEquals(0, single.getNoteType());
        assertEquals(Collections.singletonList("“张三”的“上级”、“同事”有重复的评价者“评价者901”，请进行调整。"), single.getMsgList());

        // Evaluator 902 is listed twice in a single BOSS relation, which also counts as a repeat,
        // so "上级" appears twice. Two messages give noteType 1.
        CheckValidateMsg multi = EvalTaskEvaluatorRealCheckHelper.repeatEvaluatorValid(task(
                content("领导力", relation(71L, BOSS, 901L), relation(71L, PEER, 901L)),
                content("协作", relation(72L, BOSS, 902L, 902L))));
        assertFalse(multi.getPass());
        assertEquals(1, multi.getNoteType());
        assertEquals(Arrays.asList("领导力：“张三”的“上级”、“同事”有重复的评价者“评价者901”，请进行调整。",
                "协作：“李四”的“上级”、“上级”有重复的评价者“评价者902”，请进行调整。"), multi.getMsgList());

        // With evaledobjtype "20", the object name "财务部" is read from objinfoorgsubentry orgname
        // instead of the person entry.
        DynamicObject org = row("contentname", "组织", "evaledobjtype", "20", "objinfoorgsubentry", rows(row("id", 75L, "orgname", "财务部")),
                "evaluatorrealsubentry", rows(relation(75L, BOSS, 903L), relation(75L, PEER, 903L)));
        assertEquals(Collections.singletonList("“财务部”的“上级”、“同事”有重复的评价者“评价者903”，请进行调整。"),
                EvalTaskEvaluatorRealCheckHelper.repeatEvaluatorValid(task(org)).getMsgList());
    }

    @Test
    void evaluatorNumMaxMustAgreeWithoutSpecificEvaluators() {
        // Both contents have specificevaluator "20" with the same limit of 5, so the check passes.
        DynamicObject first = row("contentname", "领导力", "specificevaluator", "20", "evaluatornummax", 5);
        DynamicObject same = row("contentname", "协作", "specificevaluator", "20", "evaluatornummax", 5);
        assertTrue(EvalTaskEvaluatorRealCheckHelper.evaluatorNumMaxValid(task(first, same)).getPass());

        // Among the "20" contents, 5 and 6 disagree. The "10" content's limit of 7 is not part of
        // the comparison. One message, with no prefix.
        DynamicObject other = row("contentname", "沟通", "specificevaluator", "20", "evaluatornummax", 6);
        DynamicObject specific = row("contentname", "执行", "specificevaluator", "10", "evaluatornummax", 7);
        CheckValidateMsg failed = EvalTaskEvaluatorRealCheckHelper.evaluatorNumMaxValid(task(first, specific, other));
        assertFalse(failed.getPass());
        assertEquals(0, failed.getNoteType());
        assertEquals(Collections.singletonList("没有具体评价者时，不同测评内容的“评价者人数上限”需要保持一致。"), failed.getMsgList());
    }

    @Test
    void moreThan500DistinctEvaluatorsFailTheContent() {
        // Both objects get the same ids 100001 to 100300, which count once, as 300 distinct
        // evaluators. The 200 outsiders raise that to 500, which still passes, so the limit
        // includes 500.
        DynamicObject atLimit = content("领导力", relation(71L, BOSS, ids(1, 300)), relation(72L, BOSS, ids(1, 300)));
        for (long i = 1; i <= 200; i++) {
            atLimit.getDynamicObjectCollection("realoutsidersubentry").add(row("id", 5000L + i));
        }
        CheckValidateMsg ok = EvalTaskEvaluatorRealCheckHelper.evaluatorNumExceedValid(task(atLimit));
        assertTrue(ok.getPass());
        assertTrue(ok.getMsgList().isEmpty());

        // ids(1, 501) gives 501 distinct evaluators, which fails. A single-content task gives the
        // message with no prefix.
        DynamicObject overLimit = content("协作", relation(71L, BOSS, ids(1, 501)));
        CheckValidateMsg single = EvalTaskEvaluatorRealCheckHelper.evaluatorNumExceedValid(task(overLimit));
        assertFalse(single.getPass());
        assertEquals(Collections.singletonList("评价者总数不允许超过500。"), single.getMsgList());

        // Only "协作" is reported, so the limit applies per content and the 500 of atLimit are not
        // added to it.
        CheckValidateMsg multi = EvalTaskEvaluatorRealCheckHelper.evaluatorNumExceedValid(task(atLimit, overLimit));
        assertFalse(multi.getPass());
        assertEquals(0, multi.getNoteType());
        assertEquals(Collections.singletonList("协作：评价者总数不允许超过500。"), multi.getMsgList());
    }

    /**
     * Inclusive range offset by 100000: ids(1, 300) gives 100001 to 100300, 300 ids in all. The
     * offset keeps them apart from the row ids 71 and 72 and the outsider ids from 5001.
     */
    private static long[] ids(int from, int to) {
        long[] ids = new long[to - from + 1];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = 100000L + from + i;
        }
        return ids;
    }

    /**
     * nameValues alternates field name and value, the same way save() does in the other test.
     */
    static DynamicObject row(Object... nameValues) {
        DynamicObject row = new DynamicObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    /**
     * Wraps the rows in a DynamicObjectCollection with an empty-named type and a null parent.
     */
    static DynamicObjectCollection rows(DynamicObject... rows) {
        return new DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(""), null, Arrays.asList(rows));
    }
}
