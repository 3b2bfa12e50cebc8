/*
 * Unit checks of three read helpers: parsing a timestamp out of a resume token, listing the _id
 * BSON types a collection holds, and MongoDbSharedState closing the client it opens from its
 * configuration.
 */
package io.calrovo.integrations.source.mongodb.read

import io.calrovo.cdk.command.InputState
import io.calrovo.cdk.read.ConcurrencyResource
import io.calrovo.cdk.read.ResourceAcquirer
import io.calrovo.integrations.source.mongodb.ConnectorHarness
import io.calrovo.integrations.source.mongodb.config.MongoDbSourceConfiguration
import io.calrovo.integrations.source.mongodb.read.cdc.MongoDbResumeTokens
import io.calrovo.integrations.source.mongodb.read.record.MongoDbSharedState
import io.calrovo.integrations.source.mongodb.read.snapshot.MongoDbIdTypes
import java.time.Duration
import org.bson.BsonDocument
import org.bson.BsonTimestamp
import org.bson.BsonType
import org.bson.Document
import org.bson.types.ObjectId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class MongoDbReadPartsTest {

    @Test
    fun `a resume token's timestamp is read from a key string or a bare value, else null`() {
        // Two forms are accepted. In the bare 16-hex-digit form the first eight digits give the
        // seconds and the last eight the increment, so 6b253045 and 00000001 give
        // BsonTimestamp(0x6b253045, 1). Non-hex text or a missing _data gives null.
        assertEquals(BsonTimestamp(0x6b253045, 7), MongoDbResumeTokens.timestamp(BsonDocument.parse("{_data: '826B253045000000072B022C0100296E5A1004'}")))
        assertEquals(BsonTimestamp(0x6b253045, 1), MongoDbResumeTokens.timestamp(BsonDocument.parse("{_data: '6b25304500000001'}")))
        assertNull(MongoDbResumeTokens.timestamp(BsonDocument.parse("{_data: 'zz'}")))
        assertNull(MongoDbResumeTokens.timestamp(BsonDocument.parse("{other: 1}")))
    }

    @Test
    fun `the _id types present are found in sort order`() {
        val collection = ConnectorHarness.database("typed").getCollection("mixed")
        // Two int ids, one string id and one ObjectId give each type once, in MongoDB's type sort
        // order: numbers, then strings, then ObjectIds.
        collection.insertMany(listOf(Document("_id", ObjectId()), Document("_id", "s"), Document("_id", 5), Document("_id", 6)))
        assertEquals(listOf(BsonType.INT32, BsonType.STRING, BsonType.OBJECT_ID), MongoDbIdTypes.present(collection))
    }

    @Test
    fun `the shared state closes the client it opened`() {
        val configuration = MongoDbSourceConfiguration(
            "mongodb://127.0.0.1:${ConnectorHarness.port}/", "closing", null, null, "admin", 1, Duration.ofSeconds(1), false,
            Duration.ofHours(1), Duration.ZERO, "STDIO", emptyList(), 1,
        )
        val concurrency = ConcurrencyResource(1)
        val state = MongoDbSharedState(configuration, concurrency, ResourceAcquirer(concurrency), InputState(null), 0)
        // The first call opens and uses the database. After close, the driver refuses further use
        // with IllegalStateException, which shows the shared state closed its client.
        state.database.listCollectionNames().toList()
        state.close()
        assertThrows(IllegalStateException::class.java) { state.database.listCollectionNames().toList() }
    }
}
