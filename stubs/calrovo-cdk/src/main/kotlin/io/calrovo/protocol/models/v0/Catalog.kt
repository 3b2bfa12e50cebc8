/*
 * Part of the stand-in for the connector toolkit io.calrovo.cdk and its protocol (the maker's, not
 * served): only what 003_mongodb calls and what running spec, check, discover and read needs.
 */
package io.calrovo.protocol.models.v0

import com.fasterxml.jackson.databind.JsonNode
import io.calrovo.cdk.StreamIdentifier

enum class SyncMode(val value: String) {
    FULL_REFRESH("full_refresh"),
    INCREMENTAL("incremental");

    companion object {
        fun of(value: String): SyncMode =
            entries.firstOrNull { it.value == value } ?: throw IllegalArgumentException("unknown sync mode $value")
    }
}

/** One stream of the --catalog file: which stream, how it is synced, and its schema's fields. */
class ConfiguredCalrovoStream(val json: JsonNode) {
    val stream: JsonNode = json.required("stream")
    val id = StreamIdentifier(stream.path("namespace").textValue(), stream.required("name").textValue())
    val syncMode: SyncMode = SyncMode.of(json.required("sync_mode").textValue())

    /** The field names of the stream's JSON schema, in their order. */
    val fieldNames: List<String> = stream.path("json_schema").path("properties").fieldNames().asSequence().toList()
}

/** The --catalog file: the streams selected for a read. */
class ConfiguredCalrovoCatalog(val json: JsonNode) {
    val streams: List<ConfiguredCalrovoStream> = json.required("streams").map { ConfiguredCalrovoStream(it) }
}
