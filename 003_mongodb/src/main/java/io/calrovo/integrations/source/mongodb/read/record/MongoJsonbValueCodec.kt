/*
 * Hands every non-null value to Protobuf as JSON text, so a Text becomes a quoted string and a
 * Json keeps its serialized form.
 */
package io.calrovo.integrations.source.mongodb.read.record

/**
 * Codec which decodes values into [MongoDbValue], but encodes them as raw Protobuf-type values.
 *
 * [MongoDbValue.Null] instances will be encoded as null. All other instances will be encoded as
 * their JSON text.
 */
object MongoJsonbValueCodec : MongoDbValueCodec() {
    override fun valueForProtobufEncoding(v: MongoDbValue): Any? = when (v) {
        is MongoDbValue.Null -> null
        else -> v.toJsonText()
    }
}
