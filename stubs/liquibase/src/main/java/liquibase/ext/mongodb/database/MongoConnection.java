/*
 * Part of the stand-in for the host API of 002_ext (its maker's, not fetched): only the members
 * that 002_ext calls, doing the real work.
 */
package liquibase.ext.mongodb.database;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.sql.Driver;
import java.util.Properties;

import liquibase.database.DatabaseConnection;
import liquibase.exception.DatabaseException;
import liquibase.ext.mongodb.statement.BsonUtils;

/** A MongoDB connection: a 5.x driver client and the database that the URL names. */
public class MongoConnection implements DatabaseConnection {

    private ConnectionString connectionString;
    private MongoClient mongoClient;
    private MongoDatabase mongoDatabase;

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        try {
            setConnectionString(new ConnectionString(url));
            String databaseName = connectionString.getDatabase();
            if (databaseName == null) {
                throw new DatabaseException("Database not specified in URL");
            }
            setMongoClient(MongoClients.create(MongoClientSettings.builder()
                    .applyConnectionString(connectionString)
                    .applicationName(driverProperties == null ? null : driverProperties.getProperty("appName"))
                    .build()));
            setMongoDatabase(mongoClient.getDatabase(databaseName).withCodecRegistry(BsonUtils.uuidCodecRegistry()));
        } catch (RuntimeException e) {
            throw new DatabaseException("Could not open " + url + ": " + e.getMessage(), e);
        }
    }

    /** The application name the driver reports: one given in the properties, else the host's. */
    protected String getAppName(Properties driverProperties, boolean commercial) {
        String given = driverProperties == null ? null : driverProperties.getProperty("appName");
        return given != null ? given : commercial ? "Liquibase Pro" : "Liquibase";
    }

    @Override
    public void close() throws DatabaseException {
        if (mongoClient != null) {
            mongoClient.close();
            mongoClient = null;
        }
    }

    public ConnectionString getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(ConnectionString connectionString) {
        this.connectionString = connectionString;
    }

    public MongoClient getMongoClient() {
        return mongoClient;
    }

    public void setMongoClient(MongoClient mongoClient) {
        this.mongoClient = mongoClient;
    }

    public MongoDatabase getMongoDatabase() {
        return mongoDatabase;
    }

    public void setMongoDatabase(MongoDatabase mongoDatabase) {
        this.mongoDatabase = mongoDatabase;
    }
}
