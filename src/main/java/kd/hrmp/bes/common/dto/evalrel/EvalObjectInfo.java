/*
 * Display data of an evaluated object; name and the organisation fields hold text or a map of
 * texts by language.
 */
package kd.hrmp.bes.common.dto.evalrel;

import java.util.Date;

/**
 * Every field starts as null. The class does nothing to keep one field consistent with another.
 */
public class EvalObjectInfo {
    private Long id;
    /**
     * Callers must test the runtime type, either String or Map, before reading it; casting
     * straight to String fails when a map of texts is stored.
     */
    private Object name;
    private String number;
    /**
     * A plain string, passed through unchanged by the getter and setter.
     */
    private String headPicture;
    private String phone;
    private String email;
    private String gender;
    /**
     * The getter and setter hand over the same Date instance. A caller that changes it also
     * changes this object.
     */
    private Date birthday;
    /**
     * Stored as text on its own, apart from birthday. Setting birthday does not update age, and
     * setting age does not update birthday.
     */
    private String age;
    /**
     * Company, department, position, job and cadreCategory are Object for the same reason as name,
     * so each needs the same type check before use.
     */
    private Object company;
    private Object department;
    private Object position;
    private Object job;
    private Object cadreCategory;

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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHeadPicture() {
        return headPicture;
    }

    public void setHeadPicture(String headPicture) {
        this.headPicture = headPicture;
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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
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

    public Object getCadreCategory() {
        return cadreCategory;
    }

    public void setCadreCategory(Object cadreCategory) {
        this.cadreCategory = cadreCategory;
    }

    @Override
    public String toString() {
        // Prints every field, contact data and birthday included. The Object fields print through
        // their own toString, so a map shows its entries.
        return "EvalObjectInfo{" + "id=" + id + ", " + "name=" + name + ", " + "number=" + number + ", " + "headPicture=" + headPicture + ", " + "phone=" + phone + ", " + "email=" + email + ", " + "gender=" + gender + ", " + "birthday=" + birthday + ", " + "age=" + age + ", " + "company=" + company + ", " + "department=" + department + ", " + "position=" + position + ", " + "job=" + job + ", " + "cadreCategory=" + cadreCategory + "}";
    }
}
