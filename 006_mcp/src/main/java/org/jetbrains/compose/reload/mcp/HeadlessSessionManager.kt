/*
 * Hands out ids headless-1, headless-2 and so on from a counter, and stores a session only once it
 * has started. Lookups and removals of unknown ids throw, and closeAll removes and closes each
 * stored session.
 */
package org.jetbrains.compose.reload.mcp

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The running headless sessions, by id. */
internal class HeadlessSessionManager {
    private val sessions = ConcurrentHashMap<String, HeadlessSession>()
    private val nextId = AtomicInteger(1)

    suspend fun start(spec: HeadlessLaunchSpec): HeadlessSession =
        startHeadlessSession("headless-${nextId.getAndIncrement()}", spec).also { sessions[it.id] = it }

    fun get(id: String): HeadlessSession = sessions[id] ?: error("No headless session '$id'")

    fun remove(id: String): HeadlessSession = sessions.remove(id) ?: error("No headless session '$id'")

    suspend fun closeAll() = sessions.keys.forEach { remove(it).close() }
}
