/*
 * Part of the stand-in for the connector toolkit io.calrovo.cdk and its protocol (the maker's, not
 * served): only what 003_mongodb calls and what running spec, check, discover and read needs.
 */
package io.calrovo.cdk.read

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.calrovo.cdk.ConnectorRunner
import io.calrovo.cdk.StreamIdentifier
import io.calrovo.cdk.command.InputState
import io.calrovo.cdk.command.SourceConfiguration
import io.calrovo.cdk.discover.CalrovoStream
import io.calrovo.cdk.discover.CalrovoStreamFactory
import io.calrovo.cdk.discover.DiscoveredStream
import io.calrovo.cdk.discover.MetadataQuerier
import io.calrovo.cdk.output.sockets.ProtobufAwareCustomConnectorJsonCodec
import io.calrovo.cdk.output.sockets.RecordSocket
import io.calrovo.cdk.util.Jsons
import io.calrovo.protocol.models.v0.ConfiguredCalrovoCatalog
import io.calrovo.protocol.models.v0.SyncMode
import io.micronaut.context.ApplicationContext
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The read loop: each selected stream's feed and, for the incremental streams, one global feed go
 * to the connector's partitions creator factory, in that order; each creator's partitions are read
 * within the concurrency resource and resource acquirer. Records become RECORD messages, and
 * checkpoints STATE messages, at most one per feed per checkpoint interval and always at a
 * partition's end.
 */
class ReadRunner(
    private val context: ApplicationContext,
    private val configuration: SourceConfiguration,
    private val catalog: ConfiguredCalrovoCatalog,
    private val runner: ConnectorRunner,
) : ReadOutput {
    private val inputState = context.getBean(InputState::class.java)
    private val streamStates = inputState.streamStates.toMutableMap()
    private var sharedState: JsonNode? = inputState.sharedState
    private val lastEmitted = mutableMapOf<Feed, Long>()
    private val pending = mutableMapOf<Feed, ObjectNode>()

    fun run() {
        val streams = streams()
        val feeds = catalog.streams.map { configured ->
            val stream = streams.getValue(configured.id)
            StreamFeed(stream, configured.syncMode, streamStates[configured.id])
        }.toMutableList<Feed>()
        val incremental = catalog.streams.filter { it.syncMode == SyncMode.INCREMENTAL }.map { streams.getValue(it.id) }
        if (incremental.isNotEmpty()) feeds.add(GlobalFeed(incremental, sharedState))

        @Suppress("UNCHECKED_CAST")
        val factory = (context.getBean(PartitionsCreatorFactorySupplier::class.java) as PartitionsCreatorFactorySupplier<*>).get()
        val acquirer = context.getBean(ResourceAcquirer::class.java)
        val executor = Executors.newFixedThreadPool(configuration.maxConcurrency)
        try {
            for (feed in feeds) {
                val partitions = factory.make(feed)?.createPartitions() ?: continue
                val running: List<Future<*>> = partitions.map { reader ->
                    executor.submit {
                        acquirer.acquire().use { acquired ->
                            val socket = acquired.socket
                            reader.run(if (socket == null) this else SocketOutput(socket))
                        }
                        flush(feed)
                    }
                }
                running.forEach { it.get() }
            }
        } catch (e: java.util.concurrent.ExecutionException) {
            throw e.cause ?: e
        } finally {
            executor.shutdownNow()
        }
    }

    /** The selected streams as the connector offers them, with their fields limited to the catalog's schema. */
    private fun streams(): Map<StreamIdentifier, CalrovoStream> {
        @Suppress("UNCHECKED_CAST")
        val querierFactory = context.getBean(MetadataQuerier.Factory::class.java) as MetadataQuerier.Factory<SourceConfiguration>
        val streamFactory = context.getBean(CalrovoStreamFactory::class.java)
        return querierFactory.session(configuration).use { querier ->
            catalog.streams.associate { configured ->
                val selected = configured.fieldNames.toSet()
                val fields = querier.fields(configured.id).filter { selected.isEmpty() || it.id in selected }
                val stream = streamFactory.create(configuration, DiscoveredStream(configured.id, fields, querier.primaryKey(configured.id)))
                configured.id to if (configured.syncMode == SyncMode.INCREMENTAL) stream else stream.copy(metaFields = emptyList())
            }
        }
    }

    override fun record(stream: CalrovoStream, values: Map<String, Any?>) {
        val data = Jsons.objectNode()
        for (field in stream.allFields) {
            if (!values.containsKey(field.id)) continue
            val value = values[field.id]
            @Suppress("UNCHECKED_CAST")
            val codec = field.codec as ProtobufAwareCustomConnectorJsonCodec<Any?>?
            data.set<JsonNode>(field.id, if (codec != null && value != null) codec.encode(value) else Jsons.mapper.valueToTree(value))
        }
        val record = Jsons.objectNode().put("stream", stream.id.name)
        stream.id.namespace?.let { record.put("namespace", it) }
        record.set<JsonNode>("data", data)
        record.put("emitted_at", System.currentTimeMillis())
        runner.write("RECORD", "record", record)
    }

    @Synchronized
    override fun checkpoint(feed: Feed, stream: CalrovoStream?, state: JsonNode) {
        when {
            feed is StreamFeed && feed.syncMode == SyncMode.FULL_REFRESH -> {
                streamStates[feed.stream.id] = state
                pending[feed] = Jsons.objectNode().put("type", "STREAM").set("stream", descriptor(feed.stream.id, state))
            }
            stream == null -> {
                sharedState = state
                pending[feed] = globalState()
            }
            else -> {
                streamStates[stream.id] = state
                pending[feed] = globalState()
            }
        }
        val now = System.currentTimeMillis()
        if (now - (lastEmitted[feed] ?: 0L) >= configuration.checkpointTargetInterval.toMillis()) flush(feed)
    }

    @Synchronized
    private fun flush(feed: Feed) {
        val state = pending.remove(feed) ?: return
        lastEmitted[feed] = System.currentTimeMillis()
        runner.write("STATE", "state", state)
    }

    private fun globalState(): ObjectNode {
        val global = Jsons.objectNode()
        global.set<JsonNode>("shared_state", sharedState ?: Jsons.nullNode())
        val states = Jsons.nodeFactory.arrayNode()
        catalog.streams.filter { it.syncMode == SyncMode.INCREMENTAL }.forEach { configured ->
            streamStates[configured.id]?.let { states.add(descriptor(configured.id, it)) }
        }
        global.set<JsonNode>("stream_states", states)
        return Jsons.objectNode().put("type", "GLOBAL").set("global", global)
    }

    /** On the SOCKET channel records go to the partition's socket; checkpoints stay on stdout. */
    private inner class SocketOutput(private val socket: RecordSocket) : ReadOutput {
        override fun record(stream: CalrovoStream, values: Map<String, Any?>) = socket.write(stream, values)

        override fun checkpoint(feed: Feed, stream: CalrovoStream?, state: JsonNode) = this@ReadRunner.checkpoint(feed, stream, state)
    }

    private fun descriptor(id: StreamIdentifier, state: JsonNode): ObjectNode {
        val descriptor = Jsons.objectNode().put("name", id.name)
        id.namespace?.let { descriptor.put("namespace", it) }
        return Jsons.objectNode().set<ObjectNode>("stream_descriptor", descriptor).set("stream_state", state)
    }
}
