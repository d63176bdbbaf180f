package org.jetbrains.compose.reload.mcp

import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult

import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.compose.reload.orchestration.OrchestrationHandle

/**
 * Forwards all three arguments unchanged to handleTakeScreenshot; the flow's current handle may be
 * null.
 */
private suspend fun takeScreenshotTool(
    orchestration: StateFlow<OrchestrationHandle?>,
    sessions: HeadlessSessionManager,
    request: CallToolRequest,
): CallToolResult = handleTakeScreenshot(orchestration, sessions, request)
