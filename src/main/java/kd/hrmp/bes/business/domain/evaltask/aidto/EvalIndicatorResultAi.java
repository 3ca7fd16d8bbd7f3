/*
 * The result of one indicator for one evaluated object: score, per-body scores, reasons, options or short answers.
 */
package kd.hrmp.bes.business.domain.evaltask.aidto;

import java.io.Serializable;
import java.util.List;

/**
 * Carries score, option and short-answer result fields side by side; nothing here picks one, so
 * fields that do not apply stay null. It also repeats the group id, name and in-area order, so an
 * indicator can be placed in its group without holding the EvalGroupScoreAi.
 */
public class EvalIndicatorResultAi implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The indicator is identified both by id and by code (indicatorNumber), whereas
     * EvalIndicatorInfoAi carries neither and has only the name.
     */
    private Long indicatorId;//指标id
    private String indicatorName;//指标名称
    private String indicatorNumber;//指标编码
    private String indicatorType;//指标类型
    /**
     * Text like the other scores in these records, so an absent score reads null rather than 0.
     */
    private String indicatorScore;//指标得分
    private String indicatorResultInfo;//各评价主体评分
    /**
     * One reason string covers the whole indicator, while each option of a choice indicator
     * carries its own reasons in EvalIndicatorOptionResultAi.
     */
    private String indicatorReason;//评价原因
    private String shortAnswer;//填空题答案
    /**
     * The getter returns the stored list and the setter keeps the caller's list, so changes made
     * through either reference show up in this record; the field is null until set.
     */
    private List<EvalIndicatorOptionResultAi> evalIndicatorOption;//选项结果
    /**
     * The three int order fields default to 0. Unlike EvalGroupScoreAi, there is no order for the
     * group's own area here, only groupAreaSeq.
     */
    private int indicgroupseq;//指标在分组内的顺序
    private int indicAreaSeq;//指标所在区域顺序
    /**
     * Null when unset, which is distinct from the 0 marking ungrouped. Check for null before
     * unboxing into a long, or a NullPointerException is thrown.
     */
    private Long indicatorGroupId;//指标分组id
    private String indicatorGroupName;//指标分组名称
    private int groupAreaSeq;//分组在区域内的顺序

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getIndicatorNumber() {
        return indicatorNumber;
    }

    public void setIndicatorNumber(String indicatorNumber) {
        this.indicatorNumber = indicatorNumber;
    }

    public String getIndicatorType() {
        return indicatorType;
    }

    public void setIndicatorType(String indicatorType) {
        this.indicatorType = indicatorType;
    }

    public String getIndicatorScore() {
        return indicatorScore;
    }

    public void setIndicatorScore(String indicatorScore) {
        this.indicatorScore = indicatorScore;
    }

    public String getIndicatorResultInfo() {
        return indicatorResultInfo;
    }

    public void setIndicatorResultInfo(String indicatorResultInfo) {
        this.indicatorResultInfo = indicatorResultInfo;
    }

    public String getIndicatorReason() {
        return indicatorReason;
    }

    public void setIndicatorReason(String indicatorReason) {
        this.indicatorReason = indicatorReason;
    }

    public String getShortAnswer() {
        return shortAnswer;
    }

    public void setShortAnswer(String shortAnswer) {
        this.shortAnswer = shortAnswer;
    }

    public List<EvalIndicatorOptionResultAi> getEvalIndicatorOption() {
        return evalIndicatorOption;
    }

    public void setEvalIndicatorOption(List<EvalIndicatorOptionResultAi> evalIndicatorOption) {
        this.evalIndicatorOption = evalIndicatorOption;
    }

    public int getIndicgroupseq() {
        return indicgroupseq;
    }

    public void setIndicgroupseq(int indicgroupseq) {
        this.indicgroupseq = indicgroupseq;
    }

    public int getIndicAreaSeq() {
        return indicAreaSeq;
    }

    public void setIndicAreaSeq(int indicAreaSeq) {
        this.indicAreaSeq = indicAreaSeq;
    }

    public Long getIndicatorGroupId() {
        return indicatorGroupId;
    }

    public void setIndicatorGroupId(Long indicatorGroupId) {
        this.indicatorGroupId = indicatorGroupId;
    }

    public String getIndicatorGroupName() {
        return indicatorGroupName;
    }

    public void setIndicatorGroupName(String indicatorGroupName) {
        this.indicatorGroupName = indicatorGroupName;
    }

    public int getGroupAreaSeq() {
        return groupAreaSeq;
    }

    public void setGroupAreaSeq(int groupAreaSeq) {
        this.groupAreaSeq = groupAreaSeq;
    }
}
