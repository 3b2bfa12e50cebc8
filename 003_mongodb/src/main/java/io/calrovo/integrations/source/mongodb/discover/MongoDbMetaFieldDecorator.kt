/*
 * The change data capture fields that every incrementally read MongoDB stream carries: the
 * change's position in the oplog (the cursor), when it was made, and when the document was deleted.
 */
package io.calrovo.integrations.source.mongodb.discover

import io.calrovo.cdk.discover.Field
import io.calrovo.cdk.discover.MetaFieldDecorator
import io.calrovo.integrations.source.mongodb.read.record.MongoDbValue
import jakarta.inject.Singleton
import java.time.Instant
import org.bson.BsonTimestamp

@Singleton
class MongoDbMetaFieldDecorator : MetaFieldDecorator {
    override val cursorField = Field(CURSOR, MongoDbFieldType.NUMBER)

    override val metaFields: List<Field> =
        listOf(cursorField, Field(UPDATED_AT, MongoDbFieldType.STRING), Field(DELETED_AT, MongoDbFieldType.STRING))

    /** The meta values of a record as of [clusterTime]; [deleted] records carry it as their deletion time too. */
    fun values(clusterTime: BsonTimestamp, deleted: Boolean): Map<String, MongoDbValue> {
        val time = MongoDbValue.Text(Instant.ofEpochSecond(clusterTime.time.toLong()).toString())
        return mapOf(
            CURSOR to MongoDbValue.Num(clusterTime.value),
            UPDATED_AT to time,
            DELETED_AT to if (deleted) time else MongoDbValue.Null,
        )
    }

    companion object {
        const val CURSOR = "_calrovo_cdc_cursor"
        const val UPDATED_AT = "_calrovo_cdc_updated_at"
        const val DELETED_AT = "_calrovo_cdc_deleted_at"
    }
}
