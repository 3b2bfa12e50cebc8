/*
 * Part of the stand-in for the host API of 002_ext (its maker's, not fetched): only the members
 * that 002_ext calls, doing the real work.
 */
package liquibase.database;

import java.sql.Driver;
import java.util.Properties;

import liquibase.exception.DatabaseException;

/** A connection the host opens by URL; extensions register theirs through META-INF/services. */
public interface DatabaseConnection {

    void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException;

    void close() throws DatabaseException;
}
