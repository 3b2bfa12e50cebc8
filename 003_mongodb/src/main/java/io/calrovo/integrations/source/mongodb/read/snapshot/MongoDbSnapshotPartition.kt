/*
 * Reads one collection in _id order, one _id type after another, in batches of the snapshot batch
 * size, and checkpoints after each batch, so that an interrupted snapshot resumes after its last
 * _id. Records of incremental streams carry the meta fields as of the snapshot's start.
 */
package io.calrovo.integrations.source.mongodb.read.snapshot

import com.fasterxml.jackson.databind.JsonNode
import com.mongodb.client.model.Filters
import com.mongodb.client.model.Sorts
import io.calrovo.cdk.discover.CalrovoStream
import io.calrovo.cdk.read.Feed
import io.calrovo.cdk.read.PartitionReader
import io.calrovo.cdk.read.ReadOutput
import io.calrovo.cdk.util.Jsons
import io.calrovo.integrations.source.mongodb.MongoDbDiagnostics
import io.calrovo.integrations.source.mongodb.read.record.MongoDbBsonValues
import io.calrovo.integrations.source.mongodb.read.record.MongoDbSharedState
import io.calrovo.integrations.source.mongodb.read.record.MongoDbValue
import java.time.Instant
import org.bson.BsonDocument
import org.bson.BsonType
import org.bson.BsonValue
import org.bson.conversions.Bson

class MongoDbSnapshotPartition(
    private val sharedState: MongoDbSharedState,
    private val feed: Feed,
    private val stream: CalrovoStream,
    /** The meta fields' values for every record, or null for a full refresh. */
    private val metaValues: Map<String, MongoDbValue>?,
) : PartitionReader {
    private val values = MongoDbBsonValues()

    override fun run(output: ReadOutput) {
        val collection = sharedState.database.getCollection(stream.id.name, BsonDocument::class.java)
        MongoDbDiagnostics.logGuarded("the collection's statistics") { MongoDbDiagnostics.collectionLine(sharedState.client, stream.id) }
        val saved = feed.state?.takeIf { it.has(ID_TYPE) }
        val types = MongoDbIdTypes.present(collection)
        val savedType = saved?.let { BsonType.valueOf(it[ID_TYPE].asText()) }
        val selected = stream.fields.map { it.id }.toSet()
        if (metaValues != null) {
            // The change stream's start goes into the GLOBAL state with the first checkpoint.
            val start = sharedState.changeStreamStart
            output.checkpoint(feed, null, sharedState.sharedState(start.savedToken, start.position))
        }
        for (type in types.dropWhile { savedType != null && it != savedType }) {
            var last: BsonValue? = if (type == savedType) BsonDocument.parse(saved!![LAST_ID].asText())[ID] else null
            while (true) {
                if (metaValues != null && Instant.now().isAfter(sharedState.initialLoadDeadline)) {
                    // The initial load stops here; the saved position lets the next sync go on from it.
                    return
                }
                val filter: Bson = if (last == null) Filters.type(ID, type) else Filters.and(Filters.type(ID, type), Filters.gt(ID, last))
                val batch = collection.find(filter).sort(Sorts.ascending(ID)).limit(sharedState.snapshotBatchSize).toList()
                if (batch.isEmpty()) break
                for (document in batch) {
                    output.record(stream, values.recordValues(document, selected) + metaValues.orEmpty())
                }
                last = batch.last()[ID]
                output.checkpoint(feed, stream, Jsons.objectNode().put(ID_TYPE, type.name).put(LAST_ID, BsonDocument(ID, last).toJson()))
            }
        }
        output.checkpoint(feed, stream, Jsons.objectNode().put(COMPLETED, true))
    }

    companion object {
        const val ID = "_id"
        const val ID_TYPE = "id_type"
        const val LAST_ID = "last_id"
        const val COMPLETED = "snapshot_completed"

        fun completed(state: JsonNode?): Boolean = state?.path(COMPLETED)?.asBoolean(false) == true
    }
}
