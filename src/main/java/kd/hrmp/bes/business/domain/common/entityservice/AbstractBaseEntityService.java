/*
 * Base of the entity services: binds one entity name to its HRBaseServiceHelper and hands the
 * common reads and writes on to it.
 */
package kd.hrmp.bes.business.domain.common.entityservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Each subclass passes one entity name; every method here forwards to the single helper built from
 * it, with no checks or caching of its own.
 */
public abstract class AbstractBaseEntityService {
    /**
     * Protected so subclasses can call helper methods not wrapped here, as EvalTaskEntityService
     * does with queryOriginalOne.
     */
    protected final HRBaseServiceHelper hrBaseServiceHelper;

    protected AbstractBaseEntityService(String entityName) {
        this.hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return hrBaseServiceHelper.generateEmptyDynamicObject();
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return hrBaseServiceHelper.query(selectFields, filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return hrBaseServiceHelper.queryOne(selectFields, filters);
    }

    /**
     * Copies the helper's collection into a new ArrayList, so callers get a list they can change.
     */
    public List<DynamicObject> queryOriginalList(String selectFields, QFilter[] filters) {
        return new ArrayList<>(hrBaseServiceHelper.queryOriginalCollection(selectFields, filters));
    }

    public DynamicObject loadSingle(Object id) {
        return hrBaseServiceHelper.loadSingle(id);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return hrBaseServiceHelper.loadDynamicObjectArray(filters);
    }

    public boolean isExists(QFilter[] filters) {
        return hrBaseServiceHelper.isExists(filters);
    }

    public boolean isExists(QFilter filter) {
        return hrBaseServiceHelper.isExists(filter);
    }

    /**
     * The single-object save returns the helper's saved object; the array form returns the
     * helper's result as Object[].
     */
    public DynamicObject save(DynamicObject obj) {
        return hrBaseServiceHelper.saveOne(obj);
    }

    public Object[] save(DynamicObject[] objects) {
        return hrBaseServiceHelper.save(objects);
    }

    public void delete(Object[] ids) {
        hrBaseServiceHelper.delete(ids);
    }

    /**
     * Deletes by filter rather than by id; EvalSubTaskDomainServiceImpl uses it to clear a
     * content's sub-tasks before saving the regenerated ones.
     */
    public void deleteByFilter(QFilter[] filters) {
        hrBaseServiceHelper.deleteByFilter(filters);
    }
}
