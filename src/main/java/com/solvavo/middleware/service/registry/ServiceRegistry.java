package com.solvavo.middleware.service.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one service for each type; the start registers them before any caller looks them up.
 */
public final class ServiceRegistry {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> void registerService(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    private ServiceRegistry() {
    }
}
