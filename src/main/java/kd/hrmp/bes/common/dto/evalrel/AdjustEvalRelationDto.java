/*
 * One request to adjust the evaluation relations of one evaluation content: the evaluated objects,
 * evaluators and evaluation bodies it brings, the relation records built from them, and whether
 * messages go out afterwards.
 */
package kd.hrmp.bes.common.dto.evalrel;

import java.util.List;
import java.util.Map;

/**
 * Mutable request holder; the four lists and the map are stored by reference, so changes the
 * caller makes after a setter call are seen through this object.
 */
public class AdjustEvalRelationDto {
    private Long evalTaskId;
    private Long evalContentId;
    /**
     * Boxed Boolean that is null when never set, so a plain if on the getter throws
     * NullPointerException through auto-unboxing; Boolean.TRUE.equals(...) treats null as false.
     */
    private Boolean needEvalBody;
    /**
     * The same null rule as needEvalBody applies here.
     */
    private Boolean needSendMsg;
    private String sendMsgAppNumber;
    /**
     * String keys map to Object values, so readers must check the type of each value and cast it.
     */
    private Map<String, Object> msgFieldConfig;
    private List<EvalBodyInfo> evalBodyInfoList;
    private List<EvalObjectDto> evalObjectDtoList;
    private List<EvaluatorDto> evaluatorDtoList;
    /**
     * The relation list is a separate field and is not built here from the object, evaluator or
     * body lists, so it must be filled on its own.
     */
    private List<EvalRelationDto> evalRelationDtoList;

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

    public Boolean getNeedEvalBody() {
        return needEvalBody;
    }

    public void setNeedEvalBody(Boolean needEvalBody) {
        this.needEvalBody = needEvalBody;
    }

    public Boolean getNeedSendMsg() {
        return needSendMsg;
    }

    public void setNeedSendMsg(Boolean needSendMsg) {
        this.needSendMsg = needSendMsg;
    }

    public String getSendMsgAppNumber() {
        return sendMsgAppNumber;
    }

    public void setSendMsgAppNumber(String sendMsgAppNumber) {
        this.sendMsgAppNumber = sendMsgAppNumber;
    }

    public Map<String, Object> getMsgFieldConfig() {
        return msgFieldConfig;
    }

    public void setMsgFieldConfig(Map<String, Object> msgFieldConfig) {
        this.msgFieldConfig = msgFieldConfig;
    }

    public List<EvalBodyInfo> getEvalBodyInfoList() {
        return evalBodyInfoList;
    }

    public void setEvalBodyInfoList(List<EvalBodyInfo> evalBodyInfoList) {
        this.evalBodyInfoList = evalBodyInfoList;
    }

    public List<EvalObjectDto> getEvalObjectDtoList() {
        return evalObjectDtoList;
    }

    public void setEvalObjectDtoList(List<EvalObjectDto> evalObjectDtoList) {
        this.evalObjectDtoList = evalObjectDtoList;
    }

    public List<EvaluatorDto> getEvaluatorDtoList() {
        return evaluatorDtoList;
    }

    public void setEvaluatorDtoList(List<EvaluatorDto> evaluatorDtoList) {
        this.evaluatorDtoList = evaluatorDtoList;
    }

    public List<EvalRelationDto> getEvalRelationDtoList() {
        return evalRelationDtoList;
    }

    public void setEvalRelationDtoList(List<EvalRelationDto> evalRelationDtoList) {
        this.evalRelationDtoList = evalRelationDtoList;
    }

    /**
     * Concatenates every field in declaration order; null fields print as "null", and the lists
     * and the map print through their own toString, so an instance with evalTaskId 1 and no lists
     * set shows "evalTaskId=1" followed by "evalBodyInfoList=null" and the other nulls.
     */
    @Override
    public String toString() {
        return "AdjustEvalRelationDto{" + "evalTaskId=" + evalTaskId + ", " + "evalContentId=" + evalContentId + ", " + "needEvalBody=" + needEvalBody + ", " + "needSendMsg=" + needSendMsg + ", " + "sendMsgAppNumber=" + sendMsgAppNumber + ", " + "msgFieldConfig=" + msgFieldConfig + ", " + "evalBodyInfoList=" + evalBodyInfoList + ", " + "evalObjectDtoList=" + evalObjectDtoList + ", " + "evaluatorDtoList=" + evaluatorDtoList + ", " + "evalRelationDtoList=" + evalRelationDtoList + "}";
    }
}
