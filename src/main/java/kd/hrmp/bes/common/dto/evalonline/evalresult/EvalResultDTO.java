/*
 * One saved answer of the login's sub-task: task, content, object and indicator entry with the
 * chosen option(s), number, short answer and reason.
 */
package kd.hrmp.bes.common.dto.evalonline.evalresult;

import java.math.BigDecimal;

/**
 * One saved answer row; the Long ids stay null until set, and no constructor or check ties them
 * together.
 */
public class EvalResultDTO {
    private Long evalTaskId;
    private Long evalContentId;
    private Long evalObjId;
    private String evalObjDataSource;
    private Long evalIndicatorEntryId;
    /**
     * groupId is a String here while the content and indicator DTOs hold group ids as Long, so
     * matching them needs a conversion such as Long.valueOf, which throws on non-numeric text.
     */
    private String groupId;
    private String areacode;
    private String indicatorType;
    private String indicatorClassify;
    /**
     * singleChoice and multipleChoice are both Strings; how several chosen options are packed into
     * multipleChoice is not decided by this class, which stores the text unchanged.
     */
    private String singleChoice;
    private String multipleChoice;
    /**
     * Null when unset; compare with compareTo, since equals also compares scale.
     */
    private BigDecimal numerical;
    /**
     * evaluate and reason are free text stored unchanged; null and empty are both accepted.
     */
    private String evaluate;
    private String reason;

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

    public String getEvalObjDataSource() {
        return evalObjDataSource;
    }

    public void setEvalObjDataSource(String evalObjDataSource) {
        this.evalObjDataSource = evalObjDataSource;
    }

    public Long getEvalIndicatorEntryId() {
        return evalIndicatorEntryId;
    }

    public void setEvalIndicatorEntryId(Long evalIndicatorEntryId) {
        this.evalIndicatorEntryId = evalIndicatorEntryId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAreacode() {
        return areacode;
    }

    public void setAreacode(String areacode) {
        this.areacode = areacode;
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
