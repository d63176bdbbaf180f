package org.jetbrains.compose.reload.mcp

import java.io.File
import java.util.concurrent.TimeUnit

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

import org.jetbrains.compose.reload.InternalHotReloadApi
import org.jetbrains.compose.reload.core.destroyWithDescendants
import org.jetbrains.compose.reload.core.info
import org.jetbrains.compose.reload.core.warn
import org.jetbrains.compose.reload.orchestration.OrchestrationMessage
import org.jetbrains.compose.reload.orchestration.OrchestrationServer

/**
 * A headless application session. Closing it tears down the process.
 */
@InternalHotReloadApi
public class HeadlessSession internal constructor(
    public val id: String,
    public val orchestration: OrchestrationServer,
    private val process: Process,
    private val logFile: File,
) {
    public val isAlive: Boolean get() = process.isAlive

    /** Gracefully shut the process down and close the orchestration server */
    public suspend fun close(timeout: Duration = 10.seconds) {
        logger.info("headless[$id]: closing")
        // A failed send is only logged, so closing still waits for the process and destroys it if
        // needed.
        runCatching { orchestration.send(OrchestrationMessage.ShutdownRequest("MCP headless session '$id' closed")) }
            .onFailure { t -> logger.warn("headless[$id]: failed to send ShutdownRequest: ${t.message}") }

        // The blocking wait runs on the IO dispatcher, and cancelling the caller interrupts the
        // wait.
        val finished = runInterruptible(Dispatchers.IO) { process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS) }
        if (!finished) {
            logger.warn("headless[$id]: process still alive after $timeout, destroying")
            // Descendant processes are destroyed too, so children started by the application do
            // not outlive the session.
            process.destroyWithDescendants()
        }

        // Closed only after the process has exited or been destroyed.
        orchestration.close()
        runCatching { logFile.delete() }
    }
}
