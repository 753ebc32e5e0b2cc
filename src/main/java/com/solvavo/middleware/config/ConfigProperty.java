package com.solvavo.middleware.config;

/**
 * A setting read on every call: the JVM system property of its name, else the environment
 * variable of its name, else the default, converted to the setting's type.
 */
public class ConfigProperty<T> {

    private final String name;

    private final Class<T> type;

    private final T defaultValue;

    protected ConfigProperty(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public T getFromConfig() {
        String value = System.getProperty(name, System.getenv(name));
        if (value == null) {
            return defaultValue;
        }
        try {
            return type.cast(type.getMethod("valueOf", String.class).invoke(null, value.trim()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid value for " + name + ": " + value, e);
        }
    }
}
