/*
 * Part of the stand-in for the connector toolkit io.calrovo.cdk and its protocol (the maker's, not
 * served): only what 003_mongodb calls and what running spec, check, discover and read needs.
 */
package io.calrovo.cdk.util

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.Writer
import java.math.BigDecimal
import java.math.BigInteger

/** The one JSON mapper of a connector, and shorthands for building nodes. */
object Jsons {
    val mapper: ObjectMapper = ObjectMapper()
    val nodeFactory: JsonNodeFactory = JsonNodeFactory.withExactBigDecimals(true)

    fun createGenerator(writer: Writer): JsonGenerator = mapper.factory.createGenerator(writer)

    fun textNode(value: String): JsonNode = nodeFactory.textNode(value)

    fun numberNode(value: Number): JsonNode =
        when (value) {
            is Int -> nodeFactory.numberNode(value)
            is Long -> nodeFactory.numberNode(value)
            is Double -> nodeFactory.numberNode(value)
            is Float -> nodeFactory.numberNode(value)
            is BigDecimal -> nodeFactory.numberNode(value)
            is BigInteger -> nodeFactory.numberNode(value)
            else -> nodeFactory.numberNode(value.toLong())
        }

    fun booleanNode(value: Boolean): JsonNode = nodeFactory.booleanNode(value)

    fun nullNode(): JsonNode = nodeFactory.nullNode()

    fun objectNode(): ObjectNode = nodeFactory.objectNode()

    fun writeValueAsString(value: Any?): String = mapper.writeValueAsString(value)

    fun readTree(json: String): JsonNode = mapper.readTree(json)
}
