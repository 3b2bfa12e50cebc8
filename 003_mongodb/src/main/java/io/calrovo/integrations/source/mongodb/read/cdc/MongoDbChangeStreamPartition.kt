/*
 * Reads the change stream of each incremental stream's collection from the shared start position
 * up to the present and stops. Inserts, updates and replacements become records of the full
 * document, deletes records of the _id with deleted_at set; each record carries the meta fields of
 * its change. The GLOBAL checkpoint then holds the last resume token.
 */
package io.calrovo.integrations.source.mongodb.read.cdc

import com.mongodb.client.model.changestream.ChangeStreamDocument
import com.mongodb.client.model.changestream.FullDocument
import io.calrovo.cdk.discover.CalrovoStream
import io.calrovo.cdk.read.GlobalFeed
import io.calrovo.cdk.read.PartitionReader
import io.calrovo.cdk.read.ReadOutput
import io.calrovo.integrations.source.mongodb.MongoDbDiagnostics
import io.calrovo.integrations.source.mongodb.discover.MongoDbMetaFieldDecorator
import io.calrovo.integrations.source.mongodb.read.record.MongoDbBsonValues
import io.calrovo.integrations.source.mongodb.read.record.MongoDbSharedState
import java.util.concurrent.TimeUnit
import org.bson.BsonDocument
import org.bson.BsonTimestamp
import org.bson.Document

class MongoDbChangeStreamPartition(
    private val sharedState: MongoDbSharedState,
    private val feed: GlobalFeed,
    private val metaFieldDecorator: MongoDbMetaFieldDecorator,
) : PartitionReader {
    private val values = MongoDbBsonValues()

    override fun run(output: ReadOutput) {
        val start = sharedState.changeStreamStart
        MongoDbDiagnostics.logGuarded("the oplog's statistics") { MongoDbDiagnostics.oplogLine(sharedState.client, start.savedToken) }
        // Changes after this point are left to the next sync, so every collection stops at the same place.
        val present = sharedState.oplogEnd(-1) ?: start.position
        var lastToken = start.savedToken
        var lastTime = start.position
        for (stream in feed.streams) {
            val collection = sharedState.database.getCollection(stream.id.name)
            collection.watch().fullDocument(FullDocument.UPDATE_LOOKUP).startAtOperationTime(start.position)
                .maxAwaitTime(AWAIT_MILLIS, TimeUnit.MILLISECONDS).cursor().use { cursor ->
                    while (true) {
                        val change = cursor.tryNext() ?: break
                        val time = change.clusterTime ?: continue
                        // The start position itself was read already: by the snapshot or by the last sync.
                        if (time <= start.position) continue
                        if (time > present) break
                        record(stream, change, time)?.let { output.record(stream, it) }
                        if (time > lastTime) {
                            lastTime = time
                            lastToken = change.resumeToken
                        }
                    }
                }
        }
        output.checkpoint(feed, null, sharedState.sharedState(lastToken, lastTime))
    }

    private fun record(stream: CalrovoStream, change: ChangeStreamDocument<Document>, time: BsonTimestamp): Map<String, Any?>? {
        val selected = stream.fields.map { it.id }.toSet()
        val deleted = change.operationTypeString == "delete"
        val document: BsonDocument =
            when {
                deleted -> BsonDocument("_id", change.documentKey?.get("_id") ?: return null)
                else -> change.fullDocument?.toBsonDocument() ?: return null
            }
        return values.recordValues(document, selected) + metaFieldDecorator.values(time, deleted)
    }

    companion object {
        const val AWAIT_MILLIS = 500L
    }
}
