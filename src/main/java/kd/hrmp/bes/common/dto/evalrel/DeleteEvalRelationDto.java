/*
 * One request to delete an evaluated object or evaluator from an evaluation content, with the
 * evaluators it names (none by default) and the error code the deletion ends with.
 */
package kd.hrmp.bes.common.dto.evalrel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mutable request holder; unlike the other DTOs, its two evaluator lists start as empty
 * ArrayLists, so their getters return a non-null list until a setter replaces it.
 */
public class DeleteEvalRelationDto {
    private Long evalTaskId;
    private Long evalContentId;
    /**
     * deleteType and businessType are free Strings; no set of allowed values is enforced here.
     */
    private String deleteType;
    private Long businessId;
    private String businessType;
    private String businessName;
    /**
     * Starts null and is only stored; nothing in this class sets or reads it.
     */
    private String errorCode;
    /**
     * Each entry is a String-to-Object map, so readers must cast values; the default list is
     * mutable, so callers can add to it directly through the getter.
     */
    private List<Map<String, Object>> innerEvaluatorInfoList = new ArrayList<>();
    private List<Map<String, Object>> outerEvaluatorInfoList = new ArrayList<>();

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

    public String getDeleteType() {
        return deleteType;
    }

    public void setDeleteType(String deleteType) {
        this.deleteType = deleteType;
    }

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public List<Map<String, Object>> getInnerEvaluatorInfoList() {
        return innerEvaluatorInfoList;
    }

    public void setInnerEvaluatorInfoList(List<Map<String, Object>> innerEvaluatorInfoList) {
        this.innerEvaluatorInfoList = innerEvaluatorInfoList;
    }

    public List<Map<String, Object>> getOuterEvaluatorInfoList() {
        return outerEvaluatorInfoList;
    }

    /**
     * Passing null replaces the default empty list, after which the getter returns null.
     */
    public void setOuterEvaluatorInfoList(List<Map<String, Object>> outerEvaluatorInfoList) {
        this.outerEvaluatorInfoList = outerEvaluatorInfoList;
    }

    /**
     * Prints all fields in declaration order; an untouched instance shows both evaluator lists as
     * [] rather than null.
     */
    @Override
    public String toString() {
        return "DeleteEvalRelationDto{" + "evalTaskId=" + evalTaskId + ", " + "evalContentId=" + evalContentId + ", " + "deleteType=" + deleteType + ", " + "businessId=" + businessId + ", " + "businessType=" + businessType + ", " + "businessName=" + businessName + ", " + "errorCode=" + errorCode + ", " + "innerEvaluatorInfoList=" + innerEvaluatorInfoList + ", " + "outerEvaluatorInfoList=" + outerEvaluatorInfoList + "}";
    }
}
