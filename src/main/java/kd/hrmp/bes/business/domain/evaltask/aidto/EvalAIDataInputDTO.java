/*
 * The assistant's input for one evaluation content: the rendered result text and the mode that chose its template.
 */
package kd.hrmp.bes.business.domain.evaltask.aidto;

import java.io.Serializable;

import kd.hrmp.bes.common.enums.EvalModeEnum;

public class EvalAIDataInputDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long evalContentId;//评估记录id
    private String inputInfoStr;//渲染后的结果文本
    private EvalModeEnum evaModeType;//模版类型

    public Long getEvalContentId() {
        return evalContentId;
    }

    public void setEvalContentId(Long evalContentId) {
        this.evalContentId = evalContentId;
    }

    public String getInputInfoStr() {
        return inputInfoStr;
    }

    public void setInputInfoStr(String inputInfoStr) {
        this.inputInfoStr = inputInfoStr;
    }

    public EvalModeEnum getEvaModeType() {
        return evaModeType;
    }

    public void setEvaModeType(EvalModeEnum evaModeType) {
        this.evaModeType = evaModeType;
    }
}
