/*
 * Adapts handleRunHeadless into a suspending tool handler that ignores the client connection and
 * passes the request with the given session manager.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult

internal fun runHeadlessTool(sessions: HeadlessSessionManager): suspend (ClientConnection, CallToolRequest) -> CallToolResult {
    return { _, request ->
        handleRunHeadless(sessions, request)
    }
}
