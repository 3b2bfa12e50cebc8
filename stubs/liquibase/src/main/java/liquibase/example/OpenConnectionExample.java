/*
 * Part of the stand-in for the host of 002_ext: one short example doing the host's part. It loads
 * the registered extensions with ServiceLoader, takes the settings from -D properties, opens the
 * URL given as its argument with each registered connection, prints what comes back and closes.
 */
package liquibase.example;

import java.util.Properties;
import java.util.ServiceLoader;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.database.DatabaseConnection;
import liquibase.exception.DatabaseException;

public final class OpenConnectionExample {

    private OpenConnectionExample() {
    }

    public static void main(String[] args) throws DatabaseException {
        for (AutoloadedConfigurations configurations : ServiceLoader.load(AutoloadedConfigurations.class)) {
            System.out.println("settings: " + configurations.getClass().getName());
        }
        for (DatabaseConnection connection : ServiceLoader.load(DatabaseConnection.class)) {
            System.out.println("connection: " + connection.getClass().getName() + " opening " + args[0]);
            try {
                connection.open(args[0], null, new Properties());
                System.out.println("opened");
            } catch (DatabaseException e) {
                System.out.println("refused: " + e.getMessage());
            } finally {
                connection.close();
            }
        }
    }
}
