/*
 * How a task's unfinished sub-tasks are handled when the task completes (processmode): in WAIVER
 * mode they count as abstained; in any other mode they are closed and their evaluators that never
 * answered are marked removed.
 */
package kd.hrmp.bes.common.enums;

public enum ProcessModeEnum {
    WAIVER("1");

    private final String code;

    ProcessModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
