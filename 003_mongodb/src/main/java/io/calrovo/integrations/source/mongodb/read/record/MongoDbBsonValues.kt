/*
 * Converts BSON values read from MongoDB into MongoDbValues. Scalars become Num, Text, Bool or
 * Null directly, while documents, arrays and code-with-scope values are serialized to JSON text
 * and wrapped as Json. readValue handles a value at the reader's current position, and valueOf
 * first wraps a standalone BsonValue in a one-field document so that the same path applies. Nested
 * content is written recursively by writeDocument, writeArray and writeValue into one Jackson
 * generator, whose Writer appends to a shared StringBuilder; text flushes and drains that buffer
 * after each top-level value. Because the generator and buffer are instance state, calls on one
 * instance must not overlap.
 */
package io.calrovo.integrations.source.mongodb.read.record

import com.fasterxml.jackson.core.JsonGenerator
import io.calrovo.cdk.util.Jsons
import java.io.Writer
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.SignStyle
import java.time.temporal.ChronoField
import java.util.Base64
import org.bson.BsonDocument
import org.bson.BsonDocumentReader
import org.bson.BsonReader
import org.bson.BsonRegularExpression
import org.bson.BsonTimestamp
import org.bson.BsonType
import org.bson.BsonValue
import org.bson.types.Decimal128

/**
 * Builds [MongoDbValue]s from the BSON values a MongoDB read collects.
 *
 * Each value is streamed through one shared generator (its output appended into one reused
 * buffer) rather than built as an intermediate document.
 */
class MongoDbBsonValues {
    /** The JSON builder's buffer, reused across values. */
    private val buffer = StringBuilder()

    /** A generator streaming to one reused buffer, so no parts are held as their own JSON text. */
    private val generator: JsonGenerator =
        Jsons.createGenerator(
                object : Writer() {
                    // Every character the generator emits lands in the shared buffer; text later
                    // reads it from there and clears it.
                    override fun write(cbuf: CharArray, off: Int, len: Int) {
                        buffer.append(cbuf, off, len)
                    }

                    // Flush and close do nothing because the target is an in-memory StringBuilder
                    // with nothing downstream to release.
                    override fun flush() {}
                    override fun close() {}
                },
            )
            .setRootValueSeparator(null)

    /** Reads the [type] value at [reader]'s position into a [MongoDbValue]. */
    fun readValue(reader: BsonReader, type: BsonType): MongoDbValue? =
        when (type) {
            // The Double is wrapped by number(), so NaN or infinity becomes Text such as "NaN"
            // rather than Num.
            BsonType.DOUBLE -> reader.readDouble().number()
            BsonType.STRING -> MongoDbValue.Text(reader.readString())
            // The second Json argument is false for documents and code-with-scope, and true only
            // for arrays.
            BsonType.DOCUMENT -> MongoDbValue.Json(documentText(reader), false)
            BsonType.ARRAY -> MongoDbValue.Json(arrayText(reader), true)
            // Only the binary's bytes are kept, Base64-encoded; its subtype is not part of the
            // result.
            BsonType.BINARY -> MongoDbValue.Text(reader.readBinaryData().data.base64())
            BsonType.OBJECT_ID -> MongoDbValue.Text(reader.readObjectId().toHexString())
            BsonType.BOOLEAN -> MongoDbValue.Bool(reader.readBoolean())
            BsonType.DATE_TIME -> MongoDbValue.Text(formatDate(reader.readDateTime()))
            BsonType.NULL -> {
                reader.readNull()
                MongoDbValue.Null
            }
            BsonType.REGULAR_EXPRESSION ->
                MongoDbValue.Text(regexText(reader.readRegularExpression()))
            BsonType.JAVASCRIPT -> MongoDbValue.Text(reader.readJavaScript())
            BsonType.SYMBOL -> MongoDbValue.Text(reader.readSymbol())
            BsonType.JAVASCRIPT_WITH_SCOPE ->
                // Code and scope both travel inside the JSON value.
                MongoDbValue.Json(text { writeCodeWithScope(reader, it) }, false)
            BsonType.INT32 -> MongoDbValue.Num(reader.readInt32())
            BsonType.TIMESTAMP -> MongoDbValue.Text(formatTimestamp(reader.readTimestamp()))
            BsonType.INT64 -> MongoDbValue.Num(reader.readInt64())
            BsonType.DECIMAL128 -> reader.readDecimal128().number()
            // Value kinds with no JSON analogue drop their value, mapping to null.
            BsonType.UNDEFINED,
            BsonType.DB_POINTER,
            BsonType.MIN_KEY,
            BsonType.MAX_KEY -> {
                // The value must still be skipped so the reader moves past it; otherwise the next
                // readBsonType would land inside this value.
                reader.skipValue()
                null
            }
            // Callers must read the type first and stop at END_OF_DOCUMENT instead of passing it
            // here.
            BsonType.END_OF_DOCUMENT -> throw IllegalStateException("no value to read")
        }

    /** The values of a [document]'s [fields], by name, in the document's order. */
    fun recordValues(document: BsonDocument, fields: Set<String>): Map<String, MongoDbValue?> {
        val values = LinkedHashMap<String, MongoDbValue?>()
        val reader = BsonDocumentReader(document)
        reader.readStartDocument()
        while (true) {
            val type = reader.readBsonType()
            if (type == BsonType.END_OF_DOCUMENT) break
            val name = reader.readName()
            if (name in fields) values[name] = readValue(reader, type) else reader.skipValue()
        }
        return values
    }

    /** Builds the [MongoDbValue] of a single BSON [value]. */
    fun valueOf(value: BsonValue): MongoDbValue? {
        // A BsonReader only reaches values inside a document, so the value is embedded under
        // WRAPPER_FIELD. The reader then enters that document and consumes the field name, leaving
        // it positioned on the value itself.
        val reader = BsonDocumentReader(BsonDocument(WRAPPER_FIELD, value))
        reader.readStartDocument()
        val type = reader.readBsonType()
        reader.readName() // the wrapper field
        return readValue(reader, type)
    }

    /** Serializes a document BSON value to its JSON text. */
    fun documentText(reader: BsonReader): String = text { writeDocument(reader, it) }

    /**
     * The reader must be positioned on an array value; its elements are read through to the end of
     * the array.
     */
    private fun arrayText(bsonReader: BsonReader): String = text { writeArray(bsonReader, it) }

    /** Writes one BSON value through the shared generator and returns its buffered text. */
    private inline fun text(write: (JsonGenerator) -> Unit): String {
        // The write is done through the shared generator, so it appends to whatever the buffer
        // holds, which is why the buffer is emptied after every call.
        write(generator)
        // The generator buffers output internally, so without this flush the StringBuilder could
        // still be missing the value's tail.
        generator.flush()
        // The text is copied out before the length is reset to zero, leaving the buffer empty for
        // the next value.
        return buffer.toString().also { buffer.setLength(0) }
    }

    /**
     * This consumes the whole document from the reader, start to end, and mirrors it as one JSON
     * object.
     */
    private fun writeDocument(bsonReader: BsonReader, jsonGenerator: JsonGenerator) {
        bsonReader.readStartDocument()
        jsonGenerator.writeStartObject()
        while (true) {
            val bsonType = bsonReader.readBsonType()
            if (bsonType == BsonType.END_OF_DOCUMENT) break
            val fieldName = bsonReader.readName()
            // The name is read before checking the type because the reader requires it before the
            // value. A dropped field is left out entirely, name and value alike.
            if (bsonType.isDropped) {
                bsonReader.skipValue()
                continue
            }
            jsonGenerator.writeFieldName(fieldName)
            writeValue(bsonReader, jsonGenerator, bsonType)
        }
        bsonReader.readEndDocument()
        jsonGenerator.writeEndObject()
    }

    /**
     * This consumes a BSON array element by element. Array elements carry no names, so no readName
     * is needed.
     */
    private fun writeArray(bsonReader: BsonReader, jsonGenerator: JsonGenerator) {
        bsonReader.readStartArray()
        jsonGenerator.writeStartArray()
        while (true) {
            val bsonType = bsonReader.readBsonType()
            if (bsonType == BsonType.END_OF_DOCUMENT) break
            // A dropped element becomes null rather than disappearing, so later elements keep
            // their positions; for example, [1, MinKey, 3] becomes [1, null, 3].
            if (bsonType.isDropped) {
                bsonReader.skipValue()
                jsonGenerator.writeNull()
                continue
            }
            writeValue(bsonReader, jsonGenerator, bsonType)
        }
        bsonReader.readEndArray()
        jsonGenerator.writeEndArray()
    }

    /**
     * readJavaScriptWithScope returns the code and leaves the reader on the scope document, so the
     * code must be written first and writeDocument then consumes the scope.
     */
    private fun writeCodeWithScope(bsonReader: BsonReader, jsonGenerator: JsonGenerator) {
        jsonGenerator.writeStartObject()
        jsonGenerator.writeStringField(CODE_FIELD, bsonReader.readJavaScriptWithScope())
        jsonGenerator.writeFieldName(SCOPE_FIELD)
        writeDocument(bsonReader, jsonGenerator)
        jsonGenerator.writeEndObject()
    }

    /**
     * This follows readValue's type mapping but streams into the generator, recursing for nested
     * documents, arrays and scopes. Callers filter out dropped kinds and END_OF_DOCUMENT before
     * calling it.
     */
    private fun writeValue(
        bsonReader: BsonReader,
        jsonGenerator: JsonGenerator,
        bsonType: BsonType,
    ) {
        when (bsonType) {
            BsonType.DOUBLE -> writeNumber(jsonGenerator, bsonReader.readDouble())
            BsonType.STRING -> jsonGenerator.writeString(bsonReader.readString())
            BsonType.DOCUMENT -> writeDocument(bsonReader, jsonGenerator)
            BsonType.ARRAY -> writeArray(bsonReader, jsonGenerator)
            BsonType.BINARY -> jsonGenerator.writeString(bsonReader.readBinaryData().data.base64())
            BsonType.OBJECT_ID -> jsonGenerator.writeString(bsonReader.readObjectId().toHexString())
            BsonType.BOOLEAN -> jsonGenerator.writeBoolean(bsonReader.readBoolean())
            BsonType.DATE_TIME ->
                jsonGenerator.writeString(formatDate(bsonReader.readDateTime()))
            BsonType.NULL -> {
                bsonReader.readNull()
                jsonGenerator.writeNull()
            }
            BsonType.REGULAR_EXPRESSION ->
                jsonGenerator.writeString(regexText(bsonReader.readRegularExpression()))
            BsonType.JAVASCRIPT -> jsonGenerator.writeString(bsonReader.readJavaScript())
            BsonType.SYMBOL -> jsonGenerator.writeString(bsonReader.readSymbol())
            BsonType.JAVASCRIPT_WITH_SCOPE -> writeCodeWithScope(bsonReader, jsonGenerator)
            BsonType.INT32 -> jsonGenerator.writeNumber(bsonReader.readInt32())
            BsonType.TIMESTAMP ->
                jsonGenerator.writeString(formatTimestamp(bsonReader.readTimestamp()))
            BsonType.INT64 -> jsonGenerator.writeNumber(bsonReader.readInt64())
            BsonType.DECIMAL128 -> writeNumber(jsonGenerator, bsonReader.readDecimal128())
            // The element loops skip these — they never reach here.
            BsonType.UNDEFINED,
            BsonType.DB_POINTER,
            BsonType.MIN_KEY,
            BsonType.MAX_KEY,
            BsonType.END_OF_DOCUMENT ->
                throw IllegalStateException("dropped kinds are skipped before writing")
        }
    }

    /**
     * The wrapper name never appears in any output, because valueOf reads past it before
     * converting the value.
     */
    private companion object {
        /** Name used to embed a single BSON value in a wrapper document. */
        const val WRAPPER_FIELD = "v"

        /** Field holding a code-with-scope value's code. */
        const val CODE_FIELD = "code"

        /** Field holding a code-with-scope value's scope. */
        const val SCOPE_FIELD = "scope"

        /** Millisecond-precision, UTC, ISO-8601 — `2024-01-01T00:00:00.000Z`. */
        val ISO_MILLIS: DateTimeFormatter =
            DateTimeFormatterBuilder()
                .appendValue(ChronoField.YEAR, 4, 10, SignStyle.NORMAL)
                .appendPattern("-MM-dd'T'HH:mm:ss.SSS'Z'")
                .toFormatter()
                .withZone(ZoneOffset.UTC)
    }

    /** True for BSON kinds with no JSON analogue whose value is dropped. */
    private val BsonType.isDropped: Boolean
        get() =
            this == BsonType.UNDEFINED ||
                this == BsonType.DB_POINTER ||
                this == BsonType.MIN_KEY ||
                this == BsonType.MAX_KEY

    /** Wraps this Double as a number, or its text when it is infinite or NaN. */
    private fun Double.number(): MongoDbValue =
        if (isFinite()) MongoDbValue.Num(this) else MongoDbValue.Text(toString())

    /** Wraps this Decimal128 as a number, or its text when it is infinite or NaN. */
    private fun Decimal128.number(): MongoDbValue =
        finite()?.let { MongoDbValue.Num(it) } ?: MongoDbValue.Text(toString())

    /**
     * Writes [value] as a JSON number, or a string when it is infinite or NaN — JSON has no
     * literal for either.
     */
    private fun writeNumber(jsonGenerator: JsonGenerator, value: Double) {
        // JSON has no literal for NaN or infinity; for example, Double.POSITIVE_INFINITY is
        // written as the string "Infinity".
        if (value.isFinite()) jsonGenerator.writeNumber(value)
        else jsonGenerator.writeString(value.toString())
    }

    /** Writes [value] as a JSON number, or a string when it is infinite or NaN. */
    private fun writeNumber(jsonGenerator: JsonGenerator, value: Decimal128) {
        // finite() yields a BigDecimal for ordinary values and the Double -0.0 for a negative
        // zero, so the else branch only sees negative zero.
        when (val number = value.finite()) {
            null -> jsonGenerator.writeString(value.toString())
            // The decimal is written exactly, digit for digit.
            is BigDecimal -> jsonGenerator.writeNumber(number)
            else -> jsonGenerator.writeNumber(number.toDouble())
        }
    }

    /**
     * This Decimal128 as a number (its exact value, or -0.0 for a negative zero), or null when it
     * is infinite or NaN and no number exists.
     */
    private fun Decimal128.finite(): Number? =
        when {
            // This check must come first, because bigDecimalValue throws ArithmeticException for
            // NaN and infinity too, and the catch below would then wrongly return -0.0.
            isNaN || isInfinite -> null
            else ->
                try {
                    // The BigDecimal keeps the decimal's scale, so 1.50 stays 1.50 rather than
                    // becoming 1.5.
                    bigDecimalValue()
                } catch (e: ArithmeticException) {
                    // BigDecimal has no negative zero.
                    -0.0
                }
        }

    /** This BSON byte string, Base64-encoded with the standard alphabet. */
    private fun ByteArray.base64(): String = Base64.getEncoder().encodeToString(this)

    /**
     * Non-blank options are prefixed as an inline flag group; for example, pattern "ab" with
     * options "i" gives "(?i)ab". Null or blank options leave the bare pattern.
     */
    private fun regexText(regex: BsonRegularExpression): String =
        if (regex.options.isNullOrBlank()) regex.pattern else "(?${regex.options})${regex.pattern}"

    /** A BSON datetime's ms instant, as ISO-8601 UTC with a trailing `Z`. */
    private fun formatDate(epochMillis: Long): String =
        ISO_MILLIS.format(Instant.ofEpochMilli(epochMillis))

    /** A BSON Timestamp's instant (its epoch seconds), as ISO-8601 UTC. */
    private fun formatTimestamp(timestamp: BsonTimestamp): String =
        ISO_MILLIS.format(Instant.ofEpochSecond(timestamp.time.toLong()))
}
