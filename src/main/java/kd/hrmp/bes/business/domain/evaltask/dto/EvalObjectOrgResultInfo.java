/*
 * Result of one evaluated organisation: its identity fields, total score and group scores.
 */
package kd.hrmp.bes.business.domain.evaltask.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Plain holder with no logic; every field is null until its setter runs, and the list and the date
 * are held by reference.
 */
public class EvalObjectOrgResultInfo {
    private String orgName;
    private String orgNumber;
    private String institutionalType;
    private String parManageOrg;
    /**
     * Date is mutable and both accessors pass the same instance, so changing the returned date
     * changes this result too.
     */
    private Date registerDate;
    private String subCompany;
    /**
     * Set on its own: nothing here adds up the group scores, so it stays as given when the groups
     * change.
     */
    private BigDecimal totalScore;
    /**
     * The list is stored and returned as is; a caller adding to the returned list changes this
     * result.
     */
    private List<EvalGroup> groups;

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

    public List<EvalGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<EvalGroup> groups) {
        this.groups = groups;
    }
}
