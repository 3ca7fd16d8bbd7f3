/*
 * An evaluated object of an evaluation content on the online page, with its evaluators, the
 * status of the login's sub-task and its score. Person and organisation objects extend it.
 */
package kd.hrmp.bes.common.dto.evalonline.evalobject;

import java.util.List;

/**
 * Base type with no constructor of its own and no equals or hashCode, so two instances are equal
 * only when they are the same object; the person and organisation subclasses inherit all these
 * fields and accessors.
 */
public class EvalObjectDTO {
    private Long evalTaskId;
    private Long evalContentId;
    private Long evalObjId;
    private String evalObjType;
    private String evaluatorType;
    /**
     * setEvaluators stores the caller's list, not a copy, so later changes to that list show
     * through here.
     */
    private List<String> evaluators;
    /**
     * The int accuracy defaults to 0 when never set.
     */
    private int scoreaccuracy;
    private String carrytype;
    private String indicatorEvalType;
    /**
     * Status is free text; any string, null included, is accepted without check.
     */
    private String taskstatus;
    /**
     * The score is kept as text, so numeric use needs parsing first, and null or empty text must
     * be handled before that parsing.
     */
    private String score;

    public Long getEvalTaskId() {
        return evalTaskId;
    }

    public void setEvalTaskId(Long evalTaskId) {
        this.evalTaskId = evalTaskId;
    }

    public Long getEvalContentId() {
        return evalContentId;
    }

    public void setEvalContentId(Long evalContentId) {
        this.evalContentId = evalContentId;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public String getEvalObjType() {
        return evalObjType;
    }

    public void setEvalObjType(String evalObjType) {
        this.evalObjType = evalObjType;
    }

    public String getEvaluatorType() {
        return evaluatorType;
    }

    public void setEvaluatorType(String evaluatorType) {
        this.evaluatorType = evaluatorType;
    }

    public List<String> getEvaluators() {
        return evaluators;
    }

    public void setEvaluators(List<String> evaluators) {
        this.evaluators = evaluators;
    }

    public int getScoreaccuracy() {
        return scoreaccuracy;
    }

    public void setScoreaccuracy(int scoreaccuracy) {
        this.scoreaccuracy = scoreaccuracy;
    }

    public String getCarrytype() {
        return carrytype;
    }

    public void setCarrytype(String carrytype) {
        this.carrytype = carrytype;
    }

    public String getIndicatorEvalType() {
        return indicatorEvalType;
    }

    public void setIndicatorEvalType(String indicatorEvalType) {
        this.indicatorEvalType = indicatorEvalType;
    }

    public String getTaskstatus() {
        return taskstatus;
    }

    public void setTaskstatus(String taskstatus) {
        this.taskstatus = taskstatus;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
