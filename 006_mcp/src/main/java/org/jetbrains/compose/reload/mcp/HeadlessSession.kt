/*
 * Launches an application process that connects back to a fresh orchestration server, and wraps
 * the process, server and output log in a session once it has connected. The launcher passes the
 * server port as a system property and polls the server's client count every 100 ms. It fails with
 * the log tail if the process exits or the deadline passes. Closing a session asks the application
 * to shut down and waits for it to exit, destroying its process tree on timeout. It then closes
 * the server and deletes the log.
 */
package org.jetbrains.compose.reload.mcp

import java.io.File
import java.lang.invoke.MethodHandles
import java.util.concurrent.TimeUnit

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

import org.jetbrains.compose.reload.InternalHotReloadApi
import org.jetbrains.compose.reload.core.Logger
import org.jetbrains.compose.reload.core.createLogger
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
        // A failed send is only logged, so the wait and cleanup below still run.
        runCatching { orchestration.send(OrchestrationMessage.ShutdownRequest("MCP headless session '$id' closed")) }
            .onFailure { t -> logger.warn("headless[$id]: failed to send ShutdownRequest: ${t.message}") }

        // runInterruptible on the IO dispatcher moves the blocking wait off the caller's thread
        // and lets coroutine cancellation interrupt it.
        val finished = runInterruptible(Dispatchers.IO) { process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS) }
        if (!finished) {
            logger.warn("headless[$id]: process still alive after $timeout, destroying")
            process.destroyWithDescendants()
        }

        // The server is closed only after the process has exited or been destroyed.
        orchestration.close()
        runCatching { logFile.delete() }
    }
}

internal val logger: Logger = createLogger(MethodHandles.lookup().lookupClass().name)

/** Tail of the application's output log, at most [maxChars] characters of it. */
private fun logTail(logFile: File, maxChars: Int = 2000): String {
    // An unreadable, empty or blank log returns the placeholder rather than an empty output
    // section.
    val content = runCatching { logFile.readText() }.getOrNull().orEmpty()
        .ifBlank { return "(no process output was captured)" }
    // For example, 5000 characters with maxChars 2000 yield an ellipsis followed by the last 2000
    // characters.
    val tail = if (content.length > maxChars) "…" + content.takeLast(maxChars) else content
    return "--- application output ---\n$tail"
}

/**
 * Launches `javaBinary @argFile` with the port of a new [OrchestrationServer], its output going to a
 * log file, and returns once the application has connected.
 */
internal suspend fun startHeadlessSession(id: String, spec: HeadlessLaunchSpec, timeout: Duration = 60.seconds): HeadlessSession {
    val server = OrchestrationServer()
    val logFile = File.createTempFile("headless-$id-", ".log")
    val process = ProcessBuilder(spec.javaBinary.toString(), "-Dcompose.reload.orchestration.port=${server.port}", "@${spec.argFile}")
        .redirectErrorStream(true)
        .redirectOutput(logFile)
        .start()
    // A monotonic mark keeps the deadline unaffected by wall-clock changes.
    val deadline = TimeSource.Monotonic.markNow() + timeout
    while (server.clientCount == 0) {
        val failure = when {
            // Liveness is tested first, so exitValue is called only on a process that has
            // finished.
            !process.isAlive -> "exited with code ${process.exitValue()} before it connected"
            deadline.hasPassedNow() -> "did not connect within $timeout"
            else -> null
        }
        if (failure != null) {
            process.destroyWithDescendants()
            server.close()
            throw HeadlessStartException("Headless application '$id' $failure\n${logTail(logFile)}")
        }
        delay(100.milliseconds)
    }
    logger.info("headless[$id]: started, pid ${process.pid()}, port ${server.port}")
    return HeadlessSession(id, server, process, logFile)
}
