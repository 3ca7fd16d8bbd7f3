/*
 * An indicator group of an evaluation content with its area and its place on the online page.
 */
package kd.hrmp.bes.common.dto.evalonline.evalcontent;

/**
 * Mutable holder; groupId is a boxed Long that stays null until set, while the three int positions
 * default to 0.
 */
public class EvalContentGroupDTO {
    private Long groupId;
    private String groupName;
    private String groupDesc;
    /**
     * groupSeq, groupAreaSeq and groupOnlineSeq are three separate orderings held side by side;
     * none is derived from another here, so each must be set on its own.
     */
    private int groupSeq;
    /**
     * The area code is a String kept apart from groupAreaSeq; changing one does not update the
     * other.
     */
    private String groupAreaCode;
    private int groupAreaSeq;
    private int groupOnlineSeq;

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupDesc() {
        return groupDesc;
    }

    public void setGroupDesc(String groupDesc) {
        this.groupDesc = groupDesc;
    }

    public int getGroupSeq() {
        return groupSeq;
    }

    public void setGroupSeq(int groupSeq) {
        this.groupSeq = groupSeq;
    }

    public String getGroupAreaCode() {
        return groupAreaCode;
    }

    public void setGroupAreaCode(String groupAreaCode) {
        this.groupAreaCode = groupAreaCode;
    }

    public int getGroupAreaSeq() {
        return groupAreaSeq;
    }

    public void setGroupAreaSeq(int groupAreaSeq) {
        this.groupAreaSeq = groupAreaSeq;
    }

    public int getGroupOnlineSeq() {
        return groupOnlineSeq;
    }

    public void setGroupOnlineSeq(int groupOnlineSeq) {
        this.groupOnlineSeq = groupOnlineSeq;
    }
}
