/*
 * Part of the stand-in for the host API of 002_ext: the stand-in of a licence server. It always
 * refuses; nothing in this repository holds or makes a key.
 */
package liquibase.license;

import liquibase.exception.DatabaseException;

public final class LicenseServiceUtils {

    private LicenseServiceUtils() {
    }

    public static boolean isProLicenseValid() {
        return false;
    }

    public static void checkProLicenseAndThrowException(String... features) throws DatabaseException {
        throw new DatabaseException("No valid commercial licence: " + String.join(", ", features)
                + " cannot be used without one.");
    }
}
