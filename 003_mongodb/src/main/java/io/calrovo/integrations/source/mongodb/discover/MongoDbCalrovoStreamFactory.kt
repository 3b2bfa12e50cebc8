/*
 * Offers each discovered collection as a stream: full refresh and incremental, keyed by _id, with
 * the change data capture meta fields, and each field given the codec its type calls for.
 */
package io.calrovo.integrations.source.mongodb.discover

import io.calrovo.cdk.command.SourceConfiguration
import io.calrovo.cdk.discover.CalrovoStream
import io.calrovo.cdk.discover.CalrovoStreamFactory
import io.calrovo.cdk.discover.DiscoveredStream
import io.calrovo.cdk.discover.Field
import io.calrovo.cdk.discover.MetaFieldDecorator
import io.calrovo.protocol.models.v0.SyncMode
import io.micronaut.context.annotation.Primary
import jakarta.inject.Singleton

@Primary
@Singleton
class MongoDbCalrovoStreamFactory(private val metaFieldDecorator: MetaFieldDecorator) : CalrovoStreamFactory {
    override fun create(config: SourceConfiguration, discovered: DiscoveredStream): CalrovoStream =
        CalrovoStream(
            id = discovered.id,
            fields = discovered.fields.map { withCodec(it) },
            primaryKey = discovered.primaryKey,
            syncModes = listOf(SyncMode.FULL_REFRESH, SyncMode.INCREMENTAL),
            metaFields = metaFieldDecorator.metaFields.map { withCodec(it) },
            cursorField = listOf(metaFieldDecorator.cursorField.id),
        )

    private fun withCodec(field: Field): Field = field.copy(codec = (field.type as MongoDbFieldType).codec)
}
