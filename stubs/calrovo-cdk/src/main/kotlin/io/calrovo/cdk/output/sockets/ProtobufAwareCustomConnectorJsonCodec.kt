/*
 * Part of the stand-in for the connector toolkit io.calrovo.cdk and its protocol (the maker's, not
 * served): only what 003_mongodb calls and what running spec, check, discover and read needs.
 */
package io.calrovo.cdk.output.sockets

import com.fasterxml.jackson.databind.JsonNode

/**
 * A field's codec: its values to and from JSON for the STDIO channel, and the plain value
 * (null, String, Boolean, BigDecimal) written into protobuf records on the SOCKET channel.
 */
interface ProtobufAwareCustomConnectorJsonCodec<T> {
    fun encode(decoded: T): JsonNode

    fun decode(encoded: JsonNode): T

    fun valueForProtobufEncoding(v: T): Any?
}
