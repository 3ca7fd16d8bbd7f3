/*
 * Builds the per-record input text for the AI service for one evaluation task. The caller passes a
 * list of maps that marks each evaluation record id as scored (true) or not scored (false).
 * evalResultDataForAI splits the ids with extractTrueKeys and extractFalseKeys and queries each
 * group through its own EvalTaskAIDomainServiceImpl. It then renders each returned record with the
 * scored or non-scored helper chosen by the record's mode. The result lists all scored records
 * first, then all non-scored ones, each with its rendered text and mode.
 */
package kd.hrmp.bes.business.domain.evaltask.aiInfoHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskAIDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalAIDataInputDTO;
import kd.hrmp.bes.business.domain.evaltask.aidto.EvalObjectResultDtoAi;

/**
 * @description:ai服务针对数据处理
 */
public class EvalAIServiceHelper {

    /**
     * Each helper object gets its own service instance, and both query passes in
     * evalResultDataForAI go through it.
     */
    private final EvalTaskAIDomainServiceImpl evalTaskAIService = new EvalTaskAIDomainServiceImpl();

    private static final Log log = LogFactory.getLog(EvalAIServiceHelper.class);


    /**
     * 初始数据模版
     *
     */
    public List<EvalAIDataInputDTO> evalResultDataForAI(Long taskId, List<Map<Long, Boolean>> contentIdAndIsScore) {
        log.info("EvalAIServiceHelper evalResultDataForAI start taslId is:{},contentIdAndIsScore is :{}", taskId, contentIdAndIsScore);
        // The initial capacity is the number of maps, not the number of ids or query results, so
        // the list simply grows past it when needed.
        List<EvalAIDataInputDTO> resultData = new ArrayList<>(contentIdAndIsScore.size());
        //从contentIdAndIsScore中提取Key为true的List

        //查询评估记录对象信息 人员评估信息 评估人评估信息 评估人评估分数
        List<Long> contentIdsScore = extractTrueKeys(contentIdAndIsScore);
        List<EvalObjectResultDtoAi> evalObjectResultAiScore = evalTaskAIService.queryEvalScoreResult(taskId, contentIdsScore);
        for (int index = 0; index < evalObjectResultAiScore.size(); index++) {
            EvalObjectResultDtoAi objContentInfoScore = evalObjectResultAiScore.get(index);
            EvalAIDataInputDTO evalInputScore = new EvalAIDataInputDTO();
            evalInputScore.setEvalContentId(objContentInfoScore.getEvalContentId());
            String evalResultDataStr = "";
            // Switching on an enum throws NullPointerException when getEvaModeType() is null, so
            // every returned record must carry a mode. Only the four scored modes are handled
            // here; any other mode reaches default and the record is still added with an empty
            // input string.
            switch (objContentInfoScore.getEvaModeType()) {
                case SCORE_WITH_EVAL_AND_IND_GROUP://有评估以及指标分组模板
                    evalResultDataStr = EvalScoreInfoHelper.scoreWithEvalAndIndGroup(objContentInfoScore);
                    break;
                case SCORE_WITH_EVAL_NO_IND_GROUP://有评估无指标分组模板
                    evalResultDataStr = EvalScoreInfoHelper.scoreWithEvalNoIndGroup(objContentInfoScore);
                    break;
                case SCORE_NO_EVAL_WITH_IND_GROUP://无评估有指标分组模板
                    evalResultDataStr = EvalScoreInfoHelper.scoreNoEvalWithIndGroup(objContentInfoScore);
                    break;
                case SCORE_NO_EVAL_NO_IND_GROUP://无评估无指标分组模板
                    evalResultDataStr = EvalScoreInfoHelper.scoreNoEvalNoIndGroup(objContentInfoScore);
                    break;
                default:
                    break;
            }
            // This is set after the switch, so a record whose mode matched no case still produces
            // an entry, with "" as its text.
            evalInputScore.setInputInfoStr(evalResultDataStr);
            evalInputScore.setEvaModeType(objContentInfoScore.getEvaModeType());
            resultData.add(evalInputScore);
        }

        List<Long> contentIdsNoScore = extractFalseKeys(contentIdAndIsScore);
        List<EvalObjectResultDtoAi> evalObjectResultAiNoScore = evalTaskAIService.queryEvalScoreResult(taskId, contentIdsNoScore);
        for (int index = 0; index < evalObjectResultAiNoScore.size(); index++) {
            EvalObjectResultDtoAi objContentInfoNoScore = evalObjectResultAiNoScore.get(index);
            EvalAIDataInputDTO evalInputNoScore = new EvalAIDataInputDTO();
            evalInputNoScore.setEvalContentId(objContentInfoNoScore.getEvalContentId());
            String evalResultDataStr = "";
            // The same rules hold as in the scored pass: a null mode throws, and a mode outside
            // these eight non-scored cases leaves the text as "".
            switch (objContentInfoNoScore.getEvaModeType()) {
                case NOSCORE_WITH_EVAL_AND_IND_GROUP_WITH_TOTAL_AREA:
                    evalResultDataStr = EvalNoScoreInfoHelper.nonScoreWithEvalAndIndGroupWithTotalArea(objContentInfoNoScore);
                    break;
                case NOSCORE_WITH_EVAL_AND_IND_GROUP_WITHOUT_TOTAL_AREA:
                    evalResultDataStr = EvalNoScoreInfoHelper.nonScoreWithEvalAndIndGroupWithoutTotalArea(objContentInfoNoScore);
                    break;
                case NOSCORE_WITH_EVAL_NO_IND_GROUP_WITH_TOTAL_AREA:
                    evalResultDataStr = EvalNoScoreInfoHelper.nonScoreWithEvalNoIndGroupWithTotalArea(objContentInfoNoScore);
                    break;
                case NOSCORE_WITH_EVAL_NO_IND_GROUP_WITHOUT_TOTAL_AREA:
                    evalResultDataStr = EvalNoScoreInfoHelper.nonScoreWithEvalNoIndGroupWithoutTotalArea(objContentInfoNoScore);
                    break;
                case NOSCORE_NO_EVAL_WITH_IND_GROUP_WITH_TOTAL_AREA:
                    evalResultDataStr = EvalNoScoreInfoHelper.nonScoreNoEvalWithIndGroupWithTotalArea(objContentInfoNoScore);
                    break;
                case NOSCORE_NO_EVAL_WITH_IND_GROUP_WITHOUT_TOTAL_AREA:
                    evalResultDataStr = EvalNoScoreInfoHelper.nonScoreNoEvalWithIndGroupWithoutTotalArea(objContentInfoNoScore);
                    break;
                case NOSCORE_NO_EVAL_NO_IND_GROUP_WITH_TOTAL_AREA:
                    evalResultDataStr = EvalNoScoreInfoHelper.nonScoreNoEvalNoIndGroupWithTotalArea(objContentInfoNoScore);
                    break;
                case NOSCORE_NO_EVAL_NO_IND_GROUP_WITHOUT_TOTAL_AREA:
                    evalResultDataStr = EvalNoScoreInfoHelper.nonScoreNoEvalNoIndGroupWithoutTotalArea(objContentInfoNoScore);
                    break;
                default:
                    break;
            }
            evalInputNoScore.setInputInfoStr(evalResultDataStr);
            evalInputNoScore.setEvaModeType(objContentInfoNoScore.getEvaModeType());
            resultData.add(evalInputNoScore);
        }


        // All scored records come first in query order, then all non-scored records in query
        // order.
        return resultData;
    }

    /**
     * contentIdAndIsScore从中提取Key为true的List
     *
     * @param contentIdAndIsScore
     * @return
     */
    public List<Long> extractTrueKeys(List<Map<Long, Boolean>> contentIdAndIsScore) {
        List<Long> trueKeys = new ArrayList<>();
        // Maps are walked in list order, and entries in each map's own iteration order. An id
        // marked true in two maps is added twice. Each value must be non-null, because unboxing a
        // null Boolean in the if throws NullPointerException.
        for (Map<Long, Boolean> map : contentIdAndIsScore) {
            for (Map.Entry<Long, Boolean> entry : map.entrySet()) {
                if (entry.getValue()) {
                    trueKeys.add(entry.getKey());
                }
            }
        }
        return trueKeys;
    }

    /**
     * contentIdAndIsScore List类型里提取Key为false的List
     *
     * @param contentIdAndIsScore
     * @return
     */
    public List<Long> extractFalseKeys(List<Map<Long, Boolean>> contentIdAndIsScore) {
        List<Long> falseKeys = new ArrayList<>();
        // This mirrors extractTrueKeys with the test negated, and a null value throws the same
        // way. An empty input list or empty maps give an empty list, which evalResultDataForAI
        // still passes to the query.
        for (Map<Long, Boolean> map : contentIdAndIsScore) {
            for (Map.Entry<Long, Boolean> entry : map.entrySet()) {
                if (!entry.getValue()) {
                    falseKeys.add(entry.getKey());
                }
            }
        }
        return falseKeys;
    }

}
