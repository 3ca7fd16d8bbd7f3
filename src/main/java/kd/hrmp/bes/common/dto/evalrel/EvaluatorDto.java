/*
 * An evaluator of a relation request: its id, type ("1" employee, "2" outside person), operation
 * type ("1" added) and, for outside persons, its display data.
 */
package kd.hrmp.bes.common.dto.evalrel;

/**
 * Unset fields stay null; nothing here checks that the type and operation codes hold any
 * particular value.
 */
public class EvaluatorDto {
    private Long evaluatorId;
    /**
     * Kept as a String and compared as text, so the code "1" and the number 1 never match.
     */
    private String evaluatorType;
    private String evaluatorOpType;
    /**
     * Null until set, so a reader must check it before use.
     */
    private EvaluatorInfo evaluatorInfo;

    public Long getEvaluatorId() {
        return evaluatorId;
    }

    public void setEvaluatorId(Long evaluatorId) {
        this.evaluatorId = evaluatorId;
    }

    public String getEvaluatorType() {
        return evaluatorType;
    }

    public void setEvaluatorType(String evaluatorType) {
        this.evaluatorType = evaluatorType;
    }

    public String getEvaluatorOpType() {
        return evaluatorOpType;
    }

    public void setEvaluatorOpType(String evaluatorOpType) {
        this.evaluatorOpType = evaluatorOpType;
    }

    public EvaluatorInfo getEvaluatorInfo() {
        return evaluatorInfo;
    }

    public void setEvaluatorInfo(EvaluatorInfo evaluatorInfo) {
        this.evaluatorInfo = evaluatorInfo;
    }

    @Override
    public String toString() {
        // The nested evaluatorInfo prints through its own toString, or as "null" when it is unset.
        return "EvaluatorDto{" + "evaluatorId=" + evaluatorId + ", " + "evaluatorType=" + evaluatorType + ", " + "evaluatorOpType=" + evaluatorOpType + ", " + "evaluatorInfo=" + evaluatorInfo + "}";
    }
}
