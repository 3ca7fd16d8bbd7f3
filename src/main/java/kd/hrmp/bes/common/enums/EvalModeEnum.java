/*
 * The kind of result summary of an evaluation content, chosen from its scoring type, whether it
 * has evaluator bodies and indicator groups, and (when not scored) whether it has a total area.
 * Each kind has its own text template.
 */
package kd.hrmp.bes.common.enums;

public enum EvalModeEnum {
    NOSCORE_WITH_EVAL_AND_IND_GROUP_WITH_TOTAL_AREA,
    NOSCORE_WITH_EVAL_AND_IND_GROUP_WITHOUT_TOTAL_AREA,
    NOSCORE_WITH_EVAL_NO_IND_GROUP_WITH_TOTAL_AREA,
    NOSCORE_WITH_EVAL_NO_IND_GROUP_WITHOUT_TOTAL_AREA,
    NOSCORE_NO_EVAL_WITH_IND_GROUP_WITH_TOTAL_AREA,
    NOSCORE_NO_EVAL_WITH_IND_GROUP_WITHOUT_TOTAL_AREA,
    NOSCORE_NO_EVAL_NO_IND_GROUP_WITH_TOTAL_AREA,
    NOSCORE_NO_EVAL_NO_IND_GROUP_WITHOUT_TOTAL_AREA,
    SCORE_WITH_EVAL_AND_IND_GROUP,
    SCORE_WITH_EVAL_NO_IND_GROUP,
    SCORE_NO_EVAL_WITH_IND_GROUP,
    SCORE_NO_EVAL_NO_IND_GROUP
}
