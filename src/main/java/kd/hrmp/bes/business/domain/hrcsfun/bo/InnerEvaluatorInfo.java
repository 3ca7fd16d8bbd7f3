/*
 * An internal evaluator as the superior look-up hands it out: employee id, number and name in
 * the current language.
 */
package kd.hrmp.bes.business.domain.hrcsfun.bo;

public class InnerEvaluatorInfo {
    private Long id;
    private String number;
    private String currLangName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setCurrLangName(String currLangName) {
        this.currLangName = currLangName;
    }

    @Override
    public String toString() {
        return "InnerEvaluatorInfo{id=" + id + ", number=" + number + ", currLangName=" + currLangName + "}";
    }
}
