/*
 * Result of one evaluation content: its task and content, the evaluated object type (10 person, 20
 * organisation) and the per-object results of that type.
 */
package kd.hrmp.bes.business.domain.evaltask.dto;

import java.util.List;

/**
 * Holds both a person list and an organisation list; nothing here ties the object type code to
 * which list is filled, so readers pick the list by that code and may find the other one null.
 */
public class EvalObjectResultDto {
    private Long evalTaskId;
    private String evalTaskName;
    private Long evalContentId;
    private String evalContentName;
    /**
     * Type code kept as text; compare it with equals on the string.
     */
    private String evalObjType;
    private List<EvalObjectPersonResultInfo> evalObjectPersonResult;
    /**
     * Holds EvalObjectOrgResultInfo entries, one per evaluated organisation; its accessors are
     * getEvalObjectObjResult and setEvalObjectObjResult.
     */
    private List<EvalObjectOrgResultInfo> evalObjectObjResult;

    public Long getEvalTaskId() {
        return evalTaskId;
    }

    public void setEvalTaskId(Long evalTaskId) {
        this.evalTaskId = evalTaskId;
    }

    public String getEvalTaskName() {
        return evalTaskName;
    }

    public void setEvalTaskName(String evalTaskName) {
        this.evalTaskName = evalTaskName;
    }

    public Long getEvalContentId() {
        return evalContentId;
    }

    public void setEvalContentId(Long evalContentId) {
        this.evalContentId = evalContentId;
    }

    public String getEvalContentName() {
        return evalContentName;
    }

    public void setEvalContentName(String evalContentName) {
        this.evalContentName = evalContentName;
    }

    public String getEvalObjType() {
        return evalObjType;
    }

    public void setEvalObjType(String evalObjType) {
        this.evalObjType = evalObjType;
    }

    public List<EvalObjectPersonResultInfo> getEvalObjectPersonResult() {
        return evalObjectPersonResult;
    }

    /**
     * Both list setters store the given reference without copying, and a null list stays null.
     */
    public void setEvalObjectPersonResult(List<EvalObjectPersonResultInfo> evalObjectPersonResult) {
        this.evalObjectPersonResult = evalObjectPersonResult;
    }

    public List<EvalObjectOrgResultInfo> getEvalObjectObjResult() {
        return evalObjectObjResult;
    }

    public void setEvalObjectObjResult(List<EvalObjectOrgResultInfo> evalObjectObjResult) {
        this.evalObjectObjResult = evalObjectObjResult;
    }
}
