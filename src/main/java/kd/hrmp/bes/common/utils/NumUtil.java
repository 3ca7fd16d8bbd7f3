/*
 * Formats the sequence of an anonymous evaluator as its evaluator number.
 */
package kd.hrmp.bes.common.utils;

public final class NumUtil {
    private NumUtil() {
    }

    /**
     * Pads to three digits: 7 gives "007", 1234 gives "1234".
     */
    public static String formatNumber(int num) {
        return String.format("%03d", num);
    }
}
