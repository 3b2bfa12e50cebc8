/*
 * Part of the stand-in for the host API of 002_ext (its maker's, not fetched): only the members
 * that 002_ext calls, doing the real work.
 */
package liquibase.configuration;

/** Hides a setting's value wherever it is shown. */
public interface ConfigurationValueObfuscator<T> {

    ConfigurationValueObfuscator<String> STANDARD = value -> value == null ? null : "*****";

    String obfuscate(T value);
}
