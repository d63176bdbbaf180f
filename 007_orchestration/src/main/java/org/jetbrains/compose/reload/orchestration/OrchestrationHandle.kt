package org.jetbrains.compose.reload.orchestration

import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * One end of the orchestration channel: sends messages and tells its listeners of each one received.
 */
interface OrchestrationHandle : AutoCloseable {
    fun send(message: OrchestrationMessage)

    /** [listener] hears every received message until the returned [Disposable] is disposed. */
    fun subscribe(listener: (OrchestrationMessage) -> Unit): Disposable

    override fun close()
}

/** Keeps the listeners of a handle. */
internal class Listeners {
    private val listeners = CopyOnWriteArrayList<(OrchestrationMessage) -> Unit>()

    fun add(listener: (OrchestrationMessage) -> Unit): Disposable {
        listeners.add(listener)
        return Disposable { listeners.remove(listener) }
    }

    fun notify(message: OrchestrationMessage) = listeners.forEach { it(message) }
}

/** A socket that carries Java-serialized messages; a daemon thread hands each read one to [onMessage]. */
internal class Connection(
    private val socket: Socket,
    onClosed: (Connection) -> Unit = {},
    onMessage: (Connection, OrchestrationMessage) -> Unit,
) : AutoCloseable {
    private val output = ObjectOutputStream(socket.getOutputStream()).apply { flush() }

    init {
        thread(isDaemon = true, name = "orchestration-reader") {
            runCatching {
                val input = ObjectInputStream(socket.getInputStream())
                while (true) onMessage(this, input.readObject() as OrchestrationMessage)
            }
            close()
            onClosed(this)
        }
    }

    fun send(message: OrchestrationMessage) = synchronized(output) {
        output.writeObject(message)
        output.reset()
        output.flush()
    }

    override fun close() = socket.close()
}
