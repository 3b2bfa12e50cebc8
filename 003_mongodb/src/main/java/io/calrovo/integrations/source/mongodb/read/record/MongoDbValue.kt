/*
 * Models MongoDB field values as a closed set of JSON-like cases, each able to render itself as a
 * Jackson node or as JSON text. Scalars are wrapped one by one, while arrays and nested documents
 * travel as already-serialized text in Json.
 */
package io.calrovo.integrations.source.mongodb.read.record

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.util.RawValue
import io.calrovo.cdk.util.Jsons
import java.math.BigDecimal

/**
 * Sealed type representing a relevant subset of the JSON data model as seen in MongoDB values.
 *
 * The [Json] type exists so that records which contain arrays, nested objects, or other values
 * which are not scalars can be passed along in-whole.
 */
sealed interface MongoDbValue {
    fun toJsonNode(): JsonNode
    fun toJsonText(): String

    /** Wrapper around [String]. */
    class Text(val value: String) : MongoDbValue {
        override fun toJsonNode(): JsonNode = Jsons.textNode(value)
        /**
         * Goes through Jackson serialization, so the result is a quoted, escaped JSON string
         * literal, not the bare value.
         */
        override fun toJsonText(): String = Jsons.writeValueAsString(value)
    }

    /** Wrapper around [Number]. */
    class Num(val value: Number) : MongoDbValue {
        override fun toJsonNode(): JsonNode = Jsons.numberNode(value)
        /**
         * toPlainString avoids scientific notation, so a BigDecimal of 1E+3 renders as 1000.
         */
        override fun toJsonText(): String = if (value is BigDecimal) value.toPlainString() else value.toString()
        /**
         * Doubles use valueOf(double), which takes the double's canonical decimal string, so 0.1
         * stays 0.1; every other type is read as a long.
         */
        fun toBigDecimal(): BigDecimal = when(value) {
            is BigDecimal -> value
            is Double -> BigDecimal.valueOf(value.toDouble())
            else -> BigDecimal.valueOf(value.toLong())
        }
    }

    /** Wrapper around [Boolean]. */
    class Bool(val value: Boolean) : MongoDbValue {
        override fun toJsonNode(): JsonNode = Jsons.booleanNode(value)
        override fun toJsonText(): String = value.toString()
    }

    /** Singleton representing JSON null. */
    object Null : MongoDbValue {
        override fun toJsonNode(): JsonNode = Jsons.nullNode()
        override fun toJsonText(): String = "null"
    }

    /** A JSON value which was not a scalar. */
    class Json(val text: String, val isArray: Boolean) : MongoDbValue {
        /**
         * RawValue makes Jackson write the text verbatim on output without parsing it into a tree.
         */
        override fun toJsonNode(): JsonNode = Jsons.nodeFactory.rawValueNode(RawValue(text))
        override fun toJsonText(): String = text
    }
}
