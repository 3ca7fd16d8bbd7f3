/*
 * Status of an evaluation task (evaltaskstatus). A new task is "A"; starting it makes it "C",
 * pausing "D", completing "E", terminating "F" (a template staging task is "S").
 */
package kd.hrmp.bes.common.enums;

public enum EvalTaskStatusEnum {
    NOT_STARTED("A"),
    IN_PROGRESS("C"),
    PAUSED("D"),
    COMPLETED("E"),
    TERMINATED("F");

    private final String code;

    EvalTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
