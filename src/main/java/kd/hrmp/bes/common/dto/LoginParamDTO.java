/*
 * Who is answering an evaluation task online: the task, the evaluator (internal person id,
 * or phone/anonymous account text) with its id type and evaluator type, the evaluator number
 * and the evaluating body of an anonymous login.
 */
package kd.hrmp.bes.common.dto;

public class LoginParamDTO {
    private Long evalTaskId;
    private Long evaluatorId;
    private String evaluator;
    private String evaluatorIdType;
    private String evaluatorType;
    private String evalNum;
    private String evalBody;

    public Long getEvalTaskId() {
        return evalTaskId;
    }

    public void setEvalTaskId(Long evalTaskId) {
        this.evalTaskId = evalTaskId;
    }

    public Long getEvaluatorId() {
        return evaluatorId;
    }

    public void setEvaluatorId(Long evaluatorId) {
        this.evaluatorId = evaluatorId;
    }

    public String getEvaluator() {
        return evaluator;
    }

    public void setEvaluator(String evaluator) {
        this.evaluator = evaluator;
    }

    public String getEvaluatorIdType() {
        return evaluatorIdType;
    }

    public void setEvaluatorIdType(String evaluatorIdType) {
        this.evaluatorIdType = evaluatorIdType;
    }

    public String getEvaluatorType() {
        return evaluatorType;
    }

    public void setEvaluatorType(String evaluatorType) {
        this.evaluatorType = evaluatorType;
    }

    public String getEvalNum() {
        return evalNum;
    }

    public void setEvalNum(String evalNum) {
        this.evalNum = evalNum;
    }

    public String getEvalBody() {
        return evalBody;
    }

    public void setEvalBody(String evalBody) {
        this.evalBody = evalBody;
    }
}
