/*
 * Makes the MongoDbSourceConfiguration out of the specification and the data channel settings.
 */
package io.calrovo.integrations.source.mongodb.config

import com.mongodb.ConnectionString
import io.calrovo.cdk.command.SourceConfigurationFactory
import io.micronaut.context.annotation.Value
import jakarta.inject.Singleton
import java.time.Duration

/**
 * Micronaut builds one instance and injects the three values from its properties. The checkpoint
 * interval defaults to 0 ms when its property is absent.
 */
@Singleton
class MongoDbSourceConfigurationFactory(
    @Value("\${calrovo.connector.data-channel.medium}") val dataChannelMedium: String,
    @Value("\${calrovo.connector.data-channel.socket-paths}") val socketPaths: List<String>,
    @Value("\${calrovo.connector.extract.mongodb.checkpoint-target-interval-ms:0}") val checkpointTargetIntervalMs: Long,
) : SourceConfigurationFactory<MongoDbSourceConfigurationSpecification, MongoDbSourceConfiguration> {

    override fun make(pojo: MongoDbSourceConfigurationSpecification): MongoDbSourceConfiguration {
        // Each required value is checked in turn, and the exception names the JSON key the user
        // must supply.
        val database = pojo.databaseConfig ?: throw IllegalArgumentException("database_config is required")
        val connectionString = database.connectionString ?: throw IllegalArgumentException("database_config.connection_string is required")
        // Parsing here refuses a malformed connection string before anything connects.
        ConnectionString(connectionString)
        // Exact, case-sensitive comparison with the SOCKET constant.
        val socket = dataChannelMedium == SOCKET
        // The database is checked inside the argument list, so it is checked after the connection
        // string has been parsed. Durations are converted here, so 600 seconds becomes PT10M and 8
        // hours becomes PT8H. maxConcurrency is the number of socket paths, so three paths give 3.
        // An empty list on SOCKET still gives 1.
        return MongoDbSourceConfiguration(
            connectionString = connectionString,
            database = database.database ?: throw IllegalArgumentException("database_config.database is required"),
            username = database.username,
            password = database.password,
            authSource = database.authSource,
            discoverSampleSize = pojo.discoverSampleSize,
            discoverTimeout = Duration.ofSeconds(pojo.discoverTimeoutSeconds.toLong()),
            resyncOnInvalidCdcPosition = pojo.invalidCdcCursorPositionBehavior == MongoDbSourceConfigurationSpecification.RESYNC,
            initialLoadTimeout = Duration.ofHours(pojo.initialLoadTimeoutHours.toLong()),
            checkpointTargetInterval = Duration.ofMillis(checkpointTargetIntervalMs),
            dataChannelMedium = dataChannelMedium,
            socketPaths = socketPaths,
            // One partition reader a socket; on STDIO one reader writes at a time.
            maxConcurrency = if (socket) socketPaths.size.coerceAtLeast(1) else 1,
        )
    }

    companion object {
        /**
         * Compared with the injected data channel medium to choose the concurrency.
         */
        const val SOCKET = "SOCKET"
    }
}
