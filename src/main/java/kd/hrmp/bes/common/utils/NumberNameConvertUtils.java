/*
 * Display names of real-name evaluator tracking rows: "name(number)" for an employee
 * (evaluatorsource "1") and "name(telephone)" for an outsider; the bracket is left out when
 * empty.
 */
package kd.hrmp.bes.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

public final class NumberNameConvertUtils {
    private NumberNameConvertUtils() {
    }

    /**
     * Display name of each row keyed by the row's id.
     */
    public static Map<Long, String> getNumberNameMap(DynamicObject[] evaluatorArr) {
        Map<Long, String> result = new HashMap<>(evaluatorArr.length);
        for (DynamicObject evaluator : evaluatorArr) {
            String name = evaluator.getString("evaloroutname");
            String mark = "1".equals(evaluator.getString("evaluatorsource"))
                    ? evaluator.getString("evaloroutnumber") : evaluator.getString("evalorouttel");
            result.put(evaluator.getLong("id"), StringUtils.isBlank(mark) ? name : name + "(" + mark + ")");
        }
        return result;
    }
}
