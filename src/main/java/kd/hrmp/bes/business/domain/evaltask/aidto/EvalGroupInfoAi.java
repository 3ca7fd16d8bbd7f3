/*
 * One indicator group of an evaluation content with its indicators, for the assistant's result summary.
 */
package kd.hrmp.bes.business.domain.evaltask.aidto;

import java.io.Serializable;
import java.util.List;

/**
 * Holds a group as it is set up, not its results; EvalGroupScoreAi is the result counterpart, with
 * a group score in place of the description. The serialVersionUID is fixed at 1, so a stream
 * written before a field was added still deserializes and the new field is left at its default.
 */
public class EvalGroupInfoAi implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stored as a Long, so an unset id reads null rather than the 0 used for ungrouped. Compare
     * ids with equals, because == on boxed Long values fails outside -128..127.
     */
    private Long groupId;//指标分组id，未分组为0
    private String groupName;//指标分组名称
    private String groupdescription;//指标分组描述
    private int groupAreaSeq;//分组在区域内的顺序
    private int areaSeq;//分组所在区域的顺序
    private List<EvalIndicatorInfoAi> evalIndicatorInfo;//分组下的指标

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

    public String getGroupdescription() {
        return groupdescription;
    }

    public void setGroupdescription(String groupdescription) {
        this.groupdescription = groupdescription;
    }

    public int getGroupAreaSeq() {
        return groupAreaSeq;
    }

    public void setGroupAreaSeq(int groupAreaSeq) {
        this.groupAreaSeq = groupAreaSeq;
    }

    public int getAreaSeq() {
        return areaSeq;
    }

    public void setAreaSeq(int areaSeq) {
        this.areaSeq = areaSeq;
    }

    public List<EvalIndicatorInfoAi> getEvalIndicatorInfo() {
        return evalIndicatorInfo;
    }

    public void setEvalIndicatorInfo(List<EvalIndicatorInfoAi> evalIndicatorInfo) {
        this.evalIndicatorInfo = evalIndicatorInfo;
    }
}
