/*
 * The result of one option of a choice indicator: votes, share, reasons and votes per evaluator body.
 */
package kd.hrmp.bes.business.domain.evaltask.aidto;

import java.io.Serializable;

/**
 * There is one of these per option of a choice indicator, listed under
 * EvalIndicatorResultAi.evalIndicatorOption.
 */
public class EvalIndicatorOptionResultAi implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long optId;//选项id
    private String optname;//选项名称
    /**
     * An int that defaults to 0, so an option whose order was never set ties with an option at
     * position 0.
     */
    private int optsindicaseq;//选项顺序
    /**
     * The share and the vote count are both text, and neither is derived from the other here.
     * Whoever sets them must keep them consistent: for example, 1 vote out of 4 means a share of
     * 25.
     */
    private String optratio;//选项占比（%）
    private String optvotes;//票数
    private String indicatorReason;//选中该选项的评价原因
    /**
     * Has the same property name as the option names in EvalIndicatorInfoAi, but holds the votes
     * of each evaluator body.
     */
    private String indicatorOptionStr;//各评价主体票数

    public Long getOptId() {
        return optId;
    }

    public void setOptId(Long optId) {
        this.optId = optId;
    }

    public String getOptname() {
        return optname;
    }

    public void setOptname(String optname) {
        this.optname = optname;
    }

    public int getOptsindicaseq() {
        return optsindicaseq;
    }

    public void setOptsindicaseq(int optsindicaseq) {
        this.optsindicaseq = optsindicaseq;
    }

    public String getOptratio() {
        return optratio;
    }

    public void setOptratio(String optratio) {
        this.optratio = optratio;
    }

    public String getOptvotes() {
        return optvotes;
    }

    public void setOptvotes(String optvotes) {
        this.optvotes = optvotes;
    }

    public String getIndicatorReason() {
        return indicatorReason;
    }

    public void setIndicatorReason(String indicatorReason) {
        this.indicatorReason = indicatorReason;
    }

    public String getIndicatorOptionStr() {
        return indicatorOptionStr;
    }

    public void setIndicatorOptionStr(String indicatorOptionStr) {
        this.indicatorOptionStr = indicatorOptionStr;
    }
}
