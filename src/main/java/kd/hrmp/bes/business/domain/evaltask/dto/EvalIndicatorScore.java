/*
 * The weighted average score of one indicator for one evaluated object, with the indicator's
 * number, classification and group.
 */
package kd.hrmp.bes.business.domain.evaltask.dto;

import java.math.BigDecimal;

/**
 * Plain holder with no logic; all fields are null until set. Each score carries its own group id
 * and name, so scores can be grouped by these fields without looking the group up.
 */
public class EvalIndicatorScore {
    /**
     * Boxed Long, null when unset, so unboxing it or comparing it with == instead of equals goes
     * wrong.
     */
    private Long indicatorId;
    private String indicatorName;
    private String indicatorNumber;
    /**
     * Stored as given, with no rounding or range check here; null when the score was never set.
     */
    private BigDecimal indicatorScore;
    private String indicatorType;
    /**
     * Nothing here checks that this id agrees with the EvalGroup the score is listed under; the
     * two are set separately.
     */
    private Long indicatorGroupId;
    private String indicatorGroupName;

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

    public BigDecimal getIndicatorScore() {
        return indicatorScore;
    }

    public void setIndicatorScore(BigDecimal indicatorScore) {
        this.indicatorScore = indicatorScore;
    }

    public String getIndicatorType() {
        return indicatorType;
    }

    public void setIndicatorType(String indicatorType) {
        this.indicatorType = indicatorType;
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
}
