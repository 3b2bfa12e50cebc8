/*
 * Hands values to Protobuf as strings: Text gives its raw value without JSON quoting, Null gives
 * null, and numbers, booleans and nested JSON give their JSON text, so Num(1E+3) arrives as 1000.
 */
package io.calrovo.integrations.source.mongodb.read.record

/**
 * Codec which decodes values into [MongoDbValue], but encodes them as Protobuf-type values.
 *
 * [MongoDbValue.Text] instances will be encoded as [String]. [MongoDbValue.Null] instances will be
 * encoded as [null]. All other instances will be encoded as their JSON text.
 */
object MongoStringValueCodec : MongoDbValueCodec() {
    override fun valueForProtobufEncoding(v: MongoDbValue): Any? = when (v) {
        is MongoDbValue.Text ->  v.value
        is MongoDbValue.Null -> null
        else -> v.toJsonText()
    }
}
