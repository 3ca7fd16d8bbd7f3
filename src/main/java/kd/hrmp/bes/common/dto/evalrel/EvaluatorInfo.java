/*
 * Display data of an outside evaluator.
 */
package kd.hrmp.bes.common.dto.evalrel;

/**
 * Every field has the same name and type as its counterpart in EvalObjectInfo, so copying between
 * the two is field by field with no conversion.
 */
public class EvaluatorInfo {
    private Long id;
    /**
     * Object, like the matching field of EvalObjectInfo. Check whether it is a String or a Map
     * before casting it.
     */
    private Object name;
    /**
     * Kept as the caller gives it; nothing here trims or checks the format.
     */
    private String phone;
    private String email;
    /**
     * Company, department, position and job are Object, so each needs a type check before it is
     * read.
     */
    private Object company;
    private Object department;
    private Object position;
    private Object job;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Object getCompany() {
        return company;
    }

    public void setCompany(Object company) {
        this.company = company;
    }

    public Object getDepartment() {
        return department;
    }

    public void setDepartment(Object department) {
        this.department = department;
    }

    public Object getPosition() {
        return position;
    }

    public void setPosition(Object position) {
        this.position = position;
    }

    public Object getJob() {
        return job;
    }

    public void setJob(Object job) {
        this.job = job;
    }

    @Override
    public String toString() {
        // Lists every field and prints an unset one as "null".
        return "EvaluatorInfo{" + "id=" + id + ", " + "name=" + name + ", " + "phone=" + phone + ", " + "email=" + email + ", " + "company=" + company + ", " + "department=" + department + ", " + "position=" + position + ", " + "job=" + job + "}";
    }
}
