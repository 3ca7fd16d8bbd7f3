/*
 * An evaluation body of a relation request: its id, weight and description.
 */
package kd.hrmp.bes.common.dto.evalrel;

import java.math.BigDecimal;

public class EvalBodyInfo {
    private Long evalBodyId;
    /**
     * Held as a BigDecimal, so the weight keeps its exact decimal digits; a value such as 0.1 is
     * not rounded the way a double would round it.
     */
    private BigDecimal weight;
    /**
     * Typed as Object, so it holds whatever the caller sets. A reader has to check the runtime
     * type before casting it.
     */
    private Object description;

    public Long getEvalBodyId() {
        return evalBodyId;
    }

    public void setEvalBodyId(Long evalBodyId) {
        this.evalBodyId = evalBodyId;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public Object getDescription() {
        return description;
    }

    public void setDescription(Object description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order and prints an unset field as "null".
        return "EvalBodyInfo{" + "evalBodyId=" + evalBodyId + ", " + "weight=" + weight + ", " + "description=" + description + "}";
    }
}
