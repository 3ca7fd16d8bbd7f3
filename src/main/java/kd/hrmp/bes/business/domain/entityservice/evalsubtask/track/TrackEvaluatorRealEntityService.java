/*
 * Reads records of the bes_trackevaluatorreal entity through the base entity service bound in the
 * constructor. The id lookups skip rows whose removemark is true, except queryAllById, which loads
 * the full object without that filter. queryAllRealByIds matches the given ids against either the
 * internal person id or the outsider entry id, limited to one task and content.
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;

public class TrackEvaluatorRealEntityService extends AbstractBaseEntityService {
    public TrackEvaluatorRealEntityService() {
        super("bes_trackevaluatorreal");
    }

    public DynamicObject queryOnById(Object id) {
        QFilter removeFilter = new QFilter("removemark", "=", Boolean.FALSE);
        QFilter idFilter = new QFilter("id", "=", id);
        idFilter.and(removeFilter);
        return queryOne("evaluatorsource,evalinternalper.id,evaluatorrealentryid,evaloutsiderentryid,evalorouttel,user.id,evalbody.id,evaloroutname", idFilter.toArray());
    }

    public DynamicObject[] queryByPkIds(List<Object> pkIds) {
        QFilter removeFilter = new QFilter("removemark", "=", Boolean.FALSE);
        QFilter idFilter = new QFilter("id", "in", pkIds);
        idFilter.and(removeFilter);
        return query("evaluatorsource,evaluatorrealentryid,evalinternalper,evaloutsiderentryid,completeevalnum,totalevalnum", idFilter.toArray());
    }

    public DynamicObject queryAllById(Object id) {
        return loadSingle(id);
    }

    public DynamicObject[] queryAllRealByIds(List<Long> ids, Long taskId, Long contentId) {
        QFilter idFilter = new QFilter("evalinternalper.id", "in", ids);
        idFilter.or(new QFilter("evaloutsiderentryid", "in", ids));
        QFilter taskFilter = new QFilter("evaltask.id", "=", taskId);
        taskFilter.and(new QFilter("taskcontentid", "=", contentId));
        // Ordering by evaluatorsource, then evaloroutnumber, then id gives a repeatable order even
        // when source and number tie.
        String orderBy = "evaluatorsource asc,evaloroutnumber asc,id asc";
        return hrBaseServiceHelper.query("evaluatorsource,taskcontentid,evaltask,evaloroutname,evaloroutnumber,evalorouttel,evaloroutcompany,evaloroutadminorg,evaloroutpos,evaloroutjob,evalinternalper.id,evaloutsiderentryid", new QFilter[]{idFilter, taskFilter}, orderBy);
    }
}
