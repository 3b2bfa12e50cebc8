/*
 * Shared base for the MongoDB codecs: JSON encoding and decoding are fixed here, and subclasses
 * differ only in what they hand to Protobuf encoding.
 */
package io.calrovo.integrations.source.mongodb.read.record

import com.fasterxml.jackson.databind.JsonNode
import io.calrovo.cdk.output.sockets.ProtobufAwareCustomConnectorJsonCodec

sealed class MongoDbValueCodec : ProtobufAwareCustomConnectorJsonCodec<MongoDbValue> {
    final override fun encode(decoded: MongoDbValue): JsonNode = decoded.toJsonNode()

    final override fun decode(encoded: JsonNode): MongoDbValue =
        when {
            encoded.isNull -> MongoDbValue.Null
            encoded.isTextual -> MongoDbValue.Text(encoded.textValue())
            encoded.isBoolean -> MongoDbValue.Bool(encoded.booleanValue())
            // The integral check must come before the general number check so whole numbers become
            // Long and only the rest become BigDecimal.
            encoded.isIntegralNumber -> MongoDbValue.Num(encoded.longValue())
            encoded.isNumber -> MongoDbValue.Num(encoded.decimalValue())
            else -> MongoDbValue.Json(encoded.toString(), isArray = encoded.isArray)
        }
}
