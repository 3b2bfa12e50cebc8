/*
 * Checks how MongoDbExceptionClassifier sorts throwables. Socket failures, a listed server code
 * and the resumable change stream label give a TransientError. Other command errors and non-driver
 * exceptions give null. The search walks the cause chain and keeps the matched error's own
 * message. The last test starts Micronaut contexts to read the bean's order value, 5 by default
 * and replaced by its property.
 */
package io.calrovo.integrations.source.mongodb

import com.mongodb.MongoCommandException
import com.mongodb.MongoException
import com.mongodb.MongoSocketReadException
import com.mongodb.ServerAddress
import io.calrovo.cdk.output.ExceptionClassifier
import io.calrovo.cdk.output.TransientError
import io.micronaut.context.ApplicationContext
import org.bson.BsonDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MongoDbExceptionClassifierTest {
    private val classifier = MongoDbExceptionClassifier(5)

    /**
     * Builds a failed command reply with the given code; the optional label lets a test mark a
     * code that would otherwise not be transient.
     */
    private fun command(code: Int, label: String? = null) =
        MongoCommandException(BsonDocument.parse("{ok: 0, code: $code, errmsg: 'code $code'}"), ServerAddress()).apply { label?.let { addLabel(it) } }

    @Test
    fun `network, timeout and listed server codes are transient, other command errors are not`() {
        assertTrue(classifier.classify(MongoSocketReadException("reset", ServerAddress())) is TransientError)
        // The same builder gives opposite results: code 189 is expected to be transient, 11000 to
        // give null.
        assertTrue(classifier.classify(command(189)) is TransientError)
        assertNull(classifier.classify(command(11000)))
        assertNull(classifier.classify(IllegalStateException("not a driver error")))
    }

    @Test
    fun `the resumable change stream label makes any driver error transient`() {
        assertTrue(classifier.classify(command(11000, MongoDbExceptionClassifier.RESUMABLE_CHANGE_STREAM_ERROR)) is TransientError)
        assertTrue(classifier.classify(MongoException("x").apply { addLabel(MongoDbExceptionClassifier.RESUMABLE_CHANGE_STREAM_ERROR) }) is TransientError)
        assertNull(classifier.classify(MongoException("x")))
    }

    @Test
    fun `the cause chain is searched and the matching error's message kept`() {
        // The socket error sits two causes deep, and the expected displayMessage is its text, not
        // "outer" or "middle".
        val wrapped = RuntimeException("outer", RuntimeException("middle", MongoSocketReadException("socket reset", ServerAddress())))
        assertEquals("socket reset", classifier.classify(wrapped)?.displayMessage)
    }

    @Test
    fun `the order comes from its setting, 5 by default`() {
        ApplicationContext.run().use { assertEquals(5, it.getBean(MongoDbExceptionClassifier::class.java).orderValue) }
        ApplicationContext.run(mapOf("calrovo.connector.exception-classifiers.mongodb.order" to 2)).use {
            assertEquals(2, it.getBeansOfType(ExceptionClassifier::class.java).single().orderValue)
        }
    }
}
