/*
 * Part of the stand-in for the connector toolkit io.calrovo.cdk and its protocol (the maker's, not
 * served): only what 003_mongodb calls and what running spec, check, discover and read needs.
 */
package io.calrovo.cdk.command

import com.fasterxml.jackson.databind.JsonNode
import io.calrovo.cdk.StreamIdentifier
import io.calrovo.cdk.util.Jsons
import java.time.Duration

/** The connector's specification class: its JSON schema is the spec, and --config is read into it. */
abstract class ConfigurationSpecification

/** What the runner needs from every connector's configuration. */
interface SourceConfiguration {
    /** How many partitions are read at once. */
    val maxConcurrency: Int

    /** How often a partition being read emits a checkpoint. */
    val checkpointTargetInterval: Duration
}

/** Makes the connector's configuration from its specification object. */
interface SourceConfigurationFactory<I : ConfigurationSpecification, O : SourceConfiguration> {
    fun make(pojo: I): O
}

/** The --config JSON read into the specification class. */
class ConfigurationSpecificationSupplier<T : ConfigurationSpecification>(
    private val specificationClass: Class<T>,
    private val json: String?,
) {
    fun get(): T =
        Jsons.mapper.readValue(json ?: throw IllegalArgumentException("--config is required"), specificationClass)
}

/**
 * The --state file: the state messages of an earlier run, or null on a first run, read into the
 * GLOBAL shared state and each stream's state.
 */
class InputState(val json: JsonNode?) {
    var sharedState: JsonNode? = null
        private set
    val streamStates: Map<StreamIdentifier, JsonNode>

    init {
        val streams = mutableMapOf<StreamIdentifier, JsonNode>()
        fun streamState(state: JsonNode) {
            val descriptor = state["stream_descriptor"]
            streams[StreamIdentifier(descriptor.path("namespace").textValue(), descriptor["name"].textValue())] = state["stream_state"]
        }
        for (element in json ?: Jsons.nodeFactory.arrayNode()) {
            val state = if (element.has("state")) element["state"] else element
            when (state.path("type").asText()) {
                "STREAM" -> streamState(state["stream"])
                "GLOBAL" -> {
                    sharedState = state["global"]["shared_state"]?.takeIf { it.isObject }
                    state["global"].path("stream_states").forEach { streamState(it) }
                }
            }
        }
        streamStates = streams
    }
}
