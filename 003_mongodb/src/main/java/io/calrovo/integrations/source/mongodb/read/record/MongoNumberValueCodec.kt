/*
 * Passes only numbers to Protobuf, normalized through Num.toBigDecimal; text, booleans, JSON and
 * null all become null.
 */
package io.calrovo.integrations.source.mongodb.read.record

/**
 * Codec which decodes values into [MongoDbValue], but encodes them as Protobuf-type values.
 *
 * [MongoDbValue.Num] instances will encoded as [BigDecimal]. All other instances will encoded as
 * [null].
 */
object MongoNumberValueCodec : MongoDbValueCodec() {
    override fun valueForProtobufEncoding(v: MongoDbValue): Any? =
        (v as? MongoDbValue.Num)?.toBigDecimal()
}
