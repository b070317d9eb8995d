/*
 * Keeps one instance per subclass. Each instance is created on first request through its
 * no-argument constructor and cached in a map keyed by class.
 */
package com.brilavan.core.common.singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * 单例模式基类.
 */
public abstract class SingletonBase {
    private static final class InstanceCache {
        private static Map<Class<? extends SingletonBase>, SingletonBase> instances = new HashMap<>();
    }

    /**
     * Synchronized, so threads asking for the same class get the same object. If construction
     * fails with an access or instantiation error, the error is printed, nothing is cached and
     * null is returned, so the next call tries again.
     */
    public static synchronized <E extends SingletonBase> SingletonBase getInstance(Class<E> cls) {
        if(InstanceCache.instances.containsKey(cls)) {
            return InstanceCache.instances.get(cls);
        }

        SingletonBase inst = null;
        try {
            inst = cls.newInstance();
            InstanceCache.instances.put(cls, inst);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        }
        return inst;
    }
}
