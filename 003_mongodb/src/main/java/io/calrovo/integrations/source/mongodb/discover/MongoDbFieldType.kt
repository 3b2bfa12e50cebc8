/*
 * The field types discovery gives MongoDB fields, each with its JSON schema and the codec that
 * encodes its values.
 */
package io.calrovo.integrations.source.mongodb.discover

import com.fasterxml.jackson.databind.JsonNode
import io.calrovo.cdk.discover.FieldType
import io.calrovo.cdk.util.Jsons
import io.calrovo.integrations.source.mongodb.read.record.MongoBooleanValueCodec
import io.calrovo.integrations.source.mongodb.read.record.MongoDbValueCodec
import io.calrovo.integrations.source.mongodb.read.record.MongoJsonbValueCodec
import io.calrovo.integrations.source.mongodb.read.record.MongoNullValueCodec
import io.calrovo.integrations.source.mongodb.read.record.MongoNumberValueCodec
import io.calrovo.integrations.source.mongodb.read.record.MongoStringValueCodec
import org.bson.BsonType

enum class MongoDbFieldType(schemaType: String?, val codec: MongoDbValueCodec) : FieldType {
    NUMBER("number", MongoNumberValueCodec),
    STRING("string", MongoStringValueCodec),
    BOOLEAN("boolean", MongoBooleanValueCodec),
    OBJECT("object", MongoJsonbValueCodec),
    ARRAY("array", MongoJsonbValueCodec),
    NULL("null", MongoNullValueCodec),

    /** A field seen with values of more than one type: any JSON value. */
    ANY(null, MongoJsonbValueCodec);

    override val jsonSchema: JsonNode =
        if (schemaType == null || schemaType == "null") {
            Jsons.objectNode().apply { if (schemaType != null) put("type", schemaType) }
        } else {
            // A document may lack any field, so every typed field may also be null.
            Jsons.objectNode().set("type", Jsons.nodeFactory.arrayNode().add(schemaType).add("null"))
        }

    companion object {
        /** The type of a field whose sampled values had [types]; null values do not count. */
        fun of(types: Collection<BsonType>): MongoDbFieldType {
            val found = types.map { of(it) }.filter { it != NULL }.toSet()
            return when (found.size) {
                0 -> NULL
                1 -> found.single()
                else -> ANY
            }
        }

        fun of(type: BsonType): MongoDbFieldType =
            when (type) {
                BsonType.DOUBLE, BsonType.INT32, BsonType.INT64, BsonType.DECIMAL128 -> NUMBER
                BsonType.BOOLEAN -> BOOLEAN
                BsonType.DOCUMENT, BsonType.JAVASCRIPT_WITH_SCOPE -> OBJECT
                BsonType.ARRAY -> ARRAY
                BsonType.NULL, BsonType.UNDEFINED, BsonType.DB_POINTER, BsonType.MIN_KEY, BsonType.MAX_KEY,
                BsonType.END_OF_DOCUMENT -> NULL
                else -> STRING
            }
    }
}
