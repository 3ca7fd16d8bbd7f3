/*
 * Loads evaluation templates (bes_evaltpl) with their area, group, indicator and option entries.
 */
package kd.hrmp.bes.business.domain.evaltpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EvalTplDomainServiceImpl implements IEvalTplDomainService {

    private static final HRBaseServiceHelper TPL_HELPER = new HRBaseServiceHelper("bes_evaltpl");

    @Override
    public DynamicObject queryTplDynamicObjId(Long evalTplId) {
        return TPL_HELPER.loadSingle(evalTplId);
    }
}
