/*
 * Status of one evaluation sub-task (taskstatus). "B" waits for the evaluator, "C" is evaluated and
 * "D" is abstained; "C" and "D" both count as completed in the progress counts.
 */
package kd.hrmp.bes.common.enums;

public enum EvalSubTaskStatusEnum {
    UN_EVALUATE("B"),
    IS_EVALUATE("C"),
    ABSTAIN("D");

    private final String code;

    EvalSubTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
