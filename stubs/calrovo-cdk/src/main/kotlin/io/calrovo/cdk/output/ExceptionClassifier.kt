/*
 * Part of the stand-in for the connector toolkit io.calrovo.cdk and its protocol (the maker's, not
 * served): only what 003_mongodb calls and what running spec, check, discover and read needs.
 */
package io.calrovo.cdk.output

/**
 * Turns an exception into a [ConnectorError], or null when it does not know it. The runner asks
 * the classifier beans in ascending [orderValue] and takes the first answer.
 */
interface ExceptionClassifier {
    val orderValue: Int

    fun classify(e: Throwable): ConnectorError?

    companion object {
        /** The first throwable of the cause chain of [e], [e] itself first, that [predicate] accepts. */
        fun unwind(e: Throwable, predicate: (Throwable) -> Boolean): Throwable? {
            val seen = mutableSetOf<Throwable>()
            var current: Throwable? = e
            while (current != null && seen.add(current)) {
                if (predicate(current)) return current
                current = current.cause
            }
            return null
        }
    }
}
