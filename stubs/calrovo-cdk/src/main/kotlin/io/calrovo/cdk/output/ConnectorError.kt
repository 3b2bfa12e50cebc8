/*
 * Part of the stand-in for the connector toolkit io.calrovo.cdk and its protocol (the maker's, not
 * served): only what 003_mongodb calls and what running spec, check, discover and read needs.
 */
package io.calrovo.cdk.output

/** An error as the platform is told about it: what kind, and the message for the user. */
sealed class ConnectorError(val displayMessage: String) {
    abstract val failureType: String
}

/** A condition that may pass: the platform can try again. */
class TransientError(displayMessage: String) : ConnectorError(displayMessage) {
    override val failureType = "transient_error"
}

/** Anything not classified otherwise. */
class SystemError(displayMessage: String) : ConnectorError(displayMessage) {
    override val failureType = "system_error"
}
