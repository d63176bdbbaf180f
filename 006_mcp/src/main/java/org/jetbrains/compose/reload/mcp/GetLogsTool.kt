/*
 * Adapts handleGetLogs into a suspending tool handler that ignores the client connection and
 * forwards the request with the orchestration flow.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.compose.reload.core.chrLogFile
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle

internal fun getLogsTool(orchestration: StateFlow<OrchestrationHandle?>, pidFile: Path): suspend (ClientConnection, CallToolRequest) -> CallToolResult {
    // The log path is derived from pidFile by chrLogFile on every call rather than once when the
    // handler is built.
    return { _, request ->
        handleGetLogs(orchestration, pidFile.chrLogFile, request)
    }
}
