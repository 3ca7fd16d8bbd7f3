/*
 * The online answer checks behind EvalTaskComValidatorService, made on the task's sub-tasks
 * (bes_evalsubtask; a withdrawn one is flagged removemark). The login's own sub-tasks are found
 * by its identity as validEvaluatorDel finds them (internal person or outsider entry, phone or
 * anonymous account, by evaluator id type) and, when it carries one, by its evaluator number.
 * Evaluator types in GNETASKANONTYPE_MOD name nobody, so for them the sub-tasks of any evaluator
 * count. The tips are the texts EvalTaskComValidatorService classifies; empty means passed.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.common.constants.eval.EvalViewConstants;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

public class EvalOnlineValidServiceImpl {
    private static final HRBaseServiceHelper BES_EVALSUBTASK = new HRBaseServiceHelper("bes_evalsubtask");
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();

    /**
     * Check on finishing all: the login must still have sub-tasks in the task, then in the
     * content; cached objects of the content without a sub-task any more are named in the tip.
     */
    public String validCommitAllByEvalTask(IFormView view, Long evalTaskId, Long contentId, LoginParamDTO loginParam, String evaluatorEnum) {
        QFilter filter = liveFilter(evalTaskId);
        if (!EvalViewConstants.GNETASKANONTYPE_MOD.contains(evaluatorEnum)) {
            filter.and(evaluatorFilter(loginParam));
        }
        DynamicObject[] evalSubTasks = BES_EVALSUBTASK.query("taskcontentid,objinfoperentryid,objinfoorgentryid", new QFilter[]{filter});
        if (evalSubTasks.length == 0) {
            // 抱歉，您的评价任务已失效。
            return ResManager.loadKDString("抱歉，您的评价任务已失效。", "EvalOnlineValidServiceImpl_0", "hrmp-bes-business");
        }
        Set<Long> evalObjIds = Arrays.stream(evalSubTasks).filter(subTask -> subTask.getLong("taskcontentid") == contentId)
                .map(subTask -> subTask.getLong("objinfoperentryid") != 0L ? subTask.getLong("objinfoperentryid") : subTask.getLong("objinfoorgentryid"))
                .collect(Collectors.toSet());
        if (evalObjIds.isEmpty()) {
            return ResManager.loadKDString("抱歉，您当前的测评内容已失效，将进入下一套内容。", "EvalOnlineValidServiceImpl_5", "hrmp-bes-business");
        }
        String contentName = view.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity").stream()
                .filter(content -> content.getLong("contentid") == contentId)
                .map(content -> content.getString("contentname")).findFirst().orElse("");
        List<String> delNames = new ArrayList<>(10);
        for (Map.Entry<Long, Pair<String, String>> objEntry : EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(view, contentName).entrySet()) {
            if (!evalObjIds.contains(objEntry.getKey())) {
                delNames.add("“" + objEntry.getValue().getKey() + "”");
            }
        }
        if (!delNames.isEmpty()) {
            return String.format(ResManager.loadKDString("%s已在当前测评任务中移除，请继续对其他对象进行评价。", "EvalOnlineValidServiceImpl_2", "hrmp-bes-business"),
                    String.join("、", delNames));
        }
        return "";
    }

    /**
     * Repeat submission: the login's sub-tasks of these objects in the content were all
     * submitted already (none is still to evaluate). A login without identity is not checked.
     */
    public String mutuallyRepeat(LoginParamDTO loginParam, List<Long> evalObjIds, DynamicObject evalTask, DynamicObject content, String evaluatorEnum) {
        QFilter evaluatorFilter = evaluatorFilter(loginParam);
        if (evaluatorFilter == null || evalObjIds.isEmpty()) {
            return "";
        }
        QFilter filter = contentFilter(evalTask, content).and(evaluatorFilter).and(new QFilter(objField(content), "in", evalObjIds));
        DynamicObject[] evalSubTasks = BES_EVALSUBTASK.query("taskstatus", new QFilter[]{filter});
        if (evalSubTasks.length > 0 && Arrays.stream(evalSubTasks)
                .noneMatch(subTask -> EvalSubTaskStatusEnum.UN_EVALUATE.getCode().equals(subTask.getString("taskstatus")))) {
            return ResManager.loadKDString("抱歉，当前评价已提交，不能重复提交。", "EvalOnlineValidServiceImpl_1", "hrmp-bes-business");
        }
        return "";
    }

    /**
     * Evaluator limit (evaluatornummax of the content, none when 0) of one object: reached when
     * the login holds none of the object's sub-tasks (by identity or login IP) and as many as
     * the limit are submitted. The tip then tells whether another content still has room.
     */
    public String overEvaluatorMaxLimit(IFormView view, LoginParamDTO loginParam, long evalObjEntryId, DynamicObject evalTask, DynamicObject content, String evaluatorEnum) {
        int evaluatorNumMax = content.getInt("evaluatornummax");
        if (evaluatorNumMax <= 0) {
            return "";
        }
        QFilter filter = contentFilter(evalTask, content).and(new QFilter(objField(content), "=", evalObjEntryId));
        DynamicObject[] evalSubTasks = BES_EVALSUBTASK.loadDynamicObjectArray(new QFilter[]{filter});
        QFilter evaluatorFilter = evaluatorFilter(loginParam);
        String loginIP = RequestContext.get().getLoginIP();
        boolean holdsOne = (evaluatorFilter != null && BES_EVALSUBTASK.isExists(new QFilter[]{filter, evaluatorFilter}))
                || Arrays.stream(evalSubTasks).anyMatch(subTask -> HRStringUtils.isNotEmpty(loginIP) && HRStringUtils.equals(loginIP, subTask.getString("clientip")));
        long submitted = Arrays.stream(evalSubTasks)
                .filter(subTask -> !EvalSubTaskStatusEnum.UN_EVALUATE.getCode().equals(subTask.getString("taskstatus"))).count();
        if (holdsOne || submitted < evaluatorNumMax) {
            return "";
        }
        QFilter otherContentFilter = liveFilter(evalTask.getLong("id")).and(new QFilter("taskcontentid", "!=", content.getLong("id")))
                .and(new QFilter("taskstatus", "=", EvalSubTaskStatusEnum.UN_EVALUATE.getCode()));
        if (BES_EVALSUBTASK.isExists(new QFilter[]{otherContentFilter})) {
            return ResManager.loadKDString("抱歉，当前测评内容的评价者人数已达上限，点击我知道了将进入下一套内容。", "EvalOnlineValidServiceImpl_6", "hrmp-bes-business");
        }
        return ResManager.loadKDString("抱歉，当前测评任务的评价者人数已达上限。", "EvalOnlineValidServiceImpl_3", "hrmp-bes-business");
    }

    /**
     * Object ids the login still has sub-tasks for in the content (of any evaluator for the
     * types in GNETASKANONTYPE_MOD).
     */
    public List<Long> validEvalObjDel(LoginParamDTO loginParam, DynamicObject evalTask, DynamicObject content, String evaluatorEnum) {
        QFilter filter = contentFilter(evalTask, content);
        if (!EvalViewConstants.GNETASKANONTYPE_MOD.contains(evaluatorEnum)) {
            filter.and(evaluatorFilter(loginParam));
        }
        String objField = objField(content);
        return Arrays.stream(BES_EVALSUBTASK.query(objField, new QFilter[]{filter}))
                .map(subTask -> subTask.getLong(objField)).distinct().collect(Collectors.toList());
    }

    /**
     * Object ids still listed in the content of the stored task, whoever evaluates them.
     */
    public List<Long> validEvalObjDelUpgrade(LoginParamDTO loginParam, DynamicObject evalTask, DynamicObject content, String evaluatorEnum) {
        DynamicObject storedTask = new HRBaseServiceHelper("bes_evaltask").loadSingle(evalTask.getLong("id"));
        if (storedTask == null) {
            return new ArrayList<>(0);
        }
        String objEntry = "20".equals(content.getString("evaledobjtype")) ? "objinfoorgsubentry" : "objinfopersubentry";
        return storedTask.getDynamicObjectCollection("contententryentity").stream()
                .filter(storedContent -> storedContent.getLong("id") == content.getLong("id"))
                .flatMap(storedContent -> storedContent.getDynamicObjectCollection(objEntry).stream())
                .map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    private static QFilter liveFilter(Long evalTaskId) {
        return new QFilter("evaltask", "=", evalTaskId).and(new QFilter("removemark", "=", Boolean.FALSE));
    }

    private static QFilter contentFilter(DynamicObject evalTask, DynamicObject content) {
        return liveFilter(evalTask.getLong("id")).and(new QFilter("taskcontentid", "=", content.getLong("id")));
    }

    private static String objField(DynamicObject content) {
        return "20".equals(content.getString("evaledobjtype")) ? "objinfoorgentryid" : "objinfoperentryid";
    }

    /**
     * The login's identity on a sub-task, as validEvaluatorDel reads it, with its evaluator
     * number when it has one; null when it has neither.
     */
    private static QFilter evaluatorFilter(LoginParamDTO loginParam) {
        QFilter filter = null;
        String evaluatorIdType = loginParam.getEvaluatorIdType();
        if ("0".equals(evaluatorIdType) && "1".equals(loginParam.getEvaluatorType())) {
            filter = new QFilter("evalinternalper", "=", loginParam.getEvaluatorId());
        } else if ("0".equals(evaluatorIdType) && "2".equals(loginParam.getEvaluatorType())) {
            filter = new QFilter("evaloutsiderentryid", "=", loginParam.getEvaluatorId());
        } else if ("1".equals(evaluatorIdType)) {
            filter = new QFilter("evalorouttel", "=", loginParam.getEvaluator());
        } else if ("2".equals(evaluatorIdType)) {
            filter = new QFilter("accountanon", "=", loginParam.getEvaluator());
        }
        if (HRStringUtils.isNotEmpty(loginParam.getEvalNum())) {
            QFilter numberFilter = new QFilter("evaluatornumber", "=", loginParam.getEvalNum());
            filter = filter == null ? numberFilter : filter.and(numberFilter);
        }
        return filter;
    }
}
