/*
 * Stand-in for the platform's role description: id, number and name of a perm_role record.
 */
package kd.bos.permission.api;

public class RoleInfo {
    private String id;
    private String num;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "RoleInfo{" + id + ", " + num + "}";
    }
}
