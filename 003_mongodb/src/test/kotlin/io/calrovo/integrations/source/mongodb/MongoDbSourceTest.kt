/*
 * Runs the connector's commands end to end through ConnectorHarness against a live server. The
 * harness result is filtered by message type with of and by stream with records, and it also
 * exposes the exit code and a state file. Each test uses its own database so their data stays
 * apart. Read runs follow one another, each fed the previous run's last state, to show full
 * refresh resuming after a saved _id and incremental sync moving from snapshot to change stream.
 * Failures show as exit code 1 and a TRACE message with its failure type.
 */
package io.calrovo.integrations.source.mongodb

import com.mongodb.client.model.Filters
import com.mongodb.client.model.Updates
import io.calrovo.integrations.source.mongodb.ConnectorHarness.catalog
import io.calrovo.integrations.source.mongodb.ConnectorHarness.config
import io.calrovo.integrations.source.mongodb.ConnectorHarness.database
import io.calrovo.integrations.source.mongodb.ConnectorHarness.run
import java.math.BigDecimal
import java.util.Date
import org.bson.Document
import org.bson.types.Decimal128
import org.bson.types.ObjectId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The connector's commands, as its platform starts them. */
class MongoDbSourceTest {

    @Test
    fun `spec is the schema of the specification with its title, groups and property order`() {
        // The spec's connectionSpecification is a JSON schema whose properties must come in
        // exactly this order, so any change in their order fails here.
        val spec = run("spec").of("SPEC").single()["spec"]["connectionSpecification"]
        assertEquals("MongoDb Source Spec", spec["title"].asText())
        assertEquals("advanced", spec["groups"][1]["id"].asText())
        assertEquals(
            listOf("database_config", "discover_sample_size", "discover_timeout_seconds", "invalid_cdc_cursor_position_behavior", "initial_load_timeout_hours"),
            spec["properties"].fieldNames().asSequence().toList(),
        )
    }

    @Test
    fun `check succeeds against a server and fails for an unreachable one or a bad config`() {
        database("checked").getCollection("c").insertOne(Document("a", 1))
        assertEquals("SUCCEEDED", run("check", "--config", config("checked").path).of("CONNECTION_STATUS").single()["connectionStatus"]["status"].asText())

        // Port 1 with a 300 ms server selection timeout makes the check fail quickly instead of
        // waiting out the driver's default timeout.
        val unreachable = run("check", "--config", config("checked", connectionString = "mongodb://127.0.0.1:1/?serverSelectionTimeoutMS=300").path)
        assertEquals("FAILED", unreachable.of("CONNECTION_STATUS").single()["connectionStatus"]["status"].asText())

        val bad = run("check", "--config", ConnectorHarness.file("bad", """{"database_config":{"connection_string":"nonsense","database":"d"}}""").path)
        val status = bad.of("CONNECTION_STATUS").single()["connectionStatus"]
        assertEquals("FAILED", status["status"].asText())
        assertTrue(status["message"].asText().contains("mongodb://"), status.toString())
    }

    @Test
    fun `discover offers each collection with sampled field types, _id key and meta fields`() {
        val db = database("discovered")
        // The sampled types come from three documents. age is an int in one and a double in
        // another, and both give number. mixed is an int in one and a string in another. gone
        // holds only null.
        db.getCollection("people").insertMany(listOf(
            Document("_id", ObjectId()).append("name", "Ada").append("age", 36).append("tags", listOf("a")).append("home", Document("city", "x")),
            Document("_id", ObjectId()).append("name", "Bob").append("age", 4.5).append("vip", true).append("mixed", 1),
            Document("_id", ObjectId()).append("mixed", "one").append("gone", null),
        ))
        // The empty collection still holds one document and is discovered; the two streams are
        // expected in name order.
        db.getCollection("empty").insertOne(Document("_id", 1))
        val streams = run("discover", "--config", config("discovered").path).of("CATALOG").single()["catalog"]["streams"]
        assertEquals(listOf("empty", "people"), streams.map { it["name"].asText() })
        val people = streams[1]
        // Maps each property to its type node as text; path gives a missing node whose text is "",
        // so a property with no type entry maps to "".
        val types = people["json_schema"]["properties"].fields().asSequence().associate { (name, schema) -> name to schema.path("type").toString() }
        assertEquals("""["string","null"]""", types["_id"])
        assertEquals("""["number","null"]""", types["age"])
        assertEquals("""["boolean","null"]""", types["vip"])
        assertEquals("""["array","null"]""", types["tags"])
        assertEquals("""["object","null"]""", types["home"])
        // A field seen with both an int and a string gets no type at all, and one seen only as
        // null gets the bare "null" type.
        assertEquals("", types["mixed"])
        assertEquals("\"null\"", types["gone"])
        // The deletion meta field is in the schema even though no document holds it.
        assertTrue(types.containsKey("_calrovo_cdc_deleted_at"))
        assertEquals("[[\"_id\"]]", people["source_defined_primary_key"].toString())
        assertEquals("[\"full_refresh\",\"incremental\"]", people["supported_sync_modes"].toString())
    }

    @Test
    fun `full refresh reads every document in _id order with its values, checkpoints and resumes after the last _id`() {
        val db = database("refreshed")
        val items = db.getCollection("items")
        // The _ids 2, 1 and "b" are inserted out of order. The read returns 1, 2, then "b",
        // because numbers sort before strings in MongoDB's _id order.
        items.insertMany(listOf(
            Document("_id", 2).append("n", 1.5).append("when", Date(0)),
            Document("_id", 1).append("n", Decimal128(BigDecimal("2.25"))).append("flag", false),
            Document("_id", "b").append("n", listOf(1, 2)).append("sub", Document("k", "v")),
        ))
        val config = config("refreshed")
        val catalog = catalog(config, mapOf("items" to "full_refresh"))
        val first = run("read", "--config", config.path, "--catalog", catalog.path)
        assertEquals(0, first.exitCode)
        val records = first.records("items")
        assertEquals(listOf("1", "2", "\"b\""), records.map { it["_id"].toString() })
        // Decimal128 2.25 comes out as the JSON number 2.25, and Date(0) as an ISO-8601 UTC string
        // with milliseconds.
        assertEquals("2.25", records[0]["n"].toString())
        assertEquals("false", records[0]["flag"].toString())
        assertEquals("1970-01-01T00:00:00.000Z", records[1]["when"].asText())
        assertEquals("[1,2]", records[2]["n"].toString())
        assertEquals("{\"k\":\"v\"}", records[2]["sub"].toString())
        assertTrue(first.of("STATE").last()["state"]["stream"]["stream_state"]["snapshot_completed"].asBoolean())

        // The hand-written stream state says the last read _id was the INT32 1, given as JSON text
        // in last_id. Reading resumes after it, so only 2 and "b" come back.
        val interrupted = ConnectorHarness.file("state", """[{"type":"STREAM","stream":{"stream_descriptor":{"name":"items","namespace":"refreshed"},"stream_state":{"id_type":"INT32","last_id":"{\"_id\": 1}"}}}]""")
        val resumed = run("read", "--config", config.path, "--catalog", catalog.path, "--state", interrupted.path)
        assertEquals(listOf("2", "\"b\""), resumed.records("items").map { it["_id"].toString() })
    }

    @Test
    fun `incremental snapshots first, then the next run reads inserts, updates and deletes from its state`() {
        val db = database("captured")
        val orders = db.getCollection("orders")
        orders.insertMany(listOf(Document("_id", 1).append("total", 10), Document("_id", 2).append("total", 20)))
        val config = config("captured")
        val catalog = catalog(config, mapOf("orders" to "incremental"))
        // The first incremental run snapshots the two existing orders. Each record carries a
        // cursor and a null deleted_at, and the state it ends with is GLOBAL.
        val first = run("read", "--config", config.path, "--catalog", catalog.path)
        assertEquals(listOf(1, 2), first.records("orders").map { it["_id"].asInt() })
        assertTrue(first.records("orders").all { it.has("_calrovo_cdc_cursor") && it["_calrovo_cdc_deleted_at"].isNull })
        assertEquals("GLOBAL", first.of("STATE").last()["state"]["type"].asText())

        // Between runs come an insert, an update of _id 1 to total 11 and a delete of _id 2. The
        // second run returns them in that order, the delete as a record with total null and a
        // textual deleted_at.
        orders.insertOne(Document("_id", 3).append("total", 30))
        orders.updateOne(Filters.eq("_id", 1), Updates.set("total", 11))
        orders.deleteOne(Filters.eq("_id", 2))
        val second = run("read", "--config", config.path, "--catalog", catalog.path, "--state", first.stateFile().path)
        val changes = second.records("orders")
        assertEquals(listOf("3:30", "1:11", "2:null"), changes.map { "${it["_id"]}:${it["total"]}" })
        assertTrue(changes[2]["_calrovo_cdc_deleted_at"].isTextual)
        val shared = second.of("STATE").last()["state"]["global"]["shared_state"]
        assertTrue(shared.has("resume_token"), shared.toString())

        // A third run, started from the second run's state, finds no changes and emits no records.
        val third = run("read", "--config", config.path, "--catalog", catalog.path, "--state", second.stateFile().path)
        assertEquals(emptyList<Any>(), third.records("orders"))
    }

    @Test
    fun `a resume token the oplog no longer holds fails the sync or re-syncs`() {
        database("lost").getCollection("events").insertOne(Document("_id", 1))
        // A hand-built global state whose resume token, as the test name says, the oplog no longer
        // holds. With the default setting the read exits 1 with a trace saying so.
        val stale = ConnectorHarness.file("state", """[{"type":"GLOBAL","global":{"shared_state":{"resume_token":{"_data":"0000000100000001"}},"stream_states":[{"stream_descriptor":{"name":"events","namespace":"lost"},"stream_state":{"snapshot_completed":true}}]}}]""")

        val failing = config("lost")
        val failed = run("read", "--config", failing.path, "--catalog", catalog(failing, mapOf("events" to "incremental")).path, "--state", stale.path)
        assertEquals(1, failed.exitCode)
        assertTrue(failed.of("TRACE").single()["trace"]["error"]["message"].asText().contains("no longer in the oplog"))

        // extra adds invalid_cdc_cursor_position_behavior set to Re-sync data. The same stale
        // state then leads to a fresh snapshot of the one document and exit 0.
        val resyncing = config("lost", extra = ""","invalid_cdc_cursor_position_behavior":"Re-sync data"""")
        val resynced = run("read", "--config", resyncing.path, "--catalog", catalog(resyncing, mapOf("events" to "incremental")).path, "--state", stale.path)
        assertEquals(0, resynced.exitCode)
        assertEquals(listOf(1), resynced.records("events").map { it["_id"].asInt() })
    }

    @Test
    fun `errors come out as transient or system error traces`() {
        // An unreachable server during discover is classed as transient_error, while a config
        // without connection_string gives system_error.
        val unreachable = run("discover", "--config", config("x", connectionString = "mongodb://127.0.0.1:1/?serverSelectionTimeoutMS=300").path)
        assertEquals(1, unreachable.exitCode)
        assertEquals("transient_error", unreachable.of("TRACE").single()["trace"]["error"]["failure_type"].asText())
        val missing = run("discover", "--config", ConnectorHarness.file("bad", """{"database_config":{"database":"d"}}""").path)
        assertEquals("system_error", missing.of("TRACE").single()["trace"]["error"]["failure_type"].asText())
    }
}
