/*
 * Finds which BSON types the _id values of a collection have. Range queries on _id only match
 * values of one type, so a snapshot reads each type present in turn.
 */
package io.calrovo.integrations.source.mongodb.read.snapshot

import com.mongodb.client.MongoCollection
import com.mongodb.client.model.Filters
import com.mongodb.client.model.Projections
import org.bson.BsonType

object MongoDbIdTypes {
    /**
     * The types _id takes, in the order the server sorts values; numbers of every width compare as
     * one. MinKey and the deprecated symbol type are left out: not every server can query them.
     */
    val SORT_ORDER: List<BsonType> =
        listOf(
            BsonType.NULL, BsonType.INT32, BsonType.INT64, BsonType.DOUBLE, BsonType.DECIMAL128, BsonType.STRING, BsonType.DOCUMENT, BsonType.ARRAY, BsonType.BINARY, BsonType.OBJECT_ID,
            BsonType.BOOLEAN, BsonType.DATE_TIME, BsonType.TIMESTAMP, BsonType.REGULAR_EXPRESSION, BsonType.MAX_KEY,
        )

    /** The BSON types of _id present in [collection], in sort order. */
    fun present(collection: MongoCollection<*>): List<BsonType> =
        SORT_ORDER.filter { type ->
            collection.find(Filters.type("_id", type)).projection(Projections.include("_id")).limit(1).first() != null
        }
}
