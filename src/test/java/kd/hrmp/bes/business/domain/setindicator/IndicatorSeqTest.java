/*
 * Exercises the services that number group and option sequence fields on template and task forms.
 * Each form is a StandInFormView wrapped around a fresh DynamicObject. A test adds entry rows,
 * runs a service, and then checks the numbers written into the rows and the entry names the view
 * recorded as refreshed. The last test checks that a failure while numbering surfaces as a
 * KDBizException with nothing refreshed.
 */
package kd.hrmp.bes.business.domain.setindicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.form.StandInFormView;

class IndicatorSeqTest {

    private static void addRows(DynamicObjectCollection rows, String field, Object... values) {
        for (Object value : values) {
            rows.addNew().set(field, value);
        }
    }

    private static List<Integer> seqs(DynamicObjectCollection rows, String field) {
        return rows.stream().map(row -> row.getInt(field)).collect(Collectors.toList());
    }

    /**
     * The view wraps a bare object named after the entity; its entries come into being as the test
     * adds rows to them.
     */
    private static StandInFormView view(String entity) {
        return new StandInFormView(new DynamicObject(new DynamicObjectType(entity)));
    }

    @Test
    void groupSeqOfTemplateAndTask() {
        StandInFormView tpl = view("bes_evaltpl");
        DynamicObjectCollection indicators = tpl.getModel().getEntryEntity("indicatorentryentity");
        // Groups 1,2,1,2,1 number each row by its count so far within its group: group 1 rows get
        // 1, 2, 3 and group 2 rows get 1, 2, giving 1,1,2,2,3.
        addRows(indicators, "group", 1L, 2L, 1L, 2L, 1L);
        new SetIndicatorGroupSeqServiceImpl().setEvalTempIndicatorGroupSeq(tpl);
        assertEquals(Arrays.asList(1, 1, 2, 2, 3), seqs(indicators, "indicgroupseq"));
        // Only the indicator entry is expected to be refreshed on a template.
        assertEquals(Collections.singletonList("indicatorentryentity"), tpl.getUpdatedViews());

        StandInFormView task = view("bes_evaltask");
        DynamicObjectCollection contents = task.getModel().getEntryEntity("contententryentity");
        DynamicObjectCollection first = contents.addNew().getDynamicObjectCollection("indicatorsubentry");
        addRows(first, "group", 3L, 3L, 3L);
        DynamicObjectCollection second = contents.addNew().getDynamicObjectCollection("indicatorsubentry");
        addRows(second, "group", 3L, 4L);
        // Numbering restarts for each content row. The first row's groups 3,3,3 become 1,2,3, and
        // the second row's 3,4 become 1,1 rather than continuing group 3 at 4.
        new SetIndicatorGroupSeqServiceImpl().setEvalTaskIndicatorGroupSeq(task);
        assertEquals(Arrays.asList(1, 2, 3), seqs(first, "indicgroupseq"));
        assertEquals(Arrays.asList(1, 1), seqs(second, "indicgroupseq"));
        // Both the content entry and its indicator sub-entry are refreshed, in that order.
        assertEquals(Arrays.asList("contententryentity", "indicatorsubentry"), task.getUpdatedViews());

        StandInFormView empty = view("bes_evaltpl");
        // With no indicator rows, the service must refresh no view at all.
        new SetIndicatorGroupSeqServiceImpl().setEvalTempIndicatorGroupSeq(empty);
        assertEquals(Collections.emptyList(), empty.getUpdatedViews());
    }

    @Test
    void optionSeqOfContentAndTemplate() {
        StandInFormView task = view("bes_evaltask");
        DynamicObject content = task.getModel().getEntryEntity("contententryentity").addNew();
        addRows(content.getDynamicObjectCollection("indicatorsubentry"), "id", 5L, 6L);
        DynamicObjectCollection opts = content.getDynamicObjectCollection("optsubentry");
        // Options are counted per indicator within their content: 5,6,5,99,5 gives 1,1,2,?,3.
        // Indicator 99 is not among the content's indicators (5 and 6), so its preset 8 must stay.
        addRows(opts, "indicator", 5L, 6L, 5L, 99L, 5L);
        opts.get(3).set("optsindicaseq", 8);
        new EvalSubOptsSeqService().refreshEvalContentOptsSeq(task);
        assertEquals(Arrays.asList(1, 1, 2, 8, 3), seqs(opts, "optsindicaseq"));
        assertEquals(Collections.singletonList("optsubentry"), task.getUpdatedViews());

        StandInFormView tpl = view("bes_evaltpl");
        addRows(tpl.getModel().getEntryEntity("indicatorentryentity"), "id", 5L, 6L);
        DynamicObjectCollection tplOpts = tpl.getModel().getEntryEntity("optentryentity");
        addRows(tplOpts, "indicator", 6L, 6L, 5L);
        new EvalSubOptsSeqService().refreshEvalTempOptsSeq(tpl);
        // The template counts options per indicator across the whole entry: 6,6,5 gives 1,2,1.
        assertEquals(Arrays.asList(1, 2, 1), seqs(tplOpts, "optsindicaseq"));
        assertEquals(Collections.singletonList("optentryentity"), tpl.getUpdatedViews());
    }

    @Test
    void faultWhileNumberingBecomesBizException() {
        StandInFormView tpl = view("bes_evaltpl");
        addRows(tpl.getModel().getEntryEntity("indicatorentryentity"), "id", 5L);
        // In these stubs a text value cannot be read as a long (the parse throws), so numbering
        // fails part way.
        addRows(tpl.getModel().getEntryEntity("optentryentity"), "indicator", "not-a-number");
        KDBizException e = assertThrows(KDBizException.class, () -> new EvalSubOptsSeqService().refreshEvalTempOptsSeq(tpl));
        // The failure must reach the caller as a KDBizException carrying this fixed generic
        // message, not as the raw parse error.
        assertEquals("系统异常，请联系管理员。", e.getMessage());
        // A failed numbering pass must not refresh any view.
        assertEquals(Collections.emptyList(), tpl.getUpdatedViews());
    }
}
