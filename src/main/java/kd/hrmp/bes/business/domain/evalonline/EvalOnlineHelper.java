/*
 * Loads the questionnaire content and the evaluated objects of an online evaluation task, narrows
 * them to what the logged-in evaluator may see, and reads that evaluator's sub-tasks to attach
 * status, score and saved answers. On a cache miss, content and object lists are built from the
 * task record. They are then stored as JSON in the "soeem" app cache for one day and parsed back
 * on later calls. checkIsNologinIp reads the content list. Its flag, together with the sub-task
 * array from getEvalSubTask, is the input that getEvalEvalObjectList and getEvalEvalResultList
 * need. evalContentConvertDOList works in the other direction: it rebuilds content rows on an
 * empty task object from cached online content data.
 */
package kd.hrmp.bes.business.domain.evalonline;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.evalpreview.EvalViewDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentAreaDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentGroupDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalContentIndicatorDTO;
import kd.hrmp.bes.common.dto.evalonline.evalcontent.EvalIndicatorOptionDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectOrgDTO;
import kd.hrmp.bes.common.dto.evalonline.evalobject.EvalObjectPerDTO;
import kd.hrmp.bes.common.dto.evalonline.evalresult.EvalResultDTO;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;
import kd.hrmp.bes.common.enums.EvaluatorTypeEnum;

/**
 * Holds no per-instance state: every call creates its own service helpers and reads or writes the
 * shared app cache, so results depend only on the arguments, the cache and the stored task data.
 */
public class EvalOnlineHelper {


    private static final Log LOG = LogFactory.getLog(EvalOnlineHelper.class);


    /**
     * 获取当前登录评价人可见的评价内容
     *
     * @param loginParam 登录参数
     * @return 评价内容集合
     */


    public List<EvalContentDTO> getEvalContentList(LoginParamDTO loginParam) {
        List<EvalContentDTO> evalContentListReturn = new ArrayList<>(16);
        // Content is cached under a fixed prefix plus the task id. The value is the JSON array
        // written by getEvalContentListFromDB, so both methods must keep the same key and the same
        // DTO shape.
        IHRAppCache cache = HRAppCache.get("soeem");
        String evalContentInfoJsonStr = cache.get("ZXCPWJ"
                + loginParam.getEvalTaskId(), String.class);
        List<EvalContentDTO> evalContentListAll;
        // An empty or missing entry falls back to the database, which also repopulates the cache.
        // A present entry is used as is, so this method does not see edits to the task's content
        // until the entry expires or is removed elsewhere.
        if (!HRStringUtils.isEmpty(evalContentInfoJsonStr)) {
            evalContentListAll = JSON.parseArray(evalContentInfoJsonStr, EvalContentDTO.class);
        } else {
            //缓存中没有，需根据任务id查询数据
            evalContentListAll = getEvalContentListFromDB(loginParam);
        }
        // Without an evaluator id type there is no identity to filter by. The full list is
        // returned, and loginEvaluatorName is left unset on every content.
        if (loginParam.getEvaluatorIdType() == null) {
            return evalContentListAll;
        }
        // Visibility by evaluator type code: codes 1 and 4 to 8 are visible to every login. Codes
        // 2 and 3 are visible only when the content's evaluator list holds the login identity. Any
        // other code is dropped, and a null code throws NullPointerException.
        for (EvalContentDTO evalCon : evalContentListAll) {
            String evtorEnum = evalCon.getEvaluatorType();
            if (evtorEnum.equals(EvaluatorTypeEnum.REAL_NO_EVALUATOR.getCode())) {
                evalContentListReturn.add(evalCon);
            } else if (evtorEnum.equals(EvaluatorTypeEnum.REAL_USER_MAIN_BODY.getCode()) || evtorEnum.equals(EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY.getCode())) {
                // Id type 1 matches the string identity from getEvaluator, such as an outside
                // evaluator's phone. Id type 0 matches the numeric evaluatorId as text. Any other
                // id type, such as 2, never sees code 2 or 3 content. Example: evaluators
                // ["1001","t9"] with id type 0 and evaluatorId 1001 gives a match; with id type 1
                // and evaluator "t9" it also matches.
                if ("1".equals(loginParam.getEvaluatorIdType())) {
                    if (evalCon.getEvaluators().contains(String.valueOf(loginParam.getEvaluator()))) {
                        evalContentListReturn.add(evalCon);
                    }
                } else if ("0".equals(loginParam.getEvaluatorIdType())) {
                    if (evalCon.getEvaluators().contains(String.valueOf(loginParam.getEvaluatorId()))) {
                        evalContentListReturn.add(evalCon);
                    }
                }
            } else if (evtorEnum.equals(EvaluatorTypeEnum.ANON_NO_EVALUATOR.getCode())) {
                evalContentListReturn.add(evalCon);
            } else if (evtorEnum.equals(EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY.getCode())) {
                evalContentListReturn.add(evalCon);
            } else if (evtorEnum.equals(EvaluatorTypeEnum.ANON_ACCOUNT_NO_MAIN_BODY.getCode())) {
                evalContentListReturn.add(evalCon);
            } else if (evtorEnum.equals(EvaluatorTypeEnum.ANON_MAIN_BODY.getCode())) {
                evalContentListReturn.add(evalCon);
            } else if (evtorEnum.equals(EvaluatorTypeEnum.ANON_NO_MAIN_BODY.getCode())) {
                evalContentListReturn.add(evalCon);
            }
        }
        // The name lookup always uses evaluatorId as text, and the name map only holds internal
        // evaluator ids. So a login identified only by phone or anonymous account gets a null
        // name.
        evalContentListReturn.forEach(evalContent -> {
            String loginEvaluatorName = getLoginEvaluatorName(evalContent, String.valueOf(loginParam.getEvaluatorId()));
            evalContent.setLoginEvaluatorName(loginEvaluatorName);
        });

        JSON.toJSONString(evalContentListReturn);

        return evalContentListReturn;
    }

    /**
     * 从数据库查询评价内容并写入缓存
     *
     * @param loginParam 登录参数
     * @return 评价内容集合
     */
    private List<EvalContentDTO> getEvalContentListFromDB(LoginParamDTO loginParam) {
        List<EvalContentDTO> evalContentList = new ArrayList<>(16);
        EvalViewDomainServiceImpl evalViewDomainService = new EvalViewDomainServiceImpl();
        // The task is loaded with all its content entries. Its realorcryptonym value is read once
        // and decides, for every content, whether evaluators come from the real-name entries (1)
        // or the anonymous entries (2).
        DynamicObject evalTask = evalViewDomainService.getEvalTaskWithAllContent(loginParam.getEvalTaskId());
        String realOrCryptonym = evalTask.getString("realorcryptonym");
        List<DynamicObject> contentByTask = evalViewDomainService.getContentByTask(evalTask, null);
        for (DynamicObject content : contentByTask) {
            EvalContentDTO evalContent = new EvalContentDTO();
            evalContent.setEvalTaskId(loginParam.getEvalTaskId());
            evalContent.setEvalContentId(content.getLong("id"));
            evalContent.setEvalContentName(content.getString("contentname"));
            evalContent.setEvalContentNumber(content.getString("contentcode"));
            evalContent.setEvalObjType(content.getString("evaledobjtype"));
            evalContent.setIndicatorEvalType(content.getString("indicatorevaltype"));
            evalContent.setNeedTotal(content.getString("needtotal"));
            evalContent.setCalcMethod(content.getString("calcmethod"));
            evalContent.setScoreaccuracy(content.getInt("scoreaccuracy"));
            evalContent.setCarrytype(content.getString("carrytype"));
            evalContent.setEvalContentScore(content.getInt("score"));
            evalContent.setEvaluatorNumMax(content.getInt("evaluatornummax"));
            String specificevaluator = content.getString("specificevaluator");
            evalContent.setSpecificevaluator(specificevaluator);
            String evalmainbody = content.getString("evalmainbody");
            evalContent.setEvalmainbody(evalmainbody);
            String anonmode = content.getString("anonmode");
            evalContent.setAnonmode(anonmode);
            // nologinsetting is carried into the DTO because checkIsNologinIp reads it from the
            // first content of the list.
            evalContent.setNologinsetting(content.getString("nologinsetting"));

            // Discontent identifiers are flattened to one comma-separated string by
            // getEvalDiscontent.
            evalContent.setDiscontents(getEvalDiscontent(content.getDynamicObjectCollection("discontent")));

            //评价内容--评价主体
            evalContent.setEvaluators(getEvaluatorsByContent(content, realOrCryptonym));
            //评价内容--评价员工信息
            evalContent.setEvaluatorsEmployeeInfo(getEvaluatorsEmployeeInfoByContent(content, realOrCryptonym));

            //评价内容--范围
            List<EvalContentAreaDTO> evalContentArea = getEvalContentArea(content);
            evalContent.setEvalContentArea(evalContentArea);
            //评价内容--指标分组
            List<EvalContentGroupDTO> evalContentGroup = getEvalContentGroup(content);
            evalContent.setEvalContentGroup(evalContentGroup);
            //评价内容--指标
            List<EvalContentIndicatorDTO> evalContentIndicator = getEvalContentIndicator(content);
            evalContent.setEvalContentIndicator(evalContentIndicator);
            //过滤有指标的分组
            evalContentGroup.removeIf(e -> evalContentIndicator.stream().noneMatch(ei -> ei.getGroupId().equals(e.getGroupId())));
            evalContent.setEvalContentIsHaveGroup(evalContentGroup.size() > 0 ? 1 : 0);
            LOG.info("getEvalContentListFromDB realOrCryptonym: {}, evalmainbody: {}, specificevaluator: {}, anonmode: {}",
                    realOrCryptonym, evalmainbody, specificevaluator, anonmode);
            // The evaluator type code that drives the visibility filter in getEvalContentList is
            // derived from the task's realorcryptonym plus the content's evalmainbody,
            // specificevaluator and anonmode settings, and is stored as its string code.
            EvaluatorTypeEnum evtorEnum = EvalTaskDomainServiceImpl.getEvaluatorTypeEnumByContentObj(realOrCryptonym,
                    evalmainbody, specificevaluator, anonmode);
            evalContent.setEvaluatorType(evtorEnum.getCode());
            evalContentList.add(evalContent);
        }

        // The list is cached before any per-login filtering, so one entry serves every evaluator
        // of the task. getEvalContentList applies the filter again on each read.
        String evalContentListJsonStr = JSON.toJSONString(evalContentList);
        IHRAppCache cache = HRAppCache.get("soeem");
        cache.put("ZXCPWJ" + loginParam.getEvalTaskId(), evalContentListJsonStr, 60 * 60 * 24);//缓存一天
        return evalContentList;
    }


    /**
     * Returns the evaluated objects visible to the login, each with its sub-task status and a
     * formatted score. Caching and visibility follow getEvalContentList, but each object carries
     * only the evaluators of its own content who were assigned to that object.
     */
    public List<EvalObjectDTO> getEvalEvalObjectList(LoginParamDTO loginParam,
                                                     DynamicObject[] evalSubTasks, Boolean isNologinIp) {
        List<EvalObjectDTO> evalObjectListReturn = new ArrayList<>(16);
        List<EvalObjectDTO> evalObjectListAll = Lists.newArrayListWithCapacity(0);
        IHRAppCache cache = HRAppCache.get("soeem");
        String evalContentInfoJsonStr = cache.get("ZXCPOBJ"
                + loginParam.getEvalTaskId(), String.class);

        if (!HRStringUtils.isEmpty(evalContentInfoJsonStr)) {
            // The cached JSON mixes person and organisation DTOs, so each element is read as a raw
            // JSONObject and rebuilt from its evalObjType. Type 10 becomes EvalObjectPerDTO, type
            // 20 becomes EvalObjectOrgDTO, and any other type is skipped without error.
            List<JSONObject> jsonObjects = JSON.parseArray(evalContentInfoJsonStr, JSONObject.class);
            for (JSONObject jsonObj : jsonObjects) {
                String evalObjType = jsonObj.getString("evalObjType");
                if ("10".equals(evalObjType)) {
                    EvalObjectPerDTO perDTO = jsonObj.toJavaObject(EvalObjectPerDTO.class);
                    evalObjectListAll.add(perDTO);
                } else if ("20".equals(evalObjType)) {
                    EvalObjectOrgDTO orgDTO = jsonObj.toJavaObject(EvalObjectOrgDTO.class);
                    evalObjectListAll.add(orgDTO);
                }
            }

        } else {
            //缓存中没有，需根据任务id查询数据
            evalObjectListAll = getEvalObjectListFromDB(loginParam);
        }
        // Without an id type, all objects are returned unfiltered and without task status or
        // score.
        if (loginParam.getEvaluatorIdType() == null) {
            return evalObjectListAll;
        }
        // Uses the same visibility codes as the content filter. An object's evaluator list only
        // covers real-name evaluators assigned to that object, so under codes 2 and 3 an evaluator
        // sees only their own objects.
        for (EvalObjectDTO evalObj : evalObjectListAll) {
            String evtorEnum = evalObj.getEvaluatorType();
            LOG.info("getEvalEvalObjectList evtorEnum is :{}", evtorEnum);
            if (evtorEnum.equals(EvaluatorTypeEnum.REAL_NO_EVALUATOR.getCode())) {
                evalObjectListReturn.add(evalObj);
            } else if (evtorEnum.equals(EvaluatorTypeEnum.REAL_USER_MAIN_BODY.getCode()) || evtorEnum.equals(EvaluatorTypeEnum.REAL_USER_NO_MAIN_BODY.getCode())) {
                if ("1".equals(loginParam.getEvaluatorIdType())) {
                    if (evalObj.getEvaluators().contains(String.valueOf(loginParam.getEvaluator()))) {
                        evalObjectListReturn.add(evalObj);
                    }
                } else if ("0".equals(loginParam.getEvaluatorIdType())) {
                    if (evalObj.getEvaluators().contains(String.valueOf(loginParam.getEvaluatorId()))) {
                        evalObjectListReturn.add(evalObj);
                    }
                }

            } else if (evtorEnum.equals(EvaluatorTypeEnum.ANON_NO_EVALUATOR.getCode())) {
                evalObjectListReturn.add(evalObj);
            } else if (evtorEnum.equals(EvaluatorTypeEnum.ANON_ACCOUNT_MAIN_BODY.getCode())) {
                evalObjectListReturn.add(evalObj);
            } else if (evtorEnum.equals(EvaluatorTypeEnum.ANON_ACCOUNT_NO_MAIN_BODY.getCode())) {
                evalObjectListReturn.add(evalObj);
            } else if (evtorEnum.equals(EvaluatorTypeEnum.ANON_MAIN_BODY.getCode())) {
                evalObjectListReturn.add(evalObj);
            } else if (evtorEnum.equals(EvaluatorTypeEnum.ANON_NO_MAIN_BODY.getCode())) {
                evalObjectListReturn.add(evalObj);
            }
        }
        // Status and score come from the sub-task array passed in, which should be the one loaded
        // for this login by getEvalSubTask. Objects whose indicatorEvalType is 10 get an empty
        // score instead of a number, and a null indicatorEvalType throws.
        evalObjectListReturn.forEach(evalObject -> {
            evalObject.setTaskstatus(getTaskStatusByEvalObjId(evalSubTasks, evalObject.getEvalObjId(),
                    evalObject.getEvaluatorType(), isNologinIp));
            if (!evalObject.getIndicatorEvalType().equals("10")) {
                //评价方式-评分
                evalObject.setScore(getTaskScoreByEvalObjId(evalSubTasks, evalObject.getEvalObjId(),
                        evalObject.getScoreaccuracy(), evalObject.getCarrytype(), evalObject.getEvaluatorType(),
                        isNologinIp));
            } else {
                evalObject.setScore("");
            }
        });

        return evalObjectListReturn;
    }

    /**
     * Only the first content is examined. The task counts as no-login IP mode when that content's
     * evaluator type is 7 or 8 and its nologinsetting is 2 or 4. An empty list gives false. A null
     * evaluator type throws, and so does a null nologinsetting once the type is 7 or 8.
     */
    public Boolean checkIsNologinIp(List<EvalContentDTO> contentList) {
        Boolean res = false;
        if (contentList.size() > 0) {
            String evtorEnum = contentList.get(0).getEvaluatorType();
            String nologinsetting = contentList.get(0).getNologinsetting();
            if ((evtorEnum.equals(EvaluatorTypeEnum.ANON_MAIN_BODY.getCode()) || evtorEnum.equals(EvaluatorTypeEnum.ANON_NO_MAIN_BODY.getCode())) && (nologinsetting.equals("2") || nologinsetting.equals("4"))) {
                res = true;
            }
        }
        return res;
    }


    /**
     * Loads the bes_evalsubtask rows of the task that belong to the current login. In IP mode, the
     * caller's login IP alone selects the rows; otherwise the evaluator id type decides which
     * sub-task field holds the identity. A null isNologinIp throws when unboxed.
     */
    public DynamicObject[] getEvalSubTask(LoginParamDTO loginParam, Boolean isNologinIp) {
        DynamicObject[] subTaskList = new DynamicObject[0];
        HRBaseServiceHelper evalSubTaskHelper = new HRBaseServiceHelper("bes_evalsubtask");
        String evaluatorIdType = loginParam.getEvaluatorIdType();
        if (isNologinIp) {
            //按登录ip查询子任务
            String loginIP = RequestContext.get().getLoginIP();
            LOG.info("getEvalSubTask loginIP is :{}", loginIP);

            QFilter evalTaskQFilter = new QFilter("evaltask", "=", loginParam.getEvalTaskId());
            evalTaskQFilter.and(new QFilter("clientip", "=", loginIP));

            subTaskList = evalSubTaskHelper.loadDynamicObjectArray(new QFilter[]{evalTaskQFilter});
            LOG.info("getEvalSubTask NM and subTaskList size is :{}", subTaskList.length);
            return subTaskList;
        }
        // No id type means no identity filter, so every sub-task of the task comes back.
        if (evaluatorIdType == null) {
            QFilter evalTaskQFilter = new QFilter("evaltask", "=", loginParam.getEvalTaskId());
            subTaskList = evalSubTaskHelper.loadDynamicObjectArray(new QFilter[]{evalTaskQFilter});
        } else if (evaluatorIdType.equals("1")) {
            String evaluatorPhone = loginParam.getEvaluator();
            QFilter evaluatorQFilter = new QFilter("evalorouttel", "=", evaluatorPhone);
            QFilter evalTaskQFilter = new QFilter("evaltask", "=", loginParam.getEvalTaskId());
            subTaskList = evalSubTaskHelper.loadDynamicObjectArray(new QFilter[]{evalTaskQFilter, evaluatorQFilter});
        } else if (evaluatorIdType.equals("2")) {
            String evaluatorAccount = loginParam.getEvaluator();
            QFilter evaluatorQFilter = new QFilter("accountanon", "=", evaluatorAccount);
            QFilter evalTaskQFilter = new QFilter("evaltask", "=", loginParam.getEvalTaskId());
            subTaskList = evalSubTaskHelper.loadDynamicObjectArray(new QFilter[]{evalTaskQFilter, evaluatorQFilter});
        } else {
            Long evaluatorId = loginParam.getEvaluatorId();
            QFilter evaluatorQFilter = new QFilter("evalinternalper", "=", evaluatorId);
            QFilter evalTaskQFilter = new QFilter("evaltask", "=", loginParam.getEvalTaskId());
            subTaskList = evalSubTaskHelper.loadDynamicObjectArray(new QFilter[]{evalTaskQFilter, evaluatorQFilter});
        }
        LOG.info("EvalOnlineHelper getEvalSubTask evaluatorIdType is :{}", evaluatorIdType);
        return subTaskList;

    }

    /**
     * 从数据库查询评价对象并写入缓存
     *
     * @param loginParam 登录参数
     * @return 评价对象集合
     */
    private List<EvalObjectDTO> getEvalObjectListFromDB(LoginParamDTO loginParam) {
        // Builds one DTO per object entry of each content. Objects are not merged across contents,
        // so the same person listed in two contents yields two DTOs with different evalContentId.
        List<EvalObjectDTO> evalObjectList = new ArrayList<>(16);
        EvalViewDomainServiceImpl evalViewDomainService = new EvalViewDomainServiceImpl();
        DynamicObject evalTask = evalViewDomainService.getEvalTaskWithAllContent(loginParam.getEvalTaskId());
        List<DynamicObject> contentByTask = evalViewDomainService.getContentByTask(evalTask, null);
        String realOrCryptonym = evalTask.getString("realorcryptonym");
        for (DynamicObject content : contentByTask) {
            String evaledObjType = content.getString("evaledobjtype");
            // evaledobjtype 10 reads person entries and 20 reads organisation entries. Any other
            // type contributes no objects, and a null type throws.
            if (evaledObjType.equals("10")) {
                //评价对象分录
                List<DynamicObject> evalObjectPerDOs = content.getDynamicObjectCollection("objinfopersubentry");
                for (DynamicObject evalObjectPer : evalObjectPerDOs) {
                    EvalObjectPerDTO evalObjectPerDTO = new EvalObjectPerDTO();
                    evalObjectPerDTO.setEvalTaskId(loginParam.getEvalTaskId());
                    evalObjectPerDTO.setEvalContentId(content.getLong("id"));
                    Long evalObjectPerId = evalObjectPer.getLong("id");
                    String evalmainbody = content.getString("evalmainbody");
                    String specificevaluator = content.getString("specificevaluator");
                    String anonmode = content.getString("anonmode");
                    LOG.info("getEvalObjectListFromDB Per realOrCryptonym: {}, evalmainbody: {}, specificevaluator: {}, anonmode: {}",
                        realOrCryptonym, evalmainbody, specificevaluator, anonmode);
                    // The code is computed from content-level settings only, so every object of
                    // one content ends up with the same evaluator type code.
                    EvaluatorTypeEnum evtorEnum = EvalTaskDomainServiceImpl.getEvaluatorTypeEnumByContentObj(realOrCryptonym,
                        evalmainbody, specificevaluator, anonmode);
                    evalObjectPerDTO.setEvaluatorType(evtorEnum.getCode());
                    // evalObjId is the id of the object's entry row. The status and score lookups
                    // compare it with the objinfoperentryid or objinfoorgentryid stored on each
                    // sub-task.
                    evalObjectPerDTO.setEvalObjId(evalObjectPerId);
                    evalObjectPerDTO.setEvalObjType(content.getString("evaledobjtype"));
                    evalObjectPerDTO.setPerHeadsculpture(evalObjectPer.getString("headsculpture"));
                    evalObjectPerDTO.setPerPername(evalObjectPer.getString("pername"));
                    evalObjectPerDTO.setPerTelephone(evalObjectPer.getString("telephone"));
                    evalObjectPerDTO.setPerEmail(evalObjectPer.getString("email"));
                    String birthdayStr = evalObjectPer.getString("birthday");
                    //validate bday format:2023-02-13 01:01:13 => 2023-02-13
                    if (HRStringUtils.isNotEmpty(birthdayStr) && birthdayStr.length() >= 10) {
                        birthdayStr = birthdayStr.substring(0, 10);
                    }
                    evalObjectPerDTO.setPerBirthday(birthdayStr);
                    evalObjectPerDTO.setPerPercompany(evalObjectPer.getString("percompany"));
                    evalObjectPerDTO.setPerPeradminorg(evalObjectPer.getString("peradminorg"));
                    evalObjectPerDTO.setPerPerposition(evalObjectPer.getString("perposition"));
                    evalObjectPerDTO.setPerPerjob(evalObjectPer.getString("perjob"));
                    evalObjectPerDTO.setPerPernumber(evalObjectPer.getString("pernumber"));
                    evalObjectPerDTO.setPerGender(evalObjectPer.getString("gender"));
                    evalObjectPerDTO.setPerAge(evalObjectPer.getString("age"));
                    evalObjectPerDTO.setPerPerdatasource(evalObjectPer.getString("perdatasource"));
                    evalObjectPerDTO.setPerEmpposorgrelid(evalObjectPer.getString("empposorgrelid"));
                    evalObjectPerDTO.setPerCadrecategory(evalObjectPer.getString("cadrecategory"));
                    evalObjectPerDTO.setScoreaccuracy(content.getInt("scoreaccuracy"));
                    evalObjectPerDTO.setCarrytype(content.getString("carrytype"));
                    evalObjectPerDTO.setIndicatorEvalType(content.getString("indicatorevaltype"));
                    // The evaluator list is narrowed to this object's entry id, and the visibility
                    // filter in getEvalEvalObjectList checks against it.
                    evalObjectPerDTO.setEvaluators(getEvaluatorsByEvalObjId(content, realOrCryptonym, evalObjectPerId));
                    evalObjectList.add(evalObjectPerDTO);
                }
            } else if (evaledObjType.equals("20")) {
                List<DynamicObject> evalObjectOrgDOs = content.getDynamicObjectCollection("objinfoorgsubentry");
                for (DynamicObject evalObjectOrg : evalObjectOrgDOs) {
                    EvalObjectOrgDTO evalObjectOrgDTO = new EvalObjectOrgDTO();
                    evalObjectOrgDTO.setEvalTaskId(loginParam.getEvalTaskId());
                    evalObjectOrgDTO.setEvalContentId(content.getLong("id"));
                    String evalmainbody = content.getString("evalmainbody");
                    String specificevaluator = content.getString("specificevaluator");
                    String anonmode = content.getString("anonmode");
                    LOG.info("getEvalObjectListFromDB Org realOrCryptonym: {}, evalmainbody: {}, specificevaluator: {}, anonmode: {}",
                        realOrCryptonym, evalmainbody, specificevaluator, anonmode);
                    EvaluatorTypeEnum evtorEnum = EvalTaskDomainServiceImpl.getEvaluatorTypeEnumByContentObj(realOrCryptonym,
                        evalmainbody, specificevaluator, anonmode);
                    evalObjectOrgDTO.setEvaluatorType(evtorEnum.getCode());
                    Long evalObjectOrgId = evalObjectOrg.getLong("id");
                    evalObjectOrgDTO.setEvalObjId(evalObjectOrgId);
                    evalObjectOrgDTO.setEvalObjType(content.getString("evaledobjtype"));
                    evalObjectOrgDTO.setOrgName(evalObjectOrg.getString("orgname"));
                    evalObjectOrgDTO.setOrgInstitutionaltype(evalObjectOrg.getString("institutionaltype"));
                    evalObjectOrgDTO.setOrgParmanageorg(evalObjectOrg.getString("parmanageorg"));
                    evalObjectOrgDTO.setOrgRegisterdate(evalObjectOrg.getString("registerdate"));
                    evalObjectOrgDTO.setOrgSubcompany(evalObjectOrg.getString("subcompany"));
                    evalObjectOrgDTO.setOrgOrgnumber(evalObjectOrg.getString("orgnumber"));
                    // admorg.id reads the id of the referenced administrative org, not the whole
                    // referenced object.
                    evalObjectOrgDTO.setOrgAdmorgid(evalObjectOrg.getLong("admorg.id"));
                    evalObjectOrgDTO.setScoreaccuracy(content.getInt("scoreaccuracy"));
                    evalObjectOrgDTO.setCarrytype(content.getString("carrytype"));
                    evalObjectOrgDTO.setIndicatorEvalType(content.getString("indicatorevaltype"));
                    evalObjectOrgDTO.setEvaluators(getEvaluatorsByEvalObjId(content, realOrCryptonym, evalObjectOrgId));
                    evalObjectList.add(evalObjectOrgDTO);
                }
            }
        }
        // The unfiltered list is cached, with evalObjType on each element, which the read path in
        // getEvalEvalObjectList needs to pick the right DTO class.
        String evalObjectListJsonStr = JSON.toJSONString(evalObjectList);
        IHRAppCache cache = HRAppCache.get("soeem");
        cache.put("ZXCPOBJ" + loginParam.getEvalTaskId(), evalObjectListJsonStr, 60 * 60 * 24);//缓存一天
        return evalObjectList;
    }

    /**
     * Collects, in first-seen order and without duplicates, the evaluators assigned to one object
     * of a real-name content. Internal evaluator ids come from inevaluator; outside evaluators
     * contribute the phone number from the matching real-name outsider row. Anonymous or any other
     * realOrCryptonym value gives an empty list, so such objects never pass the code 2 and 3
     * identity match.
     */
    private List<String> getEvaluatorsByEvalObjId(DynamicObject content, String realOrCryptonym, Long evalObjId) {
        List<String> evaluators = new ArrayList<>(16);
        //1:实名
        if (HRStringUtils.equals(realOrCryptonym, "1")) {
            DynamicObjectCollection evaluatorreals = content.getDynamicObjectCollection("evaluatorrealsubentry");
            DynamicObjectCollection realoutsiders = content.getDynamicObjectCollection("realoutsidersubentry");
            for (DynamicObject evaluatorreal : evaluatorreals) {
                Long evaluatorrealEvalObjId = evaluatorreal.getLong("evaledobj");
                // Only evaluator rows whose evaledobj equals the object id contribute. Rows for
                // other objects of the same content are ignored.
                if (evaluatorrealEvalObjId.equals(evalObjId)) {
                    DynamicObjectCollection inevaluator = evaluatorreal.getDynamicObjectCollection("inevaluator");
                    if (inevaluator != null) { //内部评价人可为空
                        for (DynamicObject evaluator : inevaluator) {
                            //内部评价人列表=评价任务-评价内容下：评价人-实名身份对应内部评价人[,隔开]（处理存在的多分录）；
                            if (!evaluators.contains(evaluator.getString("fbasedataid.id"))) {
                                evaluators.add(evaluator.getString("fbasedataid.id"));
                            }
                        }
                    }
                    // outevaluator_tag is a comma-separated list of outsider row ids. Each id is
                    // matched against the id text of the realoutsidersubentry rows, and only a
                    // non-empty phone is added. Example: tag "5,7" with row 5 holding phone p1 and
                    // row 7 holding none adds just p1.
                    String outevaluator = evaluatorreal.getString("outevaluator_tag");
                    if (HRStringUtils.isNotEmpty(outevaluator)) {
                        //外部评价人列表=评价任务-评价内容下：评价人-实名身份对应外部评价人[,隔开]（处理存在的多分录）且对应评价人实名认证清单的手机号码
                        for (String evaluator : outevaluator.split(",")) {
                            for (DynamicObject realOutsider : realoutsiders) {
                                if (HRStringUtils.equals(realOutsider.getString("id"), evaluator)) {
                                    String evalorouttel = realOutsider.getString("evalorouttel");
                                    if (HRStringUtils.isNotEmpty(evalorouttel) && !evaluators.contains(evalorouttel)) {
                                        evaluators.add(evalorouttel);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (HRStringUtils.equals(realOrCryptonym, "2")) {
            //2:匿名
        }
        return evaluators;
    }

    /**
     * Returns the display name for the given evaluator id, or null in any of these cases: either
     * collection is absent, the id is not among the content's evaluators, or the name map has no
     * entry for it. Outside phones and anonymous accounts are never keys of that map.
     */
    private String getLoginEvaluatorName(EvalContentDTO evalContent, String evaluator) {
        if (evalContent.getEvaluatorsEmployeeInfo() == null || evalContent.getEvaluators() == null) {
            return null;
        }
        return evalContent.getEvaluators().contains(evaluator) ?
                evalContent.getEvaluatorsEmployeeInfo().get(evaluator) : null;
    }

    /**
     * Turns area entries into DTOs ordered by seq ascending. Entries with equal seq keep their
     * entry order because List.sort is stable.
     */
    private List<EvalContentAreaDTO> getEvalContentArea(DynamicObject content) {
        List<EvalContentAreaDTO> evalContentArea = new ArrayList<>(16);
        DynamicObjectCollection areaDOC = content.getDynamicObjectCollection("areasubentry");
        for (DynamicObject areaDO : areaDOC) {
            EvalContentAreaDTO evalContentAreaDTO = new EvalContentAreaDTO();
            evalContentAreaDTO.setAreaId(areaDO.getLong("id"));
            evalContentAreaDTO.setAreaName(areaDO.getString("areaname"));
            evalContentAreaDTO.setAcode(areaDO.getString("acode"));
            evalContentAreaDTO.setSeq(areaDO.getInt("seq"));
            evalContentArea.add(evalContentAreaDTO);
        }
        evalContentArea.sort(Comparator.comparingInt(EvalContentAreaDTO::getSeq));
        return evalContentArea;
    }

    /**
     * Joins the identifying value of each referenced base data with commas. Example: rows A and B
     * give "A,B". A row whose fbasedataid reference is missing throws.
     */
    private String getEvalDiscontent(DynamicObjectCollection discontents) {
        StringBuilder identifyings = new StringBuilder();
        for (DynamicObject discontent : discontents) {
            identifyings.append(discontent.getDynamicObject("fbasedataid")
                    .getString("identifying")).append(",");
        }
        // Without this guard, substring(0, -1) would throw on an empty builder; no rows therefore
        // give an empty string.
        if (identifyings.length() == 0) {
            return "";
        }
        return identifyings.substring(0, identifyings.length() - 1);
    }

    /**
     * Works like getEvaluatorsByEvalObjId but over all evaluator rows of the content, whichever
     * object they were assigned to. For anonymous contents (realOrCryptonym 2) it lists each
     * distinct accountanon. getEvalContentList matches the login identity against this list.
     */
    private List<String> getEvaluatorsByContent(DynamicObject content, String realOrCryptonym) {
        List<String> evaluators = new ArrayList<>(16);
        if (HRStringUtils.equals(realOrCryptonym, "1")) {
            //1:实名
            DynamicObjectCollection evaluatorreals = content.getDynamicObjectCollection("evaluatorrealsubentry");
            DynamicObjectCollection realoutsiders = content.getDynamicObjectCollection("realoutsidersubentry");
            for (DynamicObject evaluatorreal : evaluatorreals) {
                DynamicObjectCollection inevaluator = evaluatorreal.getDynamicObjectCollection("inevaluator");
                if (inevaluator != null) { //内部评价人可为空
                    for (DynamicObject evaluator : inevaluator) {
                        //内部评价人列表=评价任务-评价内容下：评价人-实名身份对应内部评价人[,隔开]（处理存在的多分录）；
                        if (!evaluators.contains(evaluator.getString("fbasedataid.id"))) {
                            evaluators.add(evaluator.getString("fbasedataid.id"));
                        }
                    }
                }
                String outevaluator = evaluatorreal.getString("outevaluator_tag");
                if (HRStringUtils.isNotEmpty(outevaluator)) {
                    //外部评价人列表=评价任务-评价内容下：评价人-实名身份对应外部评价人[,隔开]（处理存在的多分录）且对应评价人实名认证清单的手机号码
                    for (String evaluator : outevaluator.split(",")) {
                        for (DynamicObject realOutsider : realoutsiders) {
                            if (HRStringUtils.equals(realOutsider.getString("id"), evaluator)) {
                                String evalorouttel = realOutsider.getString("evalorouttel");
                                if (HRStringUtils.isNotEmpty(evalorouttel) && !evaluators.contains(evalorouttel)) {
                                    evaluators.add(evalorouttel);
                                }
                            }
                        }
                    }
                }
            }
        } else if (HRStringUtils.equals(realOrCryptonym, "2")) {
            //2:匿名
            DynamicObjectCollection evaluatoranonsubentry = content.getDynamicObjectCollection("evaluatoranonsubentry");
            // The contains check keeps each anonymous account once even when several rows repeat
            // it.
            for (DynamicObject evaluatoranon : evaluatoranonsubentry) {
                if (!evaluators.contains(evaluatoranon.getString("accountanon"))) {
                    evaluators.add(evaluatoranon.getString("accountanon"));
                }
            }
        }
        return evaluators;
    }

    /**
     * Builds indicator DTOs with their options, then sorts and numbers them for display. Area and
     * group order are looked up from the content's own area and group entries rather than stored
     * on the indicator, so changing an area's or group's seq renumbers every question after it.
     */
    private List<EvalContentIndicatorDTO> getEvalContentIndicator(DynamicObject content) {
        List<EvalContentIndicatorDTO> evalContentIndicator = new ArrayList<>(16);
        List<DynamicObject> contentIndicator = content.getDynamicObjectCollection("indicatorsubentry");
        for (DynamicObject indicator : contentIndicator) {
            EvalContentIndicatorDTO evalContentIndicatorDTO = new EvalContentIndicatorDTO();
            Long indicatorid = indicator.getLong("id");
            evalContentIndicatorDTO.setIndicatorId(indicator.getLong("id"));
            Long groupId = indicator.getLong("group");
            evalContentIndicatorDTO.setGroupId(groupId);
            evalContentIndicatorDTO.setGroupSeq(getIndicatorGroupSeq(content, groupId));//分组顺序由内容决定
            String areaCode = indicator.getString("areacode");
            evalContentIndicatorDTO.setAreaSeq(getIndicatorAreaSeq(content, areaCode));//区域顺序也由内容决定
            evalContentIndicatorDTO.setAreacode(areaCode);
            evalContentIndicatorDTO.setAreaId(indicator.getLong("area"));
            evalContentIndicatorDTO.setIndicatorName(indicator.getString("indicatorname"));
            evalContentIndicatorDTO.setIndicatorDesc(indicator.getString("indicatordescription"));
            evalContentIndicatorDTO.setIndicatortype(indicator.getString("indicatortype"));
            evalContentIndicatorDTO.setIsRequired(indicator.getString("isrequired"));
            evalContentIndicatorDTO.setMaximum(indicator.getBigDecimal("maximum"));
            evalContentIndicatorDTO.setMinimum(indicator.getBigDecimal("minimum"));
            evalContentIndicatorDTO.setDefaultmum(indicator.getBigDecimal("defaultmum"));
            evalContentIndicatorDTO.setNeedresscorebelow(indicator.getBigDecimal("needresscorebelow"));
            evalContentIndicatorDTO.setNeedresscorehigh(indicator.getBigDecimal("needresscorehigh"));
            evalContentIndicatorDTO.setIsresrequired(indicator.getString("isresrequired"));
            evalContentIndicatorDTO.setPclayout(indicator.getString("pclayout"));
            evalContentIndicatorDTO.setIndicatorclassify(indicator.getString("indicatorclassify"));
            evalContentIndicatorDTO.setIndicgroupsortcode(indicator.getInt("indicgroupseq"));
            evalContentIndicatorDTO.setMoblayout(indicator.getString("moblayout"));
            evalContentIndicatorDTO.setWeight(indicator.getBigDecimal("weight"));

            //指标选项
            evalContentIndicatorDTO.setIndicatorOption(getIndicatorOption(content, indicatorid));
            evalContentIndicator.add(evalContentIndicatorDTO);
        }
        // 优先根据区域顺序排序，其次根据指标分组顺序排序，最后根据指标在分组的顺序排序
        evalContentIndicator.sort((o1, o2) -> {
            // Ordering is by area seq, then group seq, then the indicator's order inside its
            // group. Each step compares by int subtraction.
            if (o1.getAreaSeq() != o2.getAreaSeq()) {
                return o1.getAreaSeq() - o2.getAreaSeq();
            }

            if (o1.getGroupSeq() != o2.getGroupSeq()) {
                return o1.getGroupSeq() - o2.getGroupSeq();
            }

            return o1.getIndicgroupsortcode() - o2.getIndicgroupsortcode();
        });

        // 题号从1开始按排序结果叠加
        for (int i = 0; i < evalContentIndicator.size(); i++) {
            // Example: indicators at (area 2, group 1, order 1), (area 1, group 3, order 2) and
            // (area 1, group 3, order 1) sort to the third, the second, then the first, and
            // receive online numbers 1, 2 and 3.
            evalContentIndicator.get(i).setIndicatorOnlineSeq(i + 1);
        }

        return evalContentIndicator;
    }

    /**
     * Scans the area entries for the matching acode. With duplicate codes the last match wins
     * because the loop does not break. An unmatched code gives 0, so such indicators sort before
     * every area with a positive seq. A null acode on an area entry throws.
     */
    private int getIndicatorAreaSeq(DynamicObject content, String areaCode) {
        int areaSeq = 0;
        DynamicObjectCollection areas = content.getDynamicObjectCollection("areasubentry");
        for (DynamicObject area : areas) {
            String areaCodeFromEn = area.getString("acode");
            if (areaCodeFromEn.equals(areaCode)) {
                areaSeq = area.getInt("seq");
            }
        }
        return areaSeq;
    }

    /**
     * Returns the groupareaseq of the group entry with the same id. The last match wins, no match
     * gives 0, and a null id on a group entry throws.
     */
    private int getIndicatorGroupSeq(DynamicObject content, Long groupId) {
        int groupSeq = 0;
        DynamicObjectCollection groups = content.getDynamicObjectCollection("groupsubentry");
        for (DynamicObject group : groups) {
            Long groupIdFromEn = group.getLong("id");
            if (groupIdFromEn.equals(groupId)) {
                groupSeq = group.getInt("groupareaseq");
            }
        }
        return groupSeq;
    }

    /**
     * Scans every option entry of the content and keeps those whose indicator id equals
     * indicatorid, sorted by optsindicaseq. The whole option table is read once per indicator, so
     * cost grows with indicators times options.
     */
    private List<EvalIndicatorOptionDTO> getIndicatorOption(DynamicObject content, Long indicatorid) {
        List<EvalIndicatorOptionDTO> evalIndicatorOption = new ArrayList<>(16);
        List<DynamicObject> contentIndicatorOption = content.getDynamicObjectCollection("optsubentry");
        for (DynamicObject indicatorOption : contentIndicatorOption) {
            Long optIndicatorId = indicatorOption.getLong("indicator");
            // A DTO is created for every option row, but only those for this indicator are filled
            // and added; the others are discarded.
            EvalIndicatorOptionDTO evalIndicatorOptionDTO = new EvalIndicatorOptionDTO();
            evalIndicatorOptionDTO.setIndicatorId(indicatorid);
            if (optIndicatorId.equals(indicatorid)) {
                evalIndicatorOptionDTO.setIndicatorOptionId(indicatorOption.getLong("id"));
                evalIndicatorOptionDTO.setOptname(indicatorOption.getString("optname"));
                evalIndicatorOptionDTO.setIsrequiredopt(indicatorOption.getString("isrequiredopt"));
                evalIndicatorOptionDTO.setIsneedresopt(indicatorOption.getString("isneedresopt"));
                evalIndicatorOptionDTO.setIsresrequiredopt(indicatorOption.getString("isresrequiredopt"));
                evalIndicatorOptionDTO.setOptscore(indicatorOption.getBigDecimal("optscore"));
                evalIndicatorOptionDTO.setOptindicatortype(indicatorOption.getString("optindicatortype"));
                evalIndicatorOptionDTO.setOptsindicaseq(indicatorOption.getInt("optsindicaseq"));
                evalIndicatorOption.add(evalIndicatorOptionDTO);
            }
        }
        evalIndicatorOption.sort(Comparator.comparingInt(EvalIndicatorOptionDTO::getOptsindicaseq));
        return evalIndicatorOption;
    }

    /**
     * Orders groups first by the seq of the area their groupareacode points to, then by their own
     * groupareaseq, and numbers them from 1 in that order. Example: group X in an area with seq 2
     * and own seq 1, and group Y in an area with seq 1 and own seq 5, give Y the number 1 and X
     * the number 2.
     */
    private List<EvalContentGroupDTO> getEvalContentGroup(DynamicObject content) {
        List<EvalContentGroupDTO> evalContentGroup = new ArrayList<>(16);
        DynamicObjectCollection contentGroup = content.getDynamicObjectCollection("groupsubentry");
        DynamicObjectCollection areasubentry = content.getDynamicObjectCollection("areasubentry");
        for (DynamicObject group : contentGroup) {
            EvalContentGroupDTO evalContentGroupDTO = new EvalContentGroupDTO();
            evalContentGroupDTO.setGroupId(group.getLong("id"));
            evalContentGroupDTO.setGroupName(group.getString("groupname"));
            evalContentGroupDTO.setGroupSeq(group.getInt("groupareaseq"));
            evalContentGroupDTO.setGroupDesc(group.getString("groupdescription"));
            String groupAreaCode = group.getString("groupareacode");
            evalContentGroupDTO.setGroupAreaCode(groupAreaCode);
            evalContentGroupDTO.setGroupAreaSeq(getGroupAreaSeq(areasubentry, groupAreaCode));
            evalContentGroup.add(evalContentGroupDTO);
        }
        evalContentGroup.sort(Comparator.comparingInt(EvalContentGroupDTO::getGroupAreaSeq)
                .thenComparingInt(EvalContentGroupDTO::getGroupSeq));
        // 分组序号从1开始按排序结果叠加
        for (int i = 0; i < evalContentGroup.size(); i++) {
            evalContentGroup.get(i).setGroupOnlineSeq(i + 1);
        }

        return evalContentGroup;
    }

    /**
     * Returns the seq of the area whose acode matches. The last match wins, no match gives 0, and
     * a null acode on an area entry throws.
     */
    private int getGroupAreaSeq(DynamicObjectCollection areasubentry, String groupAreaCode) {
        int groupAreaSeq = 0;
        for (DynamicObject area : areasubentry) {
            if (area.getString("acode").equals(groupAreaCode)) {
                groupAreaSeq = area.getInt("seq");
            }
        }
        return groupAreaSeq;
    }

    /**
     * Finds the status of the sub-task that belongs to this object. "B" is the fallback whenever
     * no status can be read.
     */
    private String getTaskStatusByEvalObjId(DynamicObject[] curEvalSubTask, Long evalObjId, String evaluatorType, Boolean isNologinIp) {
        String taskStatus = EvalSubTaskStatusEnum.UN_EVALUATE.getCode();
        LOG.info("getTaskStatusByEvalObjId getEvaluatorType new log:{}", evaluatorType);

        // For evaluator types 7, 8 and 4 outside IP mode, the sub-tasks are not consulted and the
        // status stays B. In IP mode these types fall through to the normal lookup.
        if (evaluatorType.equals(EvaluatorTypeEnum.ANON_MAIN_BODY.getCode())
                || evaluatorType.equals(EvaluatorTypeEnum.ANON_NO_MAIN_BODY.getCode())
                || evaluatorType.equals(EvaluatorTypeEnum.ANON_NO_EVALUATOR.getCode())) {
            LOG.info("getTaskStatusByEvalObjId getEvaluatorType is 7 or 8:{}", evaluatorType);
            if (!isNologinIp) {
                LOG.info("getTaskStatusByEvalObjId isNologinIp is {}", isNologinIp);
                return EvalSubTaskStatusEnum.UN_EVALUATE.getCode();
            }
        }
        // Returns B when the sub-task array is null or empty.
        if (curEvalSubTask == null || curEvalSubTask.length == 0) {
            //评价子任务已经不存在了。
            return EvalSubTaskStatusEnum.UN_EVALUATE.getCode();
        }
        // The sub-task's object key depends on perdatasource: 3 uses the organisation entry id,
        // anything else the person entry id. A null perdatasource throws. The first sub-task whose
        // key equals evalObjId decides, and a blank status falls back to B.
        for (DynamicObject curEvalSubTaskDO : curEvalSubTask) {
            Long objInfoperEntryId = 0L;
            String perdatasource = curEvalSubTaskDO.getString("perdatasource");
            if (perdatasource.equals("3")) {
                objInfoperEntryId = curEvalSubTaskDO.getLong("objinfoorgentryid");
            } else {
                objInfoperEntryId = curEvalSubTaskDO.getLong("objinfoperentryid");
            }
            if (objInfoperEntryId != null && objInfoperEntryId.equals(evalObjId)) {
                taskStatus = curEvalSubTaskDO.getString("taskstatus");
                if (HRStringUtils.isEmpty(taskStatus)) {
                    taskStatus = EvalSubTaskStatusEnum.UN_EVALUATE.getCode();
                }
                break;
            }
        }
        if (evalObjId.equals(2408330765654837248L)) {
            LOG.info("getTaskStatusByEvalObjId evalObjId:{},taskStatus:{}",
                    2408330765654837248L, taskStatus);
        }
        return taskStatus;

    }

    /**
     * Returns the object's total score as text with scoreAccuracy decimals, taken from sub-task
     * entries whose indicatortype is C and whose indicatorclassify is 2. Unlike the status lookup
     * it does not stop at the first match, so when several sub-tasks or entries match, the last
     * one read wins.
     */
    private String getTaskScoreByEvalObjId(DynamicObject[] curEvalSubTask, Long evalObjId, int scoreAccuracy, String carrytype, String evaluatorType, Boolean isNologinIp) {
        //初始化四舍五入后的得分
        String totalScore = getZeroByScoreAccuracy(scoreAccuracy);
        // The empty-array check runs before the evaluator type check. Both exits return the same
        // zero text, such as 0.00 for accuracy 2.
        if (curEvalSubTask == null || curEvalSubTask.length == 0) {
            //评价子任务已经不存在了。
            return totalScore;
        }

        if (evaluatorType.equals(EvaluatorTypeEnum.ANON_MAIN_BODY.getCode())
                || evaluatorType.equals(EvaluatorTypeEnum.ANON_NO_MAIN_BODY.getCode())
                || evaluatorType.equals(EvaluatorTypeEnum.ANON_NO_EVALUATOR.getCode())) {
            LOG.info("getTaskScoreByEvalObjId getEvaluatorType is 7 or 8:{}", evaluatorType);
            if (!isNologinIp) {
                LOG.info("getTaskScoreByEvalObjId isNologinIp is {}", isNologinIp);
                return totalScore;
            }
        }

        for (DynamicObject curEvalSubTaskDO : curEvalSubTask) {
            Long objInfoperEntryId = 0L;
            String perdatasource = curEvalSubTaskDO.getString("perdatasource");
            if (perdatasource.equals("3")) {
                objInfoperEntryId = curEvalSubTaskDO.getLong("objinfoorgentryid");
            } else {
                objInfoperEntryId = curEvalSubTaskDO.getLong("objinfoperentryid");
            }
            if (objInfoperEntryId != null && objInfoperEntryId.equals(evalObjId)) {
                DynamicObjectCollection entryentity = curEvalSubTaskDO.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryentityDO : entryentity) {
                    String indicatortype = entryentityDO.getString("indicatortype");
                    String indicatorclassify = entryentityDO.getString("indicatorclassify");
                    // Example: numerical 87.456 with accuracy 2 gives 87.46 under carrytype 10 or
                    // 20 and 87.45 under carrytype 30. A numerical that is null or the text 0
                    // gives the zero string instead.
                    if (indicatortype.equals("C") && indicatorclassify.equals("2")) {
                        if (entryentityDO.getString("numerical") != null && !"0".equals(entryentityDO.getString("numerical"))) {
                            BigDecimal totalScoreBigDecimal = entryentityDO.getBigDecimal("numerical");
                            // 按评分精度和舍入规则处理
                            totalScoreBigDecimal = totalScoreBigDecimal.setScale(scoreAccuracy, getCarryType(carrytype));
                            totalScore = totalScoreBigDecimal.toString();
                        } else if ("0".equals(entryentityDO.getString("numerical"))) {
                            totalScore = getZeroByScoreAccuracy(scoreAccuracy);
                        } else {
                            totalScore = getZeroByScoreAccuracy(scoreAccuracy);
                        }
                    }
                }
            }
        }

        return totalScore;
    }

    /**
     * 根据精度获取对象评分的初始值（尾数补0）
     *
     * @param scoreAccuracy 精度
     * @return 尾数补0的字符串
     * @example 0.00 0.0 0
     */
    private String getZeroByScoreAccuracy(int scoreAccuracy) {
        // Example: accuracy 2 appends two zeros to "0." and returns 0.00. Accuracy 0 appends
        // nothing and then drops the dot, returning 0.
        StringBuilder sb = new StringBuilder("0.");
        for (int i = 0; i < scoreAccuracy; i++) {
            sb.append("0");
        }
        if (scoreAccuracy == 0) {
            //精度为0时，删除最后的.
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 获取舍入规则
     *
     * @param carryTypeStr - 舍入规则
     * @return 舍入规则代号
     * @see BigDecimal#ROUND_HALF_UP
     * @see BigDecimal#ROUND_UP
     * @see BigDecimal#ROUND_DOWN
     */
    private int getCarryType(String carryTypeStr) {
        //默认四舍五入
        int carryTypeInt = 4;
        // The default 4 equals BigDecimal.ROUND_HALF_UP, so any code other than 10, 20 or 30
        // rounds half up. A null code throws NullPointerException. The int is meant for the legacy
        // setScale(int, int) overload.
        if (carryTypeStr.equals("10")) {
            carryTypeInt = BigDecimal.ROUND_HALF_UP;
        } else if (carryTypeStr.equals("20")) {
            carryTypeInt = BigDecimal.ROUND_UP;
        } else if (carryTypeStr.equals("30")) {
            carryTypeInt = BigDecimal.ROUND_DOWN;
        }
        return carryTypeInt;
    }

    /**
     * Flattens the answer rows of every sub-task in curEvalSubTask into result DTOs, one per
     * indicator entry. Each DTO is tagged with task, content, object and indicator entry ids,
     * along with the saved choice, number, short answer and reason.
     */
    public List<EvalResultDTO> getEvalEvalResultList(LoginParamDTO loginParam,
                                                     DynamicObject[] curEvalSubTask, List<EvalContentDTO> contentList,
                                                     Boolean isNologinIp) {
        List<EvalResultDTO> evalResultList = new ArrayList<>(16);
        // Only the first content's evaluator type is checked. For types 7, 8 and 4 outside IP
        // mode, no saved results are returned.
        if (contentList.size() > 0) {
            String evtorEnum = contentList.get(0).getEvaluatorType();
            if (evtorEnum.equals(EvaluatorTypeEnum.ANON_MAIN_BODY.getCode())
                    || evtorEnum.equals(EvaluatorTypeEnum.ANON_NO_MAIN_BODY.getCode())
                    || evtorEnum.equals(EvaluatorTypeEnum.ANON_NO_EVALUATOR.getCode())) {
                LOG.info("getEvalEvalResultList evtorEnum is: {}", evtorEnum);
                if (!isNologinIp) {
                    LOG.info("getEvalEvalResultList isNologinIp is: {}", isNologinIp);
                    return evalResultList;
                }
            }
        }

        // This check runs after the IP check, so a missing id type yields an empty list even in IP
        // mode.
        if (loginParam.getEvaluatorIdType() == null) {
            return evalResultList;
        }
        // Every entry of every sub-task becomes one DTO, so the result size is the sum of the
        // sub-tasks' entry counts.
        for (DynamicObject curEvalSubTaskDO : curEvalSubTask) {
            DynamicObjectCollection entryentity = curEvalSubTaskDO.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryentityDO : entryentity) {
                EvalResultDTO evalResultDTO = new EvalResultDTO();
                evalResultDTO.setEvalTaskId(loginParam.getEvalTaskId());
                evalResultDTO.setEvalContentId(curEvalSubTaskDO.getLong("taskcontentid"));
                String perdatasourceStr = curEvalSubTaskDO.getString("perdatasource");
                // perdatasource 3 takes the object id from the organisation entry; any other value
                // takes it from the person entry, as in the status and score lookups.
                if (perdatasourceStr.equals("3")) {
                    //3-组织
                    evalResultDTO.setEvalObjId(curEvalSubTaskDO.getLong("objinfoorgentryid"));
                } else {
                    evalResultDTO.setEvalObjId(curEvalSubTaskDO.getLong("objinfoperentryid"));
                }
                evalResultDTO.setEvalObjDataSource(perdatasourceStr);
                evalResultDTO.setEvalIndicatorEntryId(entryentityDO.getLong("evalindicatorentryid"));
                evalResultDTO.setGroupId(entryentityDO.getString("groupentryid"));
                evalResultDTO.setAreacode(entryentityDO.getString("areacode"));
                evalResultDTO.setIndicatorType(entryentityDO.getString("indicatortype"));
                evalResultDTO.setIndicatorClassify(entryentityDO.getString("indicatorclassify"));
                evalResultDTO.setSingleChoice(entryentityDO.getString("singlechoice"));
                evalResultDTO.setMultipleChoice(entryentityDO.getString("multiplechoice"));
                evalResultDTO.setNumerical(entryentityDO.getBigDecimal("numerical"));
                evalResultDTO.setEvaluate(entryentityDO.getString("shortanswer"));
                //评语
                evalResultDTO.setReason(entryentityDO.getString("reason"));
                evalResultList.add(evalResultDTO);
            }
        }
        LOG.info("getEvalEvalResultList evalResultList is :{}", evalResultList);
        return evalResultList;
    }

    /**
     * For real-name contents, maps each internal evaluator id to its name, keeping the first name
     * seen for an id. Anonymous or other contents give an empty map. getLoginEvaluatorName reads
     * this map.
     */
    private Map<String, String> getEvaluatorsEmployeeInfoByContent(DynamicObject content, String realOrCryptonym) {
        Map<String, String> evaluatorsEmployeeInfo = new HashMap<>(16);
        if (HRStringUtils.equals(realOrCryptonym, "1")) {
            //1:实名
            DynamicObjectCollection evaluatorreals = content.getDynamicObjectCollection("evaluatorrealsubentry");
            for (DynamicObject evaluatorreal : evaluatorreals) {
                DynamicObjectCollection inevaluator = evaluatorreal.getDynamicObjectCollection("inevaluator");
                if (inevaluator != null) {
                    for (DynamicObject evaluator : inevaluator) {
                        if (!evaluatorsEmployeeInfo.containsKey(evaluator.getString("fbasedataid.id"))) {
                            evaluatorsEmployeeInfo.put(evaluator.getString("fbasedataid.id"), evaluator.getString("fbasedataid.name"));
                        }
                    }
                }
            }
        }
        return evaluatorsEmployeeInfo;
    }

    /**
     * 根据客户端提交的评价内容id集合，从缓存中将评价内容转换为动态对象集合
     *
     * @param contentOnlineEntity 评价任务缓存
     * @return 评价内容动态对象集合
     */
    public List<DynamicObject> evalContentConvertDOList(List<Long> contentIds, DynamicObjectCollection contentOnlineEntity) {
        // Rebuilds content rows for the requested ids from the cached online entity, in the order
        // of contentIds. Ids with no cached row are skipped, so the result can be shorter than the
        // input.
        List<DynamicObject> contentDOList = new ArrayList<>(contentIds.size());
        HRBaseServiceHelper evalTaskHelper = new HRBaseServiceHelper("bes_evaltask");
        // The rows are created inside the contententryentity collection of a fresh, empty
        // bes_evaltask object, which gives them that entity's field layout. The task object itself
        // is not saved by this method.
        DynamicObject evalTaskDO = evalTaskHelper.generateEmptyDynamicObject();
        DynamicObjectCollection contentDOC = evalTaskDO.getDynamicObjectCollection("contententryentity");
        for (int i = 0; i < contentIds.size(); i++) {
            DynamicObject contentOnlineDO = getOnLineContentInfo(contentIds.get(i), contentOnlineEntity);
            if (contentOnlineDO != null) {
                DynamicObject contentDO = contentDOC.addNew();
                //评价内容基本信息
                contentDO.set("id", contentOnlineDO.get("contentid"));
                contentDO.set("contentname", contentOnlineDO.get("contentname"));
                contentDO.set("evaledobjtype", contentOnlineDO.get("evaledobjtype"));
                contentDO.set("anonmode", contentOnlineDO.get("anonmode"));
                contentDO.set("specificevaluator", contentOnlineDO.get("specificevaluator"));
                contentDO.set("evalmainbody", contentOnlineDO.get("evalmainbody"));
                contentDO.set("nologinsetting", contentOnlineDO.get("nologinsetting"));

                contentDO.set("evaluatornummax", contentOnlineDO.get("evaluatornummax"));
                contentDO.set("indicatorevaltype", contentOnlineDO.get("indicatorevaltype"));
                //四舍五入保留分数配置
                contentDO.set("carrytype", contentOnlineDO.get("carrytype"));
                //评分精度
                contentDO.set("scoreaccuracy", contentOnlineDO.get("scoreaccuracy"));
                //加权方式
                contentDO.set("calcmethod", contentOnlineDO.get("calcmethod"));
                //评价内容区域信息
                DynamicObjectCollection areasubentry = contentDO.getDynamicObjectCollection("areasubentry");
                // Area, group and indicator details are kept as JSON text on the cached row and
                // are parsed back into DTOs before being copied into sub-entries.
                String areaJsonStr = contentOnlineDO.getString("areainfo");
                List<EvalContentAreaDTO> areaList = JSON.parseArray(areaJsonStr, EvalContentAreaDTO.class);
                setEvalContentArea(areasubentry, areaList);
                //评价内容指标分组信息
                DynamicObjectCollection groupsubentry = contentDO.getDynamicObjectCollection("groupsubentry");
                String groupJsonStr = contentOnlineDO.getString("groupinfo");
                List<EvalContentGroupDTO> groupList = JSON.parseArray(groupJsonStr, EvalContentGroupDTO.class);
                setEvalContentGroup(groupsubentry, groupList);
                //评价内容指标信息
                DynamicObjectCollection indicatorsubentry = contentDO.getDynamicObjectCollection("indicatorsubentry");
                String indicatorJsonStr = contentOnlineDO.getString("indicatorinfo");
                List<EvalContentIndicatorDTO> indicatorList = JSON.parseArray(indicatorJsonStr, EvalContentIndicatorDTO.class);
                setEvalContentIndicator(indicatorsubentry, indicatorList);
                //评价内容指标选项信息
                DynamicObjectCollection optionsubentry = contentDO.getDynamicObjectCollection("optsubentry");
                // Options have no JSON field of their own. They come from each indicator DTO's
                // nested option list, so indicatorinfo must include indicatorOption for options to
                // appear.
                setEvalContentOptionsub(optionsubentry, indicatorList);
                //评价内容评价对象（个人/组织）详细信息
                String evalObjectType = contentOnlineDO.getString("evaledobjtype");
                // Each objsubentryentity row holds one object's JSON in evalobjinfo. evaledobjtype
                // 10 fills person entries and 20 fills organisation entries; any other type leaves
                // both empty.
                DynamicObjectCollection objInfoDOC = contentOnlineDO.getDynamicObjectCollection("objsubentryentity");
                if (HRStringUtils.equals(evalObjectType, "10")) {
                    DynamicObjectCollection objDOC = contentDO.getDynamicObjectCollection("objinfopersubentry");
                    setEvalContentObjInfoPer(objDOC, objInfoDOC);
                } else if (HRStringUtils.equals(evalObjectType, "20")) {
                    DynamicObjectCollection objDOC = contentDO.getDynamicObjectCollection("objinfoorgsubentry");
                    setEvalContentObjInfoOrg(objDOC, objInfoDOC);
                }
                contentDOList.add(contentDO);
            }
        }
        return contentDOList;
    }

    /**
     * 设置评价内容，评价对象为个人时的信息(个人基本信息)
     *
     * @param objDOC     评价对象详细信息动态对象
     * @param objInfoDOC 评价内容评价对象信息动态对象
     */
    private void setEvalContentObjInfoPer(DynamicObjectCollection objDOC, DynamicObjectCollection objInfoDOC) {
        // Parses each row's evalobjinfo JSON as a person DTO and copies it into a new person
        // entry. The object id is written both as the entry id and as evalobjid.
        for (int i = 0; i < objInfoDOC.size(); i++) {
            DynamicObject objInfoDO = objInfoDOC.get(i);
            String evalobjinfoJsonStr = objInfoDO.getString("evalobjinfo");
            EvalObjectPerDTO objInfoDTO = JSON.parseObject(evalobjinfoJsonStr, EvalObjectPerDTO.class);
            DynamicObject objDO = objDOC.addNew();
            objDO.set("id", objInfoDTO.getEvalObjId());
            objDO.set("headsculpture", objInfoDTO.getPerHeadsculpture());
            objDO.set("pername", objInfoDTO.getPerPername());
            objDO.set("telephone", objInfoDTO.getPerTelephone());
            objDO.set("email", objInfoDTO.getPerEmail());
            objDO.set("percompany", objInfoDTO.getPerPercompany());
            objDO.set("peradminorg", objInfoDTO.getPerPeradminorg());
            objDO.set("perposition", objInfoDTO.getPerPerposition());
            objDO.set("perjob", objInfoDTO.getPerPerjob());
            objDO.set("pernumber", objInfoDTO.getPerPernumber());
            objDO.set("gender", objInfoDTO.getPerGender());
            objDO.set("age", objInfoDTO.getPerAge());
            objDO.set("perdatasource", objInfoDTO.getPerPerdatasource());
            objDO.set("empposorgrelid", objInfoDTO.getPerEmpposorgrelid());
            objDO.set("cadrecategory", objInfoDTO.getPerCadrecategory());
            objDO.set("evalobjid", objInfoDTO.getEvalObjId());
        }
    }

    /**
     * 设置评价内容，评价对象为组织时的信息(组织基本信息)
     *
     * @param objDOC     评价对象详细信息动态对象
     * @param objInfoDOC 评价内容评价对象信息动态对象
     */
    private void setEvalContentObjInfoOrg(DynamicObjectCollection objDOC, DynamicObjectCollection objInfoDOC) {
        // Parses each row's evalobjinfo JSON as an organisation DTO and copies it into a new
        // organisation entry keyed by the object id. admorg receives the org id, setting the
        // reference by id.
        for (int i = 0; i < objInfoDOC.size(); i++) {
            DynamicObject objInfoDO = objInfoDOC.get(i);
            String evalobjinfoJsonStr = objInfoDO.getString("evalobjinfo");
            EvalObjectOrgDTO objInfoDTO = JSON.parseObject(evalobjinfoJsonStr, EvalObjectOrgDTO.class);
            DynamicObject objDO = objDOC.addNew();
            objDO.set("id", objInfoDTO.getEvalObjId());
            objDO.set("orgname", objInfoDTO.getOrgName());
            objDO.set("institutionaltype", objInfoDTO.getOrgInstitutionaltype());
            objDO.set("parmanageorg", objInfoDTO.getOrgParmanageorg());
            objDO.set("subcompany", objInfoDTO.getOrgSubcompany());
            objDO.set("orgnumber", objInfoDTO.getOrgOrgnumber());
            objDO.set("admorg", objInfoDTO.getOrgAdmorgid());
        }
    }

    /**
     * 设置评价内容指标选项信息
     *
     * @param optionsubentry 指标选项分录信息
     * @param indicatorList  指标信息集合
     */
    private void setEvalContentOptionsub(DynamicObjectCollection optionsubentry, List<EvalContentIndicatorDTO> indicatorList) {
        // Options are appended in indicator order, then in each indicator's own option order. The
        // indicator field links each option row back to its indicator id, which getIndicatorOption
        // filters on.
        for (EvalContentIndicatorDTO indicator : indicatorList) {
            List<EvalIndicatorOptionDTO> indicatorOption = indicator.getIndicatorOption();
            for (int i = 0; i < indicatorOption.size(); i++) {
                DynamicObject optionDO = optionsubentry.addNew();

                optionDO.set("id", indicatorOption.get(i).getIndicatorOptionId());
                optionDO.set("indicator", indicatorOption.get(i).getIndicatorId());
                optionDO.set("optname", indicatorOption.get(i).getOptname());
                optionDO.set("isrequiredopt", indicatorOption.get(i).getIsrequiredopt());
                optionDO.set("isneedresopt", indicatorOption.get(i).getIsneedresopt());
                optionDO.set("isresrequiredopt", indicatorOption.get(i).getIsresrequiredopt());
                optionDO.set("optscore", indicatorOption.get(i).getOptscore());
                optionDO.set("optindicatortype", indicatorOption.get(i).getOptindicatortype());
                optionDO.set("optsindicaseq", indicatorOption.get(i).getOptsindicaseq());
            }
        }
    }

    /**
     * 设置评价内容指标信息
     *
     * @param indicatorList 指标信息集合
     */
    private void setEvalContentIndicator(DynamicObjectCollection indicatorsubentry, List<EvalContentIndicatorDTO> indicatorList) {
        // Each DTO becomes one entry whose id is the indicator id. It keeps area, areacode and
        // group so the entry can be linked back to its area and group entries.
        for (int i = 0; i < indicatorList.size(); i++) {
            DynamicObject indicatorDO = indicatorsubentry.addNew();
            indicatorDO.set("id", indicatorList.get(i).getIndicatorId());
            //--- ↓  评价内容指标区域、分组属性  ↓  ---
            indicatorDO.set("area", indicatorList.get(i).getAreaId());
            indicatorDO.set("areacode", indicatorList.get(i).getAreacode());
            indicatorDO.set("group", indicatorList.get(i).getGroupId());
            //--- ↑  评价内容指标区域、分组属性  ↑  ---
            indicatorDO.set("weight", indicatorList.get(i).getWeight());
            indicatorDO.set("indicatortype", indicatorList.get(i).getIndicatortype());
            indicatorDO.set("indicatorname", indicatorList.get(i).getIndicatorName());
            indicatorDO.set("indicatordescription", indicatorList.get(i).getIndicatorDesc());
            indicatorDO.set("maximum", indicatorList.get(i).getMaximum());
            indicatorDO.set("minimum", indicatorList.get(i).getMinimum());
            indicatorDO.set("defaultmum", indicatorList.get(i).getDefaultmum());
            indicatorDO.set("isrequired", indicatorList.get(i).getIsRequired());
            indicatorDO.set("needresscorebelow", indicatorList.get(i).getNeedresscorebelow());
            indicatorDO.set("needresscorehigh", indicatorList.get(i).getNeedresscorehigh());
            indicatorDO.set("isresrequired", indicatorList.get(i).getIsresrequired());
            indicatorDO.set("pclayout", indicatorList.get(i).getPclayout());
            indicatorDO.set("indicatorclassify", indicatorList.get(i).getIndicatorclassify());
            indicatorDO.set("indicgroupseq", indicatorList.get(i).getIndicgroupsortcode());
            indicatorDO.set("moblayout", indicatorList.get(i).getMoblayout());
            indicatorDO.set("weight", indicatorList.get(i).getWeight());
        }
    }

    /**
     * 设置评价内容指标分组信息
     *
     * @param groupsubentry 指标分组分录信息
     * @param groupList     指标分组信息集合
     */
    private void setEvalContentGroup(DynamicObjectCollection groupsubentry, List<EvalContentGroupDTO> groupList) {
        // Each group DTO becomes one entry keyed by its group id, in the order of the parsed list.
        for (int i = 0; i < groupList.size(); i++) {
            DynamicObject groupDO = groupsubentry.addNew();
            groupDO.set("id", groupList.get(i).getGroupId());
            groupDO.set("groupname", groupList.get(i).getGroupName());
            groupDO.set("groupdescription", groupList.get(i).getGroupDesc());
            groupDO.set("groupareacode", groupList.get(i).getGroupAreaCode());
            groupDO.set("groupareaseq", groupList.get(i).getGroupSeq());
        }
    }

    /**
     * 设置评价内容指标区域信息
     *
     * @param areasubentry 指标区域分录信息
     * @param areaList     指标区域信息集合
     */
    private void setEvalContentArea(DynamicObjectCollection areasubentry, List<EvalContentAreaDTO> areaList) {
        // Each area DTO becomes one entry keyed by its area id. It keeps acode and seq, which the
        // area and group ordering look up.
        for (int i = 0; i < areaList.size(); i++) {
            DynamicObject areaDO = areasubentry.addNew();
            areaDO.set("id", areaList.get(i).getAreaId());
            areaDO.set("acode", areaList.get(i).getAcode());
            areaDO.set("areaname", areaList.get(i).getAreaName());
            areaDO.set("seq", areaList.get(i).getSeq());

        }
    }

    /**
     * 获取当前登录的评价任务内容对应的缓存内容信息
     *
     * @param contentId           评价内容id
     * @param contentOnlineEntity 评价任务缓存
     * @return 当前登录评价任务内容信息
     */
    private DynamicObject getOnLineContentInfo(Long contentId, DynamicObjectCollection contentOnlineEntity) {
        // Linear search for the first cached row whose contentid equals contentId. It returns null
        // when none matches, which evalContentConvertDOList treats as a skip. A null contentId
        // throws.
        DynamicObject contentDoOnLine = null;
        for (DynamicObject contentOnlineDo : contentOnlineEntity) {
            if (contentId.equals(contentOnlineDo.getLong("contentid"))) {
                contentDoOnLine = contentOnlineDo;
                break;
            }
        }
        return contentDoOnLine;
    }

}
