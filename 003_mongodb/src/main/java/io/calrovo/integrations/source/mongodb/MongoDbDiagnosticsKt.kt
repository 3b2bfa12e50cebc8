/*
 * Declares the package-internal logger that MongoDbDiagnostics writes through.
 */
package io.calrovo.integrations.source.mongodb

import io.github.oshai.kotlinlogging.KotlinLogging

internal val log = KotlinLogging.logger {}
