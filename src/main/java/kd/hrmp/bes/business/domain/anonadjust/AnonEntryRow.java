/*
 * One anonymous evaluator after an adjustment of anonymous relations: its number, the evaluation
 * body (name and sequence) it belongs to and, in account mode, its account.
 */
package kd.hrmp.bes.business.domain.anonadjust;

public class AnonEntryRow {
    private String evaluatorNumber;
    private String evalMainBody;
    private int evalMainBodySeq;
    private String accountAnon;

    public String getEvaluatorNumber() {
        return evaluatorNumber;
    }

    public void setEvaluatorNumber(String evaluatorNumber) {
        this.evaluatorNumber = evaluatorNumber;
    }

    public String getEvalMainBody() {
        return evalMainBody;
    }

    public void setEvalMainBody(String evalMainBody) {
        this.evalMainBody = evalMainBody;
    }

    public int getEvalMainBodySeq() {
        return evalMainBodySeq;
    }

    public void setEvalMainBodySeq(int evalMainBodySeq) {
        this.evalMainBodySeq = evalMainBodySeq;
    }

    public String getAccountAnon() {
        return accountAnon;
    }

    public void setAccountAnon(String accountAnon) {
        this.accountAnon = accountAnon;
    }
}
