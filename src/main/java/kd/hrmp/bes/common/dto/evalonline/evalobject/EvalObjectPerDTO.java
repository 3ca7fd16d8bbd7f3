/*
 * An evaluated person (evaledobjtype 10).
 */
package kd.hrmp.bes.common.dto.evalonline.evalobject;

/**
 * Adds person fields to the inherited object fields; all fifteen added fields are Strings and read
 * null until set.
 */
public class EvalObjectPerDTO extends EvalObjectDTO {
    private String perHeadsculpture;
    private String perPername;
    private String perTelephone;
    private String perEmail;
    /**
     * Birthday is text with no format check, so sorting by it is string ordering, not date
     * ordering.
     */
    private String perBirthday;
    private String perPercompany;
    private String perPeradminorg;
    private String perPerposition;
    private String perPerjob;
    private String perPernumber;
    private String perGender;
    /**
     * Age is text as well: arithmetic or numeric sorting needs parsing first, and as strings "9"
     * sorts after "10".
     */
    private String perAge;
    private String perPerdatasource;
    /**
     * Although this holds an id, it is a String, so comparing it with Long ids such as evalObjId
     * needs a conversion.
     */
    private String perEmpposorgrelid;
    private String perCadrecategory;

    public String getPerHeadsculpture() {
        return perHeadsculpture;
    }

    public void setPerHeadsculpture(String perHeadsculpture) {
        this.perHeadsculpture = perHeadsculpture;
    }

    public String getPerPername() {
        return perPername;
    }

    public void setPerPername(String perPername) {
        this.perPername = perPername;
    }

    public String getPerTelephone() {
        return perTelephone;
    }

    public void setPerTelephone(String perTelephone) {
        this.perTelephone = perTelephone;
    }

    public String getPerEmail() {
        return perEmail;
    }

    public void setPerEmail(String perEmail) {
        this.perEmail = perEmail;
    }

    public String getPerBirthday() {
        return perBirthday;
    }

    public void setPerBirthday(String perBirthday) {
        this.perBirthday = perBirthday;
    }

    public String getPerPercompany() {
        return perPercompany;
    }

    public void setPerPercompany(String perPercompany) {
        this.perPercompany = perPercompany;
    }

    public String getPerPeradminorg() {
        return perPeradminorg;
    }

    public void setPerPeradminorg(String perPeradminorg) {
        this.perPeradminorg = perPeradminorg;
    }

    public String getPerPerposition() {
        return perPerposition;
    }

    public void setPerPerposition(String perPerposition) {
        this.perPerposition = perPerposition;
    }

    public String getPerPerjob() {
        return perPerjob;
    }

    public void setPerPerjob(String perPerjob) {
        this.perPerjob = perPerjob;
    }

    public String getPerPernumber() {
        return perPernumber;
    }

    public void setPerPernumber(String perPernumber) {
        this.perPernumber = perPernumber;
    }

    public String getPerGender() {
        return perGender;
    }

    public void setPerGender(String perGender) {
        this.perGender = perGender;
    }

    public String getPerAge() {
        return perAge;
    }

    public void setPerAge(String perAge) {
        this.perAge = perAge;
    }

    public String getPerPerdatasource() {
        return perPerdatasource;
    }

    public void setPerPerdatasource(String perPerdatasource) {
        this.perPerdatasource = perPerdatasource;
    }

    public String getPerEmpposorgrelid() {
        return perEmpposorgrelid;
    }

    public void setPerEmpposorgrelid(String perEmpposorgrelid) {
        this.perEmpposorgrelid = perEmpposorgrelid;
    }

    public String getPerCadrecategory() {
        return perCadrecategory;
    }

    public void setPerCadrecategory(String perCadrecategory) {
        this.perCadrecategory = perCadrecategory;
    }
}
