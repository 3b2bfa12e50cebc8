/*
 * Yields null for Protobuf whatever was decoded, including numbers and text.
 */
package io.calrovo.integrations.source.mongodb.read.record

/**
 * Codec which decodes values into [MongoDbValue], but encodes them as Protobuf-type values.
 *
 * All values are encoded as null.
 */
object MongoNullValueCodec : MongoDbValueCodec() {
    override fun valueForProtobufEncoding(v: MongoDbValue): Any? = null
}
