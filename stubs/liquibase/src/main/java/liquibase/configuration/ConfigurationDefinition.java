/*
 * Part of the stand-in for the host API of 002_ext (its maker's, not fetched): only the members
 * that 002_ext calls, doing the real work.
 */
package liquibase.configuration;

import java.nio.charset.Charset;

/**
 * One setting under a prefix. Its value comes from the system property named by its full key, for
 * example -Dliquibase.mongodb.authSource=admin, else from its default.
 */
public final class ConfigurationDefinition<T> {
    private final String key;
    private final Class<T> type;
    private String description;
    private T defaultValue;
    private ConfigurationValueObfuscator<T> valueObfuscator;

    private ConfigurationDefinition(String key, Class<T> type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public ConfigurationValueObfuscator<T> getValueObfuscator() {
        return valueObfuscator;
    }

    public T getCurrentValue() {
        ConfiguredValue<T> configured = getCurrentConfiguredValue();
        return configured.found() ? configured.getValue() : defaultValue;
    }

    public ConfiguredValue<T> getCurrentConfiguredValue() {
        String raw = System.getProperty(key);
        if (raw == null) {
            return new ConfiguredValue<>(null, false);
        }
        return new ConfiguredValue<>(type.cast(type == Charset.class ? Charset.forName(raw) : raw), true);
    }

    public static class Builder {
        private final String prefix;

        public Builder(String prefix) {
            this.prefix = prefix;
        }

        public <T> Building<T> define(String key, Class<T> type) {
            return new Building<>(new ConfigurationDefinition<>(prefix + "." + key, type));
        }
    }

    public static final class Building<T> {
        private final ConfigurationDefinition<T> definition;

        private Building(ConfigurationDefinition<T> definition) {
            this.definition = definition;
        }

        public Building<T> setDescription(String description) {
            definition.description = description;
            return this;
        }

        public Building<T> setDefaultValue(T defaultValue) {
            definition.defaultValue = defaultValue;
            return this;
        }

        public Building<T> setValueObfuscator(ConfigurationValueObfuscator<T> valueObfuscator) {
            definition.valueObfuscator = valueObfuscator;
            return this;
        }

        public ConfigurationDefinition<T> build() {
            return definition;
        }
    }
}
