/*
 * Turns a tool call into a relative scroll: the builder given to handleUIAction reads two optional
 * float deltas from the arguments and packs them into a UIAction.ScrollBy message.
 */
package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.compose.reload.orchestration.OrchestrationHandle
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage

/**
 * Simulates a scroll action by the specified delta (relative movement).
 * Missing deltas default to 0.
 */
internal suspend fun scrollByTool(
    orchestration: StateFlow<OrchestrationHandle?>,
    connection: ClientConnection,
    request: CallToolRequest,
): CallToolResult {
    return handleUIAction(orchestration, request) { args ->
        val deltaX = args?.get("deltaX")?.jsonPrimitive?.floatOrNull ?: 0f
        val deltaY = args?.get("deltaY")?.jsonPrimitive?.floatOrNull ?: 0f

        OrchestrationMessage.UIAction.ScrollBy(
            deltaX = deltaX,
            deltaY = deltaY
        )
    }
}
