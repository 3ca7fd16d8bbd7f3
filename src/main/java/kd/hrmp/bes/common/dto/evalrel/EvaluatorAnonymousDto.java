/*
 * An anonymous evaluator account row of an evaluation content.
 */
package kd.hrmp.bes.common.dto.evalrel;

import java.util.Date;

/**
 * All fields are boxed or reference types and start as null until set, so a row built without
 * every setter call carries nulls.
 */
public class EvaluatorAnonymousDto {
    private String accountanon;
    /**
     * A plain String, stored and returned exactly as given.
     */
    private String passwordanon;
    private String evalSubName;
    private String evalSubDescribe;
    /**
     * An Integer, so the weight here can only be a whole number, unlike the BigDecimal weight of
     * EvalBodyInfo.
     */
    private Integer evalSubWeight;
    /**
     * Boxed, so it can be null. Unboxing a null into an int, for example to pass it to
     * NumUtil.formatNumber, throws a NullPointerException.
     */
    private Integer evaluatorNum;
    /**
     * The getter returns the stored Date instance itself, so changing the returned object changes
     * this row.
     */
    private Date generatetime;
    /**
     * Boxed like the other number fields, so comparing two values with == tests identity rather
     * than value; use equals or unbox them first.
     */
    private Integer evalmainbodyseq;

    public String getAccountanon() {
        return accountanon;
    }

    public void setAccountanon(String accountanon) {
        this.accountanon = accountanon;
    }

    public String getPasswordanon() {
        return passwordanon;
    }

    public void setPasswordanon(String passwordanon) {
        this.passwordanon = passwordanon;
    }

    public String getEvalSubName() {
        return evalSubName;
    }

    public void setEvalSubName(String evalSubName) {
        this.evalSubName = evalSubName;
    }

    public String getEvalSubDescribe() {
        return evalSubDescribe;
    }

    public void setEvalSubDescribe(String evalSubDescribe) {
        this.evalSubDescribe = evalSubDescribe;
    }

    public Integer getEvalSubWeight() {
        return evalSubWeight;
    }

    public void setEvalSubWeight(Integer evalSubWeight) {
        this.evalSubWeight = evalSubWeight;
    }

    public Integer getEvaluatorNum() {
        return evaluatorNum;
    }

    public void setEvaluatorNum(Integer evaluatorNum) {
        this.evaluatorNum = evaluatorNum;
    }

    public Date getGeneratetime() {
        return generatetime;
    }

    public void setGeneratetime(Date generatetime) {
        this.generatetime = generatetime;
    }

    public Integer getEvalmainbodyseq() {
        return evalmainbodyseq;
    }

    public void setEvalmainbodyseq(Integer evalmainbodyseq) {
        this.evalmainbodyseq = evalmainbodyseq;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, passwordanon included.
        return "EvaluatorAnonymousDto{" + "accountanon=" + accountanon + ", " + "passwordanon=" + passwordanon + ", " + "evalSubName=" + evalSubName + ", " + "evalSubDescribe=" + evalSubDescribe + ", " + "evalSubWeight=" + evalSubWeight + ", " + "evaluatorNum=" + evaluatorNum + ", " + "generatetime=" + generatetime + ", " + "evalmainbodyseq=" + evalmainbodyseq + "}";
    }
}
