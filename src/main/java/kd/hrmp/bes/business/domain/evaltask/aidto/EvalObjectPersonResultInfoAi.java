/*
 * Holds one row of an evaluation result report: the evaluated person or organisation, its
 * identifying and organisational details, its total score, and its per-group scores as
 * EvalGroupScoreAi items. It is a plain bean with a getter and setter for each field and no logic
 * of its own.
 */
package kd.hrmp.bes.business.domain.evaltask.aidto;

import java.math.BigDecimal;
import java.util.List;

/**
 * 结果报告人员评分情况
 */
public class EvalObjectPersonResultInfoAi {
    private static final long serialVersionUID = 1L;
    //类型 评估组织 OBJINFO 评估人员 EVALCONTENT
    private String objType;
    //评估对象组织/评估人 信息记录 标识
    private Long perEntryId;
    //评估对象信息
    private Long objInfoPerEntryId;
    private String perName;
    private String perNumber;
    private String perCompany;
    private String perAdminOrg;
    private String perPosition;
    private String perJob;
    /**
     * BigDecimal keeps the exact decimal total, unlike the int totalScore in
     * EvalObjectResultDtoAi. No rounding or scale is applied here.
     */
    private BigDecimal totalScore;
    /**
     * The list is stored and returned as given, not copied, so changes made through it are seen by
     * every holder of this object.
     */
    private List<EvalGroupScoreAi> groups;

    public Long getObjInfoPerEntryId() {
        return objInfoPerEntryId;
    }

    public void setObjInfoPerEntryId(Long objInfoPerEntryId) {
        this.objInfoPerEntryId = objInfoPerEntryId;
    }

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

    public Long getPerEntryId() {
        return perEntryId;
    }

    public void setPerEntryId(Long perEntryId) {
        this.perEntryId = perEntryId;
    }

    public List<EvalGroupScoreAi> getGroups() {
        return groups;
    }

    public void setGroups(List<EvalGroupScoreAi> groups) {
        this.groups = groups;
    }

}
