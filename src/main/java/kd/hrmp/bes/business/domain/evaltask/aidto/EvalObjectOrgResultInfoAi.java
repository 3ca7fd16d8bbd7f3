/*
 * The result of one evaluated organisation: its details, total score and per-group scores.
 */
package kd.hrmp.bes.business.domain.evaltask.aidto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * The organisation counterpart of the result records, keyed by name and code rather than by an id.
 * Its groups list holds EvalGroupScoreAi entries, each with its own indicator results.
 */
public class EvalObjectOrgResultInfoAi implements Serializable {
    private static final long serialVersionUID = 1L;

    private String orgName;//组织名称
    private String orgNumber;//组织编码
    private String institutionalType;//组织类型
    /**
     * The upper managing organisation and the company are kept as display text, not as ids.
     */
    private String parManageOrg;//上级管理组织
    /**
     * getRegisterDate returns the stored Date itself and the setter keeps the caller's instance,
     * so changing either Date object later also changes this record.
     */
    private Date registerDate;//成立日期
    private String subCompany;//所属公司
    /**
     * Unlike the text scores of groups and indicators, the total is a BigDecimal. Compare totals
     * with compareTo, since equals treats 90.0 and 90.00 as different.
     */
    private BigDecimal totalScore;//总分
    /**
     * Null until set, and shared by reference with the caller just as the date is.
     */
    private List<EvalGroupScoreAi> groups;//指标分组得分

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getInstitutionalType() {
        return institutionalType;
    }

    public void setInstitutionalType(String institutionalType) {
        this.institutionalType = institutionalType;
    }

    public String getParManageOrg() {
        return parManageOrg;
    }

    public void setParManageOrg(String parManageOrg) {
        this.parManageOrg = parManageOrg;
    }

    public Date getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(Date registerDate) {
        this.registerDate = registerDate;
    }

    public String getSubCompany() {
        return subCompany;
    }

    public void setSubCompany(String subCompany) {
        this.subCompany = subCompany;
    }

    public BigDecimal getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(BigDecimal totalScore) {
        this.totalScore = totalScore;
    }

    public List<EvalGroupScoreAi> getGroups() {
        return groups;
    }

    public void setGroups(List<EvalGroupScoreAi> groups) {
        this.groups = groups;
    }
}
