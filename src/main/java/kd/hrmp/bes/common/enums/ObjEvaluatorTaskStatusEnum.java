/*
 * Status of a tracking row of an evaluated object or an evaluator (evalstatus). New rows start at
 * "A" (in progress) and become "B" once every sub-task behind them is evaluated or abstained.
 */
package kd.hrmp.bes.common.enums;

public enum ObjEvaluatorTaskStatusEnum {
    IN_PROGRESS("A"),
    COMPLETED("B");

    private final String code;

    ObjEvaluatorTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
