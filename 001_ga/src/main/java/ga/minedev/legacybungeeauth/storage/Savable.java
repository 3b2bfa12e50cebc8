package ga.minedev.legacybungeeauth.storage;

import org.bson.Document;

/**
 * Something MongoStorage keeps as one document, found by its name in its collection.
 */
public interface Savable<T> {
    public String getName();
    public String getCollectionName();
    public Document getData();
    public T fromDocument(Document document);
}
