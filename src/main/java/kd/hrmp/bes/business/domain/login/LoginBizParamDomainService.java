/*
 * The business parameters behind an evaluation link: a link carries only the id of a
 * bes_loginbizparam record, which holds the evaluation task (evaltaskid) the link opens.
 */
package kd.hrmp.bes.business.domain.login;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class LoginBizParamDomainService {
    public static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("bes_loginbizparam");
    private static final LoginBizParamDomainService INSTANCE = new LoginBizParamDomainService();

    public static LoginBizParamDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * The link's parameter record, or null when the id is missing or unknown.
     */
    public DynamicObject queryOne(Object bizParamId) {
        return REPOSITORY.queryOne(bizParamId);
    }
}
