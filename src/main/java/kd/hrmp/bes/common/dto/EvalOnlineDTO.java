/*
 * One evaluated object of an online answer page, as the page keeps it (as JSON) in its page cache.
 */
package kd.hrmp.bes.common.dto;

public class EvalOnlineDTO {
    private Long evalTaskId;
    private Long evalContentId;
    private Long evalObjId;
    private String taskStatus;

    public Long getEvalTaskId() {
        return evalTaskId;
    }

    public void setEvalTaskId(Long evalTaskId) {
        this.evalTaskId = evalTaskId;
    }

    public Long getEvalContentId() {
        return evalContentId;
    }

    public void setEvalContentId(Long evalContentId) {
        this.evalContentId = evalContentId;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }
}
