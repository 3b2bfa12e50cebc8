/*
 * The connector's specification: the JSON schema of this class is the spec, and the --config JSON is
 * read into it. Its five properties follow the order of its bean definition's JsonPropertyOrder.
 */
package io.calrovo.integrations.source.mongodb.config

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyDescription
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaDefault
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaTitle
import io.calrovo.cdk.command.ConfigurationSpecification
import jakarta.inject.Singleton

@JsonSchemaTitle("MongoDb Source Spec")
@JsonPropertyOrder(
    value = [
        "database_config",
        "discover_sample_size",
        "discover_timeout_seconds",
        "invalid_cdc_cursor_position_behavior",
        "initial_load_timeout_hours",
    ],
)
/**
 * Declares the two groups. Each property's own injection picks one of them by id and gives its
 * order within the form.
 */
@JsonSchemaInject(json = """{"groups":[{"id":"connection"},{"id":"advanced","title":"Advanced"}]}""")
@Singleton
class MongoDbSourceConfigurationSpecification : ConfigurationSpecification() {
    /**
     * Required in the schema but null in Kotlin, so a config without it reaches the factory's null
     * check.
     */
    @JsonProperty("database_config", required = true)
    @JsonSchemaTitle("Database")
    @JsonPropertyDescription("Where the data is: the connection string, the database and its credentials.")
    @JsonSchemaInject(json = """{"group":"connection","order":0}""")
    var databaseConfig: DatabaseConfig? = null

    /**
     * The schema default is a string that must be kept equal to the Kotlin default. The minimum of
     * 1 is enforced by the schema, not by this class.
     */
    @JsonProperty("discover_sample_size")
    @JsonSchemaTitle("Discovery sample size")
    @JsonPropertyDescription("How many documents of each collection are read to find its fields and their types.")
    @JsonSchemaDefault("10000")
    @JsonSchemaInject(json = """{"group":"advanced","order":1,"minimum":1}""")
    var discoverSampleSize: Int = 10000

    /**
     * Seconds; the factory turns this into a Duration for each collection's sampling.
     */
    @JsonProperty("discover_timeout_seconds")
    @JsonSchemaTitle("Discovery timeout (seconds)")
    @JsonPropertyDescription("How long sampling one collection may take.")
    @JsonSchemaDefault("600")
    @JsonSchemaInject(json = """{"group":"advanced","order":2,"minimum":1}""")
    var discoverTimeoutSeconds: Int = 600

    /**
     * The enum is built from the companion constants by string templates, so the schema and the
     * factory compare the same text. The factory treats any value other than RESYNC as failing the
     * sync.
     */
    @JsonProperty("invalid_cdc_cursor_position_behavior")
    @JsonSchemaTitle("Invalid CDC position behavior")
    @JsonPropertyDescription("What to do when the saved resume token is no longer in the oplog: fail the sync, or read all data again.")
    @JsonSchemaDefault(FAIL_SYNC)
    @JsonSchemaInject(json = """{"group":"advanced","order":3,"enum":["$FAIL_SYNC","$RESYNC"]}""")
    var invalidCdcCursorPositionBehavior: String = FAIL_SYNC

    /**
     * Hours; the factory turns this into the initial load Duration.
     */
    @JsonProperty("initial_load_timeout_hours")
    @JsonSchemaTitle("Initial load timeout (hours)")
    @JsonPropertyDescription("How long the first snapshot of the incremental streams may run before the sync moves on to the change stream.")
    @JsonSchemaDefault("8")
    @JsonSchemaInject(json = """{"group":"advanced","order":4,"minimum":1}""")
    var initialLoadTimeoutHours: Int = 8

    /** The connection: the connection string names the servers, the database and credentials are given apart. */
    class DatabaseConfig {
        /**
         * Required, yet it defaults to null. The factory checks for null and then parses the
         * string, so a malformed one is refused before any connection.
         */
        @JsonProperty("connection_string", required = true)
        @JsonSchemaTitle("Connection string")
        @JsonPropertyDescription("The MongoDB connection string, for example mongodb://host:27017/?replicaSet=rs0.")
        var connectionString: String? = null

        /**
         * Also checked for null by the factory.
         */
        @JsonProperty("database", required = true)
        @JsonSchemaTitle("Database")
        @JsonPropertyDescription("The database whose collections become streams.")
        var database: String? = null

        /**
         * Optional. MongoDbClientFactory adds a credential only when this is non-empty, and a
         * missing password then becomes an empty one.
         */
        @JsonProperty("username")
        @JsonSchemaTitle("User")
        var username: String? = null

        /**
         * The schema marks this value as secret.
         */
        @JsonProperty("password")
        @JsonSchemaTitle("Password")
        @JsonSchemaInject(json = """{"secret":true}""")
        var password: String? = null

        /**
         * Defaults to admin when absent, and is the database that the credential in
         * MongoDbClientFactory authenticates against.
         */
        @JsonProperty("auth_source")
        @JsonSchemaTitle("Authentication source")
        @JsonSchemaDefault("admin")
        var authSource: String = "admin"
    }

    companion object {
        /**
         * These strings are the literal values the user picks, and appear in both the schema enum
         * and the default.
         */
        const val FAIL_SYNC = "Fail sync"
        /**
         * The factory sets resyncOnInvalidCdcPosition only when the value equals this string
         * exactly.
         */
        const val RESYNC = "Re-sync data"
    }
}
