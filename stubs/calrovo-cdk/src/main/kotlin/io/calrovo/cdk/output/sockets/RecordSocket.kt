/*
 * Part of the stand-in for the connector toolkit io.calrovo.cdk and its protocol (the maker's, not
 * served): the SOCKET data channel. Each socket path is a unix socket the read listens on; once a
 * reader connects, the records of one partition reader at a time are written there, each a
 * length-delimited protobuf message:
 *
 *   message Record { string stream = 1; string namespace = 2; repeated Value values = 3; }
 *   message Value { oneof kind { bool null = 1; string string = 2; bool boolean = 3;
 *                                string decimal = 4; string json = 5; } }
 *
 * The values follow the stream's field order, each the value its field's codec gives for protobuf
 * encoding; a string goes as json when the field's type is a document, an array or any JSON value.
 */
package io.calrovo.cdk.output.sockets

import com.google.protobuf.CodedOutputStream
import io.calrovo.cdk.discover.CalrovoStream
import io.calrovo.cdk.discover.Field
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path

class RecordSocket(private val path: Path) : AutoCloseable {
    private val server: ServerSocketChannel =
        ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply {
            Files.deleteIfExists(path)
            bind(UnixDomainSocketAddress.of(path))
        }
    private var channel: SocketChannel? = null
    private var out: OutputStream? = null

    /** Writes one record, first waiting for a reader to connect. */
    @Synchronized
    fun write(stream: CalrovoStream, values: Map<String, Any?>) {
        val target = out ?: Channels.newOutputStream(server.accept().also { channel = it }).buffered().also { out = it }
        val bytes = ByteArrayOutputStream()
        val record = CodedOutputStream.newInstance(bytes)
        record.writeString(1, stream.id.name)
        stream.id.namespace?.let { record.writeString(2, it) }
        for (field in stream.allFields) {
            @Suppress("UNCHECKED_CAST")
            val codec = field.codec as ProtobufAwareCustomConnectorJsonCodec<Any?>?
            val raw = values[field.id]
            record.writeByteArray(3, value(field, if (codec != null && raw != null) codec.valueForProtobufEncoding(raw) else raw))
        }
        record.flush()
        val delimited = CodedOutputStream.newInstance(target)
        delimited.writeUInt32NoTag(bytes.size())
        delimited.writeRawBytes(bytes.toByteArray())
        delimited.flush()
    }

    private fun value(field: Field, value: Any?): ByteArray {
        val bytes = ByteArrayOutputStream()
        val coded = CodedOutputStream.newInstance(bytes)
        when (value) {
            null -> coded.writeBool(1, true)
            is Boolean -> coded.writeBool(3, value)
            is BigDecimal -> coded.writeString(4, value.toPlainString())
            is Number -> coded.writeString(4, BigDecimal(value.toString()).toPlainString())
            else -> coded.writeString(if (isJson(field)) 5 else 2, value.toString())
        }
        coded.flush()
        return bytes.toByteArray()
    }

    private fun isJson(field: Field): Boolean {
        val type = field.type.jsonSchema.path("type")
        return type.isMissingNode || type.any { it.asText() == "object" || it.asText() == "array" } ||
            type.asText() == "object" || type.asText() == "array"
    }

    @Synchronized
    override fun close() {
        out?.flush()
        channel?.close()
        server.close()
        Files.deleteIfExists(path)
    }
}
