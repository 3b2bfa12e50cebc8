/*
 * Part of the stand-in for the connector toolkit io.calrovo.cdk and its protocol (the maker's, not
 * served): only what 003_mongodb calls and what running spec, check, discover and read needs.
 */
package io.calrovo.cdk.discover

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.calrovo.cdk.StreamIdentifier
import io.calrovo.cdk.command.SourceConfiguration
import io.calrovo.cdk.output.sockets.ProtobufAwareCustomConnectorJsonCodec
import io.calrovo.cdk.util.Jsons
import io.calrovo.protocol.models.v0.SyncMode

/** A field's type as the catalog shows it. */
interface FieldType {
    val jsonSchema: JsonNode
}

/** A field of a stream; [codec] encodes its values for the socket channel. */
data class Field(
    val id: String,
    val type: FieldType,
    val codec: ProtobufAwareCustomConnectorJsonCodec<*>? = null,
)

/** What discovery found about one stream. */
data class DiscoveredStream(
    val id: StreamIdentifier,
    val fields: List<Field>,
    val primaryKey: List<List<String>>,
)

/** A stream as the connector offers it: its fields, key, sync modes and, for incremental, meta fields. */
data class CalrovoStream(
    val id: StreamIdentifier,
    val fields: List<Field>,
    val primaryKey: List<List<String>>,
    val syncModes: List<SyncMode>,
    val metaFields: List<Field> = emptyList(),
    val cursorField: List<String> = emptyList(),
) {
    /** Every field a record carries, meta fields last. */
    val allFields: List<Field>
        get() = fields + metaFields

    fun toJson(): ObjectNode {
        val properties = Jsons.objectNode()
        allFields.forEach { properties.set<JsonNode>(it.id, it.type.jsonSchema) }
        val json = Jsons.objectNode()
        json.put("name", id.name)
        id.namespace?.let { json.put("namespace", it) }
        json.set<JsonNode>("json_schema", Jsons.objectNode().put("type", "object").set("properties", properties))
        json.set<JsonNode>("supported_sync_modes", Jsons.mapper.valueToTree(syncModes.map { it.value }))
        json.set<JsonNode>("source_defined_primary_key", Jsons.mapper.valueToTree(primaryKey))
        json.put("source_defined_cursor", cursorField.isNotEmpty())
        json.set<JsonNode>("default_cursor_field", Jsons.mapper.valueToTree(cursorField))
        return json
    }
}

/** Makes the offered stream out of a discovered one. */
interface CalrovoStreamFactory {
    fun create(config: SourceConfiguration, discovered: DiscoveredStream): CalrovoStream
}

/** The fields that change data capture adds to every stream read incrementally. */
interface MetaFieldDecorator {
    val metaFields: List<Field>

    /** The meta field whose value orders the changes, the streams' cursor. */
    val cursorField: Field
}

/** A session with the source in which streams, their fields and keys are found. */
interface MetadataQuerier : AutoCloseable {
    fun streamIdentifiers(): List<StreamIdentifier>

    fun fields(streamId: StreamIdentifier): List<Field>

    fun primaryKey(streamId: StreamIdentifier): List<List<String>>

    interface Factory<T : SourceConfiguration> {
        fun session(config: T): MetadataQuerier
    }
}
