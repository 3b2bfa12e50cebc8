/*
 * Part of the stand-in for the connector toolkit io.calrovo.cdk and its protocol (the maker's, not
 * served): only what 003_mongodb calls and what running spec, check, discover and read needs.
 */
package io.calrovo.cdk.read

import com.fasterxml.jackson.databind.JsonNode
import io.calrovo.cdk.discover.CalrovoStream
import io.calrovo.cdk.output.sockets.RecordSocket
import io.calrovo.protocol.models.v0.SyncMode
import java.util.concurrent.Semaphore
import java.util.function.Supplier

/** Bounds how many partitions are read at once. */
class ConcurrencyResource(val maxConcurrency: Int) {
    private val semaphore = Semaphore(maxConcurrency)

    fun acquire(): AutoCloseable {
        semaphore.acquire()
        return AutoCloseable { semaphore.release() }
    }
}

/** What a running partition reader holds: its concurrency slot and, on the SOCKET channel, its socket. */
class AcquiredResources(private val slot: AutoCloseable, val socket: RecordSocket?, private val release: () -> Unit) : AutoCloseable {
    override fun close() {
        release()
        slot.close()
    }
}

/** Takes what a partition reader needs before it runs: a slot of the concurrency resource and a free socket, if any. */
class ResourceAcquirer(private val concurrency: ConcurrencyResource, sockets: List<RecordSocket> = emptyList()) {
    private val freeSockets = ArrayDeque(sockets)

    fun acquire(): AcquiredResources {
        val slot = concurrency.acquire()
        val socket = synchronized(freeSockets) { freeSockets.removeFirstOrNull() }
        return AcquiredResources(slot, socket) { socket?.let { synchronized(freeSockets) { freeSockets.addLast(it) } } }
    }
}

/** Work handed to the partitions creator factory: one selected stream, or every incremental stream at once. */
sealed interface Feed {
    /** The state this feed resumes from, or null on a first run. */
    val state: JsonNode?
}

data class StreamFeed(val stream: CalrovoStream, val syncMode: SyncMode, override val state: JsonNode?) : Feed

data class GlobalFeed(val streams: List<CalrovoStream>, override val state: JsonNode?) : Feed

/** Where partition readers put what they read. */
interface ReadOutput {
    /** A record of [stream], its values by field id, each encoded by its field's codec. */
    fun record(stream: CalrovoStream, values: Map<String, Any?>)

    /** A checkpoint: [feed]'s state after every record given so far; for a global feed, [stream] names the stream whose state it is, else null for the shared state. */
    fun checkpoint(feed: Feed, stream: CalrovoStream?, state: JsonNode)
}

/** Reads one part of a feed. */
fun interface PartitionReader {
    fun run(output: ReadOutput)
}

/** Splits a feed into partitions, run in order of the list, at most maxConcurrency at once. */
fun interface PartitionsCreator {
    fun createPartitions(): List<PartitionReader>
}

interface PartitionsCreatorFactory {
    /** The creator for [feed], or null when there is nothing to read for it. */
    fun make(feed: Feed): PartitionsCreator?
}

interface PartitionsCreatorFactorySupplier<T : PartitionsCreatorFactory> : Supplier<T>
