/*
 * Kind of tip the online answer checks give, so the page knows which prompt to show: the task
 * paused or ended, the evaluator or the current content withdrawn, some objects withdrawn while
 * others can still be evaluated, an object removed, the sub-tasks already submitted, and the
 * evaluator limit reached for the task or for the current content.
 */
package kd.hrmp.bes.common.enums;

public enum EvalValidTypeEnum {
    EVAL_TASK_STATUS_ENUM("1"),
    EVALUATOR_DEL_ENUM("2"),
    EVALUATOR_CON_DEL_ENUM("3"),
    EVALUATOR_CON_OBJ_DEL_ENUM("4"),
    OBJ_DEL_ENUM("5"),
    SUBTASK_FINISH_ENUM("6"),
    OVER_EVALUATOR_NUM_ENUM("7"),
    CUR_OVER_EVALUATOR_NUM("8");

    private final String code;

    EvalValidTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
