/*
 * Reads ids and values off lists of records: the records' own ids, the id held in a base-data or
 * id field, and string fields.
 */
package kd.hrmp.bes.common.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public final class DynamicObjectIdUtils {
    private DynamicObjectIdUtils() {
    }

    /**
     * The id in the field: the id of a referenced base-data object, or the field's own number; 0
     * when empty.
     */
    public static long getBaseDataId(DynamicObject obj, String field) {
        Object value = obj.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return obj.getLong(field);
    }

    public static List<Long> getIds(List<DynamicObject> objList) {
        return getIds(objList, "id");
    }

    public static List<Long> getIds(DynamicObject[] objArr) {
        return getIds(Arrays.asList(objArr), "id");
    }

    public static List<Long> getIds(DynamicObject[] objArr, String field) {
        return getIds(Arrays.asList(objArr), field);
    }

    public static List<Long> getIds(List<DynamicObject> objList, String field) {
        return objList.stream().map(obj -> getBaseDataId(obj, field)).distinct().collect(Collectors.toList());
    }

    public static List<String> getStrProp(List<DynamicObject> objList, String field) {
        return objList.stream().map(obj -> obj.getString(field)).distinct().collect(Collectors.toList());
    }
}
