/*
 * Computes group scores during progress calculation in two directions: for an evaluated object
 * from its evaluators' scores, and for an evaluator from the objects it scored. The caller fills
 * the fields through the setters, then calls calcEvalObjGroupIndicatorScore per evaluator or
 * calcTotalEvaluatorScore per object to fill the maps. It then calls doCalcEvalObjGroupScore or
 * doCalcEvaluatorGroupScore, which writes the rounded result into the groupscoreentry row matching
 * groupEntryId. Indicator lookup, scoring, weights and rounding mode come from the shared
 * ProgressCalcHelper. No method removes map entries, so scores accumulate for the life of the
 * instance.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hrmp.bes.common.constants.eval.EvalSubTaskConstants;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

public class ProgressCalcGroupScoreHelper implements EvalSubTaskConstants {

    /**
     * Supplies indicatorIdMap, getCurIndicatorScore, convertWeight, getEvalObjIdKey and
     * getMainBodyGroupList to the calculations here.
     */
    ProgressCalcHelper progressCalcHelper;
    //计算时需要的评估主体的总分
    Map<Pair<String, BigDecimal>, BigDecimal> evaluatorTotalScoreMap = new ConcurrentHashMap<>(16);
    //计算时需要评估主体的子任务总分
    Map<String, Pair<BigDecimal, BigDecimal>> evaluatorMainBodyScoreMap = new ConcurrentHashMap<>(16);
    //计算时需要评估对象的总分
    Map<Long, BigDecimal> evalObjTotalScoreMap = new ConcurrentHashMap<>(16);

    /**
     * Selects which groupscoreentry row the write and clear methods touch.
     */
    private long groupEntryId;
    /**
     * Holds the current object's subtasks keyed by evaluator id. It is only passed on to
     * getMainBodyGroupList.
     */
    Map<String, List<DynamicObject>> curEvalObjAllEvalSubTaskGroupByEvaluator;
    List<DynamicObject> curGroupSubTaskList;
    DynamicObject evalObj;
    DynamicObject evaluator;
    String evaluatorId;
    long evalObjId;
    DynamicObject contentObj;

    /**
     * These three counts are divisors set by the caller and used as given, whatever the maps hold.
     * A zero makes BigDecimal.divide throw ArithmeticException.
     */
    int curGroupTotalIndicatorNum;
    int evaluatorNum;
    int evalObjNum;


    public ProgressCalcGroupScoreHelper(ProgressCalcHelper progressCalcHelper) {
        this.progressCalcHelper = progressCalcHelper;
    }

    public void calcEvalObjGroupIndicatorScore() {
        BigDecimal curIndicatorScoreSum = BigDecimal.ZERO;
        boolean existEvaluated = false;
        // Only subtasks in the IS_EVALUATE status whose indicator entry id is found in
        // indicatorIdMap add to the sum; all other subtasks are skipped.
        for (DynamicObject evalSubTask : curGroupSubTaskList) {
            String taskStatus = evalSubTask.getString("taskstatus");
            if (!EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(taskStatus)) {
                continue;
            }
            long evalIndicatorEntryId = evalSubTask.getLong("evalindicatorentryid");
            DynamicObject taskIndicatorObj = progressCalcHelper.indicatorIdMap.get(evalIndicatorEntryId);
            if (taskIndicatorObj != null) {
                existEvaluated = true;
                String calcMethod = contentObj.getString("calcmethod");
                BigDecimal curIndicatorResult = progressCalcHelper.getCurIndicatorScore(calcMethod, evalSubTask, taskIndicatorObj);
                curIndicatorScoreSum = curIndicatorScoreSum.add(curIndicatorResult);
            }
        }
        // If no subtask qualified, this evaluator gets no map entry at all. It is then left out of
        // the sums rather than counted as zero.
        if (!existEvaluated) {
            //全部未评
            return;
        }
        // The weight is read from the first subtask only, so every subtask in the list is taken to
        // share one evaluator weight.
        BigDecimal evalBodyWeight = progressCalcHelper.convertWeight(
                curGroupSubTaskList.get(0).getBigDecimal("evalbodyweight"));

        // For calcmethod "3", the sum is divided by the group's total indicator count, not by the
        // number of indicators scored. For example, scores of 80 and 90 out of 3 indicators give
        // 170/3 at nine decimals.
        if ("3".equals(contentObj.getString("calcmethod"))) {
            //如果是平均数，计算组内指标的平均分
            curIndicatorScoreSum = curIndicatorScoreSum.divide(new BigDecimal(curGroupTotalIndicatorNum),
                    9, DEFAULT_ROUND_MODE);
        }

        // The first map keys on evaluator id plus weight and the second on evaluator id alone. A
        // repeated evaluator id therefore replaces its earlier entry only in the second map.
        evaluatorTotalScoreMap.put(Pair.of(evaluatorId, evalBodyWeight), curIndicatorScoreSum);
        evaluatorMainBodyScoreMap.put(evaluatorId, Pair.of(evalBodyWeight, curIndicatorScoreSum));
    }

    public void doCalcEvalObjGroupScore() {
        // When no evaluator has scored, the object's group score is reset to zero instead of
        // keeping an older value.
        if (CollectionUtils.isEmpty(evaluatorTotalScoreMap)) {
            cleanGroupScore(evalObj);
            return;
        }
        String evalObjIdKey = progressCalcHelper.getEvalObjIdKey(contentObj);
        // When evalmainbody is "10", the score is averaged per main body over the groups from
        // getMainBodyGroupList. Any other value uses the weighted average over evaluatorNum.
        String needMainBody = contentObj.getString("evalmainbody");
        BigDecimal totalScore;
        //查询配置“只有该主体的子任务完成之后才更新成绩”的关联评估主体
        if ("10".equals(needMainBody)) {
            //有关联的主体
            List<ProgressCalcHelper.MainBodyGroup> mainBodyGroupList = progressCalcHelper.getMainBodyGroupList(evalObj,
                    contentObj, curEvalObjAllEvalSubTaskGroupByEvaluator, evalObjIdKey);
            totalScore = setMainBodyTotalScore(evaluatorMainBodyScoreMap, mainBodyGroupList);
        } else {
            //对于数据集“多评估主体”，根据评估主体数量和权重，求平均数
            BigDecimal totalScoreSum = evaluatorTotalScoreMap.entrySet().stream().map(entry ->
                    entry.getKey().getRight().multiply(entry.getValue())
            ).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Each entry adds weight times score, and the sum is divided by evaluatorNum. For
            // example, weights 0.6 and 0.4 with scores 80 and 90 and evaluatorNum 2 give (48 + 36)
            // / 2 = 42.
            totalScore = totalScoreSum.divide(new BigDecimal(evaluatorNum), 9, DEFAULT_ROUND_MODE);
        }
        setGroupScore(evalObj, totalScore);
    }

    /**
     * Each evaluator's weighted score is divided by the number of list entries under its main
     * body, counting those not yet scored. For example, body A listing e1 (weight 0.5, score 80)
     * and an unscored e2 adds 0.5 × 80 / 2 = 20. An evaluator listed twice counts twice, and
     * scored evaluators absent from the list add nothing.
     */
    public static BigDecimal setMainBodyTotalScore(Map<String, Pair<BigDecimal, BigDecimal>> evaluatorMainBodyScoreMap, List<ProgressCalcHelper.MainBodyGroup> mainBodyGroupList) {
        //根据主体对主体下的评估人数量进行汇总
        Map<String, Integer> mainBodyEvaluatorNum = mainBodyGroupList.stream()
                .collect(Collectors.groupingBy(ProgressCalcHelper.MainBodyGroup::getMainBody,
                        Collectors.collectingAndThen(Collectors.toList(), List::size)));

        //主体下对人员汇总
        Map<String, List<String>> mainBodyEvaluatorIdList = mainBodyGroupList.stream()
                .collect(Collectors.groupingBy(ProgressCalcHelper.MainBodyGroup::getMainBody,
                        Collectors.collectingAndThen(Collectors.toList(),
                                list -> list.stream()
                                        .map(ProgressCalcHelper.MainBodyGroup::getEvaluatorId)
                                        .collect(Collectors.toList()))));
        //针对人所有任务的评估分数，换算到评估对象上 （评估分数先没权重，需要乘以权重）
        BigDecimal totalScore = BigDecimal.ZERO;
        //对每个主体下的评估人来算（每个主体只需要取一次平均值）
        for (Map.Entry<String, List<String>> mainBodyEvaluatorEntry : mainBodyEvaluatorIdList.entrySet()) {
            String mainBodyId = mainBodyEvaluatorEntry.getKey();
            //对每个评估人来算（评估人到真正计入结果时，其实已经归属于主体）
            for (String evaluatorId : mainBodyEvaluatorEntry.getValue()) {
                Pair<BigDecimal, BigDecimal> evaluatorScore = evaluatorMainBodyScoreMap.get(evaluatorId);
                if (evaluatorScore != null) {
                    // The count is always present and at least 1, because both groupings come from
                    // the same mainBodyGroupList.
                    Integer num = mainBodyEvaluatorNum.get(mainBodyId);
                    BigDecimal oneEvaluatorResult = evaluatorScore.getLeft()
                            .multiply(evaluatorScore.getRight())
                            .divide(new BigDecimal(num), 9, DEFAULT_ROUND_MODE);
                    totalScore = totalScore.add(oneEvaluatorResult);
                }
            }
        }
        return totalScore;
    }


    /**
     * Uses the same filtering and "3" averaging as calcEvalObjGroupIndicatorScore, but applies no
     * evaluator weight and stores the result under evalObjId.
     */
    public void calcTotalEvaluatorScore() {
        BigDecimal curIndicatorScoreSum = BigDecimal.ZERO;
        boolean existEvaluated = false;
        for (DynamicObject evalSubTask : curGroupSubTaskList) {
            String taskStatus = evalSubTask.getString("taskstatus");
            if (!EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(taskStatus)) {
                continue;
            }
            long evalIndicatorEntryId = evalSubTask.getLong("evalindicatorentryid");
            DynamicObject taskIndicatorObj = progressCalcHelper.indicatorIdMap.get(evalIndicatorEntryId);
            if (taskIndicatorObj != null) {
                existEvaluated = true;
                String calcMethod = contentObj.getString("calcmethod");
                BigDecimal curIndicatorResult = progressCalcHelper.getCurIndicatorScore(calcMethod, evalSubTask, taskIndicatorObj);
                curIndicatorScoreSum = curIndicatorScoreSum.add(curIndicatorResult);
            }
        }
        if (!existEvaluated) {
            //全部未评
            return;
        }
        String calcMethod = contentObj.getString("calcmethod");
        if ("3".equals(calcMethod)) {
            //如果是平均数，计算组内指标的平均分
            curIndicatorScoreSum = curIndicatorScoreSum.divide(new BigDecimal(curGroupTotalIndicatorNum),
                    9, DEFAULT_ROUND_MODE);
        }
        // Another call for the same evalObjId replaces the earlier score.
        evalObjTotalScoreMap.put(evalObjId, curIndicatorScoreSum);
    }

    public void doCalcEvaluatorGroupScore() {
        if (CollectionUtils.isEmpty(evalObjTotalScoreMap)) {
            cleanGroupScore(evaluator);
            return;
        }
        BigDecimal totalScoreSum = evalObjTotalScoreMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // The plain sum is divided by evalObjNum, so objects without a score lower the average.
        // For example, scores of 70 and 90 with evalObjNum 3 give 160/3.
        BigDecimal totalScore = totalScoreSum.divide(new BigDecimal(evalObjNum), 9, DEFAULT_ROUND_MODE);
        setGroupScore(evaluator, totalScore);
    }

    private void cleanGroupScore(DynamicObject obj) {
        // Only rows that already match groupEntryId are set to zero; no row is added when none
        // matches.
        DynamicObjectCollection groupScoreEntry = obj.getDynamicObjectCollection("groupscoreentry");
        for (DynamicObject groupScoreRow : groupScoreEntry) {
            long curGroupEntryId = groupScoreRow.getLong("groupentryid");
            if (curGroupEntryId == groupEntryId) {
                groupScoreRow.set("groupscore", BigDecimal.ZERO);
            }
        }
    }

    /**
     * Serves both evaluated objects and evaluators. The score is
     * rounded to scoreaccuracy places with the content's rounding mode; for example, 56.666666667
     * at 2 places with HALF_UP becomes 56.67. If no row matches groupEntryId, the score is not
     * written anywhere.
     */
    private void setGroupScore(DynamicObject targetObj, BigDecimal totalScore) {
        int scoreAccuracy = contentObj.getInt("scoreaccuracy");
        RoundingMode roundingMode = ProgressCalcHelper.getRoundingMode(contentObj);
        DynamicObjectCollection groupScoreEntry = targetObj.getDynamicObjectCollection("groupscoreentry");
        Optional<DynamicObject> groupScoreRowAny = groupScoreEntry.stream()
                .filter(obj -> obj.getLong("groupentryid") == groupEntryId)
                .findAny();
        if (groupScoreRowAny.isPresent()) {
            DynamicObject groupScoreRow = groupScoreRowAny.get();
            groupScoreRow.set("groupscore", totalScore.setScale(scoreAccuracy, roundingMode));
        }
    }

    public void setGroupEntryId(long groupEntryId) {
        this.groupEntryId = groupEntryId;
    }

    public void setCurGroupSubTaskList(List<DynamicObject> curGroupSubTaskList) {
        this.curGroupSubTaskList = curGroupSubTaskList;
    }

    public DynamicObject getEvalObj() {
        return evalObj;
    }

    public void setEvalObj(DynamicObject evalObj) {
        this.evalObj = evalObj;
    }

    public DynamicObject getContentObj() {
        return contentObj;
    }

    public void setContentObj(DynamicObject contentObj) {
        this.contentObj = contentObj;
    }

    public void setEvaluatorId(String evaluatorId) {
        this.evaluatorId = evaluatorId;
    }

    public void setCurEvalObjAllEvalSubTaskGroupByEvaluator(Map<String, List<DynamicObject>> curEvalObjAllEvalSubTaskGroupByEvaluator) {
        this.curEvalObjAllEvalSubTaskGroupByEvaluator = curEvalObjAllEvalSubTaskGroupByEvaluator;
    }

    public void setEvaluator(DynamicObject evaluator) {
        this.evaluator = evaluator;
    }

    public void setEvalObjId(long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public void setCurGroupTotalIndicatorNum(int curGroupTotalIndicatorNum) {
        this.curGroupTotalIndicatorNum = curGroupTotalIndicatorNum;
    }

    public void setEvaluatorNum(int evaluatorNum) {
        this.evaluatorNum = evaluatorNum;
    }

    public void setEvalObjNum(int evalObjNum) {
        this.evalObjNum = evalObjNum;
    }

}
