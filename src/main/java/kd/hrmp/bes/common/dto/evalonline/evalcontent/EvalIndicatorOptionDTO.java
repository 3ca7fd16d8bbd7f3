/*
 * An option of an indicator of an evaluation content.
 */
package kd.hrmp.bes.common.dto.evalonline.evalcontent;

import java.math.BigDecimal;

/**
 * Mutable holder; the Long ids and optscore stay null until set, and optsindicaseq defaults to 0.
 */
public class EvalIndicatorOptionDTO {
    /**
     * An option carries an indicator id of its own, so it can be matched to an indicator even when
     * read outside that indicator's option list.
     */
    private Long indicatorId;
    private Long indicatorOptionId;
    private String optname;
    /**
     * The three option flags are Strings, so any test on them is a string comparison, and null
     * must be handled before it.
     */
    private String isrequiredopt;
    private String isneedresopt;
    private String isresrequiredopt;
    /**
     * BigDecimal score, null when unset; compareTo treats 2.0 and 2.00 as equal while equals does
     * not.
     */
    private BigDecimal optscore;
    private String optindicatortype;
    /**
     * An int position that reads 0 when never set.
     */
    private int optsindicaseq;

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public Long getIndicatorOptionId() {
        return indicatorOptionId;
    }

    public void setIndicatorOptionId(Long indicatorOptionId) {
        this.indicatorOptionId = indicatorOptionId;
    }

    public String getOptname() {
        return optname;
    }

    public void setOptname(String optname) {
        this.optname = optname;
    }

    public String getIsrequiredopt() {
        return isrequiredopt;
    }

    public void setIsrequiredopt(String isrequiredopt) {
        this.isrequiredopt = isrequiredopt;
    }

    public String getIsneedresopt() {
        return isneedresopt;
    }

    public void setIsneedresopt(String isneedresopt) {
        this.isneedresopt = isneedresopt;
    }

    public String getIsresrequiredopt() {
        return isresrequiredopt;
    }

    public void setIsresrequiredopt(String isresrequiredopt) {
        this.isresrequiredopt = isresrequiredopt;
    }

    public BigDecimal getOptscore() {
        return optscore;
    }

    public void setOptscore(BigDecimal optscore) {
        this.optscore = optscore;
    }

    public String getOptindicatortype() {
        return optindicatortype;
    }

    public void setOptindicatortype(String optindicatortype) {
        this.optindicatortype = optindicatortype;
    }

    public int getOptsindicaseq() {
        return optsindicaseq;
    }

    public void setOptsindicaseq(int optsindicaseq) {
        this.optsindicaseq = optsindicaseq;
    }
}
