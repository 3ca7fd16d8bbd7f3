/*
 * One indicator of an evaluation content as set up: type, range or options, weight and place.
 */
package kd.hrmp.bes.business.domain.evaltask.aidto;

import java.io.Serializable;

/**
 * Describes an indicator as it is configured; its results live in EvalIndicatorResultAi. That
 * class repeats the name, type, group id, group name and both order fields, with different casing
 * for some property names (indicatorname here, indicatorName there).
 */
public class EvalIndicatorInfoAi implements Serializable {
    private static final long serialVersionUID = 1L;

    private String indicatorname;//指标名称
    private String indicatortype;//指标类型
    private String indicatordescription;//指标描述
    /**
     * The minimum and maximum share one string instead of two numbers, so any arithmetic on the
     * bounds must parse them out first.
     */
    private String indicatorminmax;//数值题的最小-最大值
    /**
     * Holds option names here, while the property of the same name in EvalIndicatorOptionResultAi
     * holds votes per evaluator body; the two are not interchangeable.
     */
    private String indicatorOptionStr;//选项名称
    /**
     * Text rather than a number, so summing the weights of a group means parsing each value first.
     */
    private String weight;//权重
    private int indicAreaSeq;//指标所在区域顺序
    private int indicgroupseq;//指标在分组内的顺序
    /**
     * Repeats the owning group's id, so indicators can be listed outside their EvalGroupInfoAi. It
     * is null when never set, which is distinct from the 0 that marks ungrouped.
     */
    private Long indicatorGroupId;//指标分组id
    private String indicatorGroupName;//指标分组名称

    public String getIndicatorname() {
        return indicatorname;
    }

    public void setIndicatorname(String indicatorname) {
        this.indicatorname = indicatorname;
    }

    public String getIndicatortype() {
        return indicatortype;
    }

    public void setIndicatortype(String indicatortype) {
        this.indicatortype = indicatortype;
    }

    public String getIndicatordescription() {
        return indicatordescription;
    }

    public void setIndicatordescription(String indicatordescription) {
        this.indicatordescription = indicatordescription;
    }

    public String getIndicatorminmax() {
        return indicatorminmax;
    }

    public void setIndicatorminmax(String indicatorminmax) {
        this.indicatorminmax = indicatorminmax;
    }

    public String getIndicatorOptionStr() {
        return indicatorOptionStr;
    }

    public void setIndicatorOptionStr(String indicatorOptionStr) {
        this.indicatorOptionStr = indicatorOptionStr;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public int getIndicAreaSeq() {
        return indicAreaSeq;
    }

    public void setIndicAreaSeq(int indicAreaSeq) {
        this.indicAreaSeq = indicAreaSeq;
    }

    public int getIndicgroupseq() {
        return indicgroupseq;
    }

    public void setIndicgroupseq(int indicgroupseq) {
        this.indicgroupseq = indicgroupseq;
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
