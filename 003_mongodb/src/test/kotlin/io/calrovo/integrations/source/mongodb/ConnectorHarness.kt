/*
 * Starts one in-process MongoDB replacement on a free port for all tests, runs the connector
 * in-process with its output parsed into JSON messages, and writes config, catalog and state files
 * into a temporary folder. A test usually empties a database with database, writes a config,
 * builds a catalog (which runs discover), runs a read, and feeds that run's stateFile to the next
 * read.
 */
package io.calrovo.integrations.source.mongodb

import com.fasterxml.jackson.databind.JsonNode
import com.mongodb.client.MongoClients
import com.mongodb.client.MongoDatabase
import io.calrovo.cdk.ConnectorRunner
import io.calrovo.cdk.util.Jsons
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import mongoserver.MongoReplacement

/** The connector run as its platform runs it, against an in-process MongoDB replacement. */
object ConnectorHarness {
    /**
     * Port 0 lets the system choose a free port; the next line reads back the one actually bound.
     */
    private val server = MongoReplacement.start(0)
    val port: Int = server.localAddress.port
    val client = MongoClients.create("mongodb://127.0.0.1:$port")
    private val folder: File = Files.createTempDirectory("connector").toFile()

    class Run(val exitCode: Int, val messages: List<JsonNode>) {
        fun of(type: String): List<JsonNode> = messages.filter { it["type"].asText() == type }

        fun records(stream: String): List<JsonNode> = of("RECORD").map { it["record"] }.filter { it["stream"].asText() == stream }.map { it["data"] }

        /** The last STATE messages, one per stream or global, as a --state file holds them. */
        fun stateFile(): File {
            // Keyed by "GLOBAL" or the stream name, so a later STATE replaces an earlier one while
            // the linked map keeps first-seen order: states A, GLOBAL, A give a file of [last A,
            // GLOBAL].
            val latest = linkedMapOf<String, JsonNode>()
            of("STATE").map { it["state"] }.forEach {
                latest[if (it["type"].asText() == "GLOBAL") "GLOBAL" else it["stream"]["stream_descriptor"]["name"].asText()] = it
            }
            return file("state", Jsons.writeValueAsString(latest.values))
        }
    }

    /**
     * Dropping the database first gives each test an empty one under that name.
     */
    fun database(name: String): MongoDatabase = client.getDatabase(name).also { it.drop() }

    /**
     * extra is spliced in after database_config inside the outer object, so it must begin with a
     * comma, as in ,"x":1.
     */
    fun config(database: String, extra: String = "", connectionString: String = "mongodb://127.0.0.1:$port/"): File =
        file("config", """{"database_config":{"connection_string":"$connectionString","database":"$database"}$extra}""")

    fun file(name: String, text: String): File = File.createTempFile(name, ".json", folder).apply { writeText(text) }

    fun run(vararg args: String): Run {
        val bytes = ByteArrayOutputStream()
        // Output goes to an in-memory stream, so the exit code and every message can be checked
        // after the run; blank lines are dropped before parsing.
        val exitCode = ConnectorRunner(PrintStream(bytes, true)).run(arrayOf(*args))
        return Run(exitCode, bytes.toString().lines().filter { it.isNotBlank() }.map { Jsons.readTree(it) })
    }

    /** A catalog of the discovered streams, each with the given sync mode. */
    fun catalog(config: File, modes: Map<String, String>): File {
        // Runs discover, then keeps only the streams named in modes, each with its given sync mode
        // and the append destination mode.
        val streams = run("discover", "--config", config.path).of("CATALOG").single()["catalog"]["streams"]
            .filter { it["name"].asText() in modes }
            .map { mapOf("stream" to it, "sync_mode" to modes[it["name"].asText()], "destination_sync_mode" to "append") }
        return file("catalog", Jsons.writeValueAsString(mapOf("streams" to streams)))
    }
}
