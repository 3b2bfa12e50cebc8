/*
 * Runs a full-refresh read with the output medium set to a Unix socket and reads what the
 * connector writes there. A background task waits for the socket file, connects, and parses
 * delimited messages as schemaless protobuf field sets until the stream ends. Stdout must then
 * hold state messages but no records. The one record received carries its stream name and
 * namespace and one nested message per field, whose field number marks the value's kind.
 */
package io.calrovo.integrations.source.mongodb

import com.google.protobuf.CodedInputStream
import com.google.protobuf.UnknownFieldSet
import io.calrovo.cdk.ConnectorRunner
import java.math.BigDecimal
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import org.bson.Document
import org.bson.types.Decimal128
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SocketChannelTest {

    @Test
    fun `on the socket channel each record is a delimited protobuf message of its codecs' values`() {
        ConnectorHarness.database("socketed").getCollection("things").insertMany(listOf(
            Document("_id", 1).append("name", "cup").append("price", Decimal128(BigDecimal("2.50"))).append("sold", true)
                .append("sizes", listOf(1, 2)).append("none", null),
        ))
        val config = ConnectorHarness.config("socketed")
        val catalog = ConnectorHarness.catalog(config, mapOf("things" to "full_refresh"))
        val path = Files.createTempDirectory("socket").resolve("records.sock")
        // These are JVM-wide system properties, so the finally block must clear them, or later
        // tests in the same JVM would also write to the socket.
        System.setProperty(ConnectorRunner.MEDIUM, "SOCKET")
        System.setProperty(ConnectorRunner.SOCKET_PATHS, path.toString())
        val received = CompletableFuture.supplyAsync {
            // Polls every 20 ms until the connector creates the socket file, because connecting
            // before the file exists fails.
            while (!Files.exists(path)) Thread.sleep(20)
            SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
                channel.connect(UnixDomainSocketAddress.of(path))
                val input = CodedInputStream.newInstance(Channels.newInputStream(channel))
                // readByteArray reads a varint length and then that many bytes, one record each,
                // and isAtEnd turns true once the connector closes its end.
                generateSequence { if (input.isAtEnd) null else UnknownFieldSet.parseFrom(input.readByteArray()) }.toList()
            }
        }
        try {
            val run = ConnectorHarness.run("read", "--config", config.path, "--catalog", catalog.path)
            assertEquals(0, run.exitCode)
            assertEquals(emptyList<Any>(), run.of("RECORD"))
            assertTrue(run.of("STATE").isNotEmpty())
        } finally {
            System.clearProperty(ConnectorRunner.MEDIUM)
            System.clearProperty(ConnectorRunner.SOCKET_PATHS)
        }
        val record = received.get().single()
        assertEquals("things", record.getField(1).lengthDelimitedList.single().toStringUtf8())
        assertEquals("socketed", record.getField(2).lengthDelimitedList.single().toStringUtf8())
        val values = record.getField(3).lengthDelimitedList.map { UnknownFieldSet.parseFrom(it).asMap().entries.single() }
        // Each value message has a single field. Its number is the kind, and its content is read
        // as text when length-delimited, else as its varint. So _id 1 and price 2.50 both come
        // under kind 4, sold true is varint 1 under kind 3, and null is kind 1.
        val shown = values.map { (kind, value) -> kind to (value.lengthDelimitedList.firstOrNull()?.toStringUtf8() ?: value.varintList.single().toString()) }
        // Fields in the stream's order: _id, name, price, sold, sizes, none.
        assertEquals(listOf(4 to "1", 2 to "cup", 4 to "2.50", 3 to "1", 5 to "[1,2]", 1 to "1"), shown)
    }
}
