/*
 * Builds and logs one-line summaries of the MongoDB deployment a sync reads from. connectionLine
 * runs hello and buildInfo on the admin database to report the version, topology, answering member
 * and hosts, then adds TLS, read preference and compression from the client settings. oplogLine
 * uses collStats and the first and last oplog entries to report the window and where a saved
 * resume token falls inside it. collectionLine uses collStats to describe one stream's collection.
 * Each builder throws when a command fails, so logGuarded wraps them and turns any failure into a
 * warning so the sync continues.
 */
package io.calrovo.integrations.source.mongodb

import com.mongodb.MongoClientSettings
import com.mongodb.client.MongoClient
import com.mongodb.client.MongoCollection
import com.mongodb.client.MongoDatabase
import com.mongodb.client.model.Projections
import io.calrovo.cdk.StreamIdentifier
import io.calrovo.integrations.source.mongodb.config.MongoDbClientFactory
import io.calrovo.integrations.source.mongodb.config.MongoDbSourceConfiguration
import io.calrovo.integrations.source.mongodb.read.cdc.MongoDbResumeTokens
import io.calrovo.integrations.source.mongodb.read.snapshot.MongoDbIdTypes
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.Duration
import java.time.Instant
import org.bson.BsonDocument
import org.bson.BsonTimestamp
import org.bson.Document

/**
 * Declares the package-internal logger that MongoDbDiagnostics writes through.
 */
internal val log = KotlinLogging.logger {}

/**
 * Connection and capacity lines describing the server a sync talks to: which server answered, what
 * topology it is in, which member takes reads, the oplog window and the size of each collection.
 */
object MongoDbDiagnostics {
    /** Logs the connection line, ignoring failures. */
    fun logConnection(client: MongoClient, configuration: MongoDbSourceConfiguration) =
        logGuarded("the server's connection details") {
            // Settings are rebuilt from the configuration, so the TLS, read preference and
            // compression shown are what the client requested, not what the server agreed to.
            connectionLine(client, MongoDbClientFactory.settings(configuration))
        }

    /** Logs one diagnostic line; a failure to build it is logged as a warning and otherwise ignored. */
    fun logGuarded(what: String, line: () -> String) {
        // The text is built before logging so a failure can be caught here. The return inside
        // catch leaves without an info line. Only Exception is caught, so Errors still propagate.
        val text =
            try {
                line()
            } catch (e: Exception) {
                log.warn { "Could not read $what (${e.message}); continuing." }
                return
            }
        log.info { text }
    }

    fun connectionLine(client: MongoClient, settings: MongoClientSettings): String {
        val admin = client.getDatabase(ADMIN)
        val hello = admin.runCommand(Document(HELLO, 1))
        val version = admin.runCommand(Document("buildInfo", 1)).getString("version")
        // The mongos check comes first. Failing that, a setName marks a replica set member, and
        // anything else is reported as a standalone server.
        val topology =
            when {
                hello.getString("msg") == MONGOS -> "sharded cluster via mongos"
                hello.containsKey("setName") -> "replica set \"" + hello.getString("setName") + "\""
                else -> "standalone server"
            }
        // Both flags default to false when they are missing. When neither is true the role is null
        // and the parenthesis is left out.
        val role = when {
            hello.getBoolean("isWritablePrimary", false) -> "primary"
            hello.getBoolean("secondary", false) -> "secondary"
            else -> null
        }
        // Example: a me of "db1:27017" on a primary gives ", answering member db1:27017
        // (primary)". Without me the whole clause is empty.
        val member = hello.getString("me")?.let { ", answering member $it${role?.let { " ($it)" }.orEmpty()}" }
            .orEmpty()
        val hosts = hello.getList("hosts", String::class.java)?.let { ", hosts $it" }.orEmpty()
        // An empty compressor list prints "none".
        val compression =
            settings.compressorList.joinToString(",") { it.name }.ifEmpty { "none" }
        return "Connected to MongoDB $version, $topology$member$hosts, wire version " +
            "${hello["maxWireVersion"]}; TLS ${if (settings.sslSettings.isEnabled) "on" else "off"}, " +
            "read preference ${settings.readPreference.name}, compression requested $compression."
    }

    /** One line describing the oplog's capacity and the saved token's position within it; on a mongos, a note that the oplog is per shard. */
    fun oplogLine(client: MongoClient, savedToken: BsonDocument?): String {
        val topology = client.getDatabase(ADMIN).runCommand(Document(HELLO, 1))
        // A mongos has no single local oplog, so this returns before querying the local database.
        if (topology.getString("msg") == MONGOS) {
            return "Oplog statistics are per shard and not available through mongos."
        }
        val local = client.getDatabase("local")
        val stats = local.runCommand(Document(COLL_STATS, OPLOG))
        val oplog = local.getCollection(OPLOG)
        // Both calls throw if the oplog has no entries, and that aborts the whole line.
        val oldest = endpointTime(oplog, 1)
        val newest = endpointTime(oplog, -1)
        // The clause is empty when there is no saved token or no timestamp can be taken from it.
        // Example: an oldest entry at 1000 s and a saved position at 4600 s give "1.0 h inside the
        // window".
        val resume =
            savedToken?.let { MongoDbResumeTokens.timestamp(it) }?.let { saved ->
                // A saved timestamp older than the oldest oplog entry cannot be resumed from.
                " Saved position ${instant(saved)} is " +
                    if (saved < oldest) {
                        "OLDER than the oldest entry: the change stream cannot resume from it."
                    } else {
                        "${hours(oldest, saved)} h inside the window."
                    }
            }.orEmpty()
        // Stats fields that are missing or not numeric print as 0 through longField.
        return "Oplog: ${bytes(stats.longField("size"))} used of ${bytes(stats.longField("maxSize"))}, " +
            "${count(stats.longField("count"))} entries, ${instant(oldest)} to ${instant(newest)} " +
            "(window ${hours(oldest, newest)} h).$resume"
    }

    /** One line describing the stream's collection: how much there is to read and how it stores. */
    fun collectionLine(client: MongoClient, streamId: StreamIdentifier): String {
        // The stream must have a namespace, because the !! operator throws otherwise.
        val database = client.getDatabase(streamId.namespace!!)
        val stats = database.runCommand(Document(COLL_STATS, streamId.name))
        val documents = stats.longField("count")
        val size = stats.longField("size")
        val storage = stats.longField("storageSize")
        val indexes = stats.longField("nindexes")
        val idTypes = MongoDbIdTypes.present(database.getCollection(streamId.name))
        // The average is left out for an empty collection, which also avoids dividing by zero.
        // Example: 10 documents totalling 5,120 bytes give " (avg 512 B)".
        val average = if (documents > 0) " (avg ${bytes(size / documents)})" else ""
        return "Snapshot of ${streamId.namespace}.${streamId.name}: ${count(documents)} documents, " +
            "${bytes(size)}$average, ${bytes(storage)} on disk, $indexes indexes" +
            "${if (idTypes.isEmpty()) "" else "; _id types $idTypes"}."
    }

    /** The timestamp of the oldest (`order = 1`) or newest (`order = -1`) oplog entry. */
    private fun endpointTime(oplog: MongoCollection<Document>, order: Int): BsonTimestamp =
        oplog.find()
            .projection(Projections.include(TS_FIELD))
            .sort(Document("\$natural", order))
            .limit(1)
            .first()
            ?.get(TS_FIELD, BsonTimestamp::class.java)
            ?: error("the oplog is empty")

    /**
     * Missing fields and non-numeric values read as 0. Int and Double values are converted to
     * Long, and fractions are truncated.
     */
    private fun Document.longField(field: String): Long = (this[field] as? Number)?.toLong() ?: 0L

    /**
     * Only the seconds part of the timestamp is used and the increment is dropped, so entries from
     * the same second map to the same instant.
     */
    private fun instant(timestamp: BsonTimestamp): Instant =
        Instant.ofEpochSecond(timestamp.getTime().toLong())

    /**
     * The duration is truncated to whole minutes before dividing. Example: 95 min 50 s gives 95 /
     * 60.0, which prints "1.6".
     */
    private fun hours(from: BsonTimestamp, to: BsonTimestamp): String =
        "%.1f".format(Duration.between(instant(from), instant(to)).toMinutes() / 60.0)

    /**
     * Grouping follows the default locale. Example: 1234567 prints "1,234,567" in an English
     * locale.
     */
    private fun count(n: Long): String = "%,d".format(n)

    /**
     * Units are binary, so 1,572,864 is 1.5 × 2^20 and prints "1.5 MB". Values below 1024 print as
     * raw bytes.
     */
    private fun bytes(n: Long): String =
        when {
            n >= 1L shl 30 -> "%.1f GB".format(n / (1L shl 30).toDouble())
            n >= 1L shl 20 -> "%.1f MB".format(n / (1L shl 20).toDouble())
            n >= 1L shl 10 -> "%.1f KB".format(n / (1L shl 10).toDouble())
            else -> "$n B"
        }

    private const val ADMIN = "admin"
    private const val COLL_STATS = "collStats"
    private const val OPLOG = "oplog.rs"
    private const val HELLO = "hello"
    /**
     * This is the msg value in a hello reply that marks the answering server as a mongos router.
     */
    private const val MONGOS = "isdbgrid"
    private const val TS_FIELD = "ts"
}
