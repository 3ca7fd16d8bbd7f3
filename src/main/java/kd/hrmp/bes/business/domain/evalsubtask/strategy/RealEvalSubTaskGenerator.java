/*
 * Real-name sub-task generator: for each evaluated object of the content, one sub-task per
 * internal evaluator and per listed outsider of that object's evaluator rows, as
 * AbstractRealEvalSubTaskGenerator builds them.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 实名评价子任务生成
 */
public class RealEvalSubTaskGenerator extends AbstractRealEvalSubTaskGenerator {

    public RealEvalSubTaskGenerator(DynamicObject evalTaskObj, DynamicObject content, EvalTaskDependOnDbData dbData) {
        super(evalTaskObj, content, dbData);
    }
}
