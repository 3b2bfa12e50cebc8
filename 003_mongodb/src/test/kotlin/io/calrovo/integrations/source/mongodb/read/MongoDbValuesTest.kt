/*
 * Checks MongoDbBsonValues.valueOf, which turns a BSON value into a MongoDbValue, rendered here as
 * JSON text. Also checks the four value codecs: each hands protobuf a value of its own kind or
 * null, and the number and jsonb codecs turn JSON nodes back into values.
 */
package io.calrovo.integrations.source.mongodb.read

import io.calrovo.cdk.util.Jsons
import io.calrovo.integrations.source.mongodb.read.record.MongoBooleanValueCodec
import io.calrovo.integrations.source.mongodb.read.record.MongoDbBsonValues
import io.calrovo.integrations.source.mongodb.read.record.MongoDbValue
import io.calrovo.integrations.source.mongodb.read.record.MongoJsonbValueCodec
import io.calrovo.integrations.source.mongodb.read.record.MongoNullValueCodec
import io.calrovo.integrations.source.mongodb.read.record.MongoNumberValueCodec
import io.calrovo.integrations.source.mongodb.read.record.MongoStringValueCodec
import java.math.BigDecimal
import org.bson.BsonArray
import org.bson.BsonBinary
import org.bson.BsonBoolean
import org.bson.BsonDateTime
import org.bson.BsonDecimal128
import org.bson.BsonDocument
import org.bson.BsonDouble
import org.bson.BsonInt32
import org.bson.BsonInt64
import org.bson.BsonMaxKey
import org.bson.BsonNull
import org.bson.BsonObjectId
import org.bson.BsonRegularExpression
import org.bson.BsonString
import org.bson.types.Decimal128
import org.bson.types.ObjectId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class MongoDbValuesTest {
    private val values = MongoDbBsonValues()

    private fun text(value: org.bson.BsonValue) = values.valueOf(value)?.toJsonText()

    @Test
    fun `bson values become numbers, text, booleans, null or json`() {
        // Int32 and Int64 both render as plain numbers.
        assertEquals("7", text(BsonInt32(7)))
        assertEquals("7", text(BsonInt64(7)))
        assertEquals("1.5", text(BsonDouble(1.5)))
        // NaN becomes the string "NaN", since JSON has no literal for it.
        assertEquals("\"NaN\"", text(BsonDouble(Double.NaN)))
        // Decimal128 1E+3 is written in plain notation as 1000.
        assertEquals("1000", text(BsonDecimal128(Decimal128(BigDecimal("1E+3")))))
        assertEquals("\"a\\\"b\"", text(BsonString("a\"b")))
        assertEquals("true", text(BsonBoolean.TRUE))
        assertEquals("null", text(BsonNull.VALUE))
        // An ObjectId becomes its hex string. A date becomes ISO-8601 UTC with milliseconds, so
        // 1000 ms gives 00:00:01.000Z. Binary becomes base64, so bytes 1 and 2 give "AQI=".
        assertEquals("\"${ObjectId("0123456789abcdef01234567").toHexString()}\"", text(BsonObjectId(ObjectId("0123456789abcdef01234567"))))
        assertEquals("\"1970-01-01T00:00:01.000Z\"", text(BsonDateTime(1000)))
        assertEquals("\"AQI=\"", text(BsonBinary(byteArrayOf(1, 2))))
        assertEquals("[1,\"x\",{\"k\":null}]", text(BsonArray(listOf(BsonInt32(1), BsonString("x"), BsonDocument("k", BsonNull.VALUE)))))
        // A regex becomes its pattern prefixed by its flags as (?flags), also when nested in a
        // document.
        assertEquals("\"(?i)^ab\"", text(BsonRegularExpression("^ab", "i")))
        assertEquals("{\"r\":\"(?im)^ab\"}", text(BsonDocument("r", BsonRegularExpression("^ab", "im"))))
        // MaxKey has no mapping and gives null itself, unlike BsonNull, which gives the JSON null.
        assertNull(values.valueOf(BsonMaxKey()))
    }

    @Test
    fun `each codec hands protobuf its own kind of value and decodes json back`() {
        val num = MongoDbValue.Num(2.5)
        val text = MongoDbValue.Text("hi")
        val json = MongoDbValue.Json("{\"a\":1}", false)
        // A codec given the wrong kind returns null rather than converting. The exceptions are the
        // string codec, which renders a number as text, and the jsonb codec, which quotes text as
        // a JSON string. Null still gives null from jsonb.
        assertEquals(BigDecimal("2.5"), MongoNumberValueCodec.valueForProtobufEncoding(num))
        assertNull(MongoNumberValueCodec.valueForProtobufEncoding(text))
        assertEquals("hi", MongoStringValueCodec.valueForProtobufEncoding(text))
        assertEquals("2.5", MongoStringValueCodec.valueForProtobufEncoding(num))
        assertEquals(true, MongoBooleanValueCodec.valueForProtobufEncoding(MongoDbValue.Bool(true)))
        assertNull(MongoBooleanValueCodec.valueForProtobufEncoding(num))
        assertEquals("\"hi\"", MongoJsonbValueCodec.valueForProtobufEncoding(text))
        assertEquals("{\"a\":1}", MongoJsonbValueCodec.valueForProtobufEncoding(json))
        assertNull(MongoJsonbValueCodec.valueForProtobufEncoding(MongoDbValue.Null))
        assertNull(MongoNullValueCodec.valueForProtobufEncoding(num))

        // An integral JSON number decodes to a Long, a fractional one to a BigDecimal.
        assertEquals(3L, (MongoNumberValueCodec.decode(Jsons.readTree("3")) as MongoDbValue.Num).value)
        assertEquals(BigDecimal("3.5"), (MongoNumberValueCodec.decode(Jsons.readTree("3.5")) as MongoDbValue.Num).value)
        assertEquals("[1]", (MongoJsonbValueCodec.decode(Jsons.readTree("[1]")) as MongoDbValue.Json).text)
        // Encoding a Json value writes its text back as JSON structure, not as a quoted string.
        assertEquals("{\"a\":1}", Jsons.writeValueAsString(MongoJsonbValueCodec.encode(json)))
    }
}
