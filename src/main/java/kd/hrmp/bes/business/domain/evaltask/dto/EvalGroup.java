/*
 * One indicator group of a result (group id 0 gathers the indicators without a group) with its
 * indicators' scores.
 */
package kd.hrmp.bes.business.domain.evaltask.dto;

import java.util.List;

public class EvalGroup {
    private Long groupId;
    private String groupName;
    private List<EvalIndicatorScore> indicatorScores;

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

    public List<EvalIndicatorScore> getIndicatorScores() {
        return indicatorScores;
    }

    public void setIndicatorScores(List<EvalIndicatorScore> indicatorScores) {
        this.indicatorScores = indicatorScores;
    }
}
