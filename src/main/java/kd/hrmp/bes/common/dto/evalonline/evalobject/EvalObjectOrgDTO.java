/*
 * An evaluated organisation (evaledobjtype 20).
 */
package kd.hrmp.bes.common.dto.evalonline.evalobject;

/**
 * Adds organisation fields to the inherited object fields; orgAdmorgid is the only added field
 * that is not a String, and it stays null until set.
 */
public class EvalObjectOrgDTO extends EvalObjectDTO {
    private String orgName;
    private String orgInstitutionaltype;
    private String orgParmanageorg;
    /**
     * The register date is a String, so no date parsing or format check happens on set, and
     * ordering by it is textual.
     */
    private String orgRegisterdate;
    private String orgSubcompany;
    /**
     * The organisation number is text, so leading zeros are kept exactly as given.
     */
    private String orgOrgnumber;
    private Long orgAdmorgid;

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgInstitutionaltype() {
        return orgInstitutionaltype;
    }

    public void setOrgInstitutionaltype(String orgInstitutionaltype) {
        this.orgInstitutionaltype = orgInstitutionaltype;
    }

    public String getOrgParmanageorg() {
        return orgParmanageorg;
    }

    public void setOrgParmanageorg(String orgParmanageorg) {
        this.orgParmanageorg = orgParmanageorg;
    }

    public String getOrgRegisterdate() {
        return orgRegisterdate;
    }

    public void setOrgRegisterdate(String orgRegisterdate) {
        this.orgRegisterdate = orgRegisterdate;
    }

    public String getOrgSubcompany() {
        return orgSubcompany;
    }

    public void setOrgSubcompany(String orgSubcompany) {
        this.orgSubcompany = orgSubcompany;
    }

    public String getOrgOrgnumber() {
        return orgOrgnumber;
    }

    public void setOrgOrgnumber(String orgOrgnumber) {
        this.orgOrgnumber = orgOrgnumber;
    }

    public Long getOrgAdmorgid() {
        return orgAdmorgid;
    }

    public void setOrgAdmorgid(Long orgAdmorgid) {
        this.orgAdmorgid = orgAdmorgid;
    }
}
