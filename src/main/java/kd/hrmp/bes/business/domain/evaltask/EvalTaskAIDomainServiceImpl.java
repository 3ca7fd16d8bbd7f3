/*
 * Builds the result summary that the IEvalTaskAIDomainService contract returns for chosen contents
 * of an evaluation task. For each content id it reads the task and its content row, then fills an
 * EvalObjectResultDtoAi with settings, indicator groups, evaluator-body summaries and the scoring
 * mode. It then loads each evaluated person's or organisation's result row and the content's
 * sub-tasks, and builds per-group indicator scores, option votes, reasons and short answers. Last,
 * it derives the average, highest and lowest totals and a ranked score line. Score precision and
 * rounding are read from the content row, through getScoreaccuracy and getCarryType, at every
 * rounding step.
 */
package kd.hrmp.bes.business.domain.evaltask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.evaltask.aiInfoHelper.EvalTaskAIHelper;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalGroupInfoAi;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalGroupScoreAi;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalIndicatorInfoAi;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalIndicatorOptionResultAi;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalIndicatorResultAi;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalObjectOrgResultInfoAi;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalObjectPersonResultInfoAi;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalObjectResultDtoAi;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvaluatorResultInfoAi;
import kd.hrmp.bes.common.enums.EvalModeEnum;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;

public class EvalTaskAIDomainServiceImpl implements IEvalTaskAIDomainService {
    /**
     * The logger is tagged with the EvalTaskDomainServiceImpl class, so this class's log lines
     * appear under that name.
     */
    private static final Log log = LogFactory.getLog(EvalTaskDomainServiceImpl.class);
    /**
     * Shared, stateless access to the bes_evaltask entity. queryEvalScoreResult loads the whole
     * task with it, including its contententryentity rows.
     */
    public static final HRBaseServiceHelper HR_BASE_SERVICE_HELPER = new HRBaseServiceHelper("bes_evaltask");
    /**
     * Shared access to bes_evalsubtask. findEvalSubTasks loads every sub-task of one content with
     * it.
     */
    public static final HRBaseServiceHelper REPOSITORY_SUB_TASK = new HRBaseServiceHelper("bes_evalsubtask");

    /**
     * Returns one DTO per content id that resolves to a content row of the task, in the order of
     * contentIds. Ids with no matching row add nothing, so the result can be shorter than the
     * input. Within a content, only evaluated objects that have a result row are reported.
     */
    @Override
    public List<EvalObjectResultDtoAi> queryEvalScoreResult(Long taskId, List<Long> contentIds) {
        log.info("EvalTaskDomainServiceImpl queryTaslContentEvalResult start taslId is:{},contentIds is :{}", taskId, contentIds);
        List<EvalObjectResultDtoAi> evalObjectResult = new ArrayList<>(contentIds.size());
        new EvalTaskDomainServiceImpl();
        // The task row is needed first, because the content rows are looked up among its
        // contententryentity entries and realorcryptonym chooses between the real and anonymous
        // evaluator tables for the whole run.
        DynamicObject taskObj = HR_BASE_SERVICE_HELPER.queryOne(taskId);
        String realorcryptonym = taskObj.getString("realorcryptonym");
        TrackEvalObjPerEntityService trackEvalObjPerEntityService = new TrackEvalObjPerEntityService();
        trackEvalObjPerEntityService.queryByTaskId(taskId);
        // The localized employee-number label is loaded once, outside the loop. It is used to
        // decorate person names whose data source is "1".
        String numberStr = ResManager.loadKDString("工号", "EvalObjectSetPlugin_1", "hrmp-bes-business");
        // 遍历
        for (int index = 0; index < contentIds.size(); index++) {
            Long contentId = contentIds.get(index);
            // getContentDOById scans the task's content entries. When ids repeat, the last match
            // wins. A null result skips the id entirely.
            DynamicObject contentDO = getContentDOById(taskObj, contentId);
            String evaledObjType = "";
            EvalObjectResultDtoAi evalContentRes = new EvalObjectResultDtoAi();
            if (contentDO != null) {
                // 任务内容设置
                evaledObjType = contentDO.getString("evaledobjtype");
                evalContentRes.setEvalTaskId(taskId);
                evalContentRes.setEvalTaskName(taskObj.getString("name"));
                evalContentRes.setEvalscen(taskObj.getString("evalscen.name"));
                evalContentRes.setEvalContentId(contentId);
                evalContentRes.setIndicatorevaltype(contentDO.getString("indicatorevaltype"));
                evalContentRes.setEvalContentName(contentDO.getString("contentname"));
                // The raw scoreaccuracy is copied to the DTO. The rounding helpers below instead
                // treat 0 as 2, so the DTO value can differ from the precision actually used.
                evalContentRes.setScoreaccuracy(contentDO.getInt("scoreaccuracy"));
                evalContentRes.setCarrytype(contentDO.getString("carrytype"));
                evalContentRes.setEvalmainbody(contentDO.getString("evalmainbody"));
                evalContentRes.setEvalObjType(evaledObjType);
                evalContentRes.setEvalGroupCount(getGroupCountNum(contentDO));
                int indicatorCount = contentDO.getDynamicObjectCollection("indicatorsubentry").size();
                evalContentRes.setIndicatorCount(indicatorCount);

                List<EvalGroupInfoAi> evalGroupInfo = getEvalGroupInfos(contentDO);
                evalContentRes.setEvalGroupInfo(evalGroupInfo);
                evalContentRes.setTotalScore(contentDO.getInt("score"));
                evalContentRes.setEvalObjCount(getEvalObjCount(contentDO));
                evalContentRes.setEvalObjNames(getEvalObjNames(contentDO));
                // The evaluator count comes from the tracking table rows of this task and content,
                // not from the content's configured evaluator entries. getEvaluatorZTCount, by
                // contrast, counts distinct body names in the content.
                evalContentRes.setEvaluatorCount(getEvaluatorCount(taskId, contentId, realorcryptonym));
                evalContentRes.setEvaluatorZTCount(getEvaluatorZTCount(contentDO,realorcryptonym));
                evalContentRes.setEvaluatorZTInfo(getEvaluatorZTInfo(taskId,contentDO,realorcryptonym));
                evalContentRes.setHaveIndicatorGroup(isHaveGroup(contentDO));
                evalContentRes.setHaveTotalArea(isHaveTotalArea(contentDO));
                // getEvaModeType reads indicatorevaltype, evalmainbody, haveIndicatorGroup and
                // haveTotalArea from the DTO. Those setters must run before this call, or the mode
                // is chosen from unset values.
                EvalModeEnum evaModeType = getEvaModeType(evalContentRes);
                evalContentRes.setEvaModeType(evaModeType);
                // 查询考核子任务、评价人，追踪实名、匿名评价人信息。
                DynamicObject[] evalSubTaskDOArr = findEvalSubTasks(contentDO);
                // 查询评价人
                findTrackEvaluatorDOArr(taskObj, contentDO);

                // The "10" branch handles evaluated persons: it reads bes_trackevalobjper results
                // and objinfopersubentry. The "20" branch handles organisations. Any other type
                // leaves the DTO unfilled and does not add it to the result list.
                if (evaledObjType.equals("10")) {
                    HRBaseServiceHelper objReshelperService = new HRBaseServiceHelper("bes_trackevalobjper");
                    // Only result rows for this task and content that are not removed and have
                    // evalstatus "B" are loaded. Objects without such a row have no map entry and
                    // are skipped in the loop below.
                    DynamicObject[] perResultDOs = getEvalObjPerResultDOs(objReshelperService,taskId,contentId);
                    List<EvalObjectPersonResultInfoAi> evalObjPerResults = new ArrayList<>(16);
                    //得分将结果信息转换为map
                    Map <String,DynamicObject> collectPerResMap = Arrays.stream(perResultDOs).collect(Collectors.toMap(item -> item.getString("objinfoperentryid"), item->item));

                    // 根据子表去查询
                    DynamicObjectCollection objinfopersubentry = contentDO.getDynamicObjectCollection("objinfopersubentry");
                    for(DynamicObject objinfopersub: objinfopersubentry){
                        DynamicObject perResDO = collectPerResMap.get(objinfopersub.getString("id"));
                        if(perResDO == null){
                            continue;
                        }
                        EvalObjectPersonResultInfoAi evalObjPerRes = new EvalObjectPersonResultInfoAi();

                        // 设置人员名称
                        String perType = perResDO.getString("perdatasource");
                        evalObjPerRes.setObjType(perType);
                        String perName = perResDO.getString("pername");
                        String perNumber = perResDO.getString("pernumber");
                        StringBuilder perNameStr = new StringBuilder(8);
                        // For perdatasource "1" the shown name becomes name, full-width open
                        // parenthesis, label, number, close parenthesis; for example P1 with
                        // number 001 becomes "P1（工号001）". Other sources keep the bare name.
                        if(perType.equals("1")){
                            perNameStr.append(perName).append("（");
                            perNameStr.append(numberStr).append(perNumber).append("）");
                            perName = perNameStr.toString();
                        }
                        evalObjPerRes.setPerName(perName);
                        //设置人员id
                        Long perEntryId = perResDO.getLong("id");
                        evalObjPerRes.setPerEntryId(perEntryId);
                        evalObjPerRes.setObjInfoPerEntryId(perResDO.getLong("objinfoperentryid"));
                        // 设置人员工号
                        evalObjPerRes.setPerNumber(perNumber);
                        // 设置人员任职公司
                        evalObjPerRes.setPerCompany(perResDO.getString("percompany"));
                        // 设置人员行政组织
                        evalObjPerRes.setPerAdminOrg(perResDO.getString("peradminorg"));
                        // 设置人员岗位
                        evalObjPerRes.setPerPosition(perResDO.getString("perposition"));
                        // 设置人员职务
                        evalObjPerRes.setPerJob(perResDO.getString("perjob"));
                        // 设置人员总分
                        evalObjPerRes.setTotalScore(perResDO.getBigDecimal("totalscore"));

                        // 设置考核对象《信息》-得分情况
                        if(contentDO!=null){
                            Long objinfoperentryid = perResDO.getLong("objinfoperentryid");
                            // Only the sub-tasks whose objinfoperentryid equals this object's id
                            // are passed on, so the evaluator answers, reasons and votes below
                            // describe this one person.
                            DynamicObject[] evalSubTaskDOFilter = filterEvalSubTaskDOArr(evalSubTaskDOArr, objinfoperentryid, evaledObjType);
                            evalObjPerRes.setGroups(getGroupIndicatorScoreInfos(contentDO, perResDO, evalSubTaskDOFilter, realorcryptonym));
                        }
                        evalObjPerResults.add(evalObjPerRes);
                    }
                    // 设置结果
                    evalContentRes.setEvalObjectPersonResult(evalObjPerResults);
                    // The DTO is added to the result list before the summary fields are set. This
                    // is harmless because the list holds the same reference that the following
                    // setters fill.
                    evalObjectResult.add(evalContentRes);
                    // 平均分、最高分、最低分及各对象总得分
                    evalContentRes.setAvgScore(getAvgScorePer(evalObjPerResults,contentDO).toString());
                    evalContentRes.setMaxScoreInAll(getMaxOrMinScoreInAllPer(evalObjPerResults,contentDO, "max").toString());
                    evalContentRes.setMinScoreInAll(getMaxOrMinScoreInAllPer(evalObjPerResults,contentDO,"min").toString());
                    evalContentRes.setEvalObjTotalScore(getEvalObjTotalScorePer(evalObjPerResults,contentDO));
                }else if(evaledObjType.equals("20")){
                    HRBaseServiceHelper objReshelperService = new HRBaseServiceHelper("bes_trackevalobjorg");
                    DynamicObject[] orgResultDOs = getEvalObjOrgResultDOs(objReshelperService,taskId,contentId);
                    List<EvalObjectOrgResultInfoAi> evalObjOrgResults = new ArrayList<>(16);
                    // Organisation results are joined to objinfoorgsubentry by orgnumber. Each
                    // organisation number must be unique among the loaded rows, or
                    // Collectors.toMap throws IllegalStateException.
                    Map <String,DynamicObject> collectOrgResultDOsMap = Arrays.stream(orgResultDOs).collect(Collectors.toMap(item -> item.getString("orgnumber"), item->item));
                    DynamicObjectCollection objinfoorgsubentry = contentDO.getDynamicObjectCollection("objinfoorgsubentry");
                    for(DynamicObject objinfoorgsub: objinfoorgsubentry){
                        DynamicObject orgResDO = collectOrgResultDOsMap.get(objinfoorgsub.getString("orgnumber"));
                        if(orgResDO == null){
                            continue;
                        }
                        EvalObjectOrgResultInfoAi evalObOrgRes = new EvalObjectOrgResultInfoAi();
                        evalObOrgRes.setOrgName(orgResDO.getString("orgname"));
                        evalObOrgRes.setOrgNumber(orgResDO.getString("orgnumber"));
                        evalObOrgRes.setInstitutionalType(orgResDO.getString("institutionaltype"));
                        evalObOrgRes.setParManageOrg(orgResDO.getString("parmanageorg"));
                        evalObOrgRes.setRegisterDate(orgResDO.getDate("registerdate"));
                        evalObOrgRes.setSubCompany(orgResDO.getString("subcompany"));
                        evalObOrgRes.setTotalScore(orgResDO.getBigDecimal("totalscore"));
                        orgResDO.getDynamicObjectCollection("scoreentry");

                        // 设置考核对象《信息》-得分情况
                        if(contentDO!=null){
                            // The organisation's objinfoorgentryid selects its sub-tasks;
                            // filterEvalSubTaskDOArr compares it with the sub-task field
                            // objinfoorgentryid because the type is "20".
                            Long objinfoorgentryid = orgResDO.getLong("objinfoorgentryid");
                            DynamicObject[] evalSubTaskDOFilter = filterEvalSubTaskDOArr(evalSubTaskDOArr, objinfoorgentryid, evaledObjType);
                            evalObOrgRes.setGroups(getGroupIndicatorScoreInfos(contentDO, orgResDO, evalSubTaskDOFilter, realorcryptonym));
                        }
                        evalObjOrgResults.add(evalObOrgRes);
                    }

                    evalContentRes.setEvalObjectObjResult(evalObjOrgResults);
                    evalObjectResult.add(evalContentRes);

                    // 平均分、最高分、最低分及各对象总得分
                    evalContentRes.setAvgScore(getAvgScoreOrg(evalObjOrgResults,contentDO).toString());
                    evalContentRes.setMaxScoreInAll(getMaxOrMinScoreInAllOrg(evalObjOrgResults,contentDO, "max").toString());
                    evalContentRes.setMinScoreInAll(getMaxOrMinScoreInAllOrg(evalObjOrgResults,contentDO,"min").toString());
                    evalContentRes.setEvalObjTotalScore(getEvalObjTotalScoreOrg(evalObjOrgResults,contentDO));
                }
            }
        }
        log.info("EvalTaskDomainServiceImpl queryTaslContentEvalResult evalObjectResult is :{}", evalObjectResult);
        return evalObjectResult;
    }

    /**
     * Moves the group named indicatorHaveNoGroup to the front: first in the content-level group
     * list, then in each person's or organisation's group list. Only the first such group is moved
     * in each list, and the lists are changed in place. The name is the marker that
     * getEvalGroupInfos and getGroupIndicatorScoreInfos give to ungrouped indicators.
     */
    public void groupSort(EvalObjectResultDtoAi evalObjectResultInfo){
        // 未分组指标移到最前
        List<EvalGroupInfoAi> evalGroupInfo = evalObjectResultInfo.getEvalGroupInfo();
        Iterator<EvalGroupInfoAi> iteratorInfo = evalGroupInfo.iterator();
        while (iteratorInfo.hasNext()) {
            EvalGroupInfoAi group = iteratorInfo.next();
            if (group.getGroupName().equals("indicatorHaveNoGroup")) {
                // Removing through the iterator and then breaking before any further iteration
                // lets the list be modified without a ConcurrentModificationException.
                iteratorInfo.remove();
                evalGroupInfo.add(0, group);
                break;
            }
        }
        // 各考核对象的指标组排序
        if(evalObjectResultInfo.getEvalObjType().equals("10")){
                List<EvalObjectPersonResultInfoAi> evalObjectPersonResult = evalObjectResultInfo.getEvalObjectPersonResult();
                for (EvalObjectPersonResultInfoAi person : evalObjectPersonResult){
                    List<EvalGroupScoreAi> groups = person.getGroups();
                    Iterator<EvalGroupScoreAi> iterator = groups.iterator();
                    while (iterator.hasNext()) {
                        EvalGroupScoreAi group = iterator.next();
                        if (group.getGroupName().equals("indicatorHaveNoGroup")) {
                            iterator.remove();
                            groups.add(0, group);
                            break;
                        }
                    }
                }
            } else if(evalObjectResultInfo.getEvalObjType().equals("20")){
            List<EvalObjectOrgResultInfoAi> evalObjectOrgResult = evalObjectResultInfo.getEvalObjectObjResult();
            for (EvalObjectOrgResultInfoAi org : evalObjectOrgResult){
                List<EvalGroupScoreAi> groups = org.getGroups();
                Iterator<EvalGroupScoreAi> iterator = groups.iterator();
                while (iterator.hasNext()) {
                    EvalGroupScoreAi group = iterator.next();
                    if (group.getGroupName().equals("indicatorHaveNoGroup")) {
                        iterator.remove();
                        groups.add(0, group);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the sub-tasks whose object-entry field equals the given id. For type "10" the field
     * is objinfoperentryid; for any other type it is objinfoorgentryid. Matching uses Long.equals,
     * so a sub-task with a null field is never selected. With no match, the result is an empty
     * array.
     */
    private DynamicObject[] filterEvalSubTaskDOArr(DynamicObject[] evalSubTaskDOArr, Long objInfoEntryId, String evaledObjType) {
        ArrayList<DynamicObject> evalSubTaskDOs = new ArrayList<>(16);
        String key = evaledObjType.equals("10")? "objinfoperentryid":"objinfoorgentryid";
        for (DynamicObject evalSubTaskDO:evalSubTaskDOArr) {
            Long evalSubTaskDOObjId = evalSubTaskDO.getLong(key);
            if(objInfoEntryId.equals(evalSubTaskDOObjId)){
                evalSubTaskDOs.add(evalSubTaskDO);
            }
        }
        return evalSubTaskDOs.toArray(new DynamicObject[0]);
    }

    /**
     * 获取评分模型类型
     */
    private EvalModeEnum getEvaModeType(EvalObjectResultDtoAi evalContentRes) {
        // The mode is chosen from three or four flags. For indicatorevaltype "10", evalmainbody
        // must be "10" or "20"; any other value leaves the result null. For every other evaluation
        // type, any evalmainbody except "10" falls into the no-evaluator branch. For example, type
        // "20", body "10" with groups gives SCORE_WITH_EVAL_AND_IND_GROUP.
        EvalModeEnum modeEnum = null;
        if (evalContentRes.getIndicatorevaltype().equals("10")) {
            // 无评分模型
            if (evalContentRes.getEvalmainbody().equals("10")) {
                // 有评价人评价主体
                if (evalContentRes.haveIndicatorGroup()) {
                    // 有指标分组
                    if (evalContentRes.haveTotalArea()) {
                        // 有总评区
                        modeEnum = EvalModeEnum.NOSCORE_WITH_EVAL_AND_IND_GROUP_WITH_TOTAL_AREA;
                    } else {
                        // 无总评区
                        modeEnum = EvalModeEnum.NOSCORE_WITH_EVAL_AND_IND_GROUP_WITHOUT_TOTAL_AREA;
                    }
                } else {
                    // 无指标分组
                    if (evalContentRes.haveTotalArea()) {
                        // 有总评区
                        modeEnum = EvalModeEnum.NOSCORE_WITH_EVAL_NO_IND_GROUP_WITH_TOTAL_AREA;
                    } else {
                        // 无总评区
                        modeEnum = EvalModeEnum.NOSCORE_WITH_EVAL_NO_IND_GROUP_WITHOUT_TOTAL_AREA;
                    }
                }
            } else if (evalContentRes.getEvalmainbody().equals("20")) {
                // 无评价人评价主体
                if (evalContentRes.haveIndicatorGroup()) {
                    // 有指标分组
                    if (evalContentRes.haveTotalArea()) {
                        // 有总评区
                        modeEnum = EvalModeEnum.NOSCORE_NO_EVAL_WITH_IND_GROUP_WITH_TOTAL_AREA;
                    } else {
                        // 无总评区
                        modeEnum = EvalModeEnum.NOSCORE_NO_EVAL_WITH_IND_GROUP_WITHOUT_TOTAL_AREA;
                    }
                } else {
                    // 无指标分组
                    if (evalContentRes.haveTotalArea()) {
                        // 有总评区
                        modeEnum = EvalModeEnum.NOSCORE_NO_EVAL_NO_IND_GROUP_WITH_TOTAL_AREA;
                    } else {
                        // 无总评区
                        modeEnum = EvalModeEnum.NOSCORE_NO_EVAL_NO_IND_GROUP_WITHOUT_TOTAL_AREA;
                    }
                }
            }

        } else {
            // 有评分模型
            if (evalContentRes.getEvalmainbody().equals("10")) {
                // 有评价人评价主体
                if (evalContentRes.haveIndicatorGroup()) {
                    // 有指标分组
                    modeEnum = EvalModeEnum.SCORE_WITH_EVAL_AND_IND_GROUP;
                } else {
                    // 无指标分组
                    modeEnum = EvalModeEnum.SCORE_WITH_EVAL_NO_IND_GROUP;
                }
            } else {
                // 无评价人评价主体
                if (evalContentRes.haveIndicatorGroup()) {
                    // 有指标分组
                    modeEnum = EvalModeEnum.SCORE_NO_EVAL_WITH_IND_GROUP;
                } else {
                    // 无指标分组
                    modeEnum = EvalModeEnum.SCORE_NO_EVAL_NO_IND_GROUP;
                }
            }
        }
        return modeEnum;
    }

    /**
     * Counts distinct evaluating-body names among the content's real or anonymous evaluator rows,
     * depending on realorcryptonym. The count applies only when evalmainbody is "10"; otherwise it
     * is 0. For example, rows with bodies A, A, B give 2.
     */
    private int getEvaluatorZTCount(DynamicObject contentDO,String realorcryptonym){
        int evaluatorCount = 0;
        String evalmainbody = contentDO.getString("evalmainbody");
        if(evalmainbody.equals("10")){
            if(realorcryptonym.equals("1")){
                DynamicObjectCollection evaluatorrealsubentry = contentDO.getDynamicObjectCollection("evaluatorrealsubentry");
                if(evaluatorrealsubentry != null && evaluatorrealsubentry.size()>0){
                    // entryList keeps the first row seen for each body name, in row order. Only
                    // its size is used here, while getEvaluatorZTInfo reuses the same pattern to
                    // read weights.
                    List<DynamicObject> entryList = new ArrayList<>(10);
                    List<String> nameList = new ArrayList<>(10);
                    for (DynamicObject entry : evaluatorrealsubentry) {
                        String name = entry.getString("evalbody.name");
                        if (!nameList.contains(name)) {
                            entryList.add(entry);
                            nameList.add(name);
                        }
                    }
                    evaluatorCount = entryList.size();
                }
            }else if(realorcryptonym.equals("2")){
                DynamicObjectCollection evaluatoranonsubentry = contentDO.getDynamicObjectCollection("evaluatoranonsubentry");
                if(evaluatoranonsubentry != null && evaluatoranonsubentry.size()>0){
                    List<DynamicObject> entryList = new ArrayList<>(10);
                    List<String> nameList = new ArrayList<>(10);
                    for (DynamicObject entry : evaluatoranonsubentry) {
                        String name = entry.getString("evalbodynameanon");
                        if (!nameList.contains(name)) {
                            entryList.add(entry);
                            nameList.add(name);
                        }
                    }
                    evaluatorCount = entryList.size();
                }
            }
        }
        return evaluatorCount;
    }

    /**
     * Builds a one-line description of each evaluating body with its weight. For a "20" body
     * setting, and for realorcryptonym values other than "1" or "2", the result is empty. Bodies
     * appear in the order of their first row in the subentry.
     */
    private String getEvaluatorZTInfo(Long taskId, DynamicObject contentDO, String realorcryptonym) {
        String evaluatorZTInfo = "";
        if(HRStringUtils.equals(contentDO.getString("evalmainbody"), "20")){
            return evaluatorZTInfo;
        }
        if(realorcryptonym.equals("1")){
            DynamicObjectCollection evaluatorrealsubentry = contentDO.getDynamicObjectCollection("evaluatorrealsubentry");
            if(evaluatorrealsubentry != null && evaluatorrealsubentry.size()>0){
                List<DynamicObject> entryList = new ArrayList<>(10);
                List<String> nameList = new ArrayList<>(10);
                for (DynamicObject entry : evaluatorrealsubentry) {
                    String name = entry.getString("evalbody.name");
                    if (!nameList.contains(name)) {
                        entryList.add(entry);
                        nameList.add(name);
                    }
                }

                // 主体下评价人数量map
                Map<String, Integer> evalBody2EvaluatorCount = new HashMap<>(16);
                // Per body, distinct internal evaluator ids across the inevaluator multi-select
                // values are counted. Distinct comma-separated external tags are added to that
                // count. For example, ids {7,7,9} plus tags "x,y" give 4.
                evaluatorrealsubentry.stream().collect(Collectors.groupingBy(entry -> entry.getDynamicObject("evalbody"))).forEach((evalBody, entry) -> {

                    int count = 0;
                    // 其中内部员工数量
                    count += entry.stream()
                            .map(row -> row.getDynamicObjectCollection("inevaluator"))
                            .flatMap(Collection::stream)
                            .map(dy -> dy.getLong("fbasedataid.id"))
                            .collect(Collectors.toSet()).size();
                    // 外部评价人数量
                    count += entry.stream()
                            .map(row -> row.getString("outevaluator_tag"))
                            .filter(HRStringUtils::isNotEmpty)
                            .map(str -> Arrays.asList(str.split(",")))
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet()).size();

                    evalBody2EvaluatorCount.put(evalBody.getString("name"),count);
                });
                StringBuilder sb = new StringBuilder();
                for(int i = 0;i<nameList.size();i++){
                    // The weight comes from the first row of each body and is shown with two
                    // decimals, for example body A with weight 30 becomes "A（权重30.00%）、".
                    BigDecimal evalbodyweightreal = entryList.get(i).getBigDecimal("evalbodyweightreal");
                    String evalbodyweightrealStr = evalbodyweightreal.setScale(2).toString();
                    sb.append(nameList.get(i));
                    sb.append("（权重");
                    sb.append(evalbodyweightrealStr).append("%）、");
                }
                // Dropping the last character removes the trailing separator, so two bodies give
                // "A（权重30.00%）、B（权重70.00%）".
                evaluatorZTInfo = sb.substring(0,sb.length()-1);
            }
        }else if(realorcryptonym.equals("2")){
            // For anonymous evaluation, the tracking rows that are not removed are counted per
            // localized body name. The content subentry supplies the order and weights, and this
            // map supplies the head count placed between name and weight.
            QFilter taskFilter = new QFilter("evaltask", "=", taskId);
            QFilter contentFilter = new QFilter("taskcontentid", "=", contentDO.getLong("id"));
            QFilter removedFilter = new QFilter("removemark", "=", "0");
            DynamicObject[] dy = new HRBaseServiceHelper("bes_trackevaluatoranon").query("id,evalbodynameanon", new QFilter[]{taskFilter, contentFilter, removedFilter});
            Map<String, Long> evalbodynameanonMap = new HashMap<>(16);
            if(dy != null && dy.length>0){
                // 计算各主体下评价人的数量
                evalbodynameanonMap = Arrays.stream(dy).collect(Collectors.groupingBy(entry -> entry.getLocaleString("evalbodynameanon").getLocaleValue(),  Collectors.counting()));
            }
            DynamicObjectCollection evaluatoranonsubentry = contentDO.getDynamicObjectCollection("evaluatoranonsubentry");
            if(evaluatoranonsubentry != null && evaluatoranonsubentry.size()>0){
                List<DynamicObject> entryList = new ArrayList<>(10);
                List<String> nameList = new ArrayList<>(10);
                for (DynamicObject entry : evaluatoranonsubentry) {
                    String name = entry.getString("evalbodynameanon");
                    if (!nameList.contains(name)) {
                        entryList.add(entry);
                        nameList.add(name);
                    }
                }
                StringBuilder sb = new StringBuilder();
                for(int i = 0;i<nameList.size();i++){
                    sb.append(nameList.get(i));
                    sb.append(evalbodynameanonMap.get(nameList.get(i)));
                    sb.append("人（权重");
                    sb.append(entryList.get(i).getBigDecimal("evalbodyweightanon").setScale(2).toString());
                    sb.append("%）、");
                }
                evaluatorZTInfo = sb.substring(0,sb.length()-1);
            }
        }
        return evaluatorZTInfo;
    }

    /**
     * Maps each option entry id of the given indicator to its sequence number as text, sorted by
     * optsindicaseq. getIndScoreReasons uses it to turn an option id into the value stored in
     * singlechoice and multiplechoice. The filter compares the raw indicator field with the Long
     * id through equals.
     */
    private Map<Long,String> getOptMap(DynamicObject contentDO, Long indicatorId){
        Map<Long,String> optMap = new HashMap<>(8);
        DynamicObjectCollection optEntry = contentDO.getDynamicObjectCollection("optsubentry");
        List<DynamicObject> optCollect = optEntry.stream().filter(dynamicObject -> dynamicObject.get("indicator").equals(indicatorId)).sorted(Comparator.comparing(a -> a.getInt("optsindicaseq"))).collect(Collectors.toList());
        optCollect.forEach(opt -> optMap.put(opt.getLong("id"),opt.getString("optsindicaseq")));
        return optMap;
    }

    /**
     * Maps option sequence text to option name for one indicator. getEvaluatorResultInfo uses it
     * to turn a stored single or multiple choice into names, for example "2" to the second
     * option's name.
     */
    private Map<String,String> getOptMapNames(DynamicObject contentDO, Long indicatorId){
        Map<String,String> optMap = new HashMap<>(8);
        DynamicObjectCollection optEntry = contentDO.getDynamicObjectCollection("optsubentry");
        List<DynamicObject> optCollect = optEntry.stream().filter(dynamicObject -> dynamicObject.get("indicator").equals(indicatorId)).sorted(Comparator.comparing(a -> a.getInt("optsindicaseq"))).collect(Collectors.toList());
        optCollect.forEach(opt -> optMap.put(opt.getString("optsindicaseq"),opt.getString("optname")));
        return optMap;
    }

    /**
     * 组织-考核对象平均绩效分数
     */
    private BigDecimal getAvgScoreOrg(List<EvalObjectOrgResultInfoAi> evalObjOrgResults, DynamicObject contentDO) {
        BigDecimal avgScore = BigDecimal.ZERO;
        BigDecimal allScoreSum = BigDecimal.ZERO;
        int scoreaccuracy = getScoreaccuracy(contentDO);
        int carryType = getCarryType(contentDO);
        for (EvalObjectOrgResultInfoAi evalObjResult : evalObjOrgResults){
            allScoreSum = allScoreSum.add(evalObjResult.getTotalScore());
        }
        if(evalObjOrgResults.size()>0){
            avgScore = allScoreSum.divide(new BigDecimal(evalObjOrgResults.size()),scoreaccuracy, carryType);
        }
        avgScore =  avgScore.setScale(scoreaccuracy,carryType);
        return avgScore;
    }

    /**
     *组织-考核对象最高或最低分数
     */
    private BigDecimal getMaxOrMinScoreInAllOrg(List<EvalObjectOrgResultInfoAi> evalObjOrgResults, DynamicObject contentDO, String type) {
        BigDecimal maxOrMinScore = evalObjOrgResults.isEmpty() ? BigDecimal.ZERO : evalObjOrgResults.get(0).getTotalScore();
        int scoreaccuracy = getScoreaccuracy(contentDO);
        int carryType = getCarryType(contentDO);
        if(type.equals("max")){
            for (EvalObjectOrgResultInfoAi evalObjResult : evalObjOrgResults){
                if(evalObjResult.getTotalScore().compareTo(maxOrMinScore)>0){
                    maxOrMinScore = evalObjResult.getTotalScore();
                }
            }
        }else if(type.equals("min")){
            for (EvalObjectOrgResultInfoAi evalObjResult : evalObjOrgResults){
                if(evalObjResult.getTotalScore().compareTo(maxOrMinScore)<0){
                    maxOrMinScore = evalObjResult.getTotalScore();
                }
            }
        }
        maxOrMinScore =  maxOrMinScore.setScale(scoreaccuracy,carryType);
        return maxOrMinScore;
    }

    /**
     * 组织-考核对象总得分
     */
    private String getEvalObjTotalScoreOrg(List<EvalObjectOrgResultInfoAi> evalObjOrgResults, DynamicObject contentDO) {
        StringBuilder evalObjTotalScore = new StringBuilder(8);
        // 考核对象组织分录
        DynamicObjectCollection perInfoOrgSubEntry = contentDO.getDynamicObjectCollection("objinfoorgsubentry");

        // 排名
        List<EvalObjectOrgResultInfoAi> sortedList = new ArrayList<>(evalObjOrgResults);
        sortedList.sort(Comparator.comparing(EvalObjectOrgResultInfoAi :: getTotalScore).reversed());

        Map<String, Integer> rankingMap = new HashMap<>(sortedList.size());
        // Dense ranking: the rank grows only when a score differs from the previous one. For
        // example, scores 90, 90 and 85 get ranks 1, 1 and 2. Ties compare with compareTo, so 90.0
        // and 90.00 share a rank.
        int rankindex = 1;
        for (int i = 0; i < sortedList.size(); i++) {
            if (i > 0 && sortedList.get(i).getTotalScore().compareTo(sortedList.get(i - 1).getTotalScore()) != 0) {
                // 只有当与前一个得分不同时才增加排名索引
                rankindex ++;
            }
            EvalObjectOrgResultInfoAi evalObjResult = sortedList.get(i);
            rankingMap.put(evalObjResult.getOrgNumber(), rankindex);
        }

        Map<String, EvalObjectOrgResultInfoAi> resultMap = evalObjOrgResults.stream().collect(Collectors.toMap(EvalObjectOrgResultInfoAi::getOrgNumber, item -> item));
        int scoreaccuracy = getScoreaccuracy(contentDO);
        int carryType = getCarryType(contentDO);
        for(int i = 0 ;i<perInfoOrgSubEntry.size();i++){
            // Subentry organisations without a result row are skipped.
            EvalObjectOrgResultInfoAi evalObjResult = resultMap.get(perInfoOrgSubEntry.get(i).getString("orgnumber"));
            if(evalObjResult != null){
                BigDecimal totalScore = evalObjResult.getTotalScore();
                totalScore =  totalScore.setScale(scoreaccuracy,carryType);
                if(evalObjTotalScore.length()==0){
                    evalObjTotalScore.append(evalObjResult.getOrgName()).append(":").append(totalScore).append("（排名").append(rankingMap.get(evalObjResult.getOrgNumber())).append("）");
                }else {
                    evalObjTotalScore.append("、").append(evalObjResult.getOrgName()).append(":").append(totalScore).append("（排名").append(rankingMap.get(evalObjResult.getOrgNumber())).append("）");
                }
            }
        }
        return evalObjTotalScore.toString();
    }

    /**
     * 获取考核对象数量
     */
    private int getEvalObjCount(DynamicObject contentDO) {
        int evalObjCount = 0;
        String evaledObjType = contentDO.getString("evaledobjtype");
        if (evaledObjType.equals("10")) {
            evalObjCount = contentDO.getDynamicObjectCollection("objinfopersubentry").size();
        } else if (evaledObjType.equals("20")) {
            evalObjCount = contentDO.getDynamicObjectCollection("objinfoorgsubentry").size();
        }
        return evalObjCount;
    }


    /**
     * True when any area row's name equals the localized total-area label, compared as exact text.
     * The label is reloaded on every iteration, and the loop does not stop at the first match.
     */
    private boolean isHaveTotalArea(DynamicObject contentDO) {
        boolean isHaveTotalArea = false;
        DynamicObjectCollection totalareasubentry = contentDO.getDynamicObjectCollection("areasubentry");
        for (DynamicObject area : totalareasubentry) {
            String areZP = ResManager.loadKDString("总评区", "EvalTaskAIDomainServiceImpl_6", "hrmp-bes-business");
            if (area.getString("areaname").equals(areZP)) {
                isHaveTotalArea = true;
            }
        }
        return isHaveTotalArea;
    }

    private boolean isHaveGroup(DynamicObject contentDO) {
        boolean isHaveGroup = false;
        if (getGroupCountNum(contentDO) > 0) {
            isHaveGroup = true;
        }
        return isHaveGroup;
    }

    /**
     * Group counting is delegated to EvalTaskAIHelper, so isHaveGroup and the reported group count
     * always agree.
     */
    private int getGroupCountNum(DynamicObject contentDO) {
        return EvalTaskAIHelper.getGroupCount(contentDO);
    }

    /**
     * True when the group id appears among the content's group rows. getGroupIndicatorScoreInfos
     * uses it to treat an indicator whose group no longer exists as ungrouped.
     */
    private boolean checkIsHaveGroup(DynamicObjectCollection groupentry, Long groupId) {
        boolean isHaveGroup = false;
        for (DynamicObject group : groupentry) {
            if (groupId.equals(group.getLong("id"))) {
                isHaveGroup = true;
            }
        }
        return isHaveGroup;
    }

    /**
     * Returns the configured object names joined with commas, with the last comma removed. Persons
     * whose data source is "1" get the employee-number suffix. For example, "P1（工号001）,P2".
     */
    private String getEvalObjNames(DynamicObject contentDO) {
        StringBuilder evalObjNames = new StringBuilder(8);
        String evaledObjType = contentDO.getString("evaledobjtype");
        String numberStr = ResManager.loadKDString("工号", "EvalObjectSetPlugin_1", "hrmp-bes-business");
        if (evaledObjType.equals("10")) {
            DynamicObjectCollection objinfopersubentry = contentDO.getDynamicObjectCollection("objinfopersubentry");
            for (DynamicObject objinfopersubentryDO : objinfopersubentry) {
                String perDataSource = objinfopersubentryDO.getString("perdatasource");
                String perName = objinfopersubentryDO.getString("pername");
                StringBuilder perNameStr = new StringBuilder(8);
                if(perDataSource.equals("1")){
                    String perNumber = objinfopersubentryDO.getString("pernumber");
                    perNameStr.append(perName).append("（");
                    perNameStr.append(numberStr).append(perNumber).append("）");
                    perName = perNameStr.toString();
                }
                evalObjNames.append(perName).append(",");
            }
        } else if (evaledObjType.equals("20")) {
            DynamicObjectCollection objinfoorgsubentry = contentDO.getDynamicObjectCollection("objinfoorgsubentry");
            for (DynamicObject objinfoorgsubentryDO : objinfoorgsubentry) {
                evalObjNames.append(objinfoorgsubentryDO.getString("orgname")).append(",");
            }
        }
        evalObjNames.deleteCharAt(evalObjNames.length() - 1);
        return evalObjNames.toString();
    }

    /**
     * Counts non-removed tracking rows for this task and content in the real or anonymous
     * evaluator table; any other flag value gives 0. Only the id column is queried.
     */
    private int getEvaluatorCount(Long taskId, Long contentId, String realorcryptonym) {
        HRBaseServiceHelper helper;
        if (realorcryptonym.equals("1")) {
            helper = new HRBaseServiceHelper("bes_trackevaluatorreal");
        } else if (realorcryptonym.equals("2")) {
            helper = new HRBaseServiceHelper("bes_trackevaluatoranon");
        } else {
            return 0;
        }
        QFilter taskFilter = new QFilter("evaltask", "=", taskId);
        QFilter contentFilter = new QFilter("taskcontentid", "=", contentId);
        QFilter removedFilter = new QFilter("removemark", "=", "0");
        DynamicObject[] dy = helper.query("id", new QFilter[]{taskFilter, contentFilter, removedFilter});
        if (dy == null) {
            return 0;
        }
        return dy.length;
    }

    /**
     * Unlike getEvalObjNames, this uses bare person names and keeps the trailing comma, for
     * example "P1,P2,".
     */
    private String getEvalObjNamesStrs(DynamicObject contentDO) {
        StringBuilder evalObjNames = new StringBuilder(8);
        String evaledObjType = contentDO.getString("evaledobjtype");
        if (evaledObjType.equals("10")) {
            DynamicObjectCollection objinfopersubentry = contentDO.getDynamicObjectCollection("objinfopersubentry");
            for (DynamicObject objinfopersubentryDO : objinfopersubentry) {
                evalObjNames.append(objinfopersubentryDO.getString("pername")).append(",");
            }
        } else if (evaledObjType.equals("20")) {
            DynamicObjectCollection objinfoorgsubentry = contentDO.getDynamicObjectCollection("objinfoorgsubentry");
            for (DynamicObject objinfoorgsubentryDO : objinfoorgsubentry) {
                evalObjNames.append(objinfoorgsubentryDO.getString("orgname")).append(",");
            }
        }
        return evalObjNames.toString();
    }


    /**
     * 获取考核对象-平均绩效分数
     */
    private BigDecimal getAvgScorePer(List<EvalObjectPersonResultInfoAi> evalObjResults, DynamicObject contentDO) {
        BigDecimal avgScore = BigDecimal.ZERO;
        BigDecimal allScoreSum = BigDecimal.ZERO;
        for (EvalObjectPersonResultInfoAi evalObjResult : evalObjResults){
            allScoreSum = allScoreSum.add(evalObjResult.getTotalScore());
        }
        int scoreaccuracy = getScoreaccuracy(contentDO);
        int carryType = getCarryType(contentDO);
        if(evalObjResults.size()>0){
            // 如果是被人除不尽，保留指定位数
            avgScore = allScoreSum.divide(new BigDecimal(evalObjResults.size()),scoreaccuracy, carryType);
        }
        avgScore =  avgScore.setScale(scoreaccuracy,carryType);
        return avgScore;
    }

    /**
     * For "max" the scan starts at zero, so the result is the largest positive total or zero. For
     * "min" the distinct totals are collected and Collections.min picks the smallest, or zero when
     * there are none. Any other type returns zero at the content scale.
     */
    private BigDecimal getMaxOrMinScoreInAllPer(List<EvalObjectPersonResultInfoAi> evalObjResults, DynamicObject contentDO, String type) {
        BigDecimal resultScore = BigDecimal.ZERO;
        int scoreaccuracy = getScoreaccuracy(contentDO);
        int carryType = getCarryType(contentDO);
        if(type.equals("max")){
            for (EvalObjectPersonResultInfoAi evalObjResult : evalObjResults){
                if(evalObjResult.getTotalScore().compareTo(resultScore)>0){
                    resultScore = evalObjResult.getTotalScore();
                }
            }
        }else if(type.equals("min")){
            List<BigDecimal> scoreList = new ArrayList<>(16);
            for (EvalObjectPersonResultInfoAi evalObjResult : evalObjResults){
                if(!scoreList.contains(evalObjResult.getTotalScore())){
                    scoreList.add(evalObjResult.getTotalScore());
                }
            }
            resultScore = scoreList.isEmpty() ? BigDecimal.ZERO : Collections.min(scoreList);
        }
        resultScore =  resultScore.setScale(scoreaccuracy,carryType);
        return resultScore;
    }

    /**
     *人-考核对象总得分
     */
    private String getEvalObjTotalScorePer(List<EvalObjectPersonResultInfoAi> evalObjResults, DynamicObject contentDO) {
        StringBuilder evalObjTotalScore = new StringBuilder(8);
        // 考核对象人员分录
        DynamicObjectCollection perInfoPerSubEntry = contentDO.getDynamicObjectCollection("objinfopersubentry");

//        计算各个人的总得分排名水平
        // 排序
        List<EvalObjectPersonResultInfoAi> sortedList = new ArrayList<>(evalObjResults);
        sortedList.sort(Comparator.comparing(EvalObjectPersonResultInfoAi :: getTotalScore).reversed());

        // 从1开始，构建排名映射表
        Map<Long, Integer> rankingMap = new HashMap<>(sortedList.size());
        int rankindex = 1;
        for (int i = 0; i < sortedList.size(); i++) {
            if (i > 0 && sortedList.get(i).getTotalScore().compareTo(sortedList.get(i - 1).getTotalScore()) != 0) {
                // 只有当与前一个得分不同时才增加排名索引
                rankindex ++;
            }
            EvalObjectPersonResultInfoAi evalObjResult = sortedList.get(i);
            rankingMap.put(evalObjResult.getPerEntryId(), rankindex);
        }
        Map<Long, EvalObjectPersonResultInfoAi> resultMap = evalObjResults.stream().collect(Collectors.toMap(EvalObjectPersonResultInfoAi::getObjInfoPerEntryId, item -> item));
        int scoreaccuracy = getScoreaccuracy(contentDO);
        int carryType = getCarryType(contentDO);
        for(int i = 0 ;i<perInfoPerSubEntry.size();i++){
            EvalObjectPersonResultInfoAi evalObjResult = resultMap.get(perInfoPerSubEntry.get(i).getLong("id"));
            if(evalObjResult != null){
                BigDecimal totalScore = evalObjResult.getTotalScore();
                totalScore =  totalScore.setScale(scoreaccuracy,carryType);
                String perName = evalObjResult.getPerName();
                if(evalObjTotalScore.length()==0){
                    evalObjTotalScore.append(perName).append(":").append(totalScore).append("（排名").append(rankingMap.get(evalObjResult.getPerEntryId())).append("）");
                }else {
                    evalObjTotalScore.append("、").append(perName).append(":").append(totalScore).append("（排名").append(rankingMap.get(evalObjResult.getPerEntryId())).append("）");
                }
            }
        }

        return evalObjTotalScore.toString();
    }

    /**
     * Builds the content-level group list from the indicators. Each distinct group id becomes one
     * EvalGroupInfoAi, and group id 0 is named indicatorHaveNoGroup. Each group gets its matching
     * indicators, then groups are sorted by area sequence and then by in-area group sequence.
     */
    private List<EvalGroupInfoAi> getEvalGroupInfos(DynamicObject contentDO) {
        List<EvalGroupInfoAi> evalGroupsInfo = new ArrayList<>(16);
        contentDO.getDynamicObjectCollection("indicatorsubentry");
        DynamicObjectCollection groupsubentry = contentDO.getDynamicObjectCollection("groupsubentry");
        List<EvalIndicatorInfoAi> evalIndicatorInfos = getEvalIndicatorInfos(contentDO);

        for (EvalIndicatorInfoAi indicatorInfo : evalIndicatorInfos) {
            Long indicatorGroupId = indicatorInfo.getIndicatorGroupId();
            // Indicators without a group carry id 0. The marker name set here is what groupSort
            // and the sorting below test for.
            if (indicatorGroupId.equals(0L)) {
                indicatorInfo.setIndicatorGroupName("indicatorHaveNoGroup");
            } else {
                indicatorInfo.setIndicatorGroupName(getGroupName(groupsubentry, indicatorGroupId));
            }
            if (!checkIsHaveGroupInfo(evalGroupsInfo, indicatorGroupId)) {
                EvalGroupInfoAi groupObj = new EvalGroupInfoAi();
                groupObj.setGroupId(indicatorInfo.getIndicatorGroupId());
                groupObj.setGroupName(indicatorInfo.getIndicatorGroupName());
                groupObj.setGroupdescription(getGroupDescription(groupsubentry, indicatorGroupId));
                groupObj.setGroupAreaSeq(getGroupSeq(groupsubentry, indicatorGroupId));
                groupObj.setAreaSeq(getAreaSeq(contentDO, indicatorGroupId));
                evalGroupsInfo.add(groupObj);
            }
        }
        for (EvalGroupInfoAi groupObj : evalGroupsInfo) {
            List<EvalIndicatorInfoAi> groupIndScores = new ArrayList<>(16);
            for (EvalIndicatorInfoAi indicatorScore : evalIndicatorInfos) {
                if (groupObj.getGroupId().equals(indicatorScore.getIndicatorGroupId())) {
                    groupIndScores.add(indicatorScore);
                }
            }
            groupObj.setEvalIndicatorInfo(groupIndScores);
        }

        // Ungrouped indicators have no group row, so their group sequence falls back to 0 in
        // getGroupSeq and their area sequence comes from getAreaSeq's fallback.
        evalGroupsInfo.sort(Comparator.comparing(EvalGroupInfoAi::getAreaSeq).thenComparing(EvalGroupInfoAi::getGroupAreaSeq));

        // 指标排序，先指标间排序，再指标分组排序,再区间
        for (EvalGroupInfoAi evalGroup : evalGroupsInfo){
            List<EvalIndicatorInfoAi> evalIndiInfos = evalGroup.getEvalIndicatorInfo();
            if (evalIndiInfos != null) {
                // Ungrouped indicators can come from several areas, so they are ordered by area
                // first and then by indicgroupseq. Indicators of a real group are ordered only by
                // indicgroupseq.
                if (evalGroup.getGroupName().equals("indicatorHaveNoGroup")) {
                    evalIndiInfos.sort(Comparator.comparing(EvalIndicatorInfoAi::getIndicAreaSeq).thenComparing(EvalIndicatorInfoAi::getIndicgroupseq));
                } else {
                    evalIndiInfos.sort(Comparator.comparing(EvalIndicatorInfoAi::getIndicgroupseq));
                }
            }
        }
        return evalGroupsInfo;
    }

    /**
     * Returns the groupareaseq of the group row with the given id, or 0 when no row matches. If
     * ids repeat, the last match wins.
     */
    private int getGroupSeq(DynamicObjectCollection groupsubentry, Long groupId) {
        int groupSeq = 0;
        for (DynamicObject groupDO : groupsubentry) {
            if (groupId.equals(groupDO.getLong("id"))) {
                groupSeq = groupDO.getInt("groupareaseq");
            }
        }
        return groupSeq;
    }

    /**
     * Returns the seq of the area row whose id matches, or 0 when none does.
     */
    private int getIndicatorAreSeq(DynamicObjectCollection areEntry, Long areId) {
        int areSeq = 0;
        for (DynamicObject are : areEntry){
            if(areId.equals(are.getLong("id"))){
                areSeq = are.getInt("seq");
            }
        }
        return areSeq;
    }

    private String getGroupDescription(DynamicObjectCollection groupsubentry, Long groupId) {
        String groupDescription = "";
        for (DynamicObject groupDO : groupsubentry) {
            if (groupId.equals(groupDO.getLong("id"))) {
                groupDescription = groupDO.getString("groupdescription");
            }
        }
        return groupDescription;
    }

    /**
     * Builds one descriptor per indicator row in entry order, before grouping. Type "C" gets a
     * "min-max" text scaled to the precision, with an absent bound left blank, so only a maximum
     * of 100 gives "-100.00". Types "A" and "B" get their option names joined with commas. The
     * weight is rounded with the content settings, and the localized placeholder is its default
     * text.
     */
    private List<EvalIndicatorInfoAi> getEvalIndicatorInfos(DynamicObject contentDO) {
        List<EvalIndicatorInfoAi> evalIndicatorInfos = new ArrayList<>(1);
        DynamicObjectCollection indicatorsubentry = contentDO.getDynamicObjectCollection("indicatorsubentry");
        int scoreaccuracy = getScoreaccuracy(contentDO);
        int carryType = getCarryType(contentDO);
        for (DynamicObject indicatorDO : indicatorsubentry) {
            EvalIndicatorInfoAi indicatorObj = new EvalIndicatorInfoAi();
            String indicatortype = indicatorDO.getString("indicatortype");
            indicatorObj.setIndicatorname(indicatorDO.getString("indicatorname"));
            // 设置指标所在区域顺序
            indicatorObj.setIndicAreaSeq(getIndicatorAreSeq(contentDO.getDynamicObjectCollection("areasubentry"),indicatorDO.getLong("area")));
            indicatorObj.setIndicatortype(indicatorDO.getString("indicatortype"));
            if (indicatortype.equals("C")) {
                String start = Objects.isNull(indicatorDO.get("minimum")) ? "" : indicatorDO.getBigDecimal("minimum").setScale(scoreaccuracy, carryType).toString();
                String end = Objects.isNull(indicatorDO.get("maximum")) ? "" : indicatorDO.getBigDecimal("maximum").setScale(scoreaccuracy, carryType).toString();
                String indicatorminmax = start + "-" + end;
                indicatorObj.setIndicatorminmax(indicatorminmax);
            } else if (indicatortype.equals("A") || indicatortype.equals("B")) {
                Long indicatorId = indicatorDO.getLong("id");
                indicatorObj.setIndicatorOptionStr(getIndicatorOptionStr(contentDO, indicatorId));
            }
            BigDecimal weight = indicatorDO.getBigDecimal("weight");
            weight = weight.setScale(scoreaccuracy, carryType);
            String weightStr = ResManager.loadKDString("空", "EvalTaskAi_0", "hrmp-bes-business");
            if (weight != null && weight.compareTo(BigDecimal.ZERO) != 0) {
                weightStr = weight.toString();
            }
            indicatorObj.setWeight(weightStr);
            indicatorObj.setIndicatordescription(indicatorDO.getString("indicatordescription"));
            indicatorObj.setIndicgroupseq(indicatorDO.getInt("indicgroupseq"));
            indicatorObj.setIndicatorGroupId(indicatorDO.getLong("group"));
            evalIndicatorInfos.add(indicatorObj);
        }
        return evalIndicatorInfos;
    }

    /**
     * Sorts the content's whole optsubentry collection in place by optsindicaseq. Later iterations
     * over that collection see this order. It then joins, with commas, the names of the options
     * that belong to the indicator.
     */
    private String getIndicatorOptionStr(DynamicObject contentDO, Long indicatorId) {
        StringBuilder indicatorOptionStr = new StringBuilder(8);
        DynamicObjectCollection optionentryDOC = contentDO.getDynamicObjectCollection("optsubentry");
        optionentryDOC.sort(Comparator.comparing(item -> item.getInt("optsindicaseq")));
        boolean isFirst = true;
        for (DynamicObject optionDO : optionentryDOC) {
            if (indicatorId.equals(optionDO.getLong("indicator"))) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    indicatorOptionStr.append(",");
                }
                indicatorOptionStr.append(optionDO.getString("optname"));
            }
        }
        return indicatorOptionStr.toString();
    }

    /**
     * Builds the per-group results of one evaluated object. First, the object's scored indicators
     * come from scoreentry, with the weighted average rounded, per-body result text and reasons.
     * Then all content indicators are walked for non-scored items: option votes, short answers and
     * the remaining group rows. Both kinds are merged into the group objects, which are then
     * sorted like getEvalGroupInfos.
     */
    private List<EvalGroupScoreAi> getGroupIndicatorScoreInfos(DynamicObject contentDO, DynamicObject perResDO, DynamicObject[] evalSubTaskDOArr, String realorcryptonym) {
        List<EvalGroupScoreAi> evalGroups = new ArrayList<>(16);
        // 指标评价人结果
        DynamicObjectCollection indicatorsubentry = contentDO.getDynamicObjectCollection("indicatorsubentry");
        DynamicObjectCollection groupsubentry = contentDO.getDynamicObjectCollection("groupsubentry");
        // 获取区域信息
        DynamicObjectCollection areasubentry = contentDO.getDynamicObjectCollection("areasubentry");
        String indicatorevaltype = contentDO.getString("indicatorevaltype");
        int scoreaccuracy = getScoreaccuracy(contentDO);
        int carryType = getCarryType(contentDO);
        DynamicObjectCollection scoreentryDOC = perResDO.getDynamicObjectCollection("scoreentry");
        DynamicObjectCollection groupscoreentry = perResDO.getDynamicObjectCollection("groupscoreentry");
        List<EvalIndicatorResultAi> evalIndicatorScores = new ArrayList<>(16);
        for (DynamicObject scoreen : scoreentryDOC) {
            EvalIndicatorResultAi evalIndSocObj = new EvalIndicatorResultAi();
            Long indicatorId = scoreen.getLong("scoreevalindientryid");
            evalIndSocObj.setIndicatorId(indicatorId);
            // 绩效得分
            BigDecimal score = scoreen.getBigDecimal("weightedavgscore");
            // 按评分精度和进位方式取整
            BigDecimal roundedScore = score.setScale(scoreaccuracy,carryType);
            evalIndSocObj.setIndicatorScore(roundedScore.toString());

            evalIndSocObj.setIndicatorResultInfo(getIndicatorResultInfo(contentDO, evalSubTaskDOArr, indicatorId, realorcryptonym));
            evalIndSocObj.setIndicatorReason(getIndicatorReason(evalSubTaskDOArr, indicatorId));

            // A score row whose indicator no longer exists in the content keeps only its id,
            // score, result text and reason. It gets no group id, so no group collects it below.
            DynamicObject indicatorDO = getIndicatorDO(indicatorsubentry, indicatorId);
            if(indicatorDO != null) {
                // 获取评价指标组
                evalIndSocObj.setIndicatorName(indicatorDO.getString("indicatorname"));
                evalIndSocObj.setIndicgroupseq(indicatorDO.getInt("indicgroupseq"));
                evalIndSocObj.setIndicAreaSeq(getIndicatorAreSeq(areasubentry,indicatorDO.getLong("area")));
                DynamicObject indicatorbaseDO = indicatorDO.getDynamicObject("indicatorbase");
                if (indicatorbaseDO != null) {
                    evalIndSocObj.setIndicatorNumber(indicatorbaseDO.getString("number"));
                } else {
                    evalIndSocObj.setIndicatorNumber("");
                }
                evalIndSocObj.setIndicatorType(indicatorDO.getString("indicatortype"));
                Long indicatorGroupId = indicatorDO.getLong("group");
                evalIndSocObj.setIndicatorGroupId(indicatorGroupId);

                if (indicatorGroupId.equals(0L)) {
                    evalIndSocObj.setIndicatorGroupName("indicatorHaveNoGroup");
                } else {
                    evalIndSocObj.setIndicatorGroupName(getGroupName(groupsubentry, indicatorGroupId));
                    evalIndSocObj.setGroupAreaSeq(getGroupAreaSeq(groupsubentry, indicatorGroupId));
                }
                // 初始化评价指标组结果对象
                if (!checkIsHaveGroupScore(evalGroups, indicatorGroupId)) {
                    EvalGroupScoreAi groupObj = new EvalGroupScoreAi();
                    groupObj.setGroupId(evalIndSocObj.getIndicatorGroupId());
                    groupObj.setGroupName(evalIndSocObj.getIndicatorGroupName());
                    groupObj.setGroupAreaSeq(evalIndSocObj.getGroupAreaSeq());
                    groupObj.setAreaSeq(getAreaSeq(contentDO, evalIndSocObj.getIndicatorGroupId()));
                    groupObj.setGroupScoreInfo(getGroupScoreInfo(contentDO, groupscoreentry, evalIndSocObj.getIndicatorGroupId()));
                    evalGroups.add(groupObj);
                }
            }
            evalIndicatorScores.add(evalIndSocObj);
        }
        for (EvalGroupScoreAi groupObj : evalGroups) {
            List<EvalIndicatorResultAi> groupIndScores = new ArrayList<>(16);
            for (EvalIndicatorResultAi indicatorScore : evalIndicatorScores) {
                // Indicators of type "2" are kept in evalIndicatorScores but not attached to any
                // group. They still stop the same id from being added again as a non-scored entry
                // below.
                if (groupObj.getGroupId().equals(indicatorScore.getIndicatorGroupId()) &&
                        !(indicatorScore.getIndicatorType().equals("2"))) {
                    groupIndScores.add(indicatorScore);
                }
            }
            groupObj.setIndicatorScores(groupIndScores);
        }

        //不被计分的指标
        List<EvalIndicatorResultAi> evalIndicatorNoScores = new ArrayList<>(16);
        DynamicObjectCollection noscoreentryDOC = perResDO.getDynamicObjectCollection("noscoreentry");
        List<Long> indicators = new ArrayList<>(16);
        for (DynamicObject noscoreen : noscoreentryDOC) {
            Long indicatorId = noscoreen.getLong("indicator");
            if (!indicators.contains(indicatorId)) {
                indicators.add(indicatorId);
            }
        }
        // Every content indicator is a candidate here, not only those listed in noscoreentry. The
        // indicators list built just above is not read afterwards.
        List<DynamicObject> indicatorNoScores = new ArrayList<>(16);
        for (DynamicObject indicatorDO : indicatorsubentry) {
            indicatorNoScores.add(indicatorDO);
        }


        // 票数格式化
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(10);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        // 循环直接录结果
        for (DynamicObject indicatorNoScore : indicatorNoScores) {
            EvalIndicatorResultAi evalIndNoSocObj = new EvalIndicatorResultAi();
            Long indicatorId = indicatorNoScore.getLong("id");
            evalIndNoSocObj.setIndicatorId(indicatorId);
            String indicatortype = indicatorNoScore.getString("indicatortype");
            evalIndNoSocObj.setIndicatorType(indicatortype);
            DynamicObject indicatorDO = getIndicatorDO(indicatorsubentry, indicatorId);
            boolean isAreaNumeric = false;
            if (indicatorDO != null) {
                isAreaNumeric = getIsAreaNumeric(indicatorevaltype, indicatorDO, areasubentry);
            }
            //只保存选项题
              if (!isAreaNumeric && (indicatortype.equals("A") || indicatortype.equals("B"))) {
//                  指标下所有的选项
                  List<EvalIndicatorOptionResultAi> evalIndicatorOptions = new ArrayList<>(16);
                  for (DynamicObject noscoreen : noscoreentryDOC) {
                      if (indicatorId.equals(noscoreen.getLong("indicator"))) {
//                          得出选项id，可通过此id查出选项所投之人
                          EvalIndicatorOptionResultAi evalIndicatorOption = new EvalIndicatorOptionResultAi();
                          String optname = noscoreen.getString("optname");
                          evalIndicatorOption.setOptname(optname);
                          Long evalindicatorentryid = noscoreen.getLong("evalindicatorentryid");
                          evalIndicatorOption.setOptId(evalindicatorentryid);
                          evalIndicatorOption.setOptsindicaseq(getIndicatorOptionSeq(contentDO, evalindicatorentryid));
                          BigDecimal optratio = noscoreen.getBigDecimal("optratio");
                          // optratio is a fraction, so it is multiplied by 100 to show a
                          // percentage; 0.25 at precision 2 becomes "25.00".
                          optratio = optratio.multiply(BigDecimal.valueOf(100L));
                          evalIndicatorOption.setOptratio(optratio.setScale(scoreaccuracy, carryType).toString());
                          BigDecimal optvotes = noscoreen.getBigDecimal("optvotes");
                          evalIndicatorOption.setOptvotes(nf.format(optvotes.doubleValue()));
                          evalIndicatorOption.setIndicatorReason(getIndScoreReasons(noscoreen.getLong("evalindicatorentryid"),contentDO,
                                  evalSubTaskDOArr, indicatorId));
                          //得到选项投票数量信息
                          evalIndicatorOption.setIndicatorOptionStr(getIndScoreInfos(contentDO, optname, evalSubTaskDOArr, indicatorId, realorcryptonym));
                          evalIndicatorOptions.add(evalIndicatorOption);
                      }
                  }
                  // Option rows are ordered by the option's own sequence, looked up from
                  // optsubentry by the noscoreentry option id, with 0 when not found.
                  evalIndicatorOptions.sort(Comparator.comparingInt(EvalIndicatorOptionResultAi::getOptsindicaseq));
                  evalIndNoSocObj.setEvalIndicatorOption(evalIndicatorOptions);

              } else if (indicatortype.equals("D")){
                  //填空
                  List<String> shortAnswers = getShortAnswer(indicatorId, evalSubTaskDOArr);
                  if (!shortAnswers.isEmpty()) {
                      StringBuilder shortAnswerStr = new StringBuilder();
                      // The text states how many evaluators filled in an answer, then numbers each
                      // one, for example "1：text" and "2：text", separated by CRLF. With no
                      // non-blank answers it is the fixed word 无.
                      shortAnswerStr.append(String.format("共%d位评价者进行了填写，分别为：", shortAnswers.size()));
                      for (int i = 0; i < shortAnswers.size(); i++) {
                          shortAnswerStr.append(String.format("%d：%s", i + 1, shortAnswers.get(i)));
                          if (i < shortAnswers.size() - 1) {
                              shortAnswerStr.append("\r\n");
                          }
                      }
                      evalIndNoSocObj.setShortAnswer(shortAnswerStr.toString());
                  } else {
                      evalIndNoSocObj.setShortAnswer("无");
                  }
              }

            // 获取评价指标组
            if (((indicatorDO != null && !indicatortype.equals("C") && !isAreaNumeric) || (indicatortype.equals("D") && (indicatorDO != null)))) {
                evalIndNoSocObj.setIndicatorName(indicatorDO.getString("indicatorname"));
                evalIndNoSocObj.setIndicgroupseq(indicatorDO.getInt("indicgroupseq"));
                // 指标所处区域
                evalIndNoSocObj.setIndicAreaSeq(getIndicatorAreSeq(areasubentry,indicatorDO.getLong("area")));
                DynamicObject indicatorbaseDO = indicatorDO.getDynamicObject("indicatorbase");
                if (indicatorbaseDO != null) {
                    evalIndNoSocObj.setIndicatorNumber(indicatorbaseDO.getString("number"));
                } else {
                    evalIndNoSocObj.setIndicatorNumber("");
                }
                DynamicObjectCollection groupentry = contentDO.getDynamicObjectCollection("groupsubentry");
                Long indicatorGroupId = indicatorDO.getLong("group");
                boolean ishaveGroupId = checkIsHaveGroup(groupentry, indicatorGroupId);
                // A group id that has no row in groupsubentry is treated as 0, so the indicator
                // joins the ungrouped group rather than making a nameless one.
                if (!ishaveGroupId) {
                    indicatorGroupId = 0L;
                }
                evalIndNoSocObj.setIndicatorGroupId(indicatorGroupId);
                // 设置指标组名称
                if (indicatorGroupId.equals(0L)) {
                    evalIndNoSocObj.setIndicatorGroupName("indicatorHaveNoGroup");
                } else {
                    evalIndNoSocObj.setIndicatorGroupName(getGroupName(groupsubentry, indicatorGroupId));
                     evalIndNoSocObj.setGroupAreaSeq(getGroupAreaSeq(groupsubentry, indicatorGroupId));
                }

                // 设置指标组结果得分
                if (!checkIsHaveGroupScore(evalGroups, indicatorGroupId) && ishaveGroupId && !indicatorGroupId.equals(0L)) {
                    EvalGroupScoreAi groupNoScObj = new EvalGroupScoreAi();
                    groupNoScObj.setGroupId(evalIndNoSocObj.getIndicatorGroupId());
                    groupNoScObj.setGroupName(evalIndNoSocObj.getIndicatorGroupName());
                    groupNoScObj.setGroupAreaSeq(evalIndNoSocObj.getGroupAreaSeq());
                    groupNoScObj.setAreaSeq(getAreaSeq(contentDO,evalIndNoSocObj.getIndicatorGroupId()));
                    groupNoScObj.setGroupScoreInfo("");
                    evalGroups.add(groupNoScObj);
                }else if(indicatorGroupId.equals(0L) && !checkIsHaveGroupScore(evalGroups, indicatorGroupId)){
                    EvalGroupScoreAi groupNoScObj = new EvalGroupScoreAi();
                    groupNoScObj.setGroupId(evalIndNoSocObj.getIndicatorGroupId());
                    groupNoScObj.setGroupName(evalIndNoSocObj.getIndicatorGroupName());
                    groupNoScObj.setGroupAreaSeq(evalIndNoSocObj.getGroupAreaSeq());
                    groupNoScObj.setAreaSeq(getAreaSeq(contentDO,evalIndNoSocObj.getIndicatorGroupId()));
                    groupNoScObj.setGroupScoreInfo("");
                    evalGroups.add(groupNoScObj);
                }
                // An indicator that already appears in the scored list is not added twice,
                // although its group may still have been created above.
                boolean checkRes = checkIsHaveEvalIndSocObj(evalIndicatorScores, evalIndNoSocObj);
                if (!checkRes) {
                    evalIndicatorNoScores.add(evalIndNoSocObj);
                }
            }
        }
        for (EvalGroupScoreAi groupObj : evalGroups) {
            List<EvalIndicatorResultAi> groupdNoScores = new ArrayList<>(16);
            for (EvalIndicatorResultAi indicatorNoScore : evalIndicatorNoScores) {
                if (groupObj.getGroupId().equals(indicatorNoScore.getIndicatorGroupId())){
                    groupdNoScores.add(indicatorNoScore);
                }
            }
            // Non-scored items are appended after any scored ones; the sort below then reorders
            // each group's full list.
            if (groupObj.getIndicatorScores() != null ) {
                groupObj.getIndicatorScores().addAll(groupdNoScores);
            }else {
                groupObj.setIndicatorScores(groupdNoScores);
            }
        }
        // 指标区间排序、分组排序
        evalGroups.sort(Comparator.comparing(EvalGroupScoreAi::getAreaSeq).thenComparing(EvalGroupScoreAi::getGroupAreaSeq));

        for (EvalGroupScoreAi groupObj : evalGroups) {
            List<EvalIndicatorResultAi> indicatorScores = groupObj.getIndicatorScores();
            if (indicatorScores != null) {
                if (groupObj.getGroupName().equals("indicatorHaveNoGroup")) {
                    indicatorScores.sort(Comparator.comparing(EvalIndicatorResultAi::getIndicAreaSeq).thenComparing(EvalIndicatorResultAi::getIndicgroupseq));
                } else {
                    groupObj.getIndicatorScores().sort(Comparator.comparing(EvalIndicatorResultAi::getIndicgroupseq));
                }
            }
        }
        return evalGroups;
    }

    /**
     * True only when indicatorevaltype is "20" and the indicator's area name equals the localized
     * scoring-area label. An indicator whose area is not found never counts as numeric.
     */
    private boolean getIsAreaNumeric(String indicatorevaltype, DynamicObject indicatorDO, DynamicObjectCollection areasubentry) {
        boolean res = false;
        Long areId = indicatorDO.getLong("area");
        String areName = "";
        for (DynamicObject are : areasubentry){
            if(areId.equals(are.getLong("id"))){
                areName = are.getString("areaname");
            }
        }
        String areNumName = ResManager.loadKDString("记分区", "EvalOnlineValidService_0", "hrmp-bes-business");
        if (indicatorevaltype.equals("20") && areName.equals(areNumName)) {
            res = true;
        }
        return res;
    }

    /**
     * Linear search by indicator id that stops at the first match.
     */
    private boolean checkIsHaveEvalIndSocObj(List<EvalIndicatorResultAi> evalIndicatorScores,EvalIndicatorResultAi evalIndicatorNoScore){
        boolean isHaveOrNot = false;
        for (EvalIndicatorResultAi indicatorScore : evalIndicatorScores){
            if(indicatorScore.getIndicatorId().equals(evalIndicatorNoScore.getIndicatorId())){
                // 包含获取对象
                isHaveOrNot = true;
                break;
            }
        }
        return isHaveOrNot;
    }

    /**
     * Matches the option row's own id, which is what the caller
     * passes. It returns 0 when there is no match.
     */
    private int getIndicatorOptionSeq(DynamicObject contentDO, Long optionEntryId) {
        int optSeq = 0;
        DynamicObjectCollection optsubentry = contentDO.getDynamicObjectCollection("optsubentry");
        for (DynamicObject optsubentryDO : optsubentry){
            if(optionEntryId.equals(optsubentryDO.getLong("id"))){
                optSeq = optsubentryDO.getInt("optsindicaseq");
                break;
            }
        }
        return optSeq;
    }

    /**
     * Resolves a group to its area: the group row's groupareacode is matched against each area
     * row's acode, and that area's seq is returned. The first match wins at both steps, and 0 is
     * returned when no area matches.
     */
    private int getAreaSeq(DynamicObject contentDO, Long groupId) {
        int areaSeq = 0;
        DynamicObjectCollection areasubentry = contentDO.getDynamicObjectCollection("areasubentry");
        DynamicObjectCollection groupsubentry = contentDO.getDynamicObjectCollection("groupsubentry");
        String groupareacode = "";
        for (DynamicObject groupDO : groupsubentry){
            if (groupId.equals(groupDO.getLong("id"))){
                groupareacode = groupDO.getString("groupareacode");
                break;
            }
        }
        for(DynamicObject areasubentryDO : areasubentry){
            if(groupareacode.equals(areasubentryDO.getString("acode"))){
                areaSeq = areasubentryDO.getInt("seq");
                break;
            }
        }
        return areaSeq;
    }

    /**
     * Collects the non-blank shortanswer values for the indicator across the given sub-tasks, in
     * sub-task and entry order. Several entries of one sub-task can each contribute.
     */
    private List<String> getShortAnswer(Long indicatorId, DynamicObject[] evalSubTaskDOArr) {
        //信息题 返回简答
        List<String> shortAnswers = new ArrayList<>(16);
        for (DynamicObject evalSubTaskDO : evalSubTaskDOArr) {
            DynamicObjectCollection entryentity = evalSubTaskDO.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                if (indicatorId.equals(entry.getLong("evalindicatorentryid"))) {
                    String ansStr = entry.getString("shortanswer");
                    if (!HRStringUtils.isBlank(ansStr)) {
                        shortAnswers.add(entry.getString("shortanswer"));
                    }
                }
            }
        }
        return shortAnswers;
    }

    /**
     * Averages each evaluating body's numerical answers for one indicator and lists them in the
     * content's body order, each followed by a localized word and separated by "，". A body with no
     * sub-task is left out. A "20" body setting returns an empty string.
     */
    private String getIndicatorResultInfo(DynamicObject content, DynamicObject[] evalSubTaskDOArr, Long indicatorId, String realorcryptonym) {
        StringBuilder result =  new StringBuilder();
        if(HRStringUtils.equals(content.getString("evalmainbody"), "20")){
            return "";
        }
        int scoreaccuracy = getScoreaccuracy(content);
        int carryType = getCarryType(content);

        List<EvaluatorResultInfoAi> evaluatorResultInfo = getEvaluatorResultInfo(content,evalSubTaskDOArr,indicatorId,realorcryptonym);

        // 计算各评价主体下的平均分数
        Map<String,BigDecimal> evalBodyCount = new HashMap<>(16);
        for (EvaluatorResultInfoAi evaluatorResultInfoAi : evaluatorResultInfo) {
            String evalBodyName = evaluatorResultInfoAi.getEvalbodyname();
            // A missing numerical value adds zero but still counts toward the divisor. For
            // example, a body with 80, 90 and one blank answer averages 170 / 3 = 56.67 at
            // precision 2.
            BigDecimal numerical = BigDecimal.ZERO;
            if(evaluatorResultInfoAi.getNumerical() != null){
                numerical = evaluatorResultInfoAi.getNumerical();
            }
            if (evalBodyCount.containsKey(evalBodyName)) {
                evalBodyCount.put(evalBodyName, evalBodyCount.get(evalBodyName).add(numerical));
            } else {
                evalBodyCount.put(evalBodyName, numerical);
            }
        }
        // 计算平均分数
        for (Map.Entry<String, BigDecimal> entry : evalBodyCount.entrySet()) {
            String evalBodyName = entry.getKey();
            BigDecimal score = entry.getValue();
            int count = 0;
            for (EvaluatorResultInfoAi evaluatorResultInfoAi : evaluatorResultInfo) {
                if (evalBodyName.equals(evaluatorResultInfoAi.getEvalbodyname())) {
                    count++;
                }
            }
            BigDecimal avgScore = BigDecimal.ZERO;
            if ((count > 0) && score != null){
                // The average keeps the content's precision and carry type.
                avgScore = score.divide(new BigDecimal(count),scoreaccuracy,carryType);
            }
            evalBodyCount.put(evalBodyName,avgScore);
        }
        List<String> evalbodySeqList = getEvalbodySeqList(realorcryptonym,content);
        for(String evalBody: evalbodySeqList){
            if(!evalBodyCount.containsKey(evalBody)){
                continue;
            }
            String score = evalBodyCount.get(evalBody).toString();
            result.append(evalBody).append(ResManager.loadKDString("评分",
                    "EvalTaskAIDomainServiceImpl_5", "hrmp-bes-business")).append(score).append("，");
        }
        if(result.length()>0){
            result.deleteCharAt(result.length()-1);
        }

        return result.toString();
    }

    /**
     * Produces one record per sub-task, even when the sub-task has no entry for the indicator. The
     * evaluator id is read from the real or anonymous entry-id field, chosen by realorcryptonym,
     * and the body name and weight are resolved from the content's evaluator rows. Only the first
     * entry row for the indicator is read.
     */
    private List<EvaluatorResultInfoAi> getEvaluatorResultInfo(DynamicObject content, DynamicObject[] evalSubTaskDOArr, Long indicatorId, String realorcryptonym) {
        List<EvaluatorResultInfoAi> evaluatorResultInfos = new ArrayList<>(10);
        String evaluatorStr = "";
        if (realorcryptonym.equals("1")) {
            evaluatorStr = "evaluatorrealentryid";
        } else if (realorcryptonym.equals("2")) {
            evaluatorStr = "evaluatoranonentryid";
        }
        DynamicObjectCollection indicatorsubentry = content.getDynamicObjectCollection("indicatorsubentry");
        DynamicObject indicatorDO = getIndicatorDO(indicatorsubentry, indicatorId);
        Map<String,String> optMap = getOptMapNames(content,indicatorId);
        content.getString("indicatorevaltype");
        for (DynamicObject evalSubTaskDO : evalSubTaskDOArr) {
            Long evaluatorId = evalSubTaskDO.getLong(evaluatorStr);
            EvaluatorResultInfoAi evaTorResInfoDto = new EvaluatorResultInfoAi();
            evaTorResInfoDto.setRealorcryptonym(realorcryptonym);
            evaTorResInfoDto.setEvaluatorId(evaluatorId);
            // 评价主体
            setEvalbodyInfo(evaTorResInfoDto, content, evaluatorId);
            if (indicatorDO != null) {
                evaTorResInfoDto.setIndicatorName(indicatorDO.getString("indicatorname"));
            }

            // 评价人
            DynamicObjectCollection entryentity = evalSubTaskDO.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                if (indicatorId.equals(entry.getLong("evalindicatorentryid"))) {
                    String indicatortype = entry.getString("indicatortype");
                    evaTorResInfoDto.setIndicatortype(indicatortype);
                    evaTorResInfoDto.setEvalindicatorentryid(entry.getLong("evalindicatorentryid"));
                    if (HRStringUtils.equals(indicatortype, "C")) {
                        evaTorResInfoDto.setNumerical(entry.getBigDecimal("numerical"));
                       // For a type "C" answer in a sub-task whose taskstatus is "D", the number
                       // is replaced by zero. The record still counts in the body average.
                       if(EvalSubTaskStatusEnum.ABSTAIN.getCode().equals(evalSubTaskDO.get("taskstatus"))){
                           evaTorResInfoDto.setNumerical(BigDecimal.ZERO);
                       }
                    } else if (HRStringUtils.equals(indicatortype, "A")) {
                        // The single choice stores an option sequence; getOptMapNames turns it
                        // into the option name, and each chosen option is one vote.
                        String optName = optMap.get(entry.getString("singlechoice"));
                        List<EvalIndicatorOptionResultAi> evalIndicatorOptionResultAis = new ArrayList<>(10);
                        EvalIndicatorOptionResultAi evalIndicatorOptionResultAi = new EvalIndicatorOptionResultAi();
                        evalIndicatorOptionResultAi.setOptname(optName);
                        evalIndicatorOptionResultAi.setOptvotes("1");
                        evalIndicatorOptionResultAis.add(evalIndicatorOptionResultAi);
                        evaTorResInfoDto.setEvalIndicatorOptionResult(evalIndicatorOptionResultAis);
                        evaTorResInfoDto.setNumerical(entry.getBigDecimal("numerical"));
                    } else if (HRStringUtils.equals(indicatortype, "B")) {
                        List<EvalIndicatorOptionResultAi> evalIndicatorOptionResultAis = new ArrayList<>(10);
                        String multiplechoice = entry.getString("multiplechoice");
                        // Multiple choices are comma-separated sequences. An empty value or a
                        // single space yields no option list, so getIndScoreInfos counts nothing
                        // for that evaluator.
                        if (HRStringUtils.isNotEmpty(multiplechoice) && !" ".equals(multiplechoice)) {
                            String[] setOptIds = multiplechoice.split(",");
                            for (String setOptId : setOptIds) {
                                EvalIndicatorOptionResultAi evalIndicatorOptionResultAi = new EvalIndicatorOptionResultAi();
                                String optName = optMap.get(setOptId);
                                evalIndicatorOptionResultAi.setOptname(optName);
                                evalIndicatorOptionResultAi.setOptvotes("1");
                                evalIndicatorOptionResultAis.add(evalIndicatorOptionResultAi);
                            }
                            evaTorResInfoDto.setEvalIndicatorOptionResult(evalIndicatorOptionResultAis);
                        }
                    }
                    break;
                }
            }
            evaluatorResultInfos.add(evaTorResInfoDto);
        }
        return evaluatorResultInfos;
    }

    /**
     * Finds the evaluator's row in the real or anonymous subentry and copies the body name and
     * weight. If ids repeat, the last match wins. With no match, the body name stays unset.
     */
    private void setEvalbodyInfo(EvaluatorResultInfoAi evaTorResInfoDto, DynamicObject content, Long evaluatorId) {
        if (evaTorResInfoDto.getRealorcryptonym().equals("1")) {
            DynamicObjectCollection evaluatorrealsubentry = content.getDynamicObjectCollection("evaluatorrealsubentry");
            for (DynamicObject evaluatorrealsubentryDO : evaluatorrealsubentry) {
                if (evaluatorId.equals(evaluatorrealsubentryDO.getLong("id"))) {
                    evaTorResInfoDto.setEvalbodyname(evaluatorrealsubentryDO.getString("evalbody.name"));
                    evaTorResInfoDto.setEvalbodyweight(evaluatorrealsubentryDO.getString("evalbodyweightreal"));
                }
            }
        } else if (evaTorResInfoDto.getRealorcryptonym().equals("2")) {
            DynamicObjectCollection evaluatoranonsubentry = content.getDynamicObjectCollection("evaluatoranonsubentry");
            for (DynamicObject evaluatoranonsubentryDO : evaluatoranonsubentry) {
                if (evaluatorId.equals(evaluatoranonsubentryDO.getLong("id"))) {
                    evaTorResInfoDto.setEvalbodyname(evaluatoranonsubentryDO.getString("evalbodynameanon"));
                    evaTorResInfoDto.setEvalbodyweight(evaluatoranonsubentryDO.getString("evalbodyweightanon"));
                }
            }
        }
    }

    /**
     * Returns distinct body names in order of first appearance. The anonymous subentry is first
     * sorted in place by evalmainbodyseq, which also changes the order any later caller sees.
     */
    private List<String> getEvalbodySeqList(String realorcryptonym, DynamicObject content) {
        List<String> evalBodySortList = new ArrayList<>(16);
        if (realorcryptonym.equals("1")) {
            DynamicObjectCollection evaluatorrealsubentry = content.getDynamicObjectCollection("evaluatorrealsubentry");
            for (DynamicObject evaluatorrealsubentryDO : evaluatorrealsubentry) {
                String evalBodyName = evaluatorrealsubentryDO.getString("evalbody.name");
                if (!evalBodySortList.contains(evalBodyName)) {
                    evalBodySortList.add(evalBodyName);
                }
            }
        } else if (realorcryptonym.equals("2")) {
            DynamicObjectCollection evaluatoranonsubentry = content.getDynamicObjectCollection("evaluatoranonsubentry");
            evaluatoranonsubentry.sort(Comparator.comparing(item -> item.getInt("evalmainbodyseq")));
            for (DynamicObject evaluatoranonsubentryDO : evaluatoranonsubentry) {
                String evalBodyName = evaluatoranonsubentryDO.getString("evalbodynameanon");
                if (!evalBodySortList.contains(evalBodyName)) {
                    evalBodySortList.add(evalBodyName);
                }
            }
        }
        return evalBodySortList;
    }


    /**
     * Takes at most one non-blank reason per sub-task for the indicator and numbers them "1):
     * ...", "2): ...". They are joined with "，" into the localized template together with the
     * count; with no reasons the localized word 无 is returned.
     */
    private String getIndicatorReason(DynamicObject[] evalSubTaskDOArr, Long indicatorId) {
        String reason = ResManager.loadKDString("无", "EvalTaskAIDomainServiceImpl_1", "hrmp-bes-business");
        List<String> evaluator2ReasonList = new ArrayList<>(10);
        int index = 1;
        for (DynamicObject evalSubTaskDO : evalSubTaskDOArr) {
            Optional<String> reasonOp = evalSubTaskDO.getDynamicObjectCollection("entryentity").stream()
                    .filter(entryRow -> Objects.equals(indicatorId, entryRow.getLong("evalindicatorentryid")))
                    .filter(entryRow -> HRStringUtils.isNotEmpty(entryRow.getString("reason")) && !" ".equals(entryRow.getString("reason")))
                    .findFirst().map(entryRow -> entryRow.getString("reason"));
            if(reasonOp.isPresent()){
                evaluator2ReasonList.add((index ++ )+ "): " + reasonOp.get());
            }
        }
        if (evaluator2ReasonList.size() > 0) {
            reason = String.format(ResManager.loadKDString("共%1$s位评价者填写了评价原因，分别为：%2$s；", "EvalTaskAIDomainServiceImpl_2", "hrmp-bes-business"), evaluator2ReasonList.size(), String.join("，", evaluator2ReasonList));
        }
        return reason;
    }

    /**
     * Counts, per evaluating body, how many evaluators chose the named option. Only bodies listed
     * by getEvalbodySeqList are written, each followed by the localized vote label and count, for
     * example "A票数2，B票数0". Failures are logged and rethrown unchecked.
     */
    private String getIndScoreInfos(DynamicObject content,String optname, DynamicObject[] evalSubTaskDOArr, Long indicatorId,String realorcryptonym) {
        if(HRStringUtils.equals(content.getString("evalmainbody"), "20")){
            return "";
        }
        StringBuilder result =  new StringBuilder();
        try {
            List<EvaluatorResultInfoAi> evaluatorResultInfo = getEvaluatorResultInfo(content, evalSubTaskDOArr, indicatorId,realorcryptonym);
            // 计算各评价主体下的票数
            Map<String,Integer> evalBodyCount = new HashMap<>();
            for(EvaluatorResultInfoAi evaluatorResultInfoAi: evaluatorResultInfo){
                List<EvalIndicatorOptionResultAi> evalIndicatorOptionResults = evaluatorResultInfoAi.getEvalIndicatorOptionResult();
                // Every body that appears gets a zero entry first, so bodies whose evaluators did
                // not pick the option still show 0.
                if(!evalBodyCount.containsKey(evaluatorResultInfoAi.getEvalbodyname())){
                    evalBodyCount.put(evaluatorResultInfoAi.getEvalbodyname(),0);
                }
                if (evalIndicatorOptionResults != null) {
                    for(EvalIndicatorOptionResultAi evalIndicatorOptionResultAi: evalIndicatorOptionResults){
                        if(HRStringUtils.equals(optname, evalIndicatorOptionResultAi.getOptname())){
                            evalBodyCount.put(evaluatorResultInfoAi.getEvalbodyname(), evalBodyCount.get(evaluatorResultInfoAi.getEvalbodyname()) + 1);
                        }
                    }
                }
            }
            List<String> evalbodySeqList = getEvalbodySeqList(realorcryptonym,content);
            evalbodySeqList.forEach(evalBodyName ->{
                if(Objects.nonNull(evalBodyCount.get(evalBodyName))){
                    result.append(evalBodyName).append(ResManager.loadKDString("票数",
                                    "EvalTaskAIDomainServiceImpl_7", "hrmp-bes-business"))
                            .append(evalBodyCount.get(evalBodyName))
                            .append("，");
                }
            });
            if(result.length()>0){
                result.deleteCharAt(result.length()-1);
            }
        }catch (Exception e){
            log.error("getIndScoreInfos. error:", e);
            throw new RuntimeException(e);
        }
        return result.toString();
    }
    /**
     * Like getIndicatorReason, but an evaluator's reason is kept only if their answer selected
     * this option. The option entry id is converted to its sequence text, because singlechoice and
     * multiplechoice store sequences. Answers of any other indicator type are excluded.
     */
    private String getIndScoreReasons(Long optionEntryId,DynamicObject contentDO,
                                   DynamicObject[] evalSubTaskDOArr, Long indicatorId) {
        String reason = ResManager.loadKDString("无", "EvalTaskAIDomainServiceImpl_1", "hrmp-bes-business");
        List<String> evaluator2ReasonList = new ArrayList<>(10);
        Map<Long,String> optMap =getOptMap(contentDO,indicatorId);
        String optionSeq = optMap.get(optionEntryId);
        int index = 1;
        for (DynamicObject evalSubTaskDO : evalSubTaskDOArr) {
            Optional<String> reasonOp = evalSubTaskDO.getDynamicObjectCollection("entryentity").stream()
                    .filter(entryRow -> Objects.equals(indicatorId, entryRow.getLong("evalindicatorentryid")))
                    .filter(entryRow -> HRStringUtils.isNotEmpty(entryRow.getString("reason")) && !" ".equals(entryRow.getString("reason")))
                    .filter(entryRow -> {
                        // 只保留选中了该选项的评价
                        if (HRStringUtils.equals(entryRow.getString("indicatortype"), "A")) {
                            return HRStringUtils.equals(entryRow.getString("singlechoice"), optionSeq);
                        } else if (HRStringUtils.equals(entryRow.getString("indicatortype"), "B")) {
                            String multiplechoice = entryRow.getString("multiplechoice");
                            if (HRStringUtils.isNotEmpty(multiplechoice) && !" ".equals(multiplechoice)) {
                                return Arrays.asList(multiplechoice.split(",")).contains(optionSeq);
                            }
                        }
                        return false;
                    })
                    .findFirst().map(entryRow -> entryRow.getString("reason"));
            if(reasonOp.isPresent()){
                evaluator2ReasonList.add((index ++ )+ "): " + reasonOp.get());
            }
        }
        if (evaluator2ReasonList.size() > 0) {
            reason = String.format(ResManager.loadKDString("共%1$s位评价者对该选项填写了评价原因，分别为：%2$s；", "EvalTaskAIDomainServiceImpl_0", "hrmp-bes-business"), evaluator2ReasonList.size(), String.join("，", evaluator2ReasonList));
        }
        return reason;
    }


    /**
     * Linear search over the group objects built so far, compared with Long.equals.
     */
    private Boolean checkIsHaveGroupScore(List<EvalGroupScoreAi> evalGroups, Long groupId) {
        Boolean isHaveGroupObj = false;
        for (EvalGroupScoreAi groupObj : evalGroups) {
            if (groupObj.getGroupId().equals(groupId)) {
                // 包含获取对象
                isHaveGroupObj = true;
            }
        }
        return isHaveGroupObj;
    }


    private Boolean checkIsHaveGroupInfo(List<EvalGroupInfoAi> evalGroupInfo, Long groupId) {
        Boolean isHaveGroupObj = false;
        for (EvalGroupInfoAi groupObj : evalGroupInfo) {
            if (groupObj.getGroupId().equals(groupId)) {
                // 包含获取对象
                isHaveGroupObj = true;
            }
        }
        return isHaveGroupObj;
    }

    /**
     * Returns the groupname of the row with the given id, or the empty string when none matches.
     */
    private String getGroupName(DynamicObjectCollection groupsubentry, Long groupId) {
        String groupName = "";
        for (DynamicObject group : groupsubentry) {
            if (groupId.equals(group.getLong("id"))) {
                groupName = group.getString("groupname");
            }
        }
        return groupName;
    }

    /**
     * Returns the group score for the object's groupscoreentry row, rounded to the content
     * precision with its carry type. A group without a score row gets an empty string.
     */
    private String getGroupScoreInfo(DynamicObject contentDO,DynamicObjectCollection groupscoreentry, Long groupId) {
        String groupScoreInfo = "";
        int scoreaccuracy = getScoreaccuracy(contentDO);
        for (DynamicObject group : groupscoreentry) {
            if (groupId.equals(group.getLong("groupentryid"))) {
                groupScoreInfo =  group.getBigDecimal("groupscore").setScale(scoreaccuracy, getCarryType(contentDO)).toString();
            }
        }
        return groupScoreInfo;
    }

    private int getGroupAreaSeq(DynamicObjectCollection groupsubentry, Long groupId) {
        int groupAreaSeq = 0;
        for (DynamicObject group : groupsubentry) {
            if (groupId.equals(group.getLong("id"))) {
               groupAreaSeq = group.getInt("groupareaseq");
            }
        }
        return groupAreaSeq;
    }

    /**
     * Returns the indicator row with the given id, or null. If ids repeat, the last match wins.
     */
    private DynamicObject getIndicatorDO(DynamicObjectCollection indicatorsubentry, Long indicatorId) {
        DynamicObject indicatorDO = null;
        for (DynamicObject indicatorsub : indicatorsubentry) {
            if (indicatorId.equals(indicatorsub.getLong("id"))) {
                indicatorDO = indicatorsub;
            }
        }
        return indicatorDO;
    }

    private DynamicObject getContentDOById(DynamicObject taskObj, Long contentId) {
        DynamicObject contentDO = null;
        DynamicObjectCollection contentDOC = taskObj.getDynamicObjectCollection("contententryentity");
        if (contentDOC != null) {
            for (DynamicObject conDO : contentDOC) {
                if (contentId.equals(conDO.getLong("id"))) {
                    contentDO = conDO;
                }
            }
        }
        return contentDO;
    }

    /**
     * Loads full person result rows, including their score, group-score and non-score entries, for
     * one task and content. Only rows with removemark "0" and evalstatus "B" are returned.
     */
    private DynamicObject[] getEvalObjPerResultDOs(HRBaseServiceHelper objReshelperService,Long taskId,Long contentId) {
        QFilter taskFilter = new QFilter("evaltask", "=", taskId);
        QFilter contentFilter = new QFilter("taskcontentid", "=", contentId);
        QFilter removedFilter = new QFilter("removemark", "=", "0");
        QFilter evalstatusFilter = new QFilter("evalstatus", "=", "B");
        return  objReshelperService.loadDynamicObjectArray(new QFilter[]{taskFilter, contentFilter, removedFilter, evalstatusFilter});
    }

    private DynamicObject[] getEvalObjOrgResultDOs(HRBaseServiceHelper objReshelperService,Long taskId,Long contentId) {
        QFilter taskFilter = new QFilter("evaltask", "=", taskId);
        QFilter contentFilter = new QFilter("taskcontentid", "=", contentId);
        QFilter removedFilter = new QFilter("removemark", "=", "0");
        QFilter evalstatusFilter = new QFilter("evalstatus", "=", "B");
        return  objReshelperService.loadDynamicObjectArray(new QFilter[]{taskFilter, contentFilter, removedFilter, evalstatusFilter});
    }

    private DynamicObject[] findEvalSubTasks(DynamicObject contentDO) {
        // No removemark filter is applied, so every sub-task stored for the content is returned.
        return REPOSITORY_SUB_TASK.loadDynamicObjectArray(new QFilter[]{new QFilter("taskcontentid", "=", Long.valueOf(contentDO.getLong("id")))});
    }

    /**
     * The flag is read from the task row itself. Any value other than "1" selects the anonymous
     * tracking table.
     */
    private DynamicObject[] findTrackEvaluatorDOArr(DynamicObject taskObj, DynamicObject contentDO) {
        DynamicObject[] trackEvaluatorDOArr;
        if (HRStringUtils.equals(taskObj.getString("realorcryptonym"), "1")) {
            trackEvaluatorDOArr = HRBaseServiceHelper.create("bes_trackevaluatorreal").loadDynamicObjectArray(new QFilter[]{new QFilter("evaltask", "=", Long.valueOf(taskObj.getLong("id"))), new QFilter("taskcontentid", "=", Long.valueOf(contentDO.getLong("id")))});
        } else {
            trackEvaluatorDOArr = HRBaseServiceHelper.create("bes_trackevaluatoranon").loadDynamicObjectArray(new QFilter[]{new QFilter("evaltask", "=", Long.valueOf(taskObj.getLong("id"))), new QFilter("taskcontentid", "=", Long.valueOf(contentDO.getLong("id")))});
        }
        return trackEvaluatorDOArr;
    }

    /**
     * A stored precision of 0 is read as 2, so results cannot be rounded to whole numbers through
     * this helper.
     */
    private int getScoreaccuracy(DynamicObject contentDO) {
        int scoreaccuracy = contentDO.getInt("scoreaccuracy");
        if (scoreaccuracy == 0) { // 未设置时默认保留两位
            scoreaccuracy = 2;
        }
        return scoreaccuracy;
    }

    private int getCarryType(DynamicObject contentDO) {
        // Returns a legacy BigDecimal rounding constant: "10" and any unknown value give 4
        // (ROUND_HALF_UP), "20" gives 0 (ROUND_UP) and "30" gives 1 (ROUND_DOWN).
        int carryTypeInt = 4;
        String carryTypeStr = contentDO.getString("carrytype");
        if (carryTypeStr.equals("10")) {
            carryTypeInt = 4;
        } else if (carryTypeStr.equals("20")) {
            carryTypeInt = 0;
        } else if (carryTypeStr.equals("30")) {
            carryTypeInt = 1;
        }
        return carryTypeInt;
    }
}
