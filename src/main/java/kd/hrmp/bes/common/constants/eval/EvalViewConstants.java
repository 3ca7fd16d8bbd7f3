/*
 * Constants of the evaluation preview and online answer pages.
 */
package kd.hrmp.bes.common.constants.eval;

import java.util.Arrays;
import java.util.List;

public interface EvalViewConstants {
    /** Evaluator type codes (EvaluatorTypeEnum) of anonymous answering without a login account. */
    List<String> GNETASKANONTYPE = Arrays.asList("4", "7", "8");

    /** Evaluator type codes where nobody is named, so the login has no sub-task before submitting. */
    List<String> GNETASKANONTYPE_MOD = Arrays.asList("1", "4");
}
