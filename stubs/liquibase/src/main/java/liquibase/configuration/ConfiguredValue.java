/*
 * Part of the stand-in for the host API of 002_ext (its maker's, not fetched): only the members
 * that 002_ext calls, doing the real work.
 */
package liquibase.configuration;

/** A setting's value and whether it was configured at all. */
public final class ConfiguredValue<T> {
    private final T value;
    private final boolean found;

    ConfiguredValue(T value, boolean found) {
        this.value = value;
        this.found = found;
    }

    public T getValue() {
        return value;
    }

    public boolean found() {
        return found;
    }
}
