/*
 * Part of the stand-in for the connector toolkit io.calrovo.cdk and its protocol (the maker's, not
 * served): only what 003_mongodb calls and what running spec, check, discover and read needs.
 */
package io.calrovo.cdk

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.kjetland.jackson.jsonSchema.JsonSchemaGenerator
import io.calrovo.cdk.command.ConfigurationSpecification
import io.calrovo.cdk.command.ConfigurationSpecificationSupplier
import io.calrovo.cdk.command.InputState
import io.calrovo.cdk.command.SourceConfiguration
import io.calrovo.cdk.discover.CalrovoStreamFactory
import io.calrovo.cdk.discover.DiscoveredStream
import io.calrovo.cdk.discover.MetadataQuerier
import io.calrovo.cdk.output.ExceptionClassifier
import io.calrovo.cdk.output.SystemError
import io.calrovo.cdk.output.sockets.RecordSocket
import io.calrovo.cdk.read.ConcurrencyResource
import io.calrovo.cdk.read.ReadRunner
import io.calrovo.cdk.read.ResourceAcquirer
import io.calrovo.cdk.util.Jsons
import io.calrovo.protocol.models.v0.ConfiguredCalrovoCatalog
import io.micronaut.context.ApplicationContext
import io.micronaut.context.RuntimeBeanDefinition
import io.micronaut.core.type.Argument
import java.io.File
import java.io.PrintStream
import java.nio.file.Path

/**
 * Runs a source connector: spec, check --config F, discover --config F, read --config F --catalog F
 * [--state F]. It starts a Micronaut context with the operation and data channel settings, adds the
 * beans it owns, runs the command and writes protocol messages as JSON lines. An exception becomes
 * a TRACE error, classified by the ExceptionClassifier beans, and a non-zero exit code.
 */
class ConnectorRunner(private val out: PrintStream = System.out) {

    /** Runs the command in [args] and gives the exit code. */
    fun run(args: Array<String>): Int {
        val operation = args.firstOrNull() ?: return usage()
        val options = args.drop(1).chunked(2).associate { it[0].removePrefix("--") to it.getOrNull(1) }
        if (operation !in setOf("spec", "check", "discover", "read")) return usage()
        val medium = System.getProperty(MEDIUM) ?: "STDIO"
        val socketPaths = System.getProperty(SOCKET_PATHS)?.split(",") ?: emptyList()
        val properties = mapOf(OPERATION to operation, MEDIUM to medium, SOCKET_PATHS to socketPaths)
        ApplicationContext.builder().properties(properties).start().use { context ->
            return try {
                val specificationClass = specificationClass(context)
                val supplier = ConfigurationSpecificationSupplier(specificationClass, options["config"]?.let { File(it).readText() })
                // Registered with its type argument, so that injection points naming the specification class find it.
                @Suppress("UNCHECKED_CAST")
                val type = Argument.of(ConfigurationSpecificationSupplier::class.java, specificationClass)
                    as Argument<ConfigurationSpecificationSupplier<ConfigurationSpecification>>
                context.registerBeanDefinition(RuntimeBeanDefinition.builder(type) { supplier }.singleton(true).build())
                log("INFO", "Starting $operation")
                when (operation) {
                    "spec" -> spec(specificationClass)
                    "check" -> check(context)
                    "discover" -> discover(context)
                    else -> read(context, options, if (medium == "SOCKET") socketPaths else emptyList())
                }
                0
            } catch (e: Throwable) {
                trace(context, e)
                1
            }
        }
    }

    private fun usage(): Int {
        System.err.println("usage: spec | check --config F | discover --config F | read --config F --catalog F [--state F]")
        return 2
    }

    private fun specificationClass(context: ApplicationContext): Class<ConfigurationSpecification> {
        @Suppress("UNCHECKED_CAST")
        return context.getBeanDefinition(ConfigurationSpecification::class.java).beanType as Class<ConfigurationSpecification>
    }

    private fun spec(specificationClass: Class<*>) {
        val schema = JsonSchemaGenerator(Jsons.mapper).generateJsonSchema(specificationClass)
        write("SPEC", "spec", Jsons.objectNode().set("connectionSpecification", schema))
    }

    private fun check(context: ApplicationContext) {
        val status = Jsons.objectNode()
        try {
            val configuration = context.getBean(SourceConfiguration::class.java)
            querierFactory(context).session(configuration).use { it.streamIdentifiers() }
            status.put("status", "SUCCEEDED")
        } catch (e: Exception) {
            val cause = generateSequence(e as Throwable) { it.cause }.last()
            status.put("status", "FAILED").put("message", cause.message ?: cause.toString())
        }
        write("CONNECTION_STATUS", "connectionStatus", status)
    }

    private fun discover(context: ApplicationContext) {
        val configuration = context.getBean(SourceConfiguration::class.java)
        val streamFactory = context.getBean(CalrovoStreamFactory::class.java)
        val streams = Jsons.nodeFactory.arrayNode()
        querierFactory(context).session(configuration).use { querier ->
            for (id in querier.streamIdentifiers()) {
                val discovered = DiscoveredStream(id, querier.fields(id), querier.primaryKey(id))
                streams.add(streamFactory.create(configuration, discovered).toJson())
            }
        }
        write("CATALOG", "catalog", Jsons.objectNode().set("streams", streams))
    }

    private fun read(context: ApplicationContext, options: Map<String, String?>, socketPaths: List<String>) {
        val catalog = ConfiguredCalrovoCatalog(Jsons.readTree(File(options["catalog"] ?: throw IllegalArgumentException("--catalog is required")).readText()))
        context.registerSingleton(ConfiguredCalrovoCatalog::class.java, catalog)
        context.registerSingleton(InputState::class.java, InputState(options["state"]?.let { Jsons.readTree(File(it).readText()) }))
        val configuration = context.getBean(SourceConfiguration::class.java)
        val concurrency = ConcurrencyResource(configuration.maxConcurrency)
        val sockets = socketPaths.map { RecordSocket(Path.of(it)) }
        context.registerSingleton(ConcurrencyResource::class.java, concurrency)
        context.registerSingleton(ResourceAcquirer::class.java, ResourceAcquirer(concurrency, sockets))
        try {
            ReadRunner(context, configuration, catalog, this).run()
        } finally {
            sockets.forEach { it.close() }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun querierFactory(context: ApplicationContext): MetadataQuerier.Factory<SourceConfiguration> =
        context.getBean(MetadataQuerier.Factory::class.java) as MetadataQuerier.Factory<SourceConfiguration>

    private fun trace(context: ApplicationContext, e: Throwable) {
        log("ERROR", "$e")
        val error = context.getBeansOfType(ExceptionClassifier::class.java)
            .sortedBy { it.orderValue }
            .firstNotNullOfOrNull { it.classify(e) }
            ?: SystemError(e.message ?: e.toString())
        val trace = Jsons.objectNode().put("type", "ERROR").put("emitted_at", System.currentTimeMillis())
        trace.set<JsonNode>("error", Jsons.objectNode()
            .put("message", error.displayMessage)
            .put("internal_message", e.toString())
            .put("failure_type", error.failureType)
            .put("stack_trace", e.stackTraceToString()))
        write("TRACE", "trace", trace)
    }

    fun log(level: String, message: String) {
        write("LOG", "log", Jsons.objectNode().put("level", level).put("message", message))
    }

    /** Writes one protocol message of [type] whose body is under [key]. */
    fun write(type: String, key: String, body: JsonNode) {
        val message: ObjectNode = Jsons.objectNode().put("type", type)
        message.set<JsonNode>(key, body)
        val line = Jsons.writeValueAsString(message)
        synchronized(out) { out.println(line) }
    }

    companion object {
        const val OPERATION = "calrovo.connector.operation"
        const val MEDIUM = "calrovo.connector.data-channel.medium"
        const val SOCKET_PATHS = "calrovo.connector.data-channel.socket-paths"
    }
}
