/*
 * Summarises evaluation subtask results onto two kinds of loaded records: evaluated-object records
 * through calcProgress and evaluator records through calcEvaluatorProgress. The caller first sets
 * the content id list, the entity service, the origin maps (setContentAndIndicatorOriginInfo) and
 * the dynamic content map, then calls one progress method. That method loads the records for the
 * contents and queries the non-removed subtasks as flat rows, one per indicator entry, and groups
 * both by taskcontentid. For each record that is not skipped it writes per-indicator average, max
 * and min, a total score, group scores (through ProgressCalcGroupScoreHelper) and option votes and
 * ratios. It then saves every loaded record in one call. All state lives in mutable,
 * unsynchronised fields, so one instance serves one batch.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;
import kd.hrmp.bes.common.constants.eval.EvalSubTaskConstants;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;
import kd.hrmp.bes.common.enums.ObjEvaluatorTaskStatusEnum;
import kd.hrmp.bes.common.utils.DynamicObjectIdUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Implements EvalSubTaskConstants, which is where the unqualified DEFAULT_ROUND_MODE used for
 * intermediate scale-9 and scale-4 divisions comes from. ProgressCalcGroupScoreHelper receives
 * this instance, so its public helpers and the maps below are shared with that class.
 */
public class ProgressCalcHelper implements EvalSubTaskConstants {

    private final EvalTaskEntityService evalTaskEntityService = BesServiceFactory.getService(EvalTaskEntityService.class);
    private final EvalSubTaskEntityService evalSubTaskEntityService = BesServiceFactory.getService(EvalSubTaskEntityService.class);
    private static final Log log = LogFactory.getLog(ProgressCalcHelper.class);
    /**
     * Ids of the task contents to process; both progress methods build contentFilter from this
     * list, so it must be set before either is called.
     */
    List<Long> evalContentIdList;
    /**
     * Assigned by calcProgress or calcEvaluatorProgress and reused by the subtask query, so the
     * loaded records and the subtask rows always cover the same contents.
     */
    QFilter contentFilter;
    /**
     * Loads and saves the records being summarised; which entity it serves decides whether the
     * caller should use calcProgress or calcEvaluatorProgress.
     */
    AbstractBaseEntityService entityService;
    /**
     * Content id to content settings row (evaledobjtype, calcmethod, carrytype, scoreaccuracy,
     * realorcryptonym and others), filled by setContentAndIndicatorOriginInfo. A loaded content id
     * missing here yields a null contentObj, and the first getString on it throws.
     */
    Map<Long, DynamicObject> originContentMap;
    /**
     * Content id to full content object; only the main-body and group paths read it, for
     * evaluatorrealsubentry and groupsubentry.
     */
    Map<Long, DynamicObject> dynamicContentMap;
    /**
     * Keyed by scoreevalindientryid; getTotalScoreObjId and getScoreIndicatorMap use it to
     * classify score-entry rows by areacode, indicatortype and indicatorclassify.
     */
    Map<Long, DynamicObject> indicatorIdMap;

    public void setEvalContentIdList(List<Long> evalContentIdList) {
        this.evalContentIdList = evalContentIdList;
    }

    public void setEntityService(AbstractBaseEntityService entityService) {
        this.entityService = entityService;
    }


    /**
     * Evaluated-object entry point; the setters and setContentAndIndicatorOriginInfo must already
     * have run, or the maps used below are null.
     */
    public void calcProgress() {
        // Stored in the field rather than kept local because calcEvalObjResult reuses it for the
        // subtask query.
        contentFilter = new QFilter("taskcontentid", "in", evalContentIdList);
        DynamicObject[] evalObjArr = entityService.loadDynamicObjectArray(contentFilter.toArray());
        calcEvalObjResult(evalObjArr);
    }

    /**
     * Pairs each content's loaded records with that content's subtask rows, computes results in
     * place and saves the whole array once at the end.
     */
    private void calcEvalObjResult(DynamicObject[] evalObjArr) {
        // Entry fields are aliased to plain names, so each returned row is one subtask joined with
        // one indicator entry, and the same subtask id can appear on several rows. evaldatasource
        // and evalbodynameanon are fetched here because the main-body weighting paths need them.
        List<DynamicObject> evalSubTaskArrByContent = evalSubTaskEntityService.queryOriginalList(
                "id,taskstatus,taskcontentid,evalbodyweight,entryentity.evalindicatorentryid evalindicatorentryid,entryentity.indicatortype indicatortype," +
                        "entryentity.groupentryid groupentryid," +
                        "entryentity.singlechoice singlechoice," +
                        "entryentity.multiplechoice multiplechoice," +
                        "entryentity.numerical numerical," +
                        "objinfoorgentryid,objinfoperentryid,evalinternalper,evaloutsiderentryid,accountanon,evaluatornumber,evaluatorsource,evalbodynameanon,evaldatasource",
                new QFilter[]{getRemoveMarkFilter(), contentFilter});
        // Both groupings use taskcontentid, so the loop below can look up the subtasks of exactly
        // the contents that have loaded records.
        Map<Long, List<DynamicObject>> evalSubTaskGroupByContentId = evalSubTaskArrByContent.stream()
                .collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));
        Map<Long, List<DynamicObject>> evalObjGroupByContentId = Arrays.stream(evalObjArr)
                .collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));

        // Only contents that have loaded records are visited; subtask groups without records are
        // ignored.
        for (Map.Entry<Long, List<DynamicObject>> evalObjGroupEntry : evalObjGroupByContentId.entrySet()) {
            Long curContentId = evalObjGroupEntry.getKey();
            List<DynamicObject> curContentEvalList = evalObjGroupEntry.getValue();
            List<DynamicObject> curContentEvalSubTaskList = evalSubTaskGroupByContentId.get(curContentId);
            // Records of a content with no subtask rows keep their stored values, though they are
            // still passed to the save call below.
            if (CollectionUtils.isEmpty(curContentEvalSubTaskList)) {
                continue;
            }
            // Content settings come from the origin map, not from the records, so every record in
            // a group shares one accuracy, rounding mode and calc method.
            DynamicObject evalContentObj = originContentMap.get(curContentId);
            calcEvalObjContentResult(curContentEvalList, evalContentObj, curContentEvalSubTaskList);
        }
        // A single save covers every record, including ones that were skipped or belonged to
        // contents without subtasks.
        entityService.save(evalObjArr);
    }

    /**
     * For one content, computes per-indicator stats, the total score, group scores and option
     * votes for each evaluated object, unless the skip rule below applies.
     */
    private void calcEvalObjContentResult(List<DynamicObject> curContentEvalObjList, DynamicObject contentObj, List<DynamicObject> curContentEvalSubTaskList) {
        // Person or org id field, chosen once per content; every grouping and match in this method
        // uses it.
        String evalObjIdKey = getEvalObjIdKey(contentObj);
        // key evalindicatorentryid
        Map<Long, List<DynamicObject>> evalSubTaskGroupByIndicatorEntryId = curContentEvalSubTaskList.stream()
                .collect(Collectors.groupingBy(obj -> obj.getLong("evalindicatorentryid")));
        // Used only to test the task status of all subtasks of each object for the skip decision.
        Map<Long, List<DynamicObject>> evalSubTaskGroupByEvalObj = curContentEvalSubTaskList.stream()
                .collect(Collectors.groupingBy(obj -> obj.getLong(evalObjIdKey)));
        int scoreAccuracy = getScoreAccuracy(contentObj);
        RoundingMode roundingMode = getRoundingMode(contentObj);
        String evalObjType = contentObj.getString("evaledobjtype");
        // The "20" flag decides which id field getCurIndicatorResListFilterCurEvalObj compares
        // when it narrows indicator rows to the current object.
        boolean orgEvalObjType = "20".equals(evalObjType);
        log.info("ProgressCalcHelper.doCalcIndicatorResult-begin");
        for (DynamicObject curEvalObj : curContentEvalObjList) {
            long evalObjId = curEvalObj.getLong(evalObjIdKey);
            // An object with no subtask rows gets an empty list, so both noneMatch checks below
            // return true.
            List<DynamicObject> curEvalObjAllSubTask = evalSubTaskGroupByEvalObj.getOrDefault(evalObjId, Collections.emptyList());
            // 当前被评对象所有子任务状态全部为待评状态且完成任务次数为0 或 当前被评对象所有子任务状态全部为非待评状态且当前被评对象评估状态为完成状态, 不汇总结果
            boolean allNoEvaluate = curEvalObjAllSubTask.stream().noneMatch(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")));
            // True when no row is marked evaluated and the record's completeevalnum is 0.
            boolean waitEvaluate = allNoEvaluate && curEvalObj.getInt("completeevalnum") == 0;
            boolean allEvaluate = curEvalObjAllSubTask.stream().noneMatch(obj -> EvalSubTaskStatusEnum.UN_EVALUATE.getCode().equals(obj.getString("taskstatus")));
            // True when no row is still pending evaluation and the record's evalstatus is the
            // completed code. With an empty list, this depends only on evalstatus.
            boolean completeEvaluate = allEvaluate && ObjEvaluatorTaskStatusEnum.COMPLETED.getCode().equals(curEvalObj.getString("evalstatus"));

            String noLoginSettings = contentObj.getString("nologinsetting");
            String specificEvaluator = contentObj.getString("specificevaluator");
            // A record is skipped only when it is either untouched or finished, and only when
            // neither override applies. For example, waitEvaluate true with nologinsetting "3"
            // still recalculates, because the override forces a recalculation.
            boolean skipCalc = (waitEvaluate || completeEvaluate) && !"3".equals(noLoginSettings) && !"20".equals(specificEvaluator);
            if (skipCalc) {
                continue;
            }
            // 获取当前被评对象所有评估子任务数据的评分项汇总节点, 最终结果，所有结果保存到评估对象上
            calcEvalObjScoreRes(evalSubTaskGroupByIndicatorEntryId, scoreAccuracy, roundingMode, orgEvalObjType, curEvalObj, contentObj);
            // 计算当前评估对象总分
            List<DynamicObject> curEvalObjAllEvalSubTask = curContentEvalSubTaskList.stream().filter(obj -> obj.getLong(evalObjIdKey) == curEvalObj.getLong(evalObjIdKey)).collect(Collectors.toList());
            // Passes only this object's subtask rows, filtered just above by comparing the object
            // id field, so the total score ignores other objects' rows.
            doCalcEvalObjTotalScore(scoreAccuracy, roundingMode, curEvalObj, curEvalObjAllEvalSubTask, contentObj);
            // Each no-score row names an indicator entry and one option code, so votes are counted
            // per option row.
            DynamicObjectCollection noScoreEntry = curEvalObj.getDynamicObjectCollection("noscoreentry");
            for (DynamicObject noScoreObj : noScoreEntry) {
                long indicatorEntryId = noScoreObj.getLong("indicator");
                String optSortCode = noScoreObj.getString("optsindicaseq");
                // May be null when no subtask row carries this indicator; the filter helper turns
                // that into an empty list, and then nothing is written.
                List<DynamicObject> curIndicatorResList = evalSubTaskGroupByIndicatorEntryId.get(indicatorEntryId);
                List<DynamicObject> curIndicatorResListFilterCurEvalObj = getCurIndicatorResListFilterCurEvalObj(orgEvalObjType, curEvalObj, curIndicatorResList);
                if (CollectionUtils.isNotEmpty(curIndicatorResListFilterCurEvalObj)) {
                    calcEvalObjNoScoreResult(noScoreObj, optSortCode, curIndicatorResListFilterCurEvalObj, contentObj);
                }
            }
        }
        log.info("ProgressCalcHelper.doCalcIndicatorResult-end");
    }

    /**
     * Fills weightedavgscore, maxval and minval on each score-entry row of one object, using
     * either the main-body weighting or a plain weighted average.
     */
    private void calcEvalObjScoreRes(Map<Long, List<DynamicObject>> evalSubTaskGroupByIndicatorEntryId, int scoreAccuracy, RoundingMode roundingMode, boolean orgEvalObjType, DynamicObject evalObj, DynamicObject contentObj) {
        DynamicObjectCollection scoreEntry = evalObj.getDynamicObjectCollection("scoreentry");
        String needMainBody = contentObj.getString("evalmainbody");
        // With evalmainbody "10", each evaluator's score is split by the size of their main-body
        // group before it is summed; see calcScoreResult.
        if ("10".equals(needMainBody)) {
            String evalObjIdKey = getEvalObjIdKey(contentObj);
            // Created once per object and shared by every score-entry row below; the capacity is
            // only a presize.
            List<MainBodyGroup> mainBodyGroupList = Lists.newArrayListWithExpectedSize(500);
            String realAnon = contentObj.getString("realorcryptonym");
            boolean realFlag = false;
            // On the real-name path the group list is built once from the content's
            // evaluatorrealsubentry configuration, before any score row is processed.
            if ("1".equals(realAnon)) {
                realFlag = true;
                // All (object id, evaluator id) pairs present in this content's subtask rows, so
                // only configured evaluators who actually have subtasks are put into groups.
                Set<Pair<String, String>> evalObjEvaluatorReal = getEvalObjEvaluatorReal(evalSubTaskGroupByIndicatorEntryId.values(), contentObj, evalObjIdKey);
                DynamicObject content = dynamicContentMap.get(contentObj.getLong("id"));
                // dynamicContentMap must contain this content; a missing entry makes content null
                // here and the call throws.
                DynamicObjectCollection evalRealEntry = content.getDynamicObjectCollection("evaluatorrealsubentry");
                getRealMainBodyGroupList(evalRealEntry, mainBodyGroupList, evalObj.getLong(evalObjIdKey), evalObjEvaluatorReal);
            }
            for (DynamicObject scoreObj : scoreEntry) {
                long scoreEvalEntryId = scoreObj.getLong("scoreevalindientryid");
                List<DynamicObject> curIndicatorResList = evalSubTaskGroupByIndicatorEntryId.get(scoreEvalEntryId);
                List<DynamicObject> curIndicatorResListFilterCurEvalObj = getCurIndicatorResListFilterCurEvalObj(orgEvalObjType, evalObj, curIndicatorResList);
                // On the anonymous path, groups come from each matching subtask's evaluatornumber
                // and evalbodynameanon. The list is rebuilt for each score row.
                if (!realFlag) {
                    // 需要区分主体且是匿名的, 直接使用匿名评估人
                    mainBodyGroupList.clear();
                    for (DynamicObject evalSubTask : curIndicatorResListFilterCurEvalObj) {
                        String evaluatorId = evalSubTask.getString("evaluatornumber");
                        String evalMainBody = evalSubTask.getString("evalbodynameanon");
                        mainBodyGroupList.add(new MainBodyGroup(evalMainBody, evaluatorId));
                    }
                }
                // Indicators with no rows for this object keep their existing values.
                if (CollectionUtils.isNotEmpty(curIndicatorResListFilterCurEvalObj)) {
                    calcScoreResult(scoreAccuracy, roundingMode, scoreObj, curIndicatorResListFilterCurEvalObj, true, mainBodyGroupList);
                }
            }
        } else {
            // Without main-body weighting, each evaluated row contributes its body weight times
            // its value, divided by all matched rows.
            for (DynamicObject scoreObj : scoreEntry) {
                long scoreEvalEntryId = scoreObj.getLong("scoreevalindientryid");
                List<DynamicObject> curIndicatorResList = evalSubTaskGroupByIndicatorEntryId.get(scoreEvalEntryId);
                List<DynamicObject> curIndicatorResListFilterCurEvalObj = getCurIndicatorResListFilterCurEvalObj(orgEvalObjType, evalObj, curIndicatorResList);
                if (CollectionUtils.isNotEmpty(curIndicatorResListFilterCurEvalObj)) {
                    calcScoreResult(scoreAccuracy, roundingMode, scoreObj, curIndicatorResListFilterCurEvalObj, false, null);
                }
            }
        }
    }

    /**
     * Flattens every subtask row into a string pair of object id and evaluator id. The evaluator
     * column is chosen per row, so internal and outsider ids share one set.
     * getRealMainBodyGroupList compares against these pairs using String.valueOf of longs, so the
     * strings read here must use the same plain decimal form.
     */
    private Set<Pair<String, String>> getEvalObjEvaluatorReal(Collection<List<DynamicObject>> evalSubTaskGroups, DynamicObject contentObj, String evalObjIdKey) {
        return evalSubTaskGroups.stream()
                .map(value -> value.stream()
                        .map(obj -> {
                            String evalObjId = obj.getString(evalObjIdKey);
                            String evaluatorId = obj.getString(getEvaluatorIdKey(contentObj, obj));
                            return Pair.of(evalObjId, evaluatorId);
                        }).collect(Collectors.toSet()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Evaluator entry point; it has the same preconditions as calcProgress but summarises per
     * evaluator record.
     */
    public void calcEvaluatorProgress() {
        contentFilter = new QFilter("taskcontentid", "in", evalContentIdList);
        DynamicObject[] evaluatorArr = entityService.loadDynamicObjectArray(contentFilter.toArray());
        calcEvaluatorResult(evaluatorArr);
    }

    /**
     * Same flow as calcEvalObjResult, but for evaluator records; the query omits evalbodynameanon
     * and evaldatasource because no main-body weighting is done on this side.
     */
    private void calcEvaluatorResult(DynamicObject[] evaluatorArr) {
        List<DynamicObject> evalSubTaskArrByContent = evalSubTaskEntityService.queryOriginalList(
                "id,taskstatus,taskcontentid,evalbodyweight,entryentity.evalindicatorentryid evalindicatorentryid,entryentity.indicatortype indicatortype," +
                        "entryentity.groupentryid groupentryid," +
                        "entryentity.singlechoice singlechoice," +
                        "entryentity.multiplechoice multiplechoice," +
                        "entryentity.numerical numerical," +
                        "objinfoorgentryid,objinfoperentryid,evalinternalper,evaloutsiderentryid,accountanon,evaluatornumber,evaluatorsource",
                new QFilter[]{getRemoveMarkFilter(), contentFilter});
        // content-evalsubtask
        Map<Long, List<DynamicObject>> evalSubTaskGroupByContentId = evalSubTaskArrByContent.stream()
                .collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));
        // Evaluator records are grouped by content the same way the subtask rows are, so the
        // lookup below pairs them by taskcontentid.
        Map<Long, List<DynamicObject>> evaluatorGroupByContentId = Arrays.stream(evaluatorArr)
                .collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));
        log.info("ProgressCalcHelper.calcEvaluatorResult-begin");
        for (Map.Entry<Long, List<DynamicObject>> evaluatorGroupEntry : evaluatorGroupByContentId.entrySet()) {
            Long curContentId = evaluatorGroupEntry.getKey();
            List<DynamicObject> curContentEvaluatorList = evaluatorGroupEntry.getValue();
            List<DynamicObject> curContentEvalSubTaskList = evalSubTaskGroupByContentId.get(curContentId);
            // Evaluators of a content without subtask rows are left as loaded but are still saved.
            if (CollectionUtils.isEmpty(curContentEvalSubTaskList)) {
                continue;
            }
            // A null result here makes calcEvaluatorContentResult throw at its first contentObj
            // access.
            DynamicObject evalContentObj = originContentMap.get(curContentId);
            calcEvaluatorContentResult(curContentEvaluatorList, evalContentObj, curContentEvalSubTaskList);
        }
        log.info("ProgressCalcHelper.calcEvaluatorResult-end");
        // One save for all evaluator records, whether or not they were recalculated.
        entityService.save(evaluatorArr);
    }

    /**
     * Unweighted stats for one indicator and one evaluator. The sum counts only evaluated rows,
     * but the divisor is the size of the whole list. For example, values 80 and 90 with one
     * pending row give 170 / 3 = 56.67 at accuracy 2 with HALF_UP. maxval and minval also come
     * only from evaluated rows and fall back to zero.
     */
    private void calcEvaluatorScore(int scoreAccuracy, RoundingMode roundingMode, DynamicObject scoreObj, List<DynamicObject> curIndicatorResList) {
        BigDecimal evaluatedScoreSum =
                curIndicatorResList.stream().filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                        .map(this::getNumerical)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal weightedAvgScore = evaluatedScoreSum.divide(new BigDecimal(curIndicatorResList.size()), scoreAccuracy, roundingMode);
        scoreObj.set("weightedavgscore", weightedAvgScore);
        BigDecimal maxVal = curIndicatorResList.stream().filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus"))).map(this::getNumerical)
                .max(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
        scoreObj.set("maxval", maxVal.setScale(scoreAccuracy, roundingMode));
        BigDecimal minVal = curIndicatorResList.stream().filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus"))).map(this::getNumerical)
                .min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
        scoreObj.set("minval", minVal.setScale(scoreAccuracy, roundingMode));
    }

    /**
     * curContentEvaluatorList holds the evaluator records of one content. For each record it fills
     * indicator stats, the total and group scores, and option votes, all from the subtask rows of
     * the same evaluator.
     */
    private void calcEvaluatorContentResult(List<DynamicObject> curContentEvaluatorList, DynamicObject contentObj, List<DynamicObject> curContentEvalSubTaskList) {
        // key evalindicatorentryid
        Map<Long, List<DynamicObject>> evalSubTaskGroupByIndicatorEntryId = curContentEvalSubTaskList.stream()
                .collect(Collectors.groupingBy(obj -> obj.getLong("evalindicatorentryid")));
        // Keys are the string values of each row's own evaluator column, so internal and outsider
        // ids are mixed in one map.
        Map<String, List<DynamicObject>> evalSubTaskGroupByEvaluatorKey = curContentEvalSubTaskList.stream()
                .collect(Collectors.groupingBy(obj -> {
                    String evaluatorIdKey = getEvaluatorIdKey(contentObj, obj);
                    return obj.getString(evaluatorIdKey);
                }));
        String evaluatorType = contentObj.getString("realorcryptonym");
        boolean evaluatorRealType = "1".equals(evaluatorType);
        log.info("kd.hrmp.bes.business.domain.evalsubtask.ProgressCalcHelper.doCalcIndicatorEvaluatorResult-begin");
        for (DynamicObject curEvaluatorObj : curContentEvaluatorList) {
            // The record's column comes from getEvaluatorIdKeyByEvaluator, which reads
            // evalinternalper_id for internal evaluators, whereas subtask rows use
            // evalinternalper.
            String evaluatorIdKey = getEvaluatorIdKeyByEvaluator(contentObj, curEvaluatorObj);
            List<DynamicObject> curEvaluatorAllSubTask = evalSubTaskGroupByEvaluatorKey.getOrDefault(curEvaluatorObj.getString(evaluatorIdKey), Collections.emptyList());
            // 当前评估人所有子任务状态全部为待评状态且完成任务次数为0 或 当前评估人所有子任务状态全部为非待评状态且当前评估人评估状态为完成状态, 不汇总结果
            boolean allNoEvaluate = curEvaluatorAllSubTask.stream().noneMatch(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")));
            boolean waitEvaluate = allNoEvaluate && curEvaluatorObj.getInt("completeevalnum") == 0;
            boolean allEvaluate = curEvaluatorAllSubTask.stream().noneMatch(obj -> EvalSubTaskStatusEnum.UN_EVALUATE.getCode().equals(obj.getString("taskstatus")));
            boolean completeEvaluate = allEvaluate && ObjEvaluatorTaskStatusEnum.COMPLETED.getCode().equals(curEvaluatorObj.getString("evalstatus"));

            String noLoginSettings = contentObj.getString("nologinsetting");
            String specificEvaluator = contentObj.getString("specificevaluator");
            // Same skip rule as on the object side: untouched or finished evaluators are skipped
            // unless nologinsetting is "3" or specificevaluator is "20".
            boolean skipCalc = (waitEvaluate || completeEvaluate) && !"3".equals(noLoginSettings) && !"20".equals(specificEvaluator);
            if (skipCalc) {
                continue;
            }
            DynamicObjectCollection scoreEntry = curEvaluatorObj.getDynamicObjectCollection("scoreentry");
            for (DynamicObject scoreEntryObj : scoreEntry) {
                long scoreEvalEntryId = scoreEntryObj.getLong("scoreevalindientryid");
                List<DynamicObject> curIndicatorResList = evalSubTaskGroupByIndicatorEntryId.get(scoreEvalEntryId);
                // Narrows the indicator's rows to this evaluator, comparing base-data ids on the
                // real-name path and evaluatornumber strings otherwise.
                List<DynamicObject> curIndicatorResListFilterCurEvaluator = getCurIndicatorResListFilterCurEvaluator(evaluatorRealType, curEvaluatorObj, curIndicatorResList);
                if (CollectionUtils.isNotEmpty(curIndicatorResListFilterCurEvaluator)) {
                    // Rounding and accuracy are read again for each row, but they are the same
                    // content values each time.
                    RoundingMode roundingMode = getRoundingMode(contentObj);
                    calcEvaluatorScore(getScoreAccuracy(contentObj), roundingMode, scoreEntryObj, curIndicatorResListFilterCurEvaluator);
                }
            }
            // Collects every subtask row of this evaluator across all objects and indicators. The
            // id is compared as a long, using the column chosen for each row.
            List<DynamicObject> evaluatorSubTask = curContentEvalSubTaskList.stream().filter(evalSubTask -> {
                String filterEvaluatorKey = getEvaluatorIdKey(contentObj, evalSubTask);
                return DynamicObjectIdUtils.getBaseDataId(curEvaluatorObj, filterEvaluatorKey) == evalSubTask.getLong(filterEvaluatorKey);
            })
                    .collect(Collectors.toList());
            // Must run after the indicator loop only for ordering of writes; it reads the subtask
            // rows, not the per-indicator values just set.
            calcEvaluatorTotalScore(curEvaluatorObj, evaluatorSubTask, contentObj);
            DynamicObjectCollection noScoreEntry = curEvaluatorObj.getDynamicObjectCollection("noscoreentry");
            for (DynamicObject noScoreObj : noScoreEntry) {
                long indicatorEntryId = noScoreObj.getLong("indicator");
                String optSortCode = noScoreObj.getString("optsindicaseq");
                List<DynamicObject> curIndicatorResList = evalSubTaskGroupByIndicatorEntryId.get(indicatorEntryId);
                // Reuses the evaluator filter, so votes count only this evaluator's answers.
                List<DynamicObject> curIndicatorResListFilterCurEvaluator = getCurIndicatorResListFilterCurEvaluator(evaluatorRealType, curEvaluatorObj, curIndicatorResList);
                if (CollectionUtils.isNotEmpty(curIndicatorResListFilterCurEvaluator)) {
                    calcEvaluatorNoScore(noScoreObj, optSortCode, curIndicatorResListFilterCurEvaluator);
                }
            }
        }
        log.info("kd.hrmp.bes.business.domain.evalsubtask.ProgressCalcHelper.doCalcIndicatorEvaluatorResult-end");
    }

    /**
     * Skips non-score contents, then regroups this evaluator's rows by evaluated object ("10" uses
     * the person id field, anything else the org id field). It computes the total first and the
     * group scores second.
     */
    private void calcEvaluatorTotalScore(DynamicObject curEvaluatorObj, List<DynamicObject> evaluatorSubTask, DynamicObject contentObj) {
        String indicatorEvalType = contentObj.getString("indicatorevaltype");
        // 非评分
        if ("10".equals(indicatorEvalType)) {
            return;
        }
        String evalObjType = contentObj.getString("evaledobjtype");
        Map<Long, List<DynamicObject>> evaluatorGroupMap;
        if ("10".equals(evalObjType)) {
            evaluatorGroupMap = evaluatorSubTask.stream().collect(Collectors.groupingBy(obj -> obj.getLong("objinfoperentryid")));
        } else {
            evaluatorGroupMap = evaluatorSubTask.stream().collect(Collectors.groupingBy(obj -> obj.getLong("objinfoorgentryid")));
        }
        doEvaluatorCalcTotalScore(curEvaluatorObj, contentObj, evaluatorGroupMap);
        calcEvaluatorGroupScore(curEvaluatorObj, contentObj, evaluatorGroupMap);
    }

    /**
     * Total score of one evaluator across the objects they rated. For each object it sums
     * getCurIndicatorScore over the evaluator's evaluated rows of regular score indicators. It
     * averages these object sums over the number of distinct subtask ids. For example, with
     * calcmethod "1" and weights 40/60, object X with 80 and 90 gives 86 and object Y with 70 and
     * 80 gives 76; two distinct subtasks give (86 + 76) / 2 = 81.
     */
    private void doEvaluatorCalcTotalScore(DynamicObject curEvaluatorObj, DynamicObject contentObj, Map<Long, List<DynamicObject>> evalSubTaskGroupEvalObj) {
        String calcMethod = contentObj.getString("calcmethod");
        // Same value that getScoreAccuracy returns; it is read directly here.
        int scoreAccuracy = contentObj.getInt("scoreaccuracy");
        RoundingMode roundingMode = getRoundingMode(contentObj);
        Map<Long, BigDecimal> evalObjTotalScoreMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection scoreEntry = curEvaluatorObj.getDynamicObjectCollection("scoreentry");
        Map<Long, DynamicObject> scoreIndicatorMap = getScoreIndicatorMap(scoreEntry);
        long totalScoreObjId = getTotalScoreObjId(scoreEntry);

        // Counts each subtask once even though it appears on several indicator rows; it becomes
        // the divisor of the total.
        Set<Long> distinctSubTaskOriginSet = Sets.newHashSetWithExpectedSize(evalSubTaskGroupEvalObj.size());
        for (Map.Entry<Long, List<DynamicObject>> evalSubTaskGroupEvalObjEntry : evalSubTaskGroupEvalObj.entrySet()) {
            Long evalObjId = evalSubTaskGroupEvalObjEntry.getKey();
            BigDecimal curIndicatorScoreSum = BigDecimal.ZERO;
            boolean existEvaluated = false;
            for (DynamicObject evalSubTask : evalSubTaskGroupEvalObjEntry.getValue()) {
                String taskStatus = evalSubTask.getString("taskstatus");
                String evaluatorIdKey = getEvaluatorIdKey(contentObj, evalSubTask);
                if (DynamicObjectIdUtils.getBaseDataId(curEvaluatorObj, evaluatorIdKey) == evalSubTask.getLong(evaluatorIdKey)) {
                    distinctSubTaskOriginSet.add(evalSubTask.getLong("id"));
                }
                // 当前评估人是已评
                if (DynamicObjectIdUtils.getBaseDataId(curEvaluatorObj, evaluatorIdKey) == evalSubTask.getLong(evaluatorIdKey) && EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(taskStatus)) {
                    long evalIndicatorEntryId = evalSubTask.getLong("evalindicatorentryid");
                    DynamicObject evalTaskIndicatorObj = scoreIndicatorMap.get(evalIndicatorEntryId);
                    // Rows whose indicator is not a regular score indicator (areacode "0"), such
                    // as the total-score row, neither add to the sum nor mark the object as
                    // evaluated.
                    if (evalTaskIndicatorObj == null) {
                        continue;
                    }
                    existEvaluated = true;
                    BigDecimal curIndicatorResult = getCurIndicatorScore(calcMethod, evalSubTask, evalTaskIndicatorObj);
                    curIndicatorScoreSum = curIndicatorScoreSum.add(curIndicatorResult);
                }
            }

            // 所有评估子任务都是待评状态
            if (!existEvaluated) {
                continue;
            }
            // 平均分 求出汇总后做均分
            if ("3".equals(calcMethod)) {
                // The average divides by the count of all regular score indicators on the record,
                // not by the number answered. For example, 170 over 3 indicators gives
                // 56.666666667 at scale 9.
                curIndicatorScoreSum = curIndicatorScoreSum.divide(new BigDecimal(scoreIndicatorMap.size()), 9, DEFAULT_ROUND_MODE);
            }
            evalObjTotalScoreMap.put(evalObjId, curIndicatorScoreSum);
        }
        // When nothing was evaluated, totalscore and the total row are left untouched.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(evalObjTotalScoreMap)) {
            return;
        }
        BigDecimal maxVal = evalObjTotalScoreMap.values().stream().max(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
        BigDecimal minVal = evalObjTotalScoreMap.values().stream().min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);

        BigDecimal totalScoreSum = evalObjTotalScoreMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // Distinct subtask ids include those of objects skipped as unevaluated, so those objects
        // still add to the divisor.
        BigDecimal totalScore = totalScoreSum.divide(new BigDecimal(distinctSubTaskOriginSet.size()), scoreAccuracy, roundingMode);
        curEvaluatorObj.set("totalscore", totalScore);

        // totalScoreObjId is 0 when no total row exists, and then normally no row matches and only
        // totalscore is written.
        scoreEntry.stream().filter(obj -> obj.getLong("id") == totalScoreObjId)
                .findAny()
                .ifPresent(obj -> {
                    obj.set("maxval", maxVal.setScale(scoreAccuracy, roundingMode));
                    obj.set("minval", minVal.setScale(scoreAccuracy, roundingMode));
                    obj.set("weightedavgscore", totalScore);
                });
    }

    /**
     * Runs one group calculation per score group of the content (groupsubentry rows with
     * groupareacode "0").
     */
    private void calcEvaluatorGroupScore(DynamicObject curEvaluatorObj, DynamicObject contentObj, Map<Long, List<DynamicObject>> evalSubTaskGroupEvalObj) {
        DynamicObject content = dynamicContentMap.get(contentObj.getLong("id"));
        for (Long groupEntryId : getScoreGroupIdSet(content)) {
            doCalcEvaluatorGroupScore(curEvaluatorObj, contentObj, evalSubTaskGroupEvalObj, groupEntryId);
        }
    }

    /**
     * A fresh helper per group; each object with rows in the group is fed to
     * calcTotalEvaluatorScore, and doCalcEvaluatorGroupScore runs once after the loop, even if no
     * object had rows in the group.
     */
    private void doCalcEvaluatorGroupScore(DynamicObject curEvaluatorObj, DynamicObject contentObj, Map<Long, List<DynamicObject>> evalSubTaskGroupEvalObj, Long groupEntryId) {
        ProgressCalcGroupScoreHelper groupScoreHelper = new ProgressCalcGroupScoreHelper(this);
        groupScoreHelper.setEvaluator(curEvaluatorObj);
        groupScoreHelper.setContentObj(contentObj);
        // The count of all objects this evaluator rated, including those with no rows in this
        // group.
        groupScoreHelper.setEvalObjNum(evalSubTaskGroupEvalObj.size());
        for (Map.Entry<Long, List<DynamicObject>> evalSubTaskGroupEvalObjEntry : evalSubTaskGroupEvalObj.entrySet()) {
            Long evalObjId = evalSubTaskGroupEvalObjEntry.getKey();
            groupScoreHelper.setEvalObjId(evalObjId);
            List<DynamicObject> subTaskList = evalSubTaskGroupEvalObjEntry.getValue();
            // Rows with groupentryid 0 have no group and are excluded before grouping.
            Map<Long, List<DynamicObject>> groupSubTaskList = subTaskList.stream()
                    // 读取所有配置了分组的任务子数据
                    .filter(obj -> obj.getLong("groupentryid") != 0)
                    .collect(Collectors.groupingBy(obj -> obj.getLong("groupentryid")));
            List<DynamicObject> curGroupSubTaskList = groupSubTaskList.get(groupEntryId);
            // 当前分组下没有评估子任务
            if (CollectionUtils.isEmpty(curGroupSubTaskList)) {
                continue;
            }
            groupScoreHelper.setGroupEntryId(groupEntryId);
            groupScoreHelper.setCurGroupSubTaskList(curGroupSubTaskList);
            groupScoreHelper.setCurGroupTotalIndicatorNum(curGroupSubTaskList.size());
            groupScoreHelper.calcTotalEvaluatorScore();
        }
        groupScoreHelper.doCalcEvaluatorGroupScore();
    }

    // 评估人单选、多选指标的选项票数与占比
    private void calcEvaluatorNoScore(DynamicObject noScoreObj, String optSortCode, List<DynamicObject> curIndicatorResList) {
        // "A" counts singlechoice values and "B" counts each code in the comma-separated
        // multiplechoice value; any other type writes nothing.
        String indicatorType = noScoreObj.getString("indicatortype");
        if ("A".equals(indicatorType)) {
            // Counts evaluated rows per chosen option code; pending rows are not counted.
            Map<String, Integer> optSeqNumMap = curIndicatorResList.stream()
                    .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                    .collect(Collectors.groupingBy(
                            obj -> obj.getString("singlechoice"),
                            Collectors.collectingAndThen(
                                    Collectors.toList(),
                                    List::size
                            )
                    ));
            // An option nobody chose gets 0 votes and ratio 0.
            Integer optVotes = optSeqNumMap.getOrDefault(optSortCode, 0);
            noScoreObj.set("optvotes", optVotes);
            BigDecimal optVotesBigDecimal = new BigDecimal(optVotes);
            // The divisor is the whole filtered list, pending rows included. For example, 2 votes
            // among 5 rows with 3 evaluated give 2 / 5 = 0.4000.
            BigDecimal optRatio = optVotesBigDecimal.divide(new BigDecimal(curIndicatorResList.size()), 4, DEFAULT_ROUND_MODE);
            noScoreObj.set("optratio", optRatio);
        }

        if ("B".equals(indicatorType)) {
            // 任务子数据中所有评估结果的多选值
            Map<String, Integer> mulOptSeqNumMap = curIndicatorResList.stream()
                    .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                    .flatMap(obj -> Arrays.stream(obj.getString("multiplechoice").split(",")).filter(StringUtils::isNotBlank))
                    .collect(Collectors.groupingBy(
                            obj -> obj,
                            Collectors.collectingAndThen(
                                    Collectors.toList(),
                                    List::size
                            )
                    ));
            // Each evaluated row adds one vote to every non-blank code it lists, so "1,3" counts
            // toward both 1 and 3, and the ratios can sum above 1.
            Integer optVotes = mulOptSeqNumMap.getOrDefault(optSortCode, 0);
            noScoreObj.set("optvotes", optVotes);
            BigDecimal optVotesBigDecimal = new BigDecimal(optVotes);
            BigDecimal optRatio = optVotesBigDecimal.divide(new BigDecimal(curIndicatorResList.size()), 4, DEFAULT_ROUND_MODE);
            noScoreObj.set("optratio", optRatio);
        }
    }

    /**
     * Writes weightedavgscore, maxval and minval for one indicator of one object. The main-body
     * path averages within each body group and then sums the groups; the other path averages over
     * all matched rows.
     */
    private void calcScoreResult(int scoreAccuracy, RoundingMode roundingMode, DynamicObject scoreObj, List<DynamicObject> curIndicatorResList, boolean needMainBody, List<MainBodyGroup> mainBodyGroupList) {
        if (needMainBody) {
            // Group sizes count every listed evaluator, including those with no evaluated row for
            // this indicator.
            Map<String, Integer> mainBodyEvaluatorNum = mainBodyGroupList.stream().collect(Collectors.groupingBy(MainBodyGroup::getMainBody, Collectors.collectingAndThen(Collectors.toList(), List::size)));
            log.info("ProgressCalcHelper.calcScoreRes mainBodyEvaluatorNum: {}", mainBodyEvaluatorNum);
            Map<String, List<String>> mainBodyEvaluatorIdList = mainBodyGroupList.stream().collect(Collectors.groupingBy(MainBodyGroup::getMainBody, Collectors.collectingAndThen(Collectors.toList(), list -> list.stream().map(MainBodyGroup::getEvaluatorId).collect(Collectors.toList()))));
            // Keyed by the evaluator column selected by evaldatasource; only evaluated rows are
            // kept, and when one evaluator has several rows the first one wins.
            Map<String, DynamicObject> evaluatorMainBodyScoreMap = curIndicatorResList.stream()
                    .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                    .collect(Collectors.toMap(obj -> {
                        String evalDataSource = obj.getString("evaldatasource");
                        String evaluatorIdKey;
                        if ("10".equals(evalDataSource)) {
                            evaluatorIdKey = "evalinternalper";
                        } else if ("11".equals(evalDataSource)) {
                            evaluatorIdKey = "evaloutsiderentryid";
                        } else {
                            evaluatorIdKey = "evaluatornumber";
                        }
                        return obj.getString(evaluatorIdKey);
                    }, Function.identity(), (k1, k2) -> k1));
            BigDecimal totalScore = BigDecimal.ZERO;
            for (Map.Entry<String, List<String>> mainBodyEvaluatorEntry : mainBodyEvaluatorIdList.entrySet()) {
                String mainBodyId = mainBodyEvaluatorEntry.getKey();
                for (String evaluatorId : mainBodyEvaluatorEntry.getValue()) {
                    DynamicObject subTaskResult = evaluatorMainBodyScoreMap.get(evaluatorId);
                    // Listed evaluators without an evaluated row add nothing, yet they still count
                    // in their group's size.
                    if (HRObjectUtils.isEmpty(subTaskResult)) {
                        continue;
                    }
                    BigDecimal scoreVal = getNumerical(subTaskResult);
                    Integer num = mainBodyEvaluatorNum.get(mainBodyId);
                    BigDecimal weight = convertWeight(subTaskResult.getBigDecimal("evalbodyweight"));
                    // For example, body A has two evaluators scoring 80 and 90 with weight 60, and
                    // body B has one evaluator scoring 70 with weight 40. The sum is 80*0.6/2 +
                    // 90*0.6/2 + 70*0.4/1 = 24 + 27 + 28 = 79.
                    BigDecimal oneEvaluatorResult = scoreVal.multiply(weight).divide(new BigDecimal(num), 9, DEFAULT_ROUND_MODE);
                    totalScore = totalScore.add(oneEvaluatorResult);
                }
            }
            // Intermediate terms stay at scale 9, and only the final sum is rounded with the
            // content's mode.
            scoreObj.set("weightedavgscore", totalScore.setScale(scoreAccuracy, roundingMode));
        } else {
            BigDecimal weightedScoreSum =
                    curIndicatorResList.stream().filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                            .map(obj -> {
                                BigDecimal weight = convertWeight(obj.getBigDecimal("evalbodyweight"));
                                BigDecimal numResult = getNumerical(obj);
                                return weight.multiply(numResult);
                            })
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
            // For example, rows of 80 at weight 50 and 90 at weight 0 (converted to 1), plus one
            // pending row, give (40 + 90) / 3 = 43.33 at accuracy 2.
            BigDecimal weightedAvgScore = weightedScoreSum.divide(new BigDecimal(curIndicatorResList.size()), scoreAccuracy, roundingMode);
            scoreObj.set("weightedavgscore", weightedAvgScore.setScale(scoreAccuracy, roundingMode));
        }
        // Max and min use raw values without body weights and come only from evaluated rows; both
        // default to zero.
        BigDecimal maxVal = curIndicatorResList.stream().filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus"))).map(this::getNumerical)
                .max(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
        scoreObj.set("maxval", maxVal.setScale(scoreAccuracy, roundingMode));
        BigDecimal minVal = curIndicatorResList.stream().filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus"))).map(this::getNumerical)
                .min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
        scoreObj.set("minval", minVal.setScale(scoreAccuracy, roundingMode));
    }

    /**
     * Groups one object's subtask rows by evaluator before the non-score check. On the real-name
     * path, evaluatorsource "1" uses evalinternalper and any other source uses
     * evaloutsiderentryid; otherwise it uses evaluatornumber. The same grouping feeds both the
     * total and the group scores.
     */
    private void doCalcEvalObjTotalScore(int scoreAccuracy, RoundingMode roundingMode, DynamicObject evalObj,
                                         List<DynamicObject> evalObjAllSubTaskList, DynamicObject contentObj) {
        String realAnonType = contentObj.getString("realorcryptonym");
        Map<String, List<DynamicObject>> allSubTaskEvaluatorKeyMap;
        if ("1".equals(realAnonType)) {
            allSubTaskEvaluatorKeyMap = evalObjAllSubTaskList.stream().collect(Collectors.groupingBy(obj -> {
                String evalSource = obj.getString("evaluatorsource");
                if ("1".equals(evalSource)) {
                    return obj.getString("evalinternalper");
                }
                return obj.getString("evaloutsiderentryid");
            }));
        } else {
            allSubTaskEvaluatorKeyMap = evalObjAllSubTaskList.stream().collect(Collectors.groupingBy(obj -> obj.getString("evaluatornumber")));
        }

        // Non-score contents end here, so neither totalscore nor the group scores are written.
        String indicatorEvalType = contentObj.getString("indicatorevaltype");
        // 非评分
        if ("10".equals(indicatorEvalType)) {
            return;
        }

        doCalcEvalObjTotalScore(scoreAccuracy, roundingMode, evalObj, contentObj, allSubTaskEvaluatorKeyMap);
        calcEvalObjGroupScore(evalObj, contentObj, allSubTaskEvaluatorKeyMap);
    }

    /**
     * Total score of one object. Each evaluator's sum of indicator scores is weighted by that
     * evaluator's body weight, then either combined through main-body groups or averaged over the
     * distinct subtask ids.
     */
    private void doCalcEvalObjTotalScore(int scoreAccuracy, RoundingMode roundingMode, DynamicObject evalObj,
                                         DynamicObject contentObj, Map<String, List<DynamicObject>> allSubTaskEvaluatorKeyMap) {
        String evalObjIdKey = getEvalObjIdKey(contentObj);
        // The key pairs the evaluator with their weight so that the weighted sum below can read
        // the weight from the key.
        Map<Pair<String, BigDecimal>, BigDecimal> evaluatorTotalScoreMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Pair<BigDecimal, BigDecimal>> evaluatorMainBodyScoreMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection scoreEntry = evalObj.getDynamicObjectCollection("scoreentry");
        Map<Long, DynamicObject> scoreIndicatorMap = getScoreIndicatorMap(scoreEntry);
        long totalScoreObjId = getTotalScoreObjId(scoreEntry);
        Set<Long> distinctSubTaskOriginSet = Sets.newHashSetWithExpectedSize(allSubTaskEvaluatorKeyMap.size());
        for (Map.Entry<String, List<DynamicObject>> evalSubTaskGroupEvaluatorEntry : allSubTaskEvaluatorKeyMap.entrySet()) {
            String evaluatorId = evalSubTaskGroupEvaluatorEntry.getKey();
            BigDecimal curIndicatorScoreSum = BigDecimal.ZERO;
            boolean existEvaluated = false;
            for (DynamicObject evalSubTask : evalSubTaskGroupEvaluatorEntry.getValue()) {
                String taskStatus = evalSubTask.getString("taskstatus");
                // Only rows of this object count toward the divisor and the sum.
                if (evalObj.getLong(evalObjIdKey) == evalSubTask.getLong(evalObjIdKey)) {
                    distinctSubTaskOriginSet.add(evalSubTask.getLong("id"));
                }
                // 当前评估人是已评
                if (evalObj.getLong(evalObjIdKey) == evalSubTask.getLong(evalObjIdKey) &&
                        EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(taskStatus)) {
                    long evalIndicatorEntryId = evalSubTask.getLong("evalindicatorentryid");
                    DynamicObject evalTaskIndicatorObj = scoreIndicatorMap.get(evalIndicatorEntryId);
                    // Rows for indicators outside the regular score set are ignored and do not
                    // mark the evaluator as evaluated.
                    if (evalTaskIndicatorObj == null) {
                        continue;
                    }
                    existEvaluated = true;
                    String calcMethod = contentObj.getString("calcmethod");
                    BigDecimal curIndicatorResult = getCurIndicatorScore(calcMethod, evalSubTask, evalTaskIndicatorObj);
                    curIndicatorScoreSum = curIndicatorScoreSum.add(curIndicatorResult);
                }
            }

            // 所有评估子任务都是待评状态
            if (!existEvaluated) {
                continue;
            }

            // 当前评估对象查找评估子任务，理应有且只有一个
            long curCalcEvalObjId = evalObj.getLong(evalObjIdKey);
            BigDecimal evalBodyWeight = findEvaluatorMainBodyWeight(evalObjIdKey, evalSubTaskGroupEvaluatorEntry, curCalcEvalObjId);
            if (evalBodyWeight == null) {
                log.warn("ProgressCalcHelper.runCalcTotalScore: curEvalObjId{}, : evalObjIdKey{}", curCalcEvalObjId, evalObjIdKey);
                // A missing weight ends the whole calculation for this object, not just this
                // evaluator, so no total is written.
                return;
            }
            // 平均分 求出汇总后做均分
            if ("3".equals(contentObj.getString("calcmethod"))) {
                // Same scale-9 average over all regular score indicators as on the evaluator side.
                curIndicatorScoreSum = curIndicatorScoreSum.divide(new BigDecimal(scoreIndicatorMap.size()), 9, DEFAULT_ROUND_MODE);
            }

            evaluatorTotalScoreMap.put(Pair.of(evaluatorId, evalBodyWeight), curIndicatorScoreSum);
            evaluatorMainBodyScoreMap.put(evaluatorId, Pair.of(evalBodyWeight, curIndicatorScoreSum));
        }

        // If no evaluator has evaluated anything, the stored total is left unchanged.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(evaluatorTotalScoreMap)) {
            return;
        }
        BigDecimal maxVal = evaluatorTotalScoreMap.values().stream().max(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
        BigDecimal minVal = evaluatorTotalScoreMap.values().stream().min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
        String needMainBody = contentObj.getString("evalmainbody");
        // With evalmainbody "10", the total is the sum of weight times score over each evaluator's
        // body-group size; see setMainBodyTotalScore.
        if ("10".equals(needMainBody)) {
            List<MainBodyGroup> mainBodyGroupList = getMainBodyGroupList(evalObj, contentObj, allSubTaskEvaluatorKeyMap, evalObjIdKey);
            setMainBodyTotalScore(scoreAccuracy, roundingMode, evalObj, evaluatorMainBodyScoreMap, scoreEntry, totalScoreObjId, maxVal, minVal, mainBodyGroupList);
        } else {
            // For example, evaluators with weights 60 and 40 and sums 85 and 70, and two distinct
            // subtasks, give (51 + 28) / 2 = 39.5.
            BigDecimal totalScoreSum = evaluatorTotalScoreMap.entrySet().stream().map(entry -> entry.getKey().getRight().multiply(entry.getValue()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal totalScore = totalScoreSum.divide(new BigDecimal(distinctSubTaskOriginSet.size()), scoreAccuracy, roundingMode);
            evalObj.set("totalscore", totalScore);

            // maxval and minval on the total row are unweighted per-evaluator sums, while
            // weightedavgscore is the weighted total.
            scoreEntry.stream().filter(obj -> obj.getLong("id") == totalScoreObjId)
                    .findAny()
                    .ifPresent(obj -> {
                        obj.set("maxval", maxVal.setScale(scoreAccuracy, roundingMode));
                        obj.set("minval", minVal.setScale(scoreAccuracy, roundingMode));
                        obj.set("weightedavgscore", totalScore);
                    });
        }
    }

    /**
     * Builds (body, evaluator) pairs for one object. The real-name path uses the content's
     * configured real evaluators that actually have subtasks; the anonymous path uses one pair per
     * evaluator key from the rows.
     */
    public List<MainBodyGroup> getMainBodyGroupList(DynamicObject evalObj, DynamicObject contentObj, Map<String, List<DynamicObject>> curEvalObjAllEvalSubTaskGroupByEvaluator, String evalObjIdKey) {
        List<MainBodyGroup> mainBodyGroupList = Lists.newArrayListWithExpectedSize(500);
        String realAnon = contentObj.getString("realorcryptonym");
        if ("1".equals(realAnon)) {
            DynamicObject content = dynamicContentMap.get(contentObj.getLong("id"));
            DynamicObjectCollection evalRealEntry = content.getDynamicObjectCollection("evaluatorrealsubentry");
            Set<Pair<String, String>> evalObjEvaluatorReal = getEvalObjEvaluatorReal(curEvalObjAllEvalSubTaskGroupByEvaluator.values(), contentObj, evalObjIdKey);
            getRealMainBodyGroupList(evalRealEntry, mainBodyGroupList, evalObj.getLong(evalObjIdKey), evalObjEvaluatorReal);
        } else {
            for (Map.Entry<String, List<DynamicObject>> evaluatorEntry : curEvalObjAllEvalSubTaskGroupByEvaluator.entrySet()) {
                String evaluatorId = evaluatorEntry.getKey();
                // The body name is taken from the evaluator's first row, so every row of one
                // evaluator is expected to carry the same evalbodynameanon.
                String evalMainBody = evaluatorEntry.getValue().get(0).getString("evalbodynameanon");
                mainBodyGroupList.add(new MainBodyGroup(evalMainBody, evaluatorId));
            }
        }
        return mainBodyGroupList;
    }

    /**
     * 评估对象 分组 汇总结果
     *
     * @param evalObj                       被评对象
     * @param contentObj                    评估任务单据
     * @param allSubTaskEvaluatorKeyMap     评估任务数据
     */
    private void calcEvalObjGroupScore(DynamicObject evalObj, DynamicObject contentObj, Map<String, List<DynamicObject>> allSubTaskEvaluatorKeyMap) {
        // Reads groupsubentry from the dynamic content, so dynamicContentMap must hold this
        // content.
        DynamicObject content = dynamicContentMap.get(contentObj.getLong("id"));
        for (Long groupEntryId : getScoreGroupIdSet(content)) {
            doCalcEvalObjGroupScore(evalObj, contentObj, allSubTaskEvaluatorKeyMap, groupEntryId);
        }
    }

    /**
     * One helper per group. Each evaluator's rows in the group go to
     * calcEvalObjGroupIndicatorScore, then doCalcEvalObjGroupScore runs once for the group.
     */
    private void doCalcEvalObjGroupScore(DynamicObject evalObj, DynamicObject contentObj, Map<String, List<DynamicObject>> allSubTaskEvaluatorKeyMap, Long groupEntryId) {
        // Counts every evaluator of the object, including those without rows in this group.
        int evaluatorNum = allSubTaskEvaluatorKeyMap.size();
        ProgressCalcGroupScoreHelper groupScoreHelper = new ProgressCalcGroupScoreHelper(this);
        groupScoreHelper.setCurEvalObjAllEvalSubTaskGroupByEvaluator(allSubTaskEvaluatorKeyMap);
        groupScoreHelper.setEvalObj(evalObj);
        groupScoreHelper.setContentObj(contentObj);
        groupScoreHelper.setEvaluatorNum(evaluatorNum);
        for (Map.Entry<String, List<DynamicObject>> allSubTaskEvaluatorKeyEntry : allSubTaskEvaluatorKeyMap.entrySet()) {
            String evaluatorId = allSubTaskEvaluatorKeyEntry.getKey();
            groupScoreHelper.setEvaluatorId(evaluatorId);
            List<DynamicObject> allSubTaskList = allSubTaskEvaluatorKeyEntry.getValue();
            Map<Long, List<DynamicObject>> allSubTaskGroupList = allSubTaskList.stream()
                    // 读取所有配置了分组的任务子数据
                    .filter(obj -> obj.getLong("groupentryid") != 0)
                    .collect(Collectors.groupingBy(obj -> obj.getLong("groupentryid")));
            List<DynamicObject> curGroupSubTaskList = allSubTaskGroupList.get(groupEntryId);
            if (CollectionUtils.isEmpty(curGroupSubTaskList)) {
                log.info("ProgressCalcHelper.doCalcEvalObjGroupScore.currentGroup no indicator: {}", groupEntryId);
                continue;
            }
            groupScoreHelper.setGroupEntryId(groupEntryId);
            groupScoreHelper.setCurGroupSubTaskList(curGroupSubTaskList);
            groupScoreHelper.setCurGroupTotalIndicatorNum(curGroupSubTaskList.size());
            groupScoreHelper.calcEvalObjGroupIndicatorScore();
        }
        groupScoreHelper.doCalcEvalObjGroupScore();
    }

    /**
     * Ids of groupsubentry rows whose groupareacode is "0"; a content without such rows gets no
     * group scores.
     */
    public Set<Long> getScoreGroupIdSet(DynamicObject content) {
        return content.getDynamicObjectCollection("groupsubentry").stream().filter(obj -> "0".equals(obj.getString("groupareacode"))).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Returns the converted body weight of the first row of this evaluator that belongs to the
     * given object, or null when none does.
     */
    public BigDecimal findEvaluatorMainBodyWeight(String evalObjIdKey, Map.Entry<String, List<DynamicObject>> evalSubTaskGroupEvaluatorEntry, long curCalcEvalObjId) {
        BigDecimal evalBodyWeight = null;
        for (DynamicObject curEvalObjFirstSubTaskObj : evalSubTaskGroupEvaluatorEntry.getValue()) {
            long curEachEvalObjId = curEvalObjFirstSubTaskObj.getLong(evalObjIdKey);
            if (curCalcEvalObjId == curEachEvalObjId) {
                evalBodyWeight = convertWeight(curEvalObjFirstSubTaskObj.getBigDecimal("evalbodyweight"));
                break;
            }
        }
        return evalBodyWeight;
    }

    /**
     * For each real-evaluator row configured for this object, it adds internal employees
     * (inevaluator) and outsider ids (outevaluator_tag) under the row's evalbody id. It adds only
     * those found in evalObjEvaluatorReal, so configured evaluators without subtasks are left out
     * of the group sizes.
     */
    private static void getRealMainBodyGroupList(DynamicObjectCollection evalRealEntry, List<MainBodyGroup> mainBodyGroupList, long curEvalObjId, Set<Pair<String, String>> evalObjEvaluatorReal) {
        for (DynamicObject evalReal : evalRealEntry) {
            if (evalReal.getLong("evaledobj") != curEvalObjId) {
                continue;
            }
            long evalBodyId = evalReal.getLong("evalbody.id");
            for (DynamicObject employeeMulObj : evalReal.getDynamicObjectCollection("inevaluator")) {
                long employeeId = employeeMulObj.getLong("fbasedataid_id");
                // Both ids are turned into strings to match the pairs built from subtask rows.
                if (evalObjEvaluatorReal.contains(Pair.of(String.valueOf(curEvalObjId), String.valueOf(employeeId)))) {
                    mainBodyGroupList.add(new MainBodyGroup(String.valueOf(evalBodyId), String.valueOf(employeeId)));
                }
            }

            // Comma-separated outsider ids; blank and "0" entries are dropped. A null tag would
            // throw at split.
            String outEvaluator = evalReal.getString("outevaluator_tag");
            Arrays.stream(outEvaluator.split(",")).filter(StringUtils::isNotBlank)
                    .filter(id -> !"0".equals(id))
                    .filter(outEvalId -> evalObjEvaluatorReal.contains(Pair.of(String.valueOf(curEvalObjId), outEvalId)))
                    .forEach(outEvalId -> mainBodyGroupList.add(new MainBodyGroup(String.valueOf(evalBodyId), outEvalId)));
        }
    }

    /**
     * Total score through main-body groups. Each evaluator contributes weight times score divided
     * by the size of their group, and terms are kept at scale 9. For example, a body with two
     * evaluators (0.6 and 85, 0.6 and 75) gives 25.5 + 22.5 = 48. Group-list evaluators missing
     * from the score map add nothing but still count in the size.
     */
    public static void setMainBodyTotalScore(int scoreAccuracy, RoundingMode roundingMode, DynamicObject evalObj, Map<String, Pair<BigDecimal, BigDecimal>> evaluatorMainBodyScoreMap, DynamicObjectCollection scoreEntry, long totalScoreObjId, BigDecimal maxVal, BigDecimal minVal, List<MainBodyGroup> mainBodyGroupList) {
        // 需要区分评估结果主体信息
        Map<String, Integer> mainBodyEvaluatorNum = mainBodyGroupList.stream().collect(Collectors.groupingBy(MainBodyGroup::getMainBody, Collectors.collectingAndThen(Collectors.toList(), List::size)));
        Map<String, List<String>> mainBodyEvaluatorIdList = mainBodyGroupList.stream().collect(Collectors.groupingBy(MainBodyGroup::getMainBody, Collectors.collectingAndThen(Collectors.toList(), list -> list.stream().map(MainBodyGroup::getEvaluatorId).collect(Collectors.toList()))));
        BigDecimal totalScore = BigDecimal.ZERO;
        for (Map.Entry<String, List<String>> mainBodyEvaluatorEntry : mainBodyEvaluatorIdList.entrySet()) {
            String mainBodyId = mainBodyEvaluatorEntry.getKey();
            for (String evaluatorId : mainBodyEvaluatorEntry.getValue()) {
                Pair<BigDecimal, BigDecimal> evaluatorScorePair = evaluatorMainBodyScoreMap.get(evaluatorId);
                if (evaluatorScorePair != null) {
                    Integer num = mainBodyEvaluatorNum.get(mainBodyId);
                    BigDecimal oneEvaluatorResult = evaluatorScorePair.getLeft().multiply(evaluatorScorePair.getRight()).divide(new BigDecimal(num), 9, DEFAULT_ROUND_MODE);
                    totalScore = totalScore.add(oneEvaluatorResult);
                }
            }
        }
        // Rounded once with the content's mode; the total row receives the same rounded value.
        evalObj.set("totalscore", totalScore.setScale(scoreAccuracy, roundingMode));

        Optional<DynamicObject> totalScoreRowAny = scoreEntry.stream().filter(obj -> obj.getLong("id") == totalScoreObjId)
                .findAny();
        if (totalScoreRowAny.isPresent()) {
            DynamicObject obj = totalScoreRowAny.get();
            obj.set("maxval", maxVal.setScale(scoreAccuracy, roundingMode));
            obj.set("minval", minVal.setScale(scoreAccuracy, roundingMode));
            obj.set("weightedavgscore", totalScore.setScale(scoreAccuracy, roundingMode));
        }
    }

    /**
     * One evaluator's membership in a main body. The evaluatorId strings must equal the keys of
     * the score maps it is matched against, or that evaluator contributes nothing.
     */
    public static class MainBodyGroup {
        String mainBody;
        String evaluatorId;

        public MainBodyGroup(String mainBody, String evaluatorId) {
            this.mainBody = mainBody;
            this.evaluatorId = evaluatorId;
        }

        public String getMainBody() {
            return mainBody;
        }

        public void setMainBody(String mainBody) {
            this.mainBody = mainBody;
        }

        public String getEvaluatorId() {
            return evaluatorId;
        }

        public void setEvaluatorId(String evaluatorId) {
            this.evaluatorId = evaluatorId;
        }
    }


    /**
     * Calc method "1" multiplies the value by the indicator weight over 100, and any other method
     * uses the raw value. For example, 80 with weight 25 gives 20.
     */
    public BigDecimal getCurIndicatorScore(String calcMethod, DynamicObject evalSubTaskObj, DynamicObject evalTaskIndicatorObj) {
        BigDecimal curIndicatorScore;
        if ("1".equals(calcMethod)) {
            BigDecimal weight = convertWeight(evalTaskIndicatorObj.getBigDecimal("weight"));
            curIndicatorScore = getNumerical(evalSubTaskObj).multiply(weight);
        } else {
            curIndicatorScore = getNumerical(evalSubTaskObj);
        }
        return curIndicatorScore;
    }

    /**
     * Evaluated-object type "10" uses the person id field; every other value, null included, uses
     * the org id field.
     */
    public String getEvalObjIdKey(DynamicObject contentObj) {
        String evalObjType = contentObj.getString("evaledobjtype");
        String evalObjIdKey;
        if ("10".equals(evalObjType)) {
            evalObjIdKey = "objinfoperentryid";
        } else {
            evalObjIdKey = "objinfoorgentryid";
        }
        return evalObjIdKey;
    }

    /**
     * Resolves realorcryptonym from the content and delegates to the overload below.
     */
    public static String getEvaluatorIdKey(DynamicObject contentObj, DynamicObject evalSubTaskObj) {
        String evaluatorType = contentObj.getString("realorcryptonym");
        return getEvaluatorIdKey(evalSubTaskObj, evaluatorType);
    }

    /**
     * On the real-name path ("1"), evaluatorsource "1" uses evalinternalper and any other source
     * uses evaloutsiderentryid; the anonymous path always uses evaluatornumber.
     */
    public static String getEvaluatorIdKey(DynamicObject evalSubTaskObj, String evaluatorType) {
        String evaluatorIdKey;
        if ("1".equals(evaluatorType)) {
            String evaluatorSource = evalSubTaskObj.getString("evaluatorsource");
            if ("1".equals(evaluatorSource)) {
                evaluatorIdKey = "evalinternalper";
            } else {
                evaluatorIdKey = "evaloutsiderentryid";
            }
        } else {
            evaluatorIdKey = "evaluatornumber";
        }
        return evaluatorIdKey;
    }
    /**
     * Same choice as getEvaluatorIdKey but for evaluator records, whose internal column is read as
     * evalinternalper_id.
     */
    private String getEvaluatorIdKeyByEvaluator(DynamicObject contentObj, DynamicObject evaluatorObj) {
        String evaluatorType = contentObj.getString("realorcryptonym");
        String evaluatorIdKey;
        if ("1".equals(evaluatorType)) {
            String evaluatorSource = evaluatorObj.getString("evaluatorsource");
            if ("1".equals(evaluatorSource)) {
                evaluatorIdKey = "evalinternalper_id";
            } else {
                evaluatorIdKey = "evaloutsiderentryid";
            }
        } else {
            evaluatorIdKey = "evaluatornumber";
        }
        return evaluatorIdKey;
    }

    /**
     * Finds the score-entry row whose indicator has areacode "2", type "C" and classify "2", and
     * returns its row id. It returns 0 when there is none, and the caller uses that id to find
     * where max, min and average go.
     */
    private long getTotalScoreObjId(DynamicObjectCollection scoreEntry) {
        return scoreEntry.stream().filter(obj -> {
                    long scoreEvalEntryId = obj.getLong("scoreevalindientryid");
                    DynamicObject evalTaskIndicatorObj = indicatorIdMap.get(scoreEvalEntryId);
                    if (evalTaskIndicatorObj != null) {
                        String areaCode = evalTaskIndicatorObj.getString("areacode");
                        String indicatorType = evalTaskIndicatorObj.getString("indicatortype");
                        String indicatorClassify = evalTaskIndicatorObj.getString("indicatorclassify");
                        return "2".equals(areaCode) && "C".equals(indicatorType) && "2".equals(indicatorClassify);
                    }
                    return false;
                })
                .map(obj -> obj.getLong("id"))
                .findAny()
                .orElse(0L);
    }

    /**
     * Regular score indicators are rows whose indicator has areacode "0", keyed by
     * scoreevalindientryid; duplicates keep the first row. Its size is the divisor for calc method
     * "3".
     */
    private Map<Long, DynamicObject> getScoreIndicatorMap(DynamicObjectCollection scoreEntry) {
        return scoreEntry.stream().filter(obj -> {
                    long scoreEvalEntryId = obj.getLong("scoreevalindientryid");
                    DynamicObject evalTaskIndicatorObj = indicatorIdMap.get(scoreEvalEntryId);
                    if (evalTaskIndicatorObj != null) {
                        String areaCode = evalTaskIndicatorObj.getString("areacode");
                        return "0".equals(areaCode);
                    }
                    return false;
                }).collect(Collectors.toMap(obj -> obj.getLong("scoreevalindientryid"), Function.identity(), (k1, k2) -> k1));
    }

    /**
     * A stored weight of zero counts as weight 1, and any other value is a percentage. For
     * example, 30 becomes 0.300000000. A null weight is not handled and throws at compareTo.
     */
    public BigDecimal convertWeight(BigDecimal evalBodyWeight) {
        if (evalBodyWeight.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ONE;
        }
        return evalBodyWeight.divide(new BigDecimal(100), 9, RoundingMode.HALF_UP);
    }

    /**
     * @param noScoreObj                         无得分项
     * @param optSortCode                        选项代码
     * @param curIndicatorResListFilterCurEvalObj 当前指标评估结果
     */
    private void calcEvalObjNoScoreResult(DynamicObject noScoreObj,
                                          String optSortCode,
                                          List<DynamicObject> curIndicatorResListFilterCurEvalObj,
                                          DynamicObject contentObj) {
        // With indicatorevaltype "10", each row weighs its converted body weight; otherwise each
        // row counts 1. For example, option weights 0.6 and 0.4 out of rows totalling 1.5 give a
        // ratio of 0.6667.
        String indicatorEvalType = contentObj.getString("indicatorevaltype");
        boolean noScoreFlag = "10".equals(indicatorEvalType);
        String indicatorType = noScoreObj.getString("indicatortype");
        // The denominator includes pending rows, while the numerators below count only evaluated
        // rows.
        BigDecimal weightTotalVotes = curIndicatorResListFilterCurEvalObj.stream().map(obj -> getWeightByEvalType(noScoreFlag, obj)).reduce(BigDecimal.ZERO, BigDecimal::add);
        if ("A".equals(indicatorType)) {
            Map<String, BigDecimal> optSeqWeightMap = curIndicatorResListFilterCurEvalObj.stream()
                    .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                    .collect(Collectors.groupingBy(obj -> obj.getString("singlechoice"),
                            Collectors.collectingAndThen(
                                    Collectors.toList(),
                                    optGroup -> optGroup.stream().map(obj -> getWeightByEvalType(noScoreFlag, obj)).reduce(BigDecimal.ZERO, BigDecimal::add)
                            )
                    ));
            BigDecimal optVotes = optSeqWeightMap.getOrDefault(optSortCode, BigDecimal.ZERO);
            noScoreObj.set("optvotes", optVotes);
            // The caller passes a non-empty list, so on the count-based path the divisor is at
            // least 1.
            BigDecimal optRatio = optVotes.divide(weightTotalVotes, 4, DEFAULT_ROUND_MODE);
            noScoreObj.set("optratio", optRatio);
        }

        if ("B".equals(indicatorType)) {
            // The capacity of four per row is only a presize.
            List<NoScoreWeight> optValWeight = Lists.newArrayListWithExpectedSize(curIndicatorResListFilterCurEvalObj.size() * 4);// 总数*4
            for (DynamicObject curIndicatorRes : curIndicatorResListFilterCurEvalObj) {
                if (!EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(curIndicatorRes.getString("taskstatus"))) {
                    continue;
                }
                BigDecimal evalBodyWeight = convertWeight(curIndicatorRes.getBigDecimal("evalbodyweight"));
                // Each non-blank option code of an evaluated row is recorded together with that
                // row's converted weight.
                for (String optVal : curIndicatorRes.getString("multiplechoice").split(",")) {
                    if (StringUtils.isNotBlank(optVal)) {
                        optValWeight.add(new NoScoreWeight(optVal, evalBodyWeight));
                    }
                }
            }
            // Weights are summed only on the "10" path; otherwise each occurrence adds 1, so the
            // weight stored in NoScoreWeight goes unused.
            Map<String, BigDecimal> mulOptSeqNumMap = optValWeight.stream().collect(Collectors.groupingBy(NoScoreWeight::getSortCode, Collectors.collectingAndThen(Collectors.toList(),
                    noScoreWeightGroupList -> noScoreWeightGroupList.stream().map(obj -> {
                        if (noScoreFlag) {
                            return obj.getWeight();
                        }
                        return BigDecimal.ONE;
                    }).reduce(BigDecimal.ZERO, BigDecimal::add)
            )));
            BigDecimal optWeightVotes = mulOptSeqNumMap.getOrDefault(optSortCode, BigDecimal.ZERO);
            noScoreObj.set("optvotes", optWeightVotes);
            BigDecimal optRatio = optWeightVotes.divide(weightTotalVotes, 4, DEFAULT_ROUND_MODE);
            noScoreObj.set("optratio", optRatio);
        }
    }

    /**
     * Body weight for non-score contents and a flat 1 otherwise, so counts and weighted totals
     * share one code path.
     */
    private BigDecimal getWeightByEvalType(boolean noScoreFlag, DynamicObject obj) {
        if (noScoreFlag) {
            return convertWeight(obj.getBigDecimal("evalbodyweight"));
        } else {
            return BigDecimal.ONE;
        }
    }

    /**
     * One (option code, weight) occurrence taken from a multiple-choice answer.
     */
    private static class NoScoreWeight {
        String sortCode;
        BigDecimal weight;

        public NoScoreWeight(String sortCode, BigDecimal weight) {
            this.sortCode = sortCode;
            this.weight = weight;
        }

        public String getSortCode() {
            return sortCode;
        }

        public void setSortCode(String sortCode) {
            this.sortCode = sortCode;
        }

        public BigDecimal getWeight() {
            return weight;
        }

        public void setWeight(BigDecimal weight) {
            this.weight = weight;
        }
    }

    /**
     * Null or empty input gives an empty list. Otherwise it keeps rows whose org or person id
     * equals the current object's, as chosen by the flag.
     */
    private List<DynamicObject> getCurIndicatorResListFilterCurEvalObj(boolean orgEvalObjType, DynamicObject curEvalObj, List<DynamicObject> curIndicatorResList) {
        if (CollectionUtils.isEmpty(curIndicatorResList)) {
            return Collections.emptyList();
        }
        List<DynamicObject> curIndicatorResListFilterCurEvalObj;
        if (orgEvalObjType) {
            curIndicatorResListFilterCurEvalObj = curIndicatorResList.stream().filter(obj -> obj.getLong("objinfoorgentryid") == curEvalObj.getLong("objinfoorgentryid")).collect(Collectors.toList());
        } else {
            curIndicatorResListFilterCurEvalObj = curIndicatorResList.stream().filter(obj -> obj.getLong("objinfoperentryid") == curEvalObj.getLong("objinfoperentryid")).collect(Collectors.toList());
        }
        return curIndicatorResListFilterCurEvalObj;
    }

    /**
     * On the real-name path it compares base-data ids in the column chosen by the evaluator
     * record's source; otherwise it compares evaluatornumber strings, which StringUtils.equals
     * treats as equal when both are null.
     */
    private List<DynamicObject> getCurIndicatorResListFilterCurEvaluator(boolean evaluatorRealType, DynamicObject curEvaluatorObj, List<DynamicObject> curIndicatorResList) {
        if (CollectionUtils.isEmpty(curIndicatorResList)) {
            return Collections.emptyList();
        }
        List<DynamicObject> curIndicatorResListFilterCurEvaluator;
        if (evaluatorRealType) {
            String evalSource = curEvaluatorObj.getString("evaluatorsource");
            String matchKey;
            if ("1".equals(evalSource)) {
                matchKey = "evalinternalper";
            } else {
                matchKey = "evaloutsiderentryid";
            }
            curIndicatorResListFilterCurEvaluator = curIndicatorResList.stream().filter(obj -> DynamicObjectIdUtils.getBaseDataId(obj, matchKey) == DynamicObjectIdUtils.getBaseDataId(curEvaluatorObj, matchKey)).collect(Collectors.toList());
        } else {
            curIndicatorResListFilterCurEvaluator = curIndicatorResList.stream().filter(obj -> StringUtils.equals(obj.getString("evaluatornumber"), curEvaluatorObj.getString("evaluatornumber"))).collect(Collectors.toList());
        }
        return curIndicatorResListFilterCurEvaluator;
    }

    /**
     * carrytype "10" rounds half up, "20" rounds toward positive infinity and anything else rounds
     * down. For example, 2.341 at accuracy 2 gives 2.34, 2.35 and 2.34.
     */
    public static RoundingMode getRoundingMode(DynamicObject evalContentObj) {
        String carryType = evalContentObj.getString("carrytype");
        RoundingMode roundingMode;
        if ("10".equals(carryType)) {
            roundingMode = RoundingMode.HALF_UP;
        } else if ("20".equals(carryType)) {
            roundingMode = RoundingMode.CEILING;
        } else {
            roundingMode =  RoundingMode.FLOOR;
        }
        return roundingMode;
    }

    /**
     * Decimal places used for every rounded result of a content.
     */
    public static int getScoreAccuracy(DynamicObject contentObj) {
        return contentObj.getInt("scoreaccuracy");
    }

    /**
     * Rows without a numeric answer count as 0 in sums, max and min.
     */
    private BigDecimal getNumerical(DynamicObject obj) {
        BigDecimal numerical = obj.getBigDecimal("numerical");
        if (numerical == null) {
            return BigDecimal.ZERO;
        }
        return numerical;
    }


    /**
     * Excludes rows whose removemark is true; both subtask queries apply it.
     */
    public QFilter getRemoveMarkFilter() {
        return new QFilter("removemark", "=", Boolean.FALSE);
    }

    /**
     * Must run before either progress method: it fills originContentMap and indicatorIdMap for the
     * given content ids, normally the same list as evalContentIdList.
     */
    public void setContentAndIndicatorOriginInfo(List<Long> evalContentPerIdList) {
        this.originContentMap = evalTaskEntityService.queryContentOriginByContentId(evalContentPerIdList);
        this.indicatorIdMap = evalTaskEntityService.queryContentIndicatorOriginByContentId(evalContentPerIdList);
    }

    /**
     * Needed by the main-body and group paths; it is not set by setContentAndIndicatorOriginInfo.
     */
    public void setDynamicContentMap(Map<Long, DynamicObject> dynamicContentMap) {
        this.dynamicContentMap = dynamicContentMap;
    }
}
