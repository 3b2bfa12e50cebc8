/*
 * Part of the stand-in for the host API of 002_ext (its maker's, not fetched): only the members
 * that 002_ext calls, doing the real work.
 */
package liquibase.logging;

public interface Logger {
    void info(String message);

    void warning(String message);

    void debug(String message, Throwable exception);
}
