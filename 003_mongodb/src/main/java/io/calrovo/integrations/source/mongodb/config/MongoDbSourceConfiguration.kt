/*
 * The connector's configuration, made from the specification by MongoDbSourceConfigurationFactory
 * and offered as a bean by its MicronautFactory.
 */
package io.calrovo.integrations.source.mongodb.config

import io.calrovo.cdk.command.ConfigurationSpecificationSupplier
import io.calrovo.cdk.command.SourceConfiguration
import io.calrovo.cdk.command.SourceConfigurationFactory
import io.micronaut.context.annotation.Factory
import jakarta.inject.Singleton
import java.time.Duration

data class MongoDbSourceConfiguration(
    val connectionString: String,
    val database: String,
    val username: String?,
    val password: String?,
    val authSource: String,
    val discoverSampleSize: Int,
    val discoverTimeout: Duration,
    /** True to read all data again when the saved resume token is no longer in the oplog, false to fail. */
    val resyncOnInvalidCdcPosition: Boolean,
    val initialLoadTimeout: Duration,
    override val checkpointTargetInterval: Duration,
    val dataChannelMedium: String,
    val socketPaths: List<String>,
    override val maxConcurrency: Int,
) : SourceConfiguration {

    @Factory
    class MicronautFactory {
        @Singleton
        fun mongoDbSourceConfig(
            factory: SourceConfigurationFactory<MongoDbSourceConfigurationSpecification, MongoDbSourceConfiguration>,
            supplier: ConfigurationSpecificationSupplier<MongoDbSourceConfigurationSpecification>,
        ): MongoDbSourceConfiguration = factory.make(supplier.get())
    }
}
