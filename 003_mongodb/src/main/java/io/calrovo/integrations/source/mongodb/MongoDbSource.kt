/*
 * The connector's entry point: hands its arguments to the toolkit's runner.
 */
package io.calrovo.integrations.source.mongodb

import io.calrovo.cdk.ConnectorRunner
import kotlin.system.exitProcess

object MongoDbSource {
    @JvmStatic
    fun main(args: Array<String>) {
        exitProcess(ConnectorRunner().run(args))
    }
}
