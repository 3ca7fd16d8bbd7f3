/*
 * One indicator group of an evaluated person or organisation with its group score and indicator results.
 */
package kd.hrmp.bes.business.domain.evaltask.aidto;

import java.io.Serializable;
import java.util.List;

/**
 * Carries the same id, name and two order fields as EvalGroupInfoAi. In place of the description
 * it holds the group's score and its per-indicator results.
 */
public class EvalGroupScoreAi implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long groupId;//指标分组id，未分组为0
    private String groupName;//指标分组名称
    /**
     * Both order fields are ints and default to 0 when never set, so a group whose order was never
     * set ties with any group placed at 0.
     */
    private int groupAreaSeq;//分组在区域内的顺序
    private int areaSeq;//分组所在区域的顺序
    /**
     * Kept as text rather than a number, so readers get whatever formatting the caller of the
     * setter applied. EvalObjectOrgResultInfoAi.totalScore, by contrast, is a BigDecimal.
     */
    private String groupScoreInfo;//分组得分
    private List<EvalIndicatorResultAi> indicatorScores;//分组下的指标结果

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

    public String getGroupScoreInfo() {
        return groupScoreInfo;
    }

    public void setGroupScoreInfo(String groupScoreInfo) {
        this.groupScoreInfo = groupScoreInfo;
    }

    public List<EvalIndicatorResultAi> getIndicatorScores() {
        return indicatorScores;
    }

    public void setIndicatorScores(List<EvalIndicatorResultAi> indicatorScores) {
        this.indicatorScores = indicatorScores;
    }
}
