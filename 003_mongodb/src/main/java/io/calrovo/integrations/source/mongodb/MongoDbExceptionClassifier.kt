/*
 * Classifies exceptions from the MongoDB Java driver as transient connector errors. classify
 * passes isTransient to ExceptionClassifier.unwind and wraps the throwable it returns in a
 * TransientError. When nothing matches, it returns null and the error stays unclassified here.
 * Socket, timeout, pool-cleared and server-unavailable exceptions are always transient. A command
 * error is also transient when its code is in TRANSIENT_SERVER_ERROR_CODES, and any MongoException
 * is transient when it carries the resumable change stream label. orderValue comes from
 * configuration and defaults to 5.
 */
package io.calrovo.integrations.source.mongodb

import com.mongodb.MongoCommandException
import com.mongodb.MongoConnectionPoolClearedException
import com.mongodb.MongoException
import com.mongodb.MongoServerUnavailableException
import com.mongodb.MongoSocketException
import com.mongodb.MongoTimeoutException
import io.calrovo.cdk.output.ConnectorError
import io.calrovo.cdk.output.ExceptionClassifier
import io.calrovo.cdk.output.TransientError
import io.micronaut.context.annotation.Value
import jakarta.inject.Singleton

/**
 * Turns transient server conditions raised by the Java driver into connector-level
 * [TransientError]s.
 */
@Singleton
class MongoDbExceptionClassifier(
    @Value("\${calrovo.connector.exception-classifiers.mongodb.order:5}")
    override val orderValue: Int,
) : ExceptionClassifier {
    override fun classify(e: Throwable): ConnectorError? {
        // The text falls back to toString when the message is null, so the error text is never
        // null.
        val match = ExceptionClassifier.unwind(e) { isTransient(it) }
        return if (match != null) TransientError(match.message ?: match.toString()) else null
    }

    /**
     * Branch order matters: MongoCommandException is a MongoException subclass, so its branch must
     * come first for error codes to be checked. Example: a command error with code 189 and no
     * label is transient, while a plain MongoException without the label is not.
     */
    internal fun isTransient(e: Throwable): Boolean =
        when (e) {
            is MongoSocketException,
            is MongoTimeoutException,
            is MongoConnectionPoolClearedException,
            is MongoServerUnavailableException,
            -> true
            is MongoCommandException ->
                e.hasErrorLabel(RESUMABLE_CHANGE_STREAM_ERROR) ||
                    e.errorCode in TRANSIENT_SERVER_ERROR_CODES
            is MongoException -> e.hasErrorLabel(RESUMABLE_CHANGE_STREAM_ERROR)
            else -> false
        }

    /**
     * Error codes are consulted only for MongoCommandException, whereas the label is checked on
     * every MongoException.
     */
    companion object {
        /**
         * Server error codes treated as transient: unreachable hosts, timeouts, shutdowns, primary
         * changes, and cursors or plans lost to them.
         */
        val TRANSIENT_SERVER_ERROR_CODES =
            setOf(
                6, // HostUnreachable
                7, // HostNotFound
                89, // NetworkTimeout
                91, // ShutdownInProgress
                189, // PrimarySteppedDown
                262, // ExceededTimeLimit
                9001, // SocketException
                10107, // NotWritablePrimary
                11600, // InterruptedAtShutdown
                11602, // InterruptedDueToReplStateChange
                13435, // NotPrimaryNoSecondaryOk
                13436, // NotPrimaryOrSecondary
                133, // FailedToSatisfyReadPreference
                43, // CursorNotFound
                237, // CursorKilled
                175, // QueryPlanKilled
            )

        /** The error label marking errors a change stream can resume after. */
        const val RESUMABLE_CHANGE_STREAM_ERROR = "ResumableChangeStreamError"
    }
}
