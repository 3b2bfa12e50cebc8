/*
 * Part of the stand-in for the connector toolkit io.calrovo.cdk and its protocol (the maker's, not
 * served): only what 003_mongodb calls and what running spec, check, discover and read needs.
 */
package io.calrovo.cdk

/** A stream: a collection [name] in a database [namespace]. */
data class StreamIdentifier(val namespace: String?, val name: String) {
    override fun toString(): String = if (namespace == null) name else "$namespace.$name"
}
