/*
 * An evaluated object of a relation request: its id, type ("1" employment record, "2" outside
 * person), the id of its object entry row, its position in the request and its display data.
 */
package kd.hrmp.bes.common.dto.evalrel;

public class EvalObjectDto {
    private Long evalObjId;
    private String evalObjType;
    private long evalObjEntryRowId;
    private int seq;
    private EvalObjectInfo evalObjectInfo;

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public String getEvalObjType() {
        return evalObjType;
    }

    public void setEvalObjType(String evalObjType) {
        this.evalObjType = evalObjType;
    }

    public long getEvalObjEntryRowId() {
        return evalObjEntryRowId;
    }

    public void setEvalObjEntryRowId(long evalObjEntryRowId) {
        this.evalObjEntryRowId = evalObjEntryRowId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public EvalObjectInfo getEvalObjectInfo() {
        return evalObjectInfo;
    }

    public void setEvalObjectInfo(EvalObjectInfo evalObjectInfo) {
        this.evalObjectInfo = evalObjectInfo;
    }

    @Override
    public String toString() {
        return "EvalObjectDto{" + "evalObjId=" + evalObjId + ", " + "evalObjType=" + evalObjType + ", " + "evalObjEntryRowId=" + evalObjEntryRowId + ", " + "seq=" + seq + ", " + "evalObjectInfo=" + evalObjectInfo + "}";
    }
}
