/*
 * Hands out singleton service instances from the platform's TypesContainer, either by class or by
 * a logical service name that is first mapped to an implementation class name.
 */
package kd.hrmp.bes.business.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class BesServiceFactory {
    private static final Map<String, String> SERVICE_MAP = new ConcurrentHashMap<>(16);


    public static <T> T getService(Class<T> clazz)  {
        return (T) TypesContainer.getOrRegisterSingletonInstance(clazz.getName());

    }

    public static <T> T getService(String serviceName)  {
        String className = SERVICE_MAP.get(serviceName);
        // An unregistered name fails at once with a RuntimeException whose localized message
        // includes the requested name, instead of returning null.
        if(className == null){
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到","BesServiceFactory_0","hrmp-bes-business"),serviceName));
        }
        return (T) TypesContainer.getOrRegisterSingletonInstance(className);

    }

}
