/*
 * Stand-in for the platform's call into another cloud's business service. A call on
 * (cloud, app, service, method) goes to the stand-in class
 * kd.bos.servicehelper.dispatch.<app>.<service>, which answers from the in-memory store.
 * An unknown service or method throws.
 */
package kd.bos.servicehelper;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public final class DispatchServiceHelper {
    private static final String PACKAGE = "kd.bos.servicehelper.dispatch.";

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return HRMServiceHelper.invoke(PACKAGE + appId + "." + serviceName, methodName, args);
    }
}
