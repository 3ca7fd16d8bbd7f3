/*
 * The evaluation parameter configuration (bes_evalparamconfig), one record for the system. Its
 * perdiscont field lists the display fields (bes_evaledobjdiscont) shown for evaluated persons.
 */
package kd.hrmp.bes.business.domain.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class EvalParamConfigService {

    private static final HRBaseServiceHelper CONFIG_HELPER = new HRBaseServiceHelper("bes_evalparamconfig");

    private EvalParamConfigService() {
    }

    /** The configuration record, or null when none is set up. */
    public static DynamicObject getConfigDyn() {
        DynamicObject[] configs = CONFIG_HELPER.query("id,perdiscont", null, "id");
        return configs.length == 0 ? null : configs[0];
    }
}
