/*
 * Exposes a Bool value's Boolean for protobuf encoding, and null for any other MongoDbValue kind.
 */
package io.calrovo.integrations.source.mongodb.read.record

/** Encodes a [MongoDbValue.Bool] as its Boolean value. */
object MongoBooleanValueCodec : MongoDbValueCodec() {

    override fun valueForProtobufEncoding(v: MongoDbValue): Any? = (v as? MongoDbValue.Bool)?.value
}
