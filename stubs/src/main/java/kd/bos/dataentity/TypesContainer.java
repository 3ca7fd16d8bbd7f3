/*
 * Stand-in for the platform's type container: one instance per class name.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    public static Object getOrRegisterSingletonInstance(String className) {
        Object instance = SINGLETONS.get(className);
        if (instance != null) {
            return instance;
        }
        synchronized (SINGLETONS) {
            instance = SINGLETONS.get(className);
            if (instance == null) {
                try {
                    instance = Class.forName(className).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + className, e);
                }
                SINGLETONS.put(className, instance);
            }
            return instance;
        }
    }

    public static Class<?> getTypeByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
