/*
 * What one evaluator answered on one indicator, with the evaluator body it belongs to.
 */
package kd.hrmp.bes.business.domain.evaltask.aidto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * Plain serializable holder with no logic: every field starts null, each setter stores its
 * argument as given and each getter returns it, so nothing is validated or converted here.
 */
public class EvaluatorResultInfoAi implements Serializable {
    /**
     * Fixed serial version, so serialized copies of this class read back only while its field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The real-name or anonymous code is kept as text, so callers compare it as a string, not as a
     * number.
     */
    private String realorcryptonym;//实名1/匿名2
    private Long evaluatorId;//评价人分录id
    private String evalbodyname;//评价主体名称
    /**
     * The weight is text, not a number; anyone computing with it has to parse it and deal with
     * null or non-numeric text themselves.
     */
    private String evalbodyweight;//评价主体权重
    private String indicatorName;//指标名称
    private String indicatortype;//指标类型
    private Long evalindicatorentryid;//指标分录id
    /**
     * Null until a score is set; the BigDecimal keeps whatever scale it is given, as nothing here
     * rounds it.
     */
    private BigDecimal numerical;//分值
    private List<EvalIndicatorOptionResultAi> evalIndicatorOptionResult;//选中的选项

    public String getRealorcryptonym() {
        return realorcryptonym;
    }

    public void setRealorcryptonym(String realorcryptonym) {
        this.realorcryptonym = realorcryptonym;
    }

    public Long getEvaluatorId() {
        return evaluatorId;
    }

    public void setEvaluatorId(Long evaluatorId) {
        this.evaluatorId = evaluatorId;
    }

    public String getEvalbodyname() {
        return evalbodyname;
    }

    public void setEvalbodyname(String evalbodyname) {
        this.evalbodyname = evalbodyname;
    }

    public String getEvalbodyweight() {
        return evalbodyweight;
    }

    public void setEvalbodyweight(String evalbodyweight) {
        this.evalbodyweight = evalbodyweight;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getIndicatortype() {
        return indicatortype;
    }

    public void setIndicatortype(String indicatortype) {
        this.indicatortype = indicatortype;
    }

    public Long getEvalindicatorentryid() {
        return evalindicatorentryid;
    }

    public void setEvalindicatorentryid(Long evalindicatorentryid) {
        this.evalindicatorentryid = evalindicatorentryid;
    }

    public BigDecimal getNumerical() {
        return numerical;
    }

    public void setNumerical(BigDecimal numerical) {
        this.numerical = numerical;
    }

    public List<EvalIndicatorOptionResultAi> getEvalIndicatorOptionResult() {
        return evalIndicatorOptionResult;
    }

    /**
     * Stores the list itself, so later changes to the caller's list show through this object, and
     * a null list stays null.
     */
    public void setEvalIndicatorOptionResult(List<EvalIndicatorOptionResultAi> evalIndicatorOptionResult) {
        this.evalIndicatorOptionResult = evalIndicatorOptionResult;
    }
}
