/*
 * Status of an evaluated object on the online answer page; it is the status of the evaluator's
 * sub-task for that object ("B" while it is still to be evaluated).
 */
package kd.hrmp.bes.common.enums;

public enum EvalOnlineStatusEnum {
    TOEVAL("B");

    private final String code;

    EvalOnlineStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
