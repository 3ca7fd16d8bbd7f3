/*
 * Prepares and checks the parameters used to open an evaluation form from a login link.
 * handleCustomParam runs before the form opens. It calls verifyLinkParameter, resolves the
 * evaluation task id, and writes taskId, evaluatoridtype and evaluatorid into the form's custom
 * parameters. The handle*Validate methods then read those parameters back to check the task
 * status, whether the evaluator is on the task, and whether a QR code may be used. The
 * 4NewStructure variants apply the same rules to the task and content entry already held in the
 * form model instead of querying the task again.
 */
package kd.hrmp.bes.business.domain.login;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.web.vo.HrUserContext;
import kd.bos.ext.hr.web.vo.HrUserVO;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.application.external.BesHRPIPersonService;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskComValidatorService;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Stateless static helper; the static fields below are shared by every call and every caller.
 */
public class LoginEvalInfoServiceHelper {

    /**
     * Repository for the "bes_evaltask" entity; it is public, so callers outside this class use
     * the same instance to load tasks by id.
     */
    public static final HRBaseServiceHelper EVAL_TASK_REPOSITORY = new HRBaseServiceHelper("bes_evaltask");
    /**
     * Shared by both task-status checks; its validatorTaskStatus returns an error text, and an
     * empty text means the status is acceptable.
     */
    private static final EvalTaskComValidatorService EVAL_TASK_COM_VALIDATOR_SERVICE = new EvalTaskComValidatorService();
    /**
     * Written only by the generic exception branch of verifyLinkParameter.
     */
    private static final Log LOG = LogFactory.getLog(LoginEvalInfoServiceHelper.class);

    /**
     * 兼容逻辑
     */
    public static void handleCustomParam(PreOpenFormEventArgs preOpenFormEventArgs) {
        //校验链接参数是否合法
        boolean result = verifyLinkParameter(preOpenFormEventArgs);
        // On false, validateFail has already cancelled the open event, so no parameters are filled
        // in for an invalid link.
        if (!result) {
            return;
        }
        //根据链接参数获取对应的评价任务元数据
        FormShowParameter showParameter = preOpenFormEventArgs.getFormShowParameter();
        // 补录的跳过处理
        Object ispoxyrecord = showParameter.getCustomParam("ispoxyrecord");
        // verifyLinkParameter returns true for the proxy-record, imitate and form-started cases
        // without checking bizCustomParam, so these same exits are needed here before
        // bizCustomParam is used below.
        if (ispoxyrecord != null && HRStringUtils.equals(showParameter.getCustomParam("ispoxyrecord"), "1")) {
            return;
        }
        // 模拟的跳过
        if (checkIsImitate(showParameter)) {
            return;
        }
        // 从表单起评的跳过
        if (checkIsFormEvalTaskReal(showParameter)) {
            return;
        }
        // The task id comes from the taskId parameter in urlType "1" mode and from the stored
        // login business parameter otherwise.
        long evalTaskId;
        // 一次性链接+多人，直接从链接参数里面取taskId就好
        if (isOneUrlManyPersonMode(showParameter)) {
            Object taskId = showParameter.getCustomParam("taskId");
            // verifyLinkParameter only checked urlType in this mode, so taskId must already be a
            // numeric string here for the parse to succeed.
            evalTaskId = Long.parseLong(String.valueOf(taskId));
        } else {
            // 常规链接或者一次性链接+单人
            Object bizCustomParamId = showParameter.getCustomParam("bizCustomParam");
            DynamicObject loginBizParamDO = LoginBizParamDomainService.getInstance().queryOne(bizCustomParamId);
            evalTaskId = loginBizParamDO.getLong("evaltaskid");
            // Writing taskId back means both link kinds leave taskId in the parameters, which
            // handleEvaluatorValidate reads later to load the task.
            showParameter.setCustomParam("taskId", evalTaskId);
        }
        DynamicObject evalTaskDO = EVAL_TASK_REPOSITORY.queryOne(evalTaskId);
        String realorcryptonym = evalTaskDO.getString("realorcryptonym");
        //实名任务处理
        if (HRStringUtils.equals(realorcryptonym, "1")) {
            HrUserVO hrUserVO = HrUserContext.get();
            if (HRStringUtils.isNotEmpty(hrUserVO.getBizUserId())) {
                // 1. 专家库自主登录：真实用户存在且与登录用户id相等
                // 2. 专家库批量登录：真实用户存在且与登录用户id不相等
                boolean isNotBatchLogin = Objects.equals(hrUserVO.getRealBizUserId(), hrUserVO.getBizUserId());
                if (isNotBatchLogin) {
                    showParameter.setCustomParam("evaluatoridtype", "0");
                    showParameter.setCustomParam("evaluatorid", hrUserVO.getRealBizUserId());
                } else {
                    showParameter.setCustomParam("evaluatoridtype", "1");
                    showParameter.setCustomParam("evaluatorid", hrUserVO.getPhone());
                }
                // 3. 真实用户不存在
            } else {
                // With no business user id, the employee id becomes the evaluator id;
                // getUserEmployeeId returns 0 when none is found, so 0 is then stored in both
                // employeeId and evaluatorid.
                showParameter.setCustomParam("evaluatoridtype", "0");
                //当前登录人员工ID
                long employeeId = getUserEmployeeId();
                showParameter.setCustomParam("employeeId", employeeId);
                showParameter.setCustomParam("evaluatorid", employeeId);
            }

        }
        //匿名任务处理
        if (HRStringUtils.equals(realorcryptonym, "2")) {
            // Only the first content entry decides the anonymous handling, and nothing is set when
            // the collection is empty.
            DynamicObjectCollection contententryentity = evalTaskDO.getDynamicObjectCollection("contententryentity");
            if (!CollectionUtils.isEmpty(contententryentity)) {
                DynamicObject contentDO = contententryentity.get(0);
                String specificevaluator = contentDO.getString("specificevaluator");
                //匿名-非具体评价人，寻找评价人（具体评价人id不做处理）
                if (HRStringUtils.equals(specificevaluator, "10")) {
                    String anonmode = contentDO.getString("anonmode");
                    //匿名-匿名模式
                    if (HRStringUtils.equals(anonmode, "10")) {
                        HrUserVO hrUserVO = HrUserContext.get();
                        // The user name is stored first. If it is empty, the anonymous account of
                        // the sub-entry whose id equals realBizUserId replaces it. When no row
                        // matches, the empty name stays as the evaluator id with type "2".
                        showParameter.setCustomParam("evaluatorid", hrUserVO.getUserName());
                        showParameter.setCustomParam("evaluatoridtype", "2");
                        if (HRStringUtils.isEmpty(hrUserVO.getUserName())) {
                            String realBizUserId = hrUserVO.getRealBizUserId();
                            contentDO.getDynamicObjectCollection("evaluatoranonsubentry")
                                    .stream()
                                    .filter(dy -> HRStringUtils.equals(dy.getString("id"), realBizUserId))
                                    .findFirst()
                                    .ifPresent(dynamicObject -> showParameter.setCustomParam("evaluatorid", dynamicObject.getString("accountanon")));
                        }
                    }
                }

            }
        }
    }

    /**
     * 校验链接参数是否合法
     */
    public static boolean verifyLinkParameter(PreOpenFormEventArgs preOpenFormEventArgs) {
        // Returns false and cancels the event through validateFail for every rejected link. The
        // skip cases return true without further checks.
        FormShowParameter showParameter = preOpenFormEventArgs.getFormShowParameter();
        boolean result = true;
        // 补录的跳过处理
        Object ispoxyrecord = showParameter.getCustomParam("ispoxyrecord");
        if (ispoxyrecord != null && HRStringUtils.equals(showParameter.getCustomParam("ispoxyrecord"), "1")) {
            return true;
        }
        // 模拟的跳过
        if (checkIsImitate(showParameter)) {
            return true;
        }
        // 从表单起评的跳过
        if (checkIsFormEvalTaskReal(showParameter)) {
            return true;
        }
        Object urlTypeObj = showParameter.getCustomParam("urlType");
        Object bizCustomParamObj = showParameter.getCustomParam("bizCustomParam");
        // 兼容旧的链接，链接参数是否存在urlType无意义，一次性链接+多人专用
        if (Objects.nonNull(urlTypeObj)) {
            String urlType = String.valueOf(urlTypeObj);
            // 非常规链接无此urlType，复用urlType作为非法链接参数判断
            if (!HRStringUtils.equals(urlType, "1")) {
                result = false;
                validateFail(preOpenFormEventArgs);
            }
        } else {
            if (Objects.nonNull(bizCustomParamObj)) {
                // 1. 非法链接：bizCustomParam非数字类型校验
                try {
                    // Worked case: "abc" fails parsing and cancels. "123" passes only if
                    // LoginBizParamDomainService.REPOSITORY reports that id as existing.
                    long bizParam = Long.parseLong(String.valueOf(bizCustomParamObj));
                    // 2. 非法链接：业务参数不存在于bizCustomParam表中
                    boolean exists = LoginBizParamDomainService.REPOSITORY.isExists(bizParam);
                    if (!exists) {
                        validateFail(preOpenFormEventArgs);
                        result = false;
                    }
                } catch (NumberFormatException numberFormatException) {
                    validateFail(preOpenFormEventArgs);
                    result = false;
                } catch (Exception exception) {
                    // Any other failure, such as in the existence lookup, is logged and treated as
                    // an invalid link rather than propagated.
                    LOG.warn("LoginEvalInfoServiceHelper.verifyLinkParameter_2 error: ", exception);
                    result = false;
                    validateFail(preOpenFormEventArgs);
                }
            } else {
                // 链接参数不完整
                validateFail(preOpenFormEventArgs);
                result = false;
            }
        }
        return result;
    }

    /**
     * 检查是否模拟
     */
    private static boolean checkIsImitate(FormShowParameter showParameter) {
        // 模拟的跳过
        Object imitate = showParameter.getCustomParam("imitate");
        // Only the value "1" marks an imitate open; the null test guards the comparison.
        if (imitate != null && HRStringUtils.equals(showParameter.getCustomParam("imitate"), "1")) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否从表单管理起的评
     */
    private static boolean checkIsFormEvalTaskReal(FormShowParameter showParameter) {
        Object formevaltaskreal = showParameter.getCustomParam("formevaltaskreal");
        // Only the exact string "true" counts; values such as "1" do not.
        if (formevaltaskreal != null && HRStringUtils.equals(showParameter.getCustomParam("formevaltaskreal"), "true")) {
            return true;
        }
        return false;
    }

    /**
     * 校验不通过：取消打开界面并设置错误信息
     */
    private static void validateFail(PreOpenFormEventArgs preOpenFormEventArgs) {
        // Cancelling stops the form from opening. This message is fixed English text rather than a
        // ResManager string like the other messages in this class.
        preOpenFormEventArgs.setCancel(true);
        preOpenFormEventArgs.setCancelMessage("Illegal link parameter");
    }

    /**
     * 是否为一次性链接+多人模式
     */
    public static boolean isOneUrlManyPersonMode(FormShowParameter showParameter) {
        Object urlTypeObj = showParameter.getCustomParam("urlType");
        if (urlTypeObj == null) {
            return false;
        }
        // Only urlType "1" counts as this mode; an absent parameter means the regular or
        // single-person link path.
        return HRStringUtils.equals(urlTypeObj.toString(), "1");
    }


    /**
     * Returns false without calling the consumer when no task id can be found, the id is 0, or the
     * task row is missing. The consumer is called only when the validator returns a message.
     */
    public static boolean handleTaskStatusValidate(IFormView formView, BiConsumer<IFormView, String> consumer) {
        Object bizCustomParamId = formView.getFormShowParameter().getCustomParam("bizCustomParam");
        Object evalTaskId;
        DynamicObject dynamicObject = LoginBizParamDomainService.getInstance().queryOne(bizCustomParamId);
        if (dynamicObject != null) {
            // A stored login business parameter takes priority over a taskId passed directly in
            // the parameters.
            evalTaskId = dynamicObject.getLong("evaltaskid");
        } else {
            evalTaskId = formView.getFormShowParameter().getCustomParam("taskId");
        }
        if (evalTaskId != null && Long.parseLong(evalTaskId.toString()) != 0L) {
            DynamicObject evalTaskDO = EVAL_TASK_REPOSITORY.queryOne(evalTaskId);
            if (evalTaskDO == null) {
                return false;
            }
            String realorcryptonym = evalTaskDO.getString("realorcryptonym");
            String evaltaskstatus = evalTaskDO.getString("evaltaskstatus");
            // The status validator is skipped only for a real-name task that is already completed;
            // every other combination is checked.
            if (!HRStringUtils.equals(realorcryptonym, "1") || !HRStringUtils.equals(evaltaskstatus, EvalTaskStatusEnum.COMPLETED.getCode())) {
                String errorMsg = EVAL_TASK_COM_VALIDATOR_SERVICE.validatorTaskStatus(Long.parseLong(evalTaskId.toString()));
                if (HRStringUtils.isNotEmpty(errorMsg)) {
                    consumer.accept(formView, errorMsg);
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }


    /**
     * 评价人校验-常规校验走这里
     */
    public static boolean handleEvaluatorValidate(IFormView formView, BiConsumer<IFormView, String> consumer) {
        // Relies on taskId and the evaluator parameters written by handleCustomParam, so it must
        // run after that method has handled the open event.
        FormShowParameter showParameter = formView.getFormShowParameter();
        // 补录的跳过处理
        Object ispoxyrecord = showParameter.getCustomParam("ispoxyrecord");
        if (ispoxyrecord != null && HRStringUtils.equals(showParameter.getCustomParam("ispoxyrecord"), "1")) {
            return true;
        }
        Object taskId = showParameter.getCustomParam("taskId");
        DynamicObject evalTaskDO = EVAL_TASK_REPOSITORY.queryOne(taskId);
        String realorcryptonym = evalTaskDO.getString("realorcryptonym");
        DynamicObjectCollection contententryentity = evalTaskDO.getDynamicObjectCollection("contententryentity");
        if (!CollectionUtils.isEmpty(contententryentity)) {
            // Only the first content entry's specificevaluator value lets a real-name task skip
            // the evaluator check.
            DynamicObject content = contententryentity.get(0);
            /*
                展示层评价人相关校验逻辑：
                (1) 如果指定评价人，则不做校验，直接跳过
             */
            if (HRStringUtils.equals(realorcryptonym, "1")) {
                String specificevaluator = content.getString("specificevaluator");
                if (HRStringUtils.equals(specificevaluator, "20")) {
                    return true;
                }
            }
        }
        // Stays true when evaluatoridtype is absent or not "0", "1" or "2", so those opens go
        // straight to the QR check.
        boolean result = true;
        Pair<String, Object> evaluatorIdInfo = getEvaluatorId(showParameter);
        String idType = evaluatorIdInfo.getLeft();
        if (HRStringUtils.equals(idType, "0")) {
            // Type "0" gathers internal evaluator base-data ids and the comma-separated external
            // tags across all content entries and their real sub-entries. For example, tag "12,15"
            // yields "12" and "15", so evaluator 15 matches.
            long evaluatorId = Long.parseLong(String.valueOf(evaluatorIdInfo.getRight()));
            List<Long> inEvaluatorIdList = evalTaskDO
                    .getDynamicObjectCollection("contententryentity")
                    .stream()
                    .map(dy -> dy.getDynamicObjectCollection("evaluatorrealsubentry"))
                    .flatMap(Collection::stream)
                    .map(dy -> dy.getDynamicObjectCollection("inevaluator"))
                    .flatMap(Collection::stream)
                    .map(dy -> dy.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            List<String> outEvaluatorIdList = evalTaskDO
                    .getDynamicObjectCollection("contententryentity")
                    .stream()
                    .map(dy -> dy.getDynamicObjectCollection("evaluatorrealsubentry"))
                    .flatMap(Collection::stream)
                    .map(dy -> dy.getString("outevaluator_tag"))
                    .map(tagInfo -> Lists.newArrayList(tagInfo.split(",")))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            if (inEvaluatorIdList.contains(evaluatorId) || outEvaluatorIdList.contains(String.valueOf(evaluatorId))) {
                result = true;
            } else {
                result = false;
            }
        }
        if (HRStringUtils.equals(idType, "1")) {
            // Type "1" passes when the phone equals any evalorouttel value in the outsider
            // sub-entries of any content entry.
            String phone = String.valueOf(evaluatorIdInfo.getRight());
            result = evalTaskDO
                    .getDynamicObjectCollection("contententryentity")
                    .stream()
                    .map(content -> content.getDynamicObjectCollection("realoutsidersubentry"))
                    .flatMap(Collection::stream)
                    .map(dy -> dy.getString("evalorouttel"))
                    .anyMatch(tel -> HRStringUtils.equals(phone, tel));
        }
        if (HRStringUtils.equals(idType, "2")) {
            // Type "2" passes when the stored name or anonymous account equals any accountanon
            // value across all content entries.
            String userName = String.valueOf(evaluatorIdInfo.getRight());
            result = evalTaskDO
                    .getDynamicObjectCollection("contententryentity")
                    .stream()
                    .map(content -> content.getDynamicObjectCollection("evaluatoranonsubentry"))
                    .flatMap(Collection::stream)
                    .map(dy -> dy.getString("accountanon"))
                    .anyMatch(anon -> HRStringUtils.equals(userName, anon));
        }
        if (!result) {
            // The consumer decides how the localized message is shown; this method only reports it
            // and returns false.
            consumer.accept(formView, ResManager.loadKDString("抱歉，没有找到您的评价任务。", "LoginEvalInfoServiceHelper_0", "hrmp-bes-business"));
            return false;
        } else {
            // 一次性链接和多人情况的二维码则单独处理
            result = handleQRCodeValidate(formView, consumer, evalTaskDO);
            return result;
        }

    }

    /**
     * 校验二维码相关
     */
    public static boolean handleQRCodeValidate(IFormView formView, BiConsumer<IFormView, String> consumer, DynamicObject evalTaskDO) {
        // Only anonymous tasks (realorcryptonym "2") with anonmode "20" are checked. Within those,
        // only nologinsetting "3" or "4" can fail, and any other setting passes.
        boolean result = true;
        // 二维码补充处理匿名后续二维码情况
        String realorcryptonym = evalTaskDO.getString("realorcryptonym");
        if (!HRStringUtils.equals("2", realorcryptonym)) {
            return true;
        }
        DynamicObjectCollection contententryentity = evalTaskDO.getDynamicObjectCollection("contententryentity");
        // Assumes the task has at least one content entry; only the first is read.
        DynamicObject contentDO = contententryentity.get(0);
        String anonmode = Objects.requireNonNull(contentDO).getString("anonmode");
        // 判断是否是二维码登录
        if (HRStringUtils.equals(anonmode, "20")) {
            // 判断二维码设置逻辑走哪里
            String nologinsetting = contentDO.getString("nologinsetting");
            FormShowParameter showParameter = formView.getFormShowParameter();
            String evalNum = showParameter.getCustomParam("evalNum");
            HRBaseServiceHelper trackevaluatoranonHelper = HRBaseServiceHelper.create("bes_trackevaluatoranon");
            // 说明只能登录一次 需要判断二维码登录逻辑
            if (HRStringUtils.equals(nologinsetting, "3")) {
                // Loads the tracking rows for this evaluator number within this task; the rows'
                // qrcodestatus decides the single-use check.
                DynamicObject[] dynamicObjects = trackevaluatoranonHelper.query("qrcodestatus",
                        new QFilter[]{
                                new QFilter("evaluatornumber", "=", evalNum),
                                new QFilter("evaltask", "=", evalTaskDO.getLong("id"))
                        });
                Object needResetObj = showParameter.getCustomParam("needReset");
                // A row with any status other than "A" counts as used, unless needReset is "1".
                // Example: statuses ["A"] pass, while ["B"] fail without reset.
                boolean verify = Arrays.stream(dynamicObjects).map(dy -> dy.getString("qrcodestatus"))
                        .anyMatch(qrCodeStatus -> {
                            boolean isResetScene = needResetObj != null && HRStringUtils.equals(String.valueOf(needResetObj), "1");
                            boolean alrUseQrCode = !HRStringUtils.equals(qrCodeStatus, "A");
                            if (alrUseQrCode && !isResetScene) {
                                return true;
                            }
                            return false;
                        });
                // 判断二维码是否被使用
                if (verify) {
                    result = false;
                    consumer.accept(formView, ResManager.loadKDString("该二维码已被使用。", "LoginEvalInfoServiceHelper_1", "hrmp-bes-business"));
                } else {
                    // Marking the rows "B" and saving happens during validation itself, so a
                    // second call for the same code fails unless needReset is "1". With no rows,
                    // this saves an empty array and passes.
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        dynamicObject.set("qrcodestatus", "B");
                    }
                    trackevaluatoranonHelper.save(dynamicObjects);
                }
            }

            if (HRStringUtils.equals(nologinsetting, "4")) {
                // This branch ties a code to the client IP by reading the task's tracking rows. It
                // never writes the IP here; it only compares against the stored values.
                String loginIP = RequestContext.get().getLoginIP();
                DynamicObject[] trackEvalAnonDOArr = trackevaluatoranonHelper.queryOriginalArray("clientip,evaltask,evaluatornumber",
                        new QFilter[]{
                                new QFilter("evaltask", "=", evalTaskDO.getLong("id"))
                        });
                Optional<DynamicObject> findByIp = Arrays.stream(trackEvalAnonDOArr).filter(dy -> HRStringUtils.equals(loginIP, dy.getString("clientip")))
                        .findFirst();
                // 需要判断设备逻辑
                if (!findByIp.isPresent()) {
                    // The IP is unknown, so the decision rests on the row for this evaluator
                    // number.
                    Optional<DynamicObject> findByNum = Arrays.stream(trackEvalAnonDOArr).filter(dy -> HRStringUtils.equals(evalNum, dy.getString("evaluatornumber")))
                            .findFirst();
                    if (findByNum.isPresent()) {
                        String clientIp = findByNum.get().getString("clientip");
                        // A stored clientip of a single space lets this device through; any other
                        // stored IP means another device holds the code.
                        if (HRStringUtils.equals(clientIp, " ")) {
                            return true;
                        }
                        result = false;
                        consumer.accept(formView, ResManager.loadKDString("该二维码已被其他设备使用。", "LoginEvalInfoServiceHelper_2", "hrmp-bes-business"));
                    } else {
                        result = false;
                        // No tracking row exists for this evaluator number in the task.
                        consumer.accept(formView, ResManager.loadKDString("抱歉，没有找到您的评价任务。", "LoginEvalInfoServiceHelper_0", "hrmp-bes-business"));
                    }
                } else {
                    DynamicObject dynamicObject = findByIp.get();
                    // The IP is already recorded: it passes only for the same evaluator number.
                    // Example: IP recorded with number "E1" and evalNum "E2" fails.
                    if (HRStringUtils.equals(dynamicObject.getString("evaluatornumber"), evalNum)) {
                        return true;
                    }
                    result = false;
                    consumer.accept(formView, ResManager.loadKDString("当前设备已有二维码扫描记录，无法扫描其他二维码。", "LoginEvalInfoServiceHelper_3", "hrmp-bes-business"));

                }

            }
        }
        return result;
    }

    /**
     * Left is evaluatoridtype and right is evaluatorid, as written by handleCustomParam; either
     * can be null when that method set nothing.
     */
    private static Pair<String, Object> getEvaluatorId(FormShowParameter showParameter) {
        String evaluatorIdType = showParameter.getCustomParam("evaluatoridtype");
        Object evaluator = showParameter.getCustomParam("evaluatorid");
        return Pair.of(evaluatorIdType, evaluator);
    }

    /**
     * 获取当前登录人员工ID
     */
    private static long getUserEmployeeId() {
        // A missing employee is mapped to 0 so the caller always gets a primitive value.
        Long currUserEmployeeId = BesHRPIPersonService.getCurrUserEmployeeId();
        if (currUserEmployeeId == null) {
            return 0L;
        }
        return currUserEmployeeId;
    }

    /**
     * Same status rule as handleTaskStatusValidate, but the task comes from the model's evaltask
     * field, so there is no missing-id or missing-row path.
     */
    public static boolean handleTaskStatusValidate4NewStructure(IFormView formView, BiConsumer<IFormView, String> consumer) {
        DynamicObject evaltask = formView.getModel().getDataEntity().getDynamicObject("evaltask");
        String realorcryptonym = evaltask.getString("realorcryptonym");
        String evaltaskstatus = evaltask.getString("evaltaskstatus");
        if (!HRStringUtils.equals(realorcryptonym, "1") || !HRStringUtils.equals(evaltaskstatus, EvalTaskStatusEnum.COMPLETED.getCode())) {
            String errorMsg = EVAL_TASK_COM_VALIDATOR_SERVICE.validatorTaskStatus(evaltask.getLong("id"));
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                consumer.accept(formView, errorMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * 评价人校验-常规校验走这里
     */
    public static boolean handleEvaluatorValidate4NewStructure(IFormView formView, BiConsumer<IFormView, String> consumer) {
        FormShowParameter showParameter = formView.getFormShowParameter();
        // 补录的跳过处理
        Object ispoxyrecord = showParameter.getCustomParam("ispoxyrecord");
        if (ispoxyrecord != null && HRStringUtils.equals(showParameter.getCustomParam("ispoxyrecord"), "1")) {
            return true;
        }
        DynamicObject dataEntity = formView.getModel().getDataEntity(true);
        DynamicObject evalTaskDO = dataEntity.getDynamicObject("evaltask");
        String realorcryptonym = evalTaskDO.getString("realorcryptonym");
        // Assumes the model's content entry collection is not empty.
        DynamicObject first = dataEntity.getDynamicObjectCollection("contententryentity").get(0);
        String specificevaluator = first.getString("specificevaluator");
        /*
            展示层评价人相关校验逻辑：
            (1) 如果指定评价人，则不做校验，直接跳过
         */
        if (HRStringUtils.equals(realorcryptonym, "1") && HRStringUtils.equals(specificevaluator, "20")) {
            return true;
        }
        Pair<String, Object> evaluatorIdInfo = getEvaluatorId(showParameter);
        // Runs only when an id type is present. The evaluator field is split on commas and
        // compared as text, whatever the type; for example "101,102" accepts evaluator id 102.
        if (StringUtils.isNotEmpty(evaluatorIdInfo.getKey())) {
            // 需要校验评价人相关数据是否有被访问的权限
            String evaluator = first.getString("evaluator");
            if (!Arrays.asList(evaluator.split(",")).contains(String.valueOf(evaluatorIdInfo.getRight()))) {
                consumer.accept(formView, ResManager.loadKDString("抱歉，没有找到您的评价任务。", "LoginEvalInfoServiceHelper_0", "hrmp-bes-business"));
                return false;
            }
        }


        // A passing evaluator check still needs the QR-code check to pass.
        return handleQRCodeValidate4NewStructure(formView, consumer, evalTaskDO); //评价人校验还需要校验二维码

    }

    /**
     * Same rules and side effects as handleQRCodeValidate, including saving status "B". The only
     * difference is that the content entry is taken from the form model, so changes to one method
     * should be mirrored in the other.
     */
    public static boolean handleQRCodeValidate4NewStructure(IFormView formView, BiConsumer<IFormView, String> consumer, DynamicObject evalTaskDO) {
        boolean result = true;
        // 二维码补充处理匿名后续二维码情况
        String realorcryptonym = evalTaskDO.getString("realorcryptonym");
        if (!HRStringUtils.equals("2", realorcryptonym)) {
            return true;
        }
        // Assumes the model holds at least one content entry; only the first is read.
        DynamicObject contentDO = formView.getModel().getEntryEntity("contententryentity").get(0);
        String anonmode = Objects.requireNonNull(contentDO).getString("anonmode");
        // 判断是否是二维码登录
        if (HRStringUtils.equals(anonmode, "20")) {
            // 判断二维码设置逻辑走哪里
            String nologinsetting = contentDO.getString("nologinsetting");
            FormShowParameter showParameter = formView.getFormShowParameter();
            String evalNum = showParameter.getCustomParam("evalNum");
            HRBaseServiceHelper trackevaluatoranonHelper = HRBaseServiceHelper.create("bes_trackevaluatoranon");
            // 说明只能登录一次 需要判断二维码登录逻辑
            if (HRStringUtils.equals(nologinsetting, "3")) {
                DynamicObject[] dynamicObjects = trackevaluatoranonHelper.query("qrcodestatus",
                        new QFilter[]{
                                new QFilter("evaluatornumber", "=", evalNum),
                                new QFilter("evaltask", "=", evalTaskDO.getLong("id"))
                        });
                Object needResetObj = showParameter.getCustomParam("needReset");
                boolean verify = Arrays.stream(dynamicObjects).map(dy -> dy.getString("qrcodestatus"))
                        .anyMatch(qrCodeStatus -> {
                            boolean isResetScene = needResetObj != null && HRStringUtils.equals(String.valueOf(needResetObj), "1");
                            boolean alrUseQrCode = !HRStringUtils.equals(qrCodeStatus, "A");
                            if (alrUseQrCode && !isResetScene) {
                                return true;
                            }
                            return false;
                        });
                // 判断二维码是否被使用
                if (verify) {
                    result = false;
                    consumer.accept(formView, ResManager.loadKDString("该二维码已被使用。", "LoginEvalInfoServiceHelper_1", "hrmp-bes-business"));
                } else {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        dynamicObject.set("qrcodestatus", "B");
                    }
                    trackevaluatoranonHelper.save(dynamicObjects);
                }
            }

            if (HRStringUtils.equals(nologinsetting, "4")) {
                String loginIP = RequestContext.get().getLoginIP();
                DynamicObject[] trackEvalAnonDOArr = trackevaluatoranonHelper.queryOriginalArray("clientip,evaltask,evaluatornumber",
                        new QFilter[]{
                                new QFilter("evaltask", "=", evalTaskDO.getLong("id"))
                        });
                Optional<DynamicObject> findByIp = Arrays.stream(trackEvalAnonDOArr).filter(dy -> HRStringUtils.equals(loginIP, dy.getString("clientip")))
                        .findFirst();
                // 需要判断设备逻辑
                if (!findByIp.isPresent()) {
                    Optional<DynamicObject> findByNum = Arrays.stream(trackEvalAnonDOArr).filter(dy -> HRStringUtils.equals(evalNum, dy.getString("evaluatornumber")))
                            .findFirst();
                    if (findByNum.isPresent()) {
                        String clientIp = findByNum.get().getString("clientip");
                        if (HRStringUtils.equals(clientIp, " ")) {
                            return true;
                        }
                        result = false;
                        consumer.accept(formView, ResManager.loadKDString("该二维码已被其他设备使用。", "LoginEvalInfoServiceHelper_2", "hrmp-bes-business"));
                    } else {
                        result = false;
                        consumer.accept(formView, ResManager.loadKDString("抱歉，没有找到您的评价任务。", "LoginEvalInfoServiceHelper_0", "hrmp-bes-business"));
                    }
                } else {
                    DynamicObject dynamicObject = findByIp.get();
                    if (HRStringUtils.equals(dynamicObject.getString("evaluatornumber"), evalNum)) {
                        return true;
                    }
                    result = false;
                    consumer.accept(formView, ResManager.loadKDString("当前设备已有二维码扫描记录，无法扫描其他二维码。", "LoginEvalInfoServiceHelper_3", "hrmp-bes-business"));

                }

            }
        }
        return result;
    }

}
