/*
 * What the read partitions share: the client and database, the batch size, the concurrency
 * resources, the saved state, and where the change stream of the incremental streams starts.
 */
package io.calrovo.integrations.source.mongodb.read.record

import com.fasterxml.jackson.databind.JsonNode
import com.mongodb.client.MongoClient
import com.mongodb.client.MongoDatabase
import com.mongodb.client.model.Projections
import io.calrovo.cdk.command.InputState
import io.calrovo.cdk.read.ConcurrencyResource
import io.calrovo.cdk.read.ResourceAcquirer
import io.calrovo.cdk.util.Jsons
import io.calrovo.integrations.source.mongodb.config.MongoDbClientFactory
import io.calrovo.integrations.source.mongodb.config.MongoDbSourceConfiguration
import io.calrovo.integrations.source.mongodb.log
import io.calrovo.integrations.source.mongodb.read.cdc.MongoDbResumeTokens
import jakarta.inject.Singleton
import java.time.Instant
import org.bson.BsonDocument
import org.bson.BsonTimestamp
import org.bson.Document

@Singleton
class MongoDbSharedState(
    val configuration: MongoDbSourceConfiguration,
    val concurrencyResource: ConcurrencyResource,
    val resourceAcquirer: ResourceAcquirer,
    val inputState: InputState,
    snapshotBatchSizeHook: Int,
) : AutoCloseable {
    /** Documents a snapshot query returns at once, and between checkpoints. */
    val snapshotBatchSize: Int = if (snapshotBatchSizeHook > 0) snapshotBatchSizeHook else DEFAULT_SNAPSHOT_BATCH_SIZE

    private val clientHolder = lazy { MongoDbClientFactory.client(configuration) }

    val client: MongoClient by clientHolder

    val database: MongoDatabase by lazy { client.getDatabase(configuration.database) }

    /** When the incremental streams' first snapshot must stop. */
    val initialLoadDeadline: Instant = Instant.now().plus(configuration.initialLoadTimeout)

    /** Where the change stream starts, and whether the incremental streams are read again from scratch. */
    class ChangeStreamStart(val savedToken: BsonDocument?, val position: BsonTimestamp, val resync: Boolean)

    /**
     * Decided once per read, before any incremental snapshot: a saved position is resumed from
     * unless the oplog no longer holds it, in which case the sync fails or, as configured, starts
     * over; without one the change stream starts at the newest oplog entry, taken before the
     * snapshot so that nothing written during it is missed.
     */
    val changeStreamStart: ChangeStreamStart by lazy {
        val saved = inputState.sharedState
        val savedToken = saved?.get(RESUME_TOKEN)?.takeIf { it.isObject }?.let { BsonDocument.parse(it.toString()) }
        val savedPosition = savedToken?.let { MongoDbResumeTokens.timestamp(it) }
            ?: saved?.get(CLUSTER_TIME)?.takeIf { it.isNumber }?.let { BsonTimestamp(it.longValue()) }
        when {
            savedPosition == null -> ChangeStreamStart(null, oplogEnd(-1) ?: EMPTY_OPLOG, resync = true)
            savedPosition >= (oplogEnd(1) ?: EMPTY_OPLOG) -> ChangeStreamStart(savedToken, savedPosition, resync = false)
            configuration.resyncOnInvalidCdcPosition -> {
                log.warn { "The saved resume position $savedPosition is no longer in the oplog; reading all data again." }
                ChangeStreamStart(null, oplogEnd(-1) ?: EMPTY_OPLOG, resync = true)
            }
            else -> throw InvalidCdcPositionException(savedPosition)
        }
    }

    /** The shared state of the GLOBAL checkpoint: the last resume token, else the cluster time to start at. */
    fun sharedState(token: BsonDocument?, position: BsonTimestamp): JsonNode {
        val state = Jsons.objectNode()
        if (token != null) state.set<JsonNode>(RESUME_TOKEN, Jsons.readTree(token.toJson())) else state.put(CLUSTER_TIME, position.value)
        return state
    }

    /** The timestamp of the oldest (1) or newest (-1) oplog entry, or null while the oplog is empty. */
    fun oplogEnd(order: Int): BsonTimestamp? =
        client.getDatabase("local").getCollection("oplog.rs")
            .find().projection(Projections.include("ts")).sort(Document("\$natural", order)).limit(1).first()
            ?.get("ts", BsonTimestamp::class.java)

    override fun close() {
        if (clientHolder.isInitialized()) client.close()
    }

    class InvalidCdcPositionException(position: BsonTimestamp) :
        IllegalStateException(
            "The saved resume position ${Instant.ofEpochSecond(position.time.toLong())} is no longer in the oplog; " +
                "the change stream cannot resume from it. Set invalid_cdc_cursor_position_behavior to re-sync, or reset the connection.",
        )

    companion object {
        const val DEFAULT_SNAPSHOT_BATCH_SIZE = 1000
        const val RESUME_TOKEN = "resume_token"
        const val CLUSTER_TIME = "cluster_time"
        private val EMPTY_OPLOG = BsonTimestamp(0, 0)
    }
}
