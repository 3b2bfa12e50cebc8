/*
 * Finds the streams of a MongoDB database: one per collection, with the fields and types of up to
 * discover_sample_size documents read within discover_timeout_seconds, keyed by _id.
 */
package io.calrovo.integrations.source.mongodb.discover

import com.mongodb.client.MongoClient
import io.calrovo.cdk.StreamIdentifier
import io.calrovo.cdk.discover.Field
import io.calrovo.cdk.discover.MetadataQuerier
import io.calrovo.integrations.source.mongodb.MongoDbDiagnostics
import io.calrovo.integrations.source.mongodb.config.MongoDbClientFactory
import io.calrovo.integrations.source.mongodb.config.MongoDbSourceConfiguration
import io.calrovo.protocol.models.v0.ConfiguredCalrovoCatalog
import io.micronaut.context.annotation.Primary
import io.micronaut.context.annotation.Value
import jakarta.inject.Singleton
import java.util.concurrent.TimeUnit
import org.bson.BsonDocument
import org.bson.BsonType
import org.bson.Document

/**
 * Factory.session builds it with a new client, which close then closes.
 */
class MongoDbSourceMetadataQuerier(
    private val configuration: MongoDbSourceConfiguration,
    private val client: MongoClient,
    private val configuredCatalog: ConfiguredCalrovoCatalog?,
) : MetadataQuerier {
    private val database = client.getDatabase(configuration.database)

    /** The collections of the database, or on a read the selected ones. */
    override fun streamIdentifiers(): List<StreamIdentifier> =
        configuredCatalog?.streams?.map { it.id }
            ?: database.listCollectionNames().filterNot { it.startsWith("system.") }.sorted()
                .map { StreamIdentifier(configuration.database, it) }

    override fun fields(streamId: StreamIdentifier): List<Field> {
        // Seeding _id first puts it at the head of the field list even for an empty collection,
        // where its empty type set makes it NULL.
        val types = linkedMapOf<String, MutableSet<BsonType>>(ID to mutableSetOf())
        // The deadline bounds the time spent iterating; maxTime bounds the server's time for the
        // same query.
        val deadline = System.nanoTime() + configuration.discoverTimeout.toNanos()
        database.getCollection(streamId.name, BsonDocument::class.java)
            .find()
            .limit(configuration.discoverSampleSize)
            .maxTime(configuration.discoverTimeout.toMillis(), TimeUnit.MILLISECONDS)
            .iterator()
            .use { documents ->
                while (System.nanoTime() < deadline && documents.hasNext()) {
                    // Only top-level names are recorded. A field seen as 1 in one document and "x"
                    // in another gets {INT32, STRING}, which MongoDbFieldType.of turns into ANY.
                    documents.next().forEach { (name, value) -> types.getOrPut(name) { mutableSetOf() }.add(value.bsonType) }
                }
            }
        // Fields keep the order in which their names were first seen.
        return types.map { (name, seen) -> Field(name, MongoDbFieldType.of(seen)) }
    }

    override fun primaryKey(streamId: StreamIdentifier): List<List<String>> = listOf(listOf(ID))

    override fun close() = client.close()

    @Primary
    @Singleton
    class Factory(
        @Value("\${calrovo.connector.operation:discover}") private val operation: String? = null,
        private val configuredCatalog: ConfiguredCalrovoCatalog? = null,
    ) : MetadataQuerier.Factory<MongoDbSourceConfiguration> {
        override fun session(config: MongoDbSourceConfiguration): MetadataQuerier {
            val client = MongoDbClientFactory.client(config)
            // Only a check pings the server and logs connection diagnostics; other operations go
            // straight to the querier.
            if (operation == "check") {
                try {
                    client.getDatabase("admin").runCommand(Document("ping", 1))
                } catch (e: RuntimeException) {
                    // The querier that would own the client is never built on failure, so the
                    // client is closed here before the error is rethrown.
                    client.close()
                    throw e
                }
                MongoDbDiagnostics.logConnection(client, config)
            }
            return MongoDbSourceMetadataQuerier(config, client, configuredCatalog)
        }
    }

    companion object {
        const val ID = "_id"
    }
}
