/*
 * Stand-in for the platform's operation runner. The operation pipeline and its plug-ins are not
 * rebuilt: the objects given (or those loaded by the ids given) are stored under the entity and
 * the result reports success with their ids; an id with no record fails the result. Each result
 * is also kept in memory (executed()) for callers that read what ran.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class OperationServiceHelper {
    private static final List<OperationResult> EXECUTED = Collections.synchronizedList(new ArrayList<>());

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject[] objects,
                                                 OperateOption option) {
        OperationResult result = new OperationResult(operateKey, option);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        for (DynamicObject obj : objects == null ? new DynamicObject[0] : objects) {
            helper.saveOne(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        EXECUTED.add(result);
        return result;
    }

    public static OperationResult executeOperate(String operateKey, String entityName, Object[] ids,
                                                 OperateOption option) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject[] objects = helper.loadDynamicObjectArray(ids);
        OperationResult result = executeOperate(operateKey, entityName, objects, option);
        if (objects.length != ids.length) {
            result.setSuccess(false);
            result.setMessage("records not found: " + (ids.length - objects.length));
        }
        return result;
    }

    /** The results of the operations run so far in this process. */
    public static List<OperationResult> executed() {
        return EXECUTED;
    }
}
