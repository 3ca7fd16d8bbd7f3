/*
 * Runs the checks a mobile evaluation page makes before a rater may answer or submit: the task's
 * status, whether the rater's subtasks still exist, whether evaluated objects were removed, repeat
 * submissions and the cap on raters. Each check returns a localized tip, where the empty string
 * means it passed. The public map methods wrap that tip in a map keyed by an EvalValidTypeEnum
 * code, so the caller knows which kind of prompt to show. These methods stack: evalOnlineComValid
 * runs first, evalOnlineComValidAddFinish adds its check only when that map is empty, and
 * evalOnlineComValidAddFinishAddOverEvaluatorLimit adds the rater-limit check only when both left
 * it empty. Several steps read the page cache key cache_evaluatorenum and the per-content object
 * map from EvalViewCacheService, so both must be filled before calling.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalonline.EvalOnlineViewDateModelService;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewCacheService;
import kd.hrmp.bes.common.constants.eval.EvalViewConstants;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.enums.EvalOnlineStatusEnum;
import kd.hrmp.bes.common.enums.EvalValidTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 测评移动端通用校验服务实现
 */
public class EvalTaskComValidatorService {
    /**
     * Static helpers shared by every instance; bes_evaltask is queried only by the id-based status
     * check.
     */
    private static final HRBaseServiceHelper BES_EVALTASK_SERVICE_HELPER = new HRBaseServiceHelper("bes_evaltask");
    /**
     * Does the per-subtask checks (commit-all, repeat, removed objects, rater limit); several of
     * its tips are classified here by comparing text, so its wording must stay in step with the
     * resource keys used below.
     */
    private static final EvalOnlineValidServiceImpl EVAL_ONLINE_VALID_SERVICE = new EvalOnlineValidServiceImpl();
    /**
     * Gives the cached object map for a content name: object id to a pair whose key is the display
     * name and whose value is appended when two objects share a name.
     */
    private static final EvalViewCacheService EVAL_VIEW_CACHE_SERVICE = new EvalViewCacheService();
    /**
     * Subtask entity queried by validEvaluatorDel, once for any subtask of the rater in the task
     * and once for the current content.
     */
    private static final HRBaseServiceHelper BES_EVALSUBTASK = new HRBaseServiceHelper("bes_evalsubtask");
    private static final EvalOnlineViewDateModelService EVAL_ONLINE_VIEW_GET_DTO_SERVICE = new EvalOnlineViewDateModelService();

    /**
     * 根据任务id校验任务状态
     *
     * @param taskId 测评任务id
     */
    public String validatorTaskStatus(Long taskId) {
        // Loads at most one task by id; when no task is found the empty pass value is returned.
        DynamicObject evalTask = BES_EVALTASK_SERVICE_HELPER.loadDynamicObject(new QFilter[]{new QFilter("id", "=", taskId)});
        if (Objects.nonNull(evalTask)) {
            String evalTaskStatus = evalTask.getString("evaltaskstatus");
            // Only codes D, E and F yield a tip; any other status, including null or empty, lets
            // evaluation go on. A null must never reach the switch, which throws on a null string.
            if (!HRStringUtils.equals(evalTaskStatus, "") && Objects.nonNull(evalTaskStatus)) {
                switch (evalTaskStatus) {
                    case "D":
                        // 测评任务已暂停
                        return ResManager.loadKDString("抱歉，当前测评任务已暂停，请留意消息通知，重新启动后再进行评价。", "EvalTaskComValidatorService_0", "hrmp-bes-business");
                    case "E":
                        // 测评任务已完成
                        return ResManager.loadKDString("抱歉，当前测评任务已完成，您不能再进行评价。", "EvalTaskComValidatorService_1", "hrmp-bes-business");
                    case "F":
                        //测评任务已终止
                        return ResManager.loadKDString("抱歉，当前测评任务已终止，您不能再进行评价。", "EvalTaskComValidatorService_2", "hrmp-bes-business");
                    default:
                        break;
                }
            }
        }
        // Empty string is the pass value that every caller tests for.
        return "";
    }

    /**
     * 根据测评任务校验任务状态
     *
     * @param evalTask 测评任务
     */
    public String validatorTaskStatus(DynamicObject evalTask) {
        // Same mapping as the id overload but on a task already loaded, so no query is made; keep
        // the two switches in step.
        if (Objects.nonNull(evalTask)) {
            String evalTaskStatus = evalTask.getString("evaltaskstatus");
            if (!HRStringUtils.equals(evalTaskStatus, "") && Objects.nonNull(evalTaskStatus)) {
                switch (evalTaskStatus) {
                    case "D":
                        // 测评任务已暂停
                        return ResManager.loadKDString("抱歉，当前测评任务已暂停，请留意消息通知，重新启动后再进行评价。", "EvalTaskComValidatorService_0", "hrmp-bes-business");
                    case "E":
                        // 测评任务已完成
                        return ResManager.loadKDString("抱歉，当前测评任务已完成，您不能再进行评价。", "EvalTaskComValidatorService_1", "hrmp-bes-business");
                    case "F":
                        //测评任务已终止
                        return ResManager.loadKDString("抱歉，当前测评任务已终止，您不能再进行评价。", "EvalTaskComValidatorService_2", "hrmp-bes-business");
                    default:
                        break;
                }
            }
        }
        return "";
    }

    /**
     * 移动端通用校验
     *
     * @param view       视图
     * @param loginParam 登录Dto
     * @param objId      用户选择测评对象id
     * @param evalTask   测评任务
     * @param content    测评内容
     * @param flag       是否完成全部
     * @return 提示类型与提示信息
     */
    public Map<String, String> evalOnlineComValid(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content, boolean flag) {
        // At most one entry is ever put, so the result is either empty (all passed) or one tip
        // keyed by its type code.
        Map<String, String> validTipStringMap = new HashMap<>(1);
        Long evalTaskId = loginParam.getEvalTaskId();
        Long contentId = content.getLong("id");
        // Evaluator enum cached on the page; modes listed in GNETASKANONTYPE_MOD skip the subtask
        // lookups in validEvaluatorDel.
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        // 当前对象类型
        String evalEdObjType = content.get("evaledobjtype").toString();
        // 返回类型
        String tipTypeString = "";
        // 校验测评任务状态
        String validTipString = validatorTaskStatus(evalTask);
        // 无登录人员信息删除校验
        if (HRStringUtils.equals(validTipString, "") && !flag) {
            // 校验无登录人员在不在当前任务中
            validTipString = validEvaluatorDel(evalTask, content, loginParam, evaluatorEnum);
            // The removed-object check runs only when the rater still has a subtask for this
            // content; otherwise the rater tip alone decides the type.
            if (HRStringUtils.equals("", validTipString)) {
                // 校验无登录人员的被测评对象是否被移除
                validTipString = objDelValid(view, loginParam, objId, evalEdObjType, evalTask, content);
                if (!HRStringUtils.equals("", validTipString)) {
                    // Removed-object tips are typed OBJ_DEL for single- and multi-object modes
                    // alike.
                    tipTypeString = EvalValidTypeEnum.OBJ_DEL_ENUM.getCode();
                }
            } else {
                // The type is chosen by comparing the text with the task-invalid message of
                // validEvaluatorDel, built from the same resource key, so the match holds in any
                // language; its other tip, content-invalid, maps to EVALUATOR_CON_DEL.
                if (HRStringUtils.equals(ResManager.loadKDString("抱歉，您的评价任务已失效。", "EvalOnlineValidServiceImpl_0", "hrmp-bes-business"), validTipString)) {
                    tipTypeString = EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode();
                } else {
                    // 传递信息给前端，当前测评内容失效，进入下一套内容。
                    tipTypeString = EvalValidTypeEnum.EVALUATOR_CON_DEL_ENUM.getCode();
                }
            }
        } else if (HRStringUtils.equals(validTipString, "") && flag) {
            // 其他人员提交完整
            // 校验全部子任务
            validTipString = EVAL_ONLINE_VALID_SERVICE.validCommitAllByEvalTask(view, evalTaskId, contentId, loginParam, evaluatorEnum);
            // With flag set, the rater and object-removal checks are skipped and
            // validCommitAllByEvalTask alone decides; its tip is classified by exact match first,
            // then by substring.
            if (HRStringUtils.equals(ResManager.loadKDString("抱歉，您的评价任务已失效。", "EvalOnlineValidServiceImpl_0", "hrmp-bes-business"), validTipString)) {
                tipTypeString = EvalValidTypeEnum.EVALUATOR_DEL_ENUM.getCode();
            } else {
                // Order matters: a tip containing the invalid fragment is typed EVALUATOR_CON_DEL
                // even if it also contains the continue-with-other-objects fragment. A non-empty
                // tip matching neither leaves tipTypeString empty, so it is put under the empty
                // key.
                if (validTipString.contains(ResManager.loadKDString("已失效", "EvalOnlineValidServiceImpl_8", "hrmp-bes-business"))) {
                    tipTypeString = EvalValidTypeEnum.EVALUATOR_CON_DEL_ENUM.getCode();
                } else if (validTipString.contains(ResManager.loadKDString("继续对其他对象进行评价", "EvalOnlineValidServiceImpl_9", "hrmp-bes-business"))) {
                    tipTypeString = EvalValidTypeEnum.EVALUATOR_CON_OBJ_DEL_ENUM.getCode();
                }
            }
        } else {
            // Reached only when the status check gave a tip, so a paused, completed or terminated
            // task wins over every later check.
            tipTypeString = EvalValidTypeEnum.EVAL_TASK_STATUS_ENUM.getCode();
        }
        if (!HRStringUtils.equals(validTipString, "")) {
            validTipStringMap.put(tipTypeString, validTipString);
        }
        return validTipStringMap;
    }

    /**
     * 校验评价者的子任务及当前测评内容的子任务是否已失效
     */
    public String validEvaluatorDel(DynamicObject evalTask, DynamicObject content, LoginParamDTO loginParam,String evaluatorEnum) {
        // 内部人员的id
        Long  evaluatorId = loginParam.getEvaluatorId();
        // Stays null when evaluatorIdType is not 0, 1 or 2, or when type 0 comes with an
        // evaluatorType other than 1 or 2; it then goes into the filter arrays below as it is.
        QFilter evaluatorQFilter =  null;
        // 人员类型：0-已维护人员、1-输入手机号、2-输入账号
        String evaluatorIdType = loginParam.getEvaluatorIdType();
        // 评价类型：内部人员？外部人员？
        String evaluatorType = loginParam.getEvaluatorType();
        if (HRStringUtils.equals(evaluatorIdType,"0")){
            if (HRStringUtils.equals(evaluatorType,"1")){
                // Type 0 matches by id, against the internal person or the outsider entry
                // according to evaluatorType.
                evaluatorQFilter =  new QFilter("evalinternalper", "=", evaluatorId);
            } else if (HRStringUtils.equals(evaluatorType,"2")) {
                evaluatorQFilter =  new QFilter("evaloutsiderentryid", "=", evaluatorId);
            }
        }else if (HRStringUtils.equals(evaluatorIdType,"1")){
            // Types 1 and 2 match the login's evaluator string, against the phone field or the
            // account field.
            evaluatorQFilter =  new QFilter("evalorouttel", "=", loginParam.getEvaluator());
        }else if (HRStringUtils.equals(evaluatorIdType,"2")){
            evaluatorQFilter =  new QFilter("accountanon", "=", loginParam.getEvaluator());
        }
        Long evalTaskId = evalTask.getLong("id");
        QFilter evalTaskQFilter =  new QFilter("evaltask", "=", evalTaskId);
        // For modes in GNETASKANONTYPE_MOD both lookups are skipped and the method always returns
        // empty.
        if (!EvalViewConstants.GNETASKANONTYPE_MOD.contains(evaluatorEnum)){
            String noLoginSettingParam = getNoLoginSettingParam(evalTask, content);
            // getNoLoginSettingParam gives a mode only for one task and content setting
            // combination, else empty, so the number filter below applies only in that case.
            QFilter[] qFilters = new QFilter[]{evalTaskQFilter, evaluatorQFilter};
            // 登录模式为3或4且有评价者编号时，按编号过滤
            if ((HRStringUtils.equals("3",noLoginSettingParam) || HRStringUtils.equals("4",noLoginSettingParam)) && HRStringUtils.isNotEmpty(loginParam.getEvalNum())) {
                String evalNum = loginParam.getEvalNum();
                QFilter evaluatorNumberQFilter =  new QFilter("evaluatornumber", "=", evalNum);
                qFilters = new QFilter[]{evalTaskQFilter, evaluatorQFilter, evaluatorNumberQFilter};
            }
            // Any subtask of the rater in this task, across all contents, counts as still active;
            // none at all means the whole task is invalid for them.
            DynamicObject[] evalSubTasks = BES_EVALSUBTASK.loadDynamicObjectArray(qFilters);
            if (Objects.isNull(evalSubTasks) || evalSubTasks.length == 0) {
                // 抱歉，您的任务已失效。
                return ResManager.loadKDString("抱歉，您的评价任务已失效。","EvalOnlineValidServiceImpl_0","hrmp-bes-business");
            }
            Long contentId = content.getLong("id");
            QFilter contentIdQFilter =  new QFilter("taskcontentid", "=", contentId);
            // This lookup uses task, rater and content id only; the evaluator number filter is not
            // part of it.
            DynamicObject curEvalSubTask = BES_EVALSUBTASK.loadDynamicObject(new QFilter[]{evalTaskQFilter, evaluatorQFilter, contentIdQFilter});
            if (Objects.isNull(curEvalSubTask)) {
                // 抱歉，您当前的测评内容已失效，将进入下一套内容。
                return ResManager.loadKDString("抱歉，您当前的测评内容已失效，将进入下一套内容。","EvalOnlineValidServiceImpl_5","hrmp-bes-business");
            }
        }
        return "";
    }

    /**
     * 移动端完成全部通用校验
     *
     * @param view       视图
     * @param loginParam 登录Dto
     * @param objId      用户选择测评对象id
     * @param evalTask   测评任务
     * @param content    测评内容
     * @param flag       是否完成全部
     * @return 提示类型与提示信息
     */
    public Map<String, String> evalOnlineComValidAddFinish(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content, boolean flag) {
        // Base checks run first; the repeat-submission check below runs only if they all passed.
        Map<String, String> validTipStringMap = evalOnlineComValid(view, loginParam, objId, evalTask, content, flag);
        String validTipString = "";
        if (validTipStringMap.size() == 0) {
            Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(view, content.getString("contentname"));
            String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
            String responseMode = evalTask.getString("responsemode");
            // In response mode 1 only the chosen object is checked when it is in the cache;
            // otherwise every cached object is, as in any other mode. Example: cache {11, 12},
            // objId 11 gives [11]; objId 99 gives [11, 12].
            if (HRStringUtils.equals("1", responseMode)) {
                if (evalObjListMap.containsKey(objId)) {
                    // 单对象
                    List<Long> evalObjIdList = new ArrayList<>(16);
                    evalObjIdList.add(objId);
                    validTipString = EVAL_ONLINE_VALID_SERVICE.mutuallyRepeat(loginParam, evalObjIdList, evalTask, content, evaluatorEnum);
                } else {
                    List<Long> evalObjIdList = new ArrayList<>(16);
                    // 多对象
                    evalObjIdList.addAll(evalObjListMap.keySet());
                    validTipString = EVAL_ONLINE_VALID_SERVICE.mutuallyRepeat(loginParam, evalObjIdList, evalTask, content, evaluatorEnum);
                }
            } else {
                // 多对象
                validTipString = EVAL_ONLINE_VALID_SERVICE.mutuallyRepeat(loginParam, new ArrayList<>(evalObjListMap.keySet()), evalTask, content, evaluatorEnum);
            }
        }
        // A repeat tip goes under SUBTASK_FINISH; it is only ever set when the base map was empty,
        // so it never sits beside another entry.
        if (!HRStringUtils.equals(validTipString, "")){
            validTipStringMap.put(EvalValidTypeEnum.SUBTASK_FINISH_ENUM.getCode(),validTipString);
        }
        return validTipStringMap;
    }

    /**
     * 移动端完成全部通用校验(带超过人数限制的的验证)
     *
     * @param view       视图
     * @param loginParam 登录Dto
     * @param objId      用户选择测评对象id
     * @param evalTask   测评任务
     * @param content    测评内容
     * @param flag       是否完成全部
     * @return 提示类型与提示信息
     */
    public Map<String, String> evalOnlineComValidAddFinishAddOverEvaluatorLimit(IFormView view, LoginParamDTO loginParam, Long objId, DynamicObject evalTask, DynamicObject content, boolean flag) {
        // The rater-limit check runs only when base and finish checks all passed and the no-login
        // mode is not 3.
        Map<String, String> validTipStringMap = evalOnlineComValidAddFinish(view, loginParam, objId, evalTask, content, flag);
        //当前登录模式
        String noLoginSettingParam = getNoLoginSettingParam(evalTask, content);
        // 先去掉无人员校验的登录模式
        if (validTipStringMap.size() == 0 && !HRStringUtils.equals(noLoginSettingParam, "3")) {
            // 校验超过评价者人数
            // 当前任务下所有对象
            Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(view, content.getString("contentname"));
            // Starts from the chosen object; objId must be non-null here, since unboxing null into
            // long throws.
            long evalObjEntryId = objId;
            String responseMode = evalTask.getString("responsemode");
            String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
            // 匿名问卷，多评价者就找多被评价者类型中的被默认选此人
            if ("2".equals(responseMode) || EvalViewConstants.GNETASKANONTYPE.contains(evaluatorEnum)) {
                // For response mode 2 or modes in GNETASKANONTYPE, the first key in the map's
                // iteration order is used instead; the cached map must hold at least one object,
                // or get(0) throws.
                evalObjEntryId = new ArrayList<>(evalObjListMap.keySet()).get(0);
            }
            if (HRStringUtils.equals(noLoginSettingParam, "2") || HRStringUtils.equals(noLoginSettingParam, "4")) {
                // No-login modes 2 and 4 override this with the first object still in the
                // to-evaluate status; if none remain, the limit check is skipped and the map is
                // returned as it is.
                Map<Long, Pair<String, String>> toEvalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(view, content.getString("contentname"), EvalOnlineStatusEnum.TOEVAL.getCode());
                if (CollectionUtils.isEmpty(toEvalObjListMap)) {
                    return validTipStringMap;
                }
                evalObjEntryId = new ArrayList<>(toEvalObjListMap.keySet()).get(0);
            }
            // The type depends on exact text: the current-content-full message maps to
            // CUR_OVER_EVALUATOR_NUM, and any other non-empty tip to OVER_EVALUATOR_NUM_ENUM.
            String tipString = EVAL_ONLINE_VALID_SERVICE.overEvaluatorMaxLimit(view, loginParam, evalObjEntryId, evalTask, content, evaluatorEnum);
            if (HRStringUtils.isNotEmpty(tipString)){
                if (HRStringUtils.equals(ResManager.loadKDString("抱歉，当前测评内容的评价者人数已达上限，点击我知道了将进入下一套内容。", "EvalOnlineValidServiceImpl_6", "hrmp-bes-business"), tipString)){
                    validTipStringMap.put(EvalValidTypeEnum.CUR_OVER_EVALUATOR_NUM.getCode(),tipString);
                }else{
                    validTipStringMap.put(EvalValidTypeEnum.OVER_EVALUATOR_NUM_ENUM.getCode(),tipString);
                }
            }
        }
        return validTipStringMap;
    }

    /**
     * 获取无登录人员配置
     */
    public String getNoLoginSettingParam(DynamicObject evalTask,DynamicObject evalContent){
        // Returns the content's nologinsetting only when all three codes match at once (task
        // realorcryptonym 2, content specificevaluator 10, content anonmode 20); any other mix
        // gives empty, which none of the mode comparisons in this class match.
        String realAnon = evalTask.getString("realorcryptonym");
        String specificEvaluator = evalContent.getString("specificevaluator");
        String anonMode = evalContent.getString("anonmode");
        if ("2".equals(realAnon) && "10".equals(specificEvaluator) && "20".equals(anonMode)) {
             return evalContent.getString("nologinsetting");
        }
        return "";
    }

    /**
     * 被测评对象删除校验
     * 单对象：当前人员已在当前测评任务中移除；当前组织已在当前测评任务中移除
     * 多对象：“对象名”、“对象名”已在当前测评任务中移除，关闭弹窗继续对其他对象进行评价
     * 单对象：不可评价、进入下一套
     * 多对象：不阻塞
     *
     * @param view       视图
     * @param loginParam 登陆dto
     * @param objId      被测评对象id
     * @param evalEdObjType      被测评对象类型
     * @param evalTask 测评任务
     * @param content 测评内容
     */
    private String objDelValid(IFormView view, LoginParamDTO loginParam, Long objId, String evalEdObjType, DynamicObject evalTask, DynamicObject content) {
        // Empty is returned for response modes other than 1 and 2, and for mode 1 when the
        // evaluator enum is in GNETASKANONTYPE_MOD.
        String validTipString = "";
        // 当前任务下所有对象
        Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(view, content.getString("contentname"));
        String responseMode = evalTask.getString("responsemode");
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        // 当前 对象 已维护的 子任务的测评对象数据
        List<Long> evalSubTaskEvalObjIds = EVAL_ONLINE_VALID_SERVICE.validEvalObjDel(loginParam, evalTask, content, evaluatorEnum);
        // 1 单对象 内部任务 和 非路线二匿名
        if ("1".equals(responseMode) && !EvalViewConstants.GNETASKANONTYPE_MOD.contains(evaluatorEnum)) {
            // 当前对象不在子任务的测评对象中
            if (evalSubTaskEvalObjIds.size() == 0 || !evalSubTaskEvalObjIds.contains(objId)) {
                // In the single-object branch, object type 10 selects the person wording and 20
                // the organization wording; any other type leaves the tip empty even when the
                // object is missing from the subtask ids.
                if (HRStringUtils.equals(evalEdObjType, "10")) {
                   validTipString = ResManager.loadKDString("抱歉，当前人员已在当前测评任务中移除。", "EvalTaskComValidatorService_3", "hrmp-bes-business");
                } else if (HRStringUtils.equals(evalEdObjType, "20")) {
                   validTipString = ResManager.loadKDString("抱歉，当前组织已在当前测评任务中移除。", "EvalTaskComValidatorService_4", "hrmp-bes-business");
                }
            }
        } else if ("2".equals(responseMode)) {
            // 2 多对象 路线二匿名 和 业务单元
            List<String> evalMulEvalObjDelTipList = new ArrayList<>(10);
            // 测评对象 相同名字
            List<String> sameEvalObjName = new ArrayList<>(10);
            // Counts each display name over all cached objects so that duplicates can be told
            // apart. Example: names A, A, B give {A=2, B=1}, so only the A entries get their pair
            // value appended.
            Map<String, Integer> evalObjNameCountMap = new HashMap<>(16);
            for (Map.Entry<Long,Pair<String, String>> objEntry: evalObjListMap.entrySet()) {
                String evalObjName = objEntry.getValue().getKey();
                evalObjNameCountMap.put(evalObjName, evalObjNameCountMap.getOrDefault(evalObjName, 0) + 1);
            }
            sameEvalObjName.addAll(evalObjNameCountMap.entrySet().stream()
                    .filter(entry -> entry.getValue() > 1)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList()));
            // Every cached object missing from the subtask ids is listed, quoted and joined with
            // 、. Example: objects 1 (A, x), 2 (A, y), 3 (B, z) with subtask ids [3] give
            // “Ax”、“Ay”.
            for (Map.Entry<Long,Pair<String, String>> objEntry: evalObjListMap.entrySet()) {
                // 当前对象不在子任务的测评对象中
                if (evalSubTaskEvalObjIds.size() == 0 || !evalSubTaskEvalObjIds.contains(objEntry.getKey())) {
                    String evalMulEvalObjDelName = objEntry.getValue().getKey();
                    if (sameEvalObjName.contains(evalMulEvalObjDelName)){
                        evalMulEvalObjDelName = evalMulEvalObjDelName + objEntry.getValue().getValue();
                    }
                    evalMulEvalObjDelTipList.add("“" + evalMulEvalObjDelName + "”");
                }
            }
            if (evalMulEvalObjDelTipList.size() != 0) {
                String evalMulEvalObjDelTip = String.join("、",evalMulEvalObjDelTipList);
                // The joined names fill %s in the localized template, giving one tip for all
                // removed objects.
                validTipString = String.format(ResManager.loadKDString("%s已在当前测评任务中移除，关闭弹窗继续对其他对象进行评价。", "EvalTaskComValidatorService_5", "hrmp-bes-business"), evalMulEvalObjDelTip);
           }
        }
        return validTipString;
    }

    /**
     * 被测评对象删除校验（升级版）
     * 单对象：当前人员已在当前测评任务中移除；当前组织已在当前测评任务中移除
     * 多对象：“对象名”、“对象名”已在当前测评任务中移除，关闭弹窗继续对其他对象进行评价
     * 单对象：不可评价、进入下一套
     * 多对象：不阻塞
     *
     * @param view       视图
     * @param loginParam 登陆dto
     * @param objId      被测评对象id
     * @param evalEdObjType      被测评对象类型
     * @param evalTask 测评任务
     * @param content 测评内容
     */
    private String objDelValidUpgrade(IFormView view, LoginParamDTO loginParam, Long objId, String evalEdObjType, DynamicObject evalTask, DynamicObject content) {
        // Same rules as objDelValid; the only difference is that the subtask object ids come from
        // validEvalObjDelUpgrade, so keep wording and branches in step in both.
        String validTipString = "";
        // 当前任务下所有对象
        Map<Long, Pair<String, String>> evalObjListMap = EVAL_VIEW_CACHE_SERVICE.getObjInfoCacheByContent(view, content.getString("contentname"));
        String responseMode = evalTask.getString("responsemode");
        String evaluatorEnum = view.getPageCache().get("cache_evaluatorenum");
        // 当前 对象 已维护的 子任务的测评对象数据
        List<Long> evalSubTaskEvalObjIds = EVAL_ONLINE_VALID_SERVICE.validEvalObjDelUpgrade(loginParam, evalTask, content, evaluatorEnum);
        // 1 单对象 内部任务 和 非路线二匿名
        if ("1".equals(responseMode) && !EvalViewConstants.GNETASKANONTYPE_MOD.contains(evaluatorEnum)) {
            // 当前对象不在子任务的测评对象中
            if (evalSubTaskEvalObjIds.size() == 0 || !evalSubTaskEvalObjIds.contains(objId)) {
                if (HRStringUtils.equals(evalEdObjType, "10")) {
                   validTipString = ResManager.loadKDString("抱歉，当前人员已在当前测评任务中移除。", "EvalTaskComValidatorService_3", "hrmp-bes-business");
                } else if (HRStringUtils.equals(evalEdObjType, "20")) {
                   validTipString = ResManager.loadKDString("抱歉，当前组织已在当前测评任务中移除。", "EvalTaskComValidatorService_4", "hrmp-bes-business");
                }
            }
        } else if ("2".equals(responseMode)) {
            // 2 多对象 路线二匿名 和 业务单元
            List<String> evalMulEvalObjDelTipList = new ArrayList<>(10);
            // 测评对象 相同名字
            List<String> sameEvalObjName = new ArrayList<>(10);
            // Same duplicate-name counting as objDelValid: names seen more than once get the pair
            // value appended.
            Map<String, Integer> evalObjNameCountMap = new HashMap<>(16);
            for (Map.Entry<Long,Pair<String, String>> objEntry: evalObjListMap.entrySet()) {
                String evalObjName = objEntry.getValue().getKey();
                evalObjNameCountMap.put(evalObjName, evalObjNameCountMap.getOrDefault(evalObjName, 0) + 1);
            }
            sameEvalObjName.addAll(evalObjNameCountMap.entrySet().stream()
                    .filter(entry -> entry.getValue() > 1)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList()));
            for (Map.Entry<Long,Pair<String, String>> objEntry: evalObjListMap.entrySet()) {
                // 当前对象不在子任务的测评对象中
                if (evalSubTaskEvalObjIds.size() == 0 || !evalSubTaskEvalObjIds.contains(objEntry.getKey())) {
                    String evalMulEvalObjDelName = objEntry.getValue().getKey();
                    if (sameEvalObjName.contains(evalMulEvalObjDelName)){
                        evalMulEvalObjDelName = evalMulEvalObjDelName + objEntry.getValue().getValue();
                    }
                    evalMulEvalObjDelTipList.add("“" + evalMulEvalObjDelName + "”");
                }
            }
            if (evalMulEvalObjDelTipList.size() != 0) {
                String evalMulEvalObjDelTip = String.join("、",evalMulEvalObjDelTipList);
                validTipString = String.format(ResManager.loadKDString("%s已在当前测评任务中移除，关闭弹窗继续对其他对象进行评价。", "EvalTaskComValidatorService_5", "hrmp-bes-business"), evalMulEvalObjDelTip);
           }
        }
        return validTipString;
    }

    /**
     * 根据登录IP和评价者编号校验二维码的使用情况
     *
     * @param loginParam 登录Dto
     * @param evalTask   测评任务
     * @return java.lang.String
     */
    public String isQRCodeUse(LoginParamDTO loginParam, DynamicObject evalTask){
        //获取登录ip
        String loginIP = RequestContext.get().getLoginIP();
        //根据任务id查询轨迹信息
        DynamicObject[] trackEvalAnonDOArr = HRBaseServiceHelper.create("bes_trackevaluatoranon")
                .queryOriginalArray("clientip,evaltask,evaluatornumber",
                        new QFilter[]{new QFilter("evaltask", "=", evalTask.getLong("id"))});
        //筛选出与登录IP相同的测评轨迹
        Optional<DynamicObject> findByIp = Arrays.stream(trackEvalAnonDOArr).filter(dy -> HRStringUtils.equals(loginIP, dy.getString("clientip"))).findFirst();
        // Returns a code: 0 when no further check is needed, 1 when one is, 2 when neither the IP
        // nor the number has a track record. On an IP hit, only the first record with that IP
        // counts, and its evaluator number is compared with the login's.
        if(findByIp.isPresent()){
            DynamicObject dynamicObject = findByIp.get();
            // 比对IP记录下的evaluatornumber是否与登录人员相同
            if(HRStringUtils.equals(dynamicObject.getString("evaluatornumber"),loginParam.getEvalNum())){
                //相同,不需要后续校验
                return "0";
            }else{
                //不相同,需要后续校验
                return "1";
            }
        }else{
            //如果没有这个IP,再根据登录编号查找是否有轨迹记录
            Optional<DynamicObject> findByNum = Arrays.stream(trackEvalAnonDOArr).filter(dy -> HRStringUtils.equals(loginParam.getEvalNum(), dy.getString("evaluatornumber"))).findFirst();
            //没有相关记录
            if(!findByNum.isPresent()){
                // Neither the login IP nor the evaluator number appears in this task's track
                // records.
                return "2";
            }else{//存在轨迹记录,比对是否存在ip
                // A match on number only returns 1 unless its stored clientip is exactly one
                // space.
                if(!HRStringUtils.equals(findByNum.get().getString("clientip")," ")){
                    return "1";
                }
            }
        }
        // Ends here only for a number match whose stored clientip is exactly one space; every IP
        // match has already returned.
        return "0";
    }
}
