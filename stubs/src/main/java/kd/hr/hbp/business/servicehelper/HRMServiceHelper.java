/*
 * Stand-in for the platform's call into other HR apps. A call on (app, service, method) goes to
 * the stand-in class kd.hr.hbp.business.servicehelper.mservice.<app>.<service>, which answers from
 * the records of the in-memory store. An unknown app, service or method throws.
 */
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.TypesContainer;

public final class HRMServiceHelper {
    private static final String PACKAGE = "kd.hr.hbp.business.servicehelper.mservice.";

    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(PACKAGE + appId + "." + serviceName, methodName, args);
    }

    /** Calls a public method of the stand-in by name and argument count. */
    public static Object invoke(String className, String methodName, Object[] args) {
        Object service;
        try {
            Class.forName(className);
            service = TypesContainer.getOrRegisterSingletonInstance(className);
        } catch (ClassNotFoundException e) {
            throw new UnsupportedOperationException("no stand-in service " + className, e);
        }
        int argCount = args == null ? 0 : args.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == argCount) {
                try {
                    return method.invoke(service, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
            }
        }
        throw new UnsupportedOperationException("no stand-in method " + className + "." + methodName);
    }
}
