/*
 * Mutable data holder for one evaluated person's result: identity fields (name, number, company,
 * administrative org, position, job), an object type string, a total score and a list of EvalGroup
 * entries. Every field is read and written only through plain getters and setters with no
 * validation, defaulting, or copying.
 */
package kd.hrmp.bes.business.domain.evaltask.dto;

import java.math.BigDecimal;
import java.util.List;

public class EvalObjectPersonResultInfo {
    private static final long serialVersionUID = 1L;
    private String objType;
    private String perName;
    private String perNumber;
    private String perCompany;
    private String perAdminOrg;
    private String perPosition;
    private String perJob;
    /**
     * Stays null until setTotalScore is called; nothing here computes it from the groups.
     */
    private BigDecimal totalScore;
    /**
     * The list reference is stored and handed back as is, so changes a caller makes to it change
     * this object's groups.
     */
    private List<EvalGroup> groups;

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getPerNumber() {
        return perNumber;
    }

    public void setPerNumber(String perNumber) {
        this.perNumber = perNumber;
    }

    public String getPerCompany() {
        return perCompany;
    }

    public void setPerCompany(String perCompany) {
        this.perCompany = perCompany;
    }

    public String getPerAdminOrg() {
        return perAdminOrg;
    }

    public void setPerAdminOrg(String perAdminOrg) {
        this.perAdminOrg = perAdminOrg;
    }

    public String getPerPosition() {
        return perPosition;
    }

    public void setPerPosition(String perPosition) {
        this.perPosition = perPosition;
    }

    public String getPerJob() {
        return perJob;
    }

    public void setPerJob(String perJob) {
        this.perJob = perJob;
    }

    public BigDecimal getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(BigDecimal totalScore) {
        this.totalScore = totalScore;
    }

    public String getPerName() {
        return perName;
    }

    public void setPerName(String perName) {
        this.perName = perName;
    }

    public List<EvalGroup> getGroups() {
        return groups;
    }

    /**
     * Keeps the caller's list itself; passing null clears the groups.
     */
    public void setGroups(List<EvalGroup> groups) {
        this.groups = groups;
    }
}
