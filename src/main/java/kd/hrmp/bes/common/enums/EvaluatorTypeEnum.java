/*
 * The kind of evaluator of an evaluation content, from the task's real-name/anonymous flag and the
 * content's specific-evaluator, evaluation-body and anonymous-mode codes. The code is what sub-task
 * and online-answer logic compare against ("1" and "4": nobody named; "2", "3", "5", "6": the
 * logged-in evaluator's own rows; "7", "8": anonymous without login name).
 */
package kd.hrmp.bes.common.enums;

public enum EvaluatorTypeEnum {
    REAL_NO_EVALUATOR("1"),
    REAL_USER_MAIN_BODY("2"),
    REAL_USER_NO_MAIN_BODY("3"),
    ANON_NO_EVALUATOR("4"),
    ANON_ACCOUNT_MAIN_BODY("5"),
    ANON_ACCOUNT_NO_MAIN_BODY("6"),
    ANON_MAIN_BODY("7"),
    ANON_NO_MAIN_BODY("8");

    private final String code;

    EvaluatorTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
