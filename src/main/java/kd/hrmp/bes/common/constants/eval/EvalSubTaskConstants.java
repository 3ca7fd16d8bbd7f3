/*
 * Constants of sub-task progress and score calculation.
 */
package kd.hrmp.bes.common.constants.eval;

import java.math.RoundingMode;

public interface EvalSubTaskConstants {
    /**
     * Rounding of the intermediate divisions (scale 9 for scores, scale 4 for option ratios); the
     * final results use the content's own rounding mode.
     */
    RoundingMode DEFAULT_ROUND_MODE = RoundingMode.HALF_UP;
}
