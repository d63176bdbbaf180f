/*
 * Prints every log entry it receives to standard error as one formatted line.
 */
package org.jetbrains.compose.reload.mcp

import org.jetbrains.compose.reload.core.Logger
import org.jetbrains.compose.reload.core.displayString

/**
 * Routes log output to stderr.
 */
class McpStderrLoggerDispatch : Logger.Dispatch {
    /**
     * No filtering by log level happens here.
     */
    override fun add(log: Logger.Log) {
        System.err.println(log.displayString())
    }
}
