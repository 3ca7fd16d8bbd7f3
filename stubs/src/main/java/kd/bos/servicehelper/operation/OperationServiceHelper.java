/*
 * Stand-in for the platform's operation runner. The operation pipeline and its plug-ins are not
 * rebuilt; the three task operations this code runs on bes_evaltask do what they are for:
 * "complete" hands the tasks to the task service's pageCompletedEvalTask, as its plug-in would
 * (option schedule_complete "1" for a scheduled completion); "endevaltask" terminates each task
 * (status "F", end date, modifier and modify time, its reason kept); "dochangedeadline" sets each
 * task's planenddate from the id-to-date JSON of the option SetIdAndDateInfo. Any other operation
 * stores the objects given. Objects given by id are loaded first; an id with no record fails the
 * result. The result reports success with the ids of the objects operated on.
 */
package kd.bos.servicehelper.operation;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.enums.EvalTaskStatusEnum;
import kd.hrmp.bes.common.utils.DynamicObjectIdUtils;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject[] objects,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] given = objects == null ? new DynamicObject[0] : objects;
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        if ("bes_evaltask".equals(entityName) && "complete".equals(operateKey)) {
            BesServiceFactory.getService(EvalTaskDomainServiceImpl.class).pageCompletedEvalTask(
                    helper.loadDynamicObjectArray(DynamicObjectIdUtils.getIds(given).toArray()),
                    "1".equals(option.getVariableValue("schedule_complete")));
        } else {
            for (DynamicObject obj : given) {
                if ("bes_evaltask".equals(entityName)) {
                    applyTaskOperation(operateKey, obj, option);
                }
                helper.saveOne(obj);
            }
        }
        for (DynamicObject obj : given) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    private static void applyTaskOperation(String operateKey, DynamicObject task, OperateOption option) {
        if ("endevaltask".equals(operateKey)) {
            Date now = new Date();
            task.set("evaltaskstatus", EvalTaskStatusEnum.TERMINATED.getCode());
            task.set("enddate", now);
            task.set("modifier_id", RequestContext.get().getCurrUserId());
            task.set("modifytime", now);
        } else if ("dochangedeadline".equals(operateKey)) {
            Map<?, ?> dates = SerializationUtils.fromJsonString(option.getVariableValue("SetIdAndDateInfo"), Map.class);
            task.set("planenddate", new Date(((Number) dates.get(String.valueOf(task.getPkValue()))).longValue()));
        }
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
}
