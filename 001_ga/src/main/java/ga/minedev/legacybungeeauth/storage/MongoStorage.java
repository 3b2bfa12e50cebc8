/*
 * Stores and loads Savable objects in a MongoDB database whose address, credentials and database
 * name come from the plugin's configuration. The constructor reads that configuration and opens a
 * single MongoClient, and every later call reuses its cached database handle. Each Savable maps to
 * one document, found by its "name" field, in a collection named by its collection name with
 * slashes removed. save upserts, load fills the object from the first match, delete removes one
 * match, and onDisable closes the client.
 */
package ga.minedev.legacybungeeauth.storage;

import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import ga.minedev.legacybungeeauth.LegacyBungeeAuth;
import ga.minedev.legacybungeeauth.config.ConfigManager;

import java.util.Collections;

import org.bson.Document;

public class MongoStorage {
    private ConfigManager configHandler;
    private MongoClient mongoClient;
    private MongoDatabase mongoDatabase;

    public MongoStorage(LegacyBungeeAuth legacy) {
        this.setConfigHandler(legacy.getConfigHandler());
        this.connect();
    }

    /**
     * The address must be "host:port"; for example, "localhost:27017" gives host localhost and
     * port 27017. A value without a colon throws ArrayIndexOutOfBoundsException, and a non-numeric
     * port throws NumberFormatException.
     */
    private void connect() {
        final String[] address = this
                .getConfigHandler()
                .getConfig()
                .getString("database.address")
                .split(":");
        final String userName = this
                .getConfigHandler()
                .getConfig()
                .getString("database.username");
        final String password = this
                .getConfigHandler()
                .getConfig()
                .getString("database.password");
        final String database = this
                .getConfigHandler()
                .getConfig()
                .getString("database.database");
        // Credentials are sent if either the username or the password is non-empty; the configured
        // database also serves as the authentication database.
        final boolean auth =
                !userName.isEmpty() ||
                !password.isEmpty();
        final ServerAddress serverAddress = new ServerAddress(
                address[0],
                Integer.parseInt(address[1])
        );
        if (auth) {
            this.setMongoClient(
                    new MongoClient(
                            serverAddress,
                            Collections.singletonList(
                                    MongoCredential.createCredential(
                                            userName,
                                            database,
                                            password.toCharArray()
                                    )
                            )
                    )
            );
        } else {
            this.setMongoClient(new MongoClient(serverAddress));
        }
        this.setMongoDatabase(this.getMongoClient().getDatabase(database));
    }

    /**
     * The null check lets this run even when no client was ever set.
     */
    public void onDisable() {
        if (this.getMongoClient() != null) {
            this.getMongoClient().close();
        }
    }

    public MongoCollection<Document> getCollection(String collection) {
        return getMongoDatabase().getCollection(collection);
    }

    public <T> void save(Savable<T> savable) {
        // "name" is put first, so a "name" key inside getData() overwrites it.
        final Document document = new Document("name", savable.getName());
        document.putAll(savable.getData());
        // Slashes are stripped, so "players/" and "players" share one collection; upsert replaces
        // the first document with this name, or inserts one if none exists.
        getCollection(savable.getCollectionName().replace("/", ""))
                .replaceOne(
                        Filters.eq("name", savable.getName()),
                        document,
                        new ReplaceOptions().upsert(true)
                );
    }

    public <T> boolean load(Savable<T> savable) {
        final Document document = getCollection(savable.getCollectionName().replace("/", ""))
                .find(Filters.eq("name", savable.getName()))
                .first();
        // When no document matches, the savable is left untouched and false is returned.
        if (document == null) {
            return false;
        }
        savable.fromDocument(document);
        return true;
    }

    public <T> void delete(Savable<T> savable) {
        // deleteOne removes at most one document, even if several share this name.
        getCollection(savable.getCollectionName().replace("/", ""))
                .deleteOne(Filters.eq("name", savable.getName()));
    }

    public ConfigManager getConfigHandler() {
        return this.configHandler;
    }

    public MongoClient getMongoClient() {
        return this.mongoClient;
    }

    public MongoDatabase getMongoDatabase() {
        return this.mongoDatabase;
    }

    private void setConfigHandler(ConfigManager configHandler) {
        this.configHandler = configHandler;
    }

    private void setMongoClient(MongoClient mongoClient) {
        this.mongoClient = mongoClient;
    }

    private void setMongoDatabase(MongoDatabase mongoDatabase) {
        this.mongoDatabase = mongoDatabase;
    }
}
