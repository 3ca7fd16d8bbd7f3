/*
 * The outside evaluators of a relation row are kept in one text field (outevaluator_tag) as their
 * outsider row ids between commas, e.g. ",11,12,", so a like-filter on ",11," finds the rows of
 * outsider 11; readers split on commas and drop the blank pieces.
 */
package kd.hrmp.bes.common.utils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class OuterEvalFieldUtil {
    private OuterEvalFieldUtil() {
    }

    /** The ids as ",id1,id2,"; no ids give "". */
    public static String handleOuterIdString(List<Long> outerIds) {
        String joined = outerIds.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(","));
        return joined.isEmpty() ? "" : "," + joined + ",";
    }
}
