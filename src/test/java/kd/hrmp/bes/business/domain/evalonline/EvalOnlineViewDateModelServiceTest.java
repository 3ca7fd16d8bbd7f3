/*
 * Walks EvalOnlineViewDateModelService over an online form view built from EvalViewTestData.
 * Values are read through the view's page cache and model, results are pulled from the cached
 * sub-task data, and total scores are written back into the view. All calls share the one view, so
 * setTotalScore's write is visible to the later getEvalContentDoById read and is recorded in the
 * view's updated-view list.
 */
package kd.hrmp.bes.business.domain.evalonline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.StandInFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewTestData;
import kd.hrmp.bes.common.dto.ResultObjectDTO;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

class EvalOnlineViewDateModelServiceTest {

    @Test
    void i2ViewModelContentsTaskAndCachedResults() {
        HRBaseServiceHelper.clearAll();
        EvalViewTestData d = EvalViewTestData.seed(false);
        StandInFormView view = d.onlineView(d.e1);
        EvalOnlineViewDateModelService service = new EvalOnlineViewDateModelService();

        // The page cache holds the DTO list as JSON under "evalonlinedto". The service parses it
        // back into DTOs carrying the same content and object ids.
        view.getPageCache().put("evalonlinedto", "[{\"evalContentId\":" + d.contentId + ",\"evalObjId\":" + d.obj2 + "}]");
        assertEquals(d.obj2, service.getEvalOnlineDTOListPageCache(view).get(0).getEvalObjId());
        assertEquals(1, service.getEvalAllContentByTask(view).size());
        assertEquals("Peers", service.getEvalContentDoById(view, d.contentId).getString("contentname"));
        DynamicObject task = service.getEvalTaskWithAllContent(view);
        assertEquals(d.taskId, task.getLong("id"));
        assertEquals(2, task.getDynamicObjectCollection("contententryentity").get(0).getDynamicObjectCollection("objinfopersubentry").size());
        assertEquals(1, service.getEvalTaskWithContent(view, d.contentId).getDynamicObjectCollection("contententryentity").size());
        assertEquals(3, service.getEvalContentById(view, d.contentId).getDynamicObjectCollection("indicatorsubentry").size());
        // obj1 matches no content, so only one content is returned from the two ids.
        assertEquals(1, service.getEvalContentByIds(view, Arrays.asList(d.contentId, d.obj1)).size());
        assertEquals(EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY, service.getEvaluatorTypeEnumByTask(view));
        // seed(false) leaves the no-login setting empty, and it reads back as "".
        assertEquals("", service.getNoLoginSettingParam(view));

        // Option answers are converted to the option's score (indicatorevaltype 20 scores them).
        Map<Long, List<ResultObjectDTO>> all = service.getCacheResultObjectDTOMap(view, d.contentId);
        assertEquals(3, all.get(d.obj1).size());
        // compareTo is used so the check ignores scale. The option answer on obj1's first
        // indicator reads as 5.
        assertEquals(0, new BigDecimal("5").compareTo(all.get(d.obj1).get(0).getNumerical()));
        assertEquals(3, service.getCacheResultObjectDTOMap(view, d.contentId, d.obj2).get(d.obj2).size());
        Map<Long, List<ResultObjectDTO>> byIndicator = service.getCacheResultObjectDTOMapByIndicator(view, d.contentId,
                Collections.singletonList(d.indTotal));
        // Filtering to indTotal alone keeps one result for obj1, holding its stored numerical of
        // 87.456 unrounded.
        assertEquals(0, new BigDecimal("87.456").compareTo(byIndicator.get(d.obj1).get(0).getNumerical()));

        ResultObjectDTO fromSubTask = new ResultObjectDTO();
        DynamicObject entry = EvalViewTestData.subTaskOf(d.e1, d.obj1).getDynamicObjectCollection("entryentity").get(0);
        // setResultObjDTO fills the DTO from one sub-task entry row: the indicator id, the single
        // choice "1", and the option's score of 5.
        service.setResultObjDTO(d.contentId, entry, fromSubTask, view);
        assertEquals(d.ind1, fromSubTask.getIndicatorId());
        assertEquals("1", fromSubTask.getSingleChoice());
        assertEquals(0, new BigDecimal("5").compareTo(fromSubTask.getNumerical()));

        Map<Long, ResultObjectDTO> totals = new HashMap<>();
        for (long obj : new long[]{d.obj1, d.obj2}) {
            ResultObjectDTO total = new ResultObjectDTO();
            // Only obj1 gets 87.46; obj2 gets zero.
            total.setNumerical(new BigDecimal(obj == d.obj1 ? "87.46" : "0"));
            totals.put(obj, total);
        }
        service.setTotalScore(view, d.contentId, totals);
        // assertEquals on BigDecimal compares scale as well as value, so the stored score has to
        // keep the two places of "87.46".
        assertEquals(new BigDecimal("87.46"), service.getEvalContentDoById(view, d.contentId)
                .getDynamicObjectCollection("objsubentryentity").get(0).getBigDecimal("score"));
        // setTotalScore refreshes only the object sub-entry.
        assertEquals(Collections.singletonList("objsubentryentity"), view.getUpdatedViews());
    }
}
