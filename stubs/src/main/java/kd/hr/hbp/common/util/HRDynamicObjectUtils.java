/*
 * Stand-in for the platform's object copy: copies every value of the source onto the target,
 * entry rows as copies, leaving out the names to ignore.
 */
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet());
    }

    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreFields) {
        DynamicObject sourceCopy = source.copy();
        for (Map.Entry<String, Object> entry : sourceCopy.getValues().entrySet()) {
            if (ignoreFields != null && ignoreFields.contains(entry.getKey())) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(entry.getKey());
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            } else {
                target.set(entry.getKey(), value);
            }
        }
    }
}
