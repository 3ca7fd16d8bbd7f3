/*
 * An area of an evaluation content (code, name and order).
 */
package kd.hrmp.bes.common.dto.evalonline.evalcontent;

/**
 * Plain mutable holder with no checks; until a setter runs, areaId and both strings read null
 * while seq reads 0.
 */
public class EvalContentAreaDTO {
    private Long areaId;
    private String areaName;
    private String acode;
    /**
     * Primitive int, so an order that was never set and an order explicitly set to 0 look the same
     * to anything that sorts on it.
     */
    private int seq;

    public Long getAreaId() {
        return areaId;
    }

    public void setAreaId(Long areaId) {
        this.areaId = areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getAcode() {
        return acode;
    }

    public void setAcode(String acode) {
        this.acode = acode;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
