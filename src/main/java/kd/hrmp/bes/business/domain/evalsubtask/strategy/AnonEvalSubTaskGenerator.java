/*
 * Anonymous sub-task generator: for each evaluated object of the content, one sub-task per
 * anonymous evaluator. The evaluators are numbered as the anonymous tracking rows are, so progress
 * can pair rows and sub-tasks by evaluator number or account. Anonymous mode "20" with body "20"
 * gives evaluatornummax numbered evaluators; mode "20" with body "10" gives participantnumber
 * evaluators per body row, numbered on across rows; mode "10" gives one account evaluator per body
 * row. Built with adjusted rows instead, the evaluators are the ones those rows name.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.bes.business.domain.anonadjust.AnonEntryRow;
import kd.hrmp.bes.common.utils.NumUtil;

/**
 * @Description 匿名评价子任务生成
 */
public class AnonEvalSubTaskGenerator extends AbstractEvalSubTaskGenerator {

    /**
     * The anonymous evaluators of the content: formatted number, body row (null when there are no
     * body rows) and whether the evaluator logs in with an account.
     */
    private final List<Object[]> evaluatorList = Lists.newArrayList();

    public AnonEvalSubTaskGenerator(DynamicObject evalTaskObj, DynamicObject content) {
        super(evalTaskObj, content, null);
        String anonMode = content.getString("anonmode");
        String evalMainBody = content.getString("evalmainbody");
        DynamicObjectCollection bodyColl = content.getDynamicObjectCollection("evaluatoranonsubentry");
        int evalSeq = 1;
        if ("20".equals(anonMode) && "20".equals(evalMainBody)) {
            for (; evalSeq <= content.getInt("evaluatornummax"); evalSeq++) {
                addEvaluator(evalSeq, null, false);
            }
        } else if ("20".equals(anonMode) && "10".equals(evalMainBody)) {
            for (DynamicObject body : bodyColl) {
                for (int i = 0; i < body.getInt("participantnumber"); i++) {
                    addEvaluator(evalSeq++, body, false);
                }
            }
        } else if ("10".equals(anonMode)) {
            for (DynamicObject body : bodyColl) {
                addEvaluator(evalSeq++, body, true);
            }
        }
    }

    /**
     * Evaluators from adjusted rows: keyed by evaluator number for mode "20" with body "20",
     * matched to body rows by body name for mode "20" with body "10", and looked up by each body
     * row's account for mode "10".
     */
    public AnonEvalSubTaskGenerator(DynamicObject evalTaskObj, DynamicObject content, Map<String, AnonEntryRow> adjustEvaluatorRowMap) {
        super(evalTaskObj, content, null);
        String anonMode = content.getString("anonmode");
        String evalMainBody = content.getString("evalmainbody");
        DynamicObjectCollection bodyColl = content.getDynamicObjectCollection("evaluatoranonsubentry");
        if ("20".equals(anonMode) && "20".equals(evalMainBody)) {
            for (String evaluatorNumber : adjustEvaluatorRowMap.keySet()) {
                addEvaluator(Integer.parseInt(evaluatorNumber), null, false);
            }
        } else if ("20".equals(anonMode) && "10".equals(evalMainBody)) {
            for (DynamicObject body : bodyColl) {
                for (AnonEntryRow row : adjustEvaluatorRowMap.values()) {
                    if (body.getString("evalbodynameanon").equals(row.getEvalMainBody())) {
                        addEvaluator(Integer.parseInt(row.getEvaluatorNumber()), body, false);
                    }
                }
            }
        } else if ("10".equals(anonMode)) {
            for (DynamicObject body : bodyColl) {
                AnonEntryRow row = adjustEvaluatorRowMap.get(body.getString("accountanon"));
                if (row != null) {
                    addEvaluator(Integer.parseInt(row.getEvaluatorNumber()), body, true);
                }
            }
        }
    }

    private void addEvaluator(int evalSeq, DynamicObject body, boolean usingAccount) {
        evaluatorList.add(new Object[]{NumUtil.formatNumber(evalSeq), body, usingAccount});
    }

    @Override
    public int getCurEvalObjEvalSubTaskList(List<DynamicObject> subTaskList, int contentTaskNum) {
        for (Object[] evaluator : evaluatorList) {
            String evaluatorNumber = (String) evaluator[0];
            DynamicObject body = (DynamicObject) evaluator[1];
            boolean usingAccount = (Boolean) evaluator[2];
            String evaluatorName = usingAccount ? body.getString("accountanon") : evaluatorNumber;
            DynamicObject oneEvalSubTask = evalSubTaskEntityService.generateEmptyDynamicObject();
            oneEvalSubTask.set("evalbodyweight", body == null ? new BigDecimal(100) : getBodyWeight(body, "evalbodyweightanon"));
            subTaskEntryByIndicator(indicatorColl, oneEvalSubTask);
            setEvalSubTaskCommonProp(contentTaskNum, this.getEvalObjName() + " -> " + evaluatorName, oneEvalSubTask);
            oneEvalSubTask.set("evaldatasource", "20");
            oneEvalSubTask.set("evaluatornumber", evaluatorNumber);
            oneEvalSubTask.set("usingaccount", usingAccount);
            if (body != null) {
                oneEvalSubTask.set("evaluatoranonentryid", body.getLong("id"));
                oneEvalSubTask.set("evalbodynameanon", body.get("evalbodynameanon"));
                oneEvalSubTask.set("accountanon", body.get("accountanon"));
                oneEvalSubTask.set("evalmainbodyseq", body.get("evalmainbodyseq"));
            }
            subTaskList.add(oneEvalSubTask);
            contentTaskNum++;
        }
        return contentTaskNum;
    }
}
