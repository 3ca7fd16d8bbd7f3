/*
 * Stand-in for the platform's form data model: the members the code calls, over one DynamicObject
 * (see kd.bos.form.StandInFormView for the in-memory implementation).
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryName);

    Object getValue(String name);

    void setValue(String name, Object value);
}
