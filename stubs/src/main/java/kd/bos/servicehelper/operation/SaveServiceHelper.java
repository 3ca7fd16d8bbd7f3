/*
 * Stand-in for the platform's direct save: stores the objects under the entity of their type.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] update(DynamicObject[] objects, OperateOption option) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject obj = objects[i];
            ids[i] = new HRBaseServiceHelper(obj.getDynamicObjectType().getName()).saveOne(obj).getPkValue();
        }
        return ids;
    }
}
