/*
 * Builds the driver settings and client of a configuration: the connection string, and the user's
 * credential when one is configured.
 */
package io.calrovo.integrations.source.mongodb.config

import com.mongodb.ConnectionString
import com.mongodb.MongoClientSettings
import com.mongodb.MongoCredential
import com.mongodb.client.MongoClient
import com.mongodb.client.MongoClients

object MongoDbClientFactory {
    fun settings(configuration: MongoDbSourceConfiguration): MongoClientSettings {
        val builder = MongoClientSettings.builder().applyConnectionString(ConnectionString(configuration.connectionString))
        configuration.username?.takeIf { it.isNotEmpty() }?.let { user ->
            builder.credential(
                MongoCredential.createCredential(user, configuration.authSource, configuration.password.orEmpty().toCharArray()),
            )
        }
        return builder.build()
    }

    fun client(configuration: MongoDbSourceConfiguration): MongoClient = MongoClients.create(settings(configuration))
}
