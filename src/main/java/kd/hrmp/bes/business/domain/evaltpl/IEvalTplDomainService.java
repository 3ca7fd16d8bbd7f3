/*
 * Evaluation templates (bes_evaltpl): areas, indicator groups, indicators and options that a task
 * content copies when it is created from the template.
 */
package kd.hrmp.bes.business.domain.evaltpl;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEvalTplDomainService {

    /** The whole template with its entries, as a copy the caller may change; null when absent. */
    DynamicObject queryTplDynamicObjId(Long evalTplId);
}
