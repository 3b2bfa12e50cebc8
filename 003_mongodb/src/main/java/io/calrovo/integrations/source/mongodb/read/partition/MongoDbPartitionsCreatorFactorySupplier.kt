/*
 * Hands the connector's partitions creator factory to the toolkit's read loop.
 */
package io.calrovo.integrations.source.mongodb.read.partition

import io.calrovo.cdk.read.PartitionsCreatorFactorySupplier
import jakarta.inject.Singleton

@Singleton
class MongoDbPartitionsCreatorFactorySupplier(private val factory: MongoDbPartitionsCreatorFactory) :
    PartitionsCreatorFactorySupplier<MongoDbPartitionsCreatorFactory> {
    override fun get(): MongoDbPartitionsCreatorFactory = factory
}
