/*
 * Describes a typed config entry with a path and a value, alongside a BSON Document that can be
 * read and replaced.
 */
package ga.minedev.legacybungeeauth.storage;

import org.bson.Document;

public interface ConfigHandler<T> {
    public String getPath();
    public T getValue();
    public void setDocument(Document document);
    public Document getDocument();
}
