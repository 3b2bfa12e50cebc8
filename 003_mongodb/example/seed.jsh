// Fills the database "shop" of the MongoDB replacement on port 27017 with two collections.
import com.mongodb.client.*;
import org.bson.Document;
try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:27017")) {
    MongoDatabase shop = client.getDatabase("shop");
    shop.getCollection("customers").insertMany(java.util.List.of(
        new Document("_id", 1).append("name", "Ada").append("vip", true).append("tags", java.util.List.of("early")),
        new Document("_id", 2).append("name", "Bob").append("vip", false).append("address", new Document("city", "Oslo"))));
    shop.getCollection("orders").insertMany(java.util.List.of(
        new Document("_id", 10).append("customer", 1).append("total", 12.5),
        new Document("_id", 11).append("customer", 2).append("total", 7)));
}
/exit
