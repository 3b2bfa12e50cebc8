/*
 * Part of the stand-in for the host API of 002_ext (its maker's, not fetched): only the members
 * that 002_ext calls, doing the real work.
 */
package liquibase;

import java.util.logging.Level;

import liquibase.logging.Logger;

/** The host's current scope; here it only hands out loggers, written through java.util.logging. */
public final class Scope {

    private static final Scope ROOT = new Scope();

    private Scope() {
    }

    public static Scope getCurrentScope() {
        return ROOT;
    }

    public Logger getLog(Class<?> type) {
        java.util.logging.Logger log = java.util.logging.Logger.getLogger(type.getName());
        return new Logger() {
            @Override
            public void info(String message) {
                log.info(message);
            }

            @Override
            public void warning(String message) {
                log.warning(message);
            }

            @Override
            public void debug(String message, Throwable exception) {
                log.log(Level.FINE, message, exception);
            }
        };
    }
}
