/*
 * Reads the cluster time out of a change stream resume token.
 */
package io.calrovo.integrations.source.mongodb.read.cdc

import org.bson.BsonDocument
import org.bson.BsonTimestamp

object MongoDbResumeTokens {
    /**
     * The cluster time that [token]'s _data holds, or null when it holds none. _data is hex text
     * that begins with the timestamp: a server's key string marks it with the type byte 82 before
     * its eight bytes, while a bare sixteen-digit value is the timestamp alone.
     */
    fun timestamp(token: BsonDocument): BsonTimestamp? {
        val data = token["_data"]?.takeIf { it.isString }?.asString()?.value ?: return null
        val digits =
            when {
                data.length == TIMESTAMP_DIGITS -> data
                data.length >= TIMESTAMP_DIGITS + 2 && data.startsWith(TIMESTAMP_TYPE) -> data.substring(2, 2 + TIMESTAMP_DIGITS)
                else -> return null
            }
        return digits.toULongOrNull(16)?.let { BsonTimestamp(it.toLong()) }
    }

    private const val TIMESTAMP_DIGITS = 16
    private const val TIMESTAMP_TYPE = "82"
}
