/*
 * One answer to one indicator of an evaluated object, as read from or written to the result
 * entries of an evaluation sub-task.
 */
package kd.hrmp.bes.common.dto;

import java.math.BigDecimal;

/**
 * Plain holder with no logic. Choice, numeric and text answers sit in separate fields, and nothing
 * here ensures that only the one matching the indicator's type is set, so readers choose the field
 * by type.
 */
public class ResultObjectDTO {
    /**
     * Boxed Long, null until set; compare ids with equals, not ==.
     */
    private Long indicatorId;
    private String indicatorType;
    private String indicatorClassify;
    /**
     * Choices are kept as text; no format is checked or parsed here.
     */
    private String singleChoice;
    private String multipleChoice;
    /**
     * Null when no number was given; stored as given, with no rounding.
     */
    private BigDecimal numerical;
    private String evaluate;
    /**
     * Free text is stored as is; an empty string and null are not told apart here.
     */
    private String reason;

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getIndicatorType() {
        return indicatorType;
    }

    public void setIndicatorType(String indicatorType) {
        this.indicatorType = indicatorType;
    }

    public String getIndicatorClassify() {
        return indicatorClassify;
    }

    public void setIndicatorClassify(String indicatorClassify) {
        this.indicatorClassify = indicatorClassify;
    }

    public String getSingleChoice() {
        return singleChoice;
    }

    public void setSingleChoice(String singleChoice) {
        this.singleChoice = singleChoice;
    }

    public String getMultipleChoice() {
        return multipleChoice;
    }

    public void setMultipleChoice(String multipleChoice) {
        this.multipleChoice = multipleChoice;
    }

    public BigDecimal getNumerical() {
        return numerical;
    }

    public void setNumerical(BigDecimal numerical) {
        this.numerical = numerical;
    }

    public String getEvaluate() {
        return evaluate;
    }

    public void setEvaluate(String evaluate) {
        this.evaluate = evaluate;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
