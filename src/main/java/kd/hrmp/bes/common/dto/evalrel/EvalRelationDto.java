/*
 * One relation record: an evaluated object under an evaluation body (none when the body id is
 * null) and the evaluators who evaluate it there (none by default).
 */
package kd.hrmp.bes.common.dto.evalrel;

import java.util.ArrayList;
import java.util.List;

public class EvalRelationDto {
    private Long evalBodyId;
    private EvalObjectDto evalObjectDto;
    private List<EvaluatorDto> evaluatorDtoList = new ArrayList<>();

    public Long getEvalBodyId() {
        return evalBodyId;
    }

    public void setEvalBodyId(Long evalBodyId) {
        this.evalBodyId = evalBodyId;
    }

    public EvalObjectDto getEvalObjectDto() {
        return evalObjectDto;
    }

    public void setEvalObjectDto(EvalObjectDto evalObjectDto) {
        this.evalObjectDto = evalObjectDto;
    }

    public List<EvaluatorDto> getEvaluatorDtoList() {
        return evaluatorDtoList;
    }

    public void setEvaluatorDtoList(List<EvaluatorDto> evaluatorDtoList) {
        this.evaluatorDtoList = evaluatorDtoList;
    }

    @Override
    public String toString() {
        return "EvalRelationDto{" + "evalBodyId=" + evalBodyId + ", " + "evalObjectDto=" + evalObjectDto + ", " + "evaluatorDtoList=" + evaluatorDtoList + "}";
    }
}
