/*
 * Defines the serializable messages that orchestration connections carry. Each instance draws a
 * random UUID messageId when it is built. An answer copies its request's id into the mutable
 * requestId so the requester can match the two.
 */
package org.jetbrains.compose.reload.orchestration

import java.io.Serializable
import java.util.UUID
import org.jetbrains.compose.reload.core.WindowId

/**
 * What the application and its tools send each other. An answer carries the [messageId] of its
 * request as [requestId].
 */
sealed class OrchestrationMessage : Serializable {
    /**
     * The field belongs to the serializable base class, so a received copy keeps the sender's id.
     * Data class equality ignores it, so two ShutdownRequest("x") values are equal despite
     * different ids.
     */
    val messageId: String = UUID.randomUUID().toString()
    var requestId: String? = null

    data class ShutdownRequest(val reason: String) : OrchestrationMessage()
    class ReloadRequest : OrchestrationMessage()
    data class ReloadResult(val isSuccess: Boolean, val error: String?) : OrchestrationMessage()
    class RestartRequest : OrchestrationMessage()
    class ResetUIRequest : OrchestrationMessage()
    class ListWindowsRequest : OrchestrationMessage()
    data class WindowsList(val windows: List<Window>) : OrchestrationMessage() {
        /**
         * Window is nested in a serialized list and so must be Serializable itself.
         */
        data class Window(val id: WindowId, val title: String, val width: Int, val height: Int) : Serializable
    }
    data class ResizeWindowRequest(val windowId: WindowId, val width: Int, val height: Int) : OrchestrationMessage()
    data class SemanticTreeRequest(val windowId: WindowId) : OrchestrationMessage()
    data class SemanticTree(val windowId: WindowId, val json: String) : OrchestrationMessage()
    data class ScreenshotRequest(val windowId: WindowId) : OrchestrationMessage()
    class Screenshot(val windowId: WindowId, val png: ByteArray) : OrchestrationMessage()
    class UIErrorRequest : OrchestrationMessage()
    data class UIError(val message: String?) : OrchestrationMessage()
    data class UIActionRequest(val windowId: WindowId, val testTag: String, val action: UIAction) : OrchestrationMessage()
    data class Ack(val isSuccess: Boolean, val message: String?) : OrchestrationMessage()

    sealed class UIAction : Serializable {
        /**
         * Equality of a data object is by type, so a received copy still matches UIAction.Click in
         * an == check.
         */
        data object Click : UIAction()
        data object LongClick : UIAction()
        data class ScrollBy(val deltaX: Float, val deltaY: Float) : UIAction()
        data class ScrollToIndex(val index: Int) : UIAction()
        data class SetText(val text: String) : UIAction()
    }
}
