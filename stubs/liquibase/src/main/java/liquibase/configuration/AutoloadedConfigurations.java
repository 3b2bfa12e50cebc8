/*
 * Part of the stand-in for the host API of 002_ext (its maker's, not fetched): only the members
 * that 002_ext calls, doing the real work.
 */
package liquibase.configuration;

/** Marks a class of configuration definitions that the host finds through META-INF/services. */
public interface AutoloadedConfigurations {
}
