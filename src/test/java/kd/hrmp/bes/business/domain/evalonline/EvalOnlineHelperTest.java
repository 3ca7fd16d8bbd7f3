/*
 * Runs EvalOnlineHelper over data seeded by EvalViewTestData, in the order the online page uses
 * it. getEvalContentList yields content DTOs, checkIsNologinIp derives a flag from them,
 * getEvalSubTask uses that flag to fetch sub-tasks, and the object and result lists are built from
 * those sub-tasks. The same flag is passed into each later call, so it has to come from the same
 * contents. seed(false) covers a named evaluator login, and seed(true) covers the no-login IP
 * mode.
 */
package kd.hrmp.bes.business.domain.evalonline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.StandInFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewTestData;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.hrmp.bes.common.dto.evalonline.evalresult.EvalResultDTO;

class EvalOnlineHelperTest {
    private final EvalOnlineHelper helper = new EvalOnlineHelper();

    @BeforeEach
    void clear() {
        HRBaseServiceHelper.clearAll();
        // The login IP is cleared before each test because the no-login test sets one, and the
        // sub-task lookup in that mode depends on it.
        RequestContext.get().setLoginIP("");
    }

    @Test
    void i1ContentsObjectsSubTasksAndResultsOfAnEvaluator() {
        EvalViewTestData d = EvalViewTestData.seed(false);
        LoginParamDTO login = d.login(d.e1);
        List<EvalContentDTO> contents = helper.getEvalContentList(login);
        assertEquals(1, contents.size());
        EvalContentDTO content = contents.get(0);
        assertEquals("3", content.getEvaluatorType());
        assertEquals("pername,age", content.getDiscontents());
        assertEquals("Eve", content.getLoginEvaluatorName());
        assertEquals(Arrays.asList("1", "2"), content.getEvalContentArea().stream().map(a -> a.getAcode()).collect(Collectors.toList()));
        assertEquals("Attitude", content.getEvalContentGroup().get(0).getGroupName());
        List<EvalContentIndicatorDTO> indicators = content.getEvalContentIndicator();
        // The expected order ind2, ind1, indTotal is the online order, with indTotal third at
        // sequence 3.
        assertEquals(Arrays.asList(d.ind2, d.ind1, d.indTotal), indicators.stream().map(EvalContentIndicatorDTO::getIndicatorId).collect(Collectors.toList()));
        assertEquals(3, indicators.get(2).getIndicatorOnlineSeq());
        assertEquals("Good", indicators.get(1).getIndicatorOption().get(0).getOptname());

        // The flag is false for evaluator type "3" here and true for type "8" in the no-login
        // test. It is passed unchanged to the three calls that follow.
        Boolean ip = helper.checkIsNologinIp(contents);
        assertFalse(ip);
        DynamicObject[] subTasks = helper.getEvalSubTask(login, ip);
        assertEquals(2, subTasks.length);
        List<EvalObjectDTO> objects = helper.getEvalEvalObjectList(login, subTasks, ip);
        assertEquals(Arrays.asList(d.obj1, d.obj2), objects.stream().map(EvalObjectDTO::getEvalObjId).collect(Collectors.toList()));
        // Scores come back as two-decimal strings: "87.46" for obj1 with status C, and "0.00" for
        // obj2 with status B.
        assertEquals("C", objects.get(0).getTaskstatus());
        assertEquals("87.46", objects.get(0).getScore());
        assertEquals("B", objects.get(1).getTaskstatus());
        assertEquals("0.00", objects.get(1).getScore());
        assertEquals("1990-01-02", ((EvalObjectPerDTO) objects.get(0)).getPerBirthday());
        List<EvalResultDTO> results = helper.getEvalEvalResultList(login, subTasks, contents, ip);
        // Six results are expected, which fits two objects with three indicators each.
        assertEquals(6, results.size());
        assertEquals("1", results.stream().filter(r -> r.getEvalObjId() == d.obj1 && r.getEvalIndicatorEntryId() == d.ind1)
                .findFirst().get().getSingleChoice());

        // The second evaluator only sees the object assigned to them (read back from the cache).
        List<EvalObjectDTO> forE2 = helper.getEvalEvalObjectList(d.login(d.e2), helper.getEvalSubTask(d.login(d.e2), false), false);
        assertEquals(Collections.singletonList(d.obj2), forE2.stream().map(EvalObjectDTO::getEvalObjId).collect(Collectors.toList()));
        // Using obj1's id as the login finds no content at all.
        assertTrue(helper.getEvalContentList(d.login(d.obj1)).isEmpty());

        StandInFormView view = d.onlineView(d.e1);
        // The id list mixes obj1 with contentId. Only the matching content is converted, so ids
        // that match no content row are dropped.
        List<DynamicObject> converted = helper.evalContentConvertDOList(Arrays.asList(d.obj1, d.contentId),
                view.getModel().getDataEntity().getDynamicObjectCollection("contententryentity"));
        assertEquals(1, converted.size());
        assertEquals(d.contentId, converted.get(0).getLong("id"));
        assertEquals(2, converted.get(0).getDynamicObjectCollection("optsubentry").size());
        // The converted row carries two option rows and the object person rows, the first of which
        // is named Ann.
        assertEquals("Ann", converted.get(0).getDynamicObjectCollection("objinfopersubentry").get(0).getString("pername"));
    }

    @Test
    void rebuiltGroupsKeepTheirOwnOrderWithinTheirArea() {
        EvalViewTestData d = EvalViewTestData.seed(false);
        DynamicObject converted = helper.evalContentConvertDOList(Collections.singletonList(d.contentId),
                d.onlineView(d.e1).getModel().getDataEntity().getDynamicObjectCollection("contententryentity")).get(0);
        // Group sequences within the area come back as 1 then 2, taken from each group's own
        // order.
        assertEquals(Arrays.asList(1, 2), converted.getDynamicObjectCollection("groupsubentry").stream()
                .map(g -> g.getInt("groupareaseq")).collect(Collectors.toList()));
    }

    @Test
    void noLoginIpModeFindsSubTasksByTheRequestIp() {
        EvalViewTestData d = EvalViewTestData.seed(true);
        LoginParamDTO login = d.login(d.e1);
        // With the evaluator id type cleared, the seed(true) content reports type "8", and the
        // flag then turns true.
        login.setEvaluatorIdType(null);
        List<EvalContentDTO> contents = helper.getEvalContentList(login);
        assertEquals("8", contents.get(0).getEvaluatorType());
        assertTrue(helper.checkIsNologinIp(contents));
        // The request IP is set before the lookup. In this mode the single sub-task, for obj2, is
        // found with the IP in place.
        RequestContext.get().setLoginIP("127.0.0.9");
        DynamicObject[] subTasks = helper.getEvalSubTask(login, true);
        assertEquals(1, subTasks.length);
        assertEquals(d.obj2, subTasks[0].getLong("objinfoperentryid"));
    }
}
