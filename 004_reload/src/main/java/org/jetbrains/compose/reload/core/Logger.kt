/*
 * Builds one Log per call and hands that same instance to each Dispatch found through
 * ServiceLoader. The dispatch list is loaded once, on the first log, and shared by all loggers;
 * with no registered Dispatch, logs are dropped.
 */
package org.jetbrains.compose.reload.core

import java.util.ServiceLoader

/**
 * A named logger; every log goes to each [Dispatch] that a `META-INF/services` file registers.
 */
class Logger internal constructor(val name: String) {
    enum class Level { Info, Warn }

    class Log(val loggerName: String, val level: Level, val message: String)

    interface Dispatch {
        fun add(log: Log)
    }

    fun log(level: Level, message: String) {
        val log = Log(name, level, message)
        dispatches.forEach { it.add(log) }
    }
}

private val dispatches: List<Logger.Dispatch> by lazy {
    ServiceLoader.load(Logger.Dispatch::class.java).toList()
}

fun createLogger(name: String): Logger = Logger(name)

fun Logger.info(message: String) = log(Logger.Level.Info, message)

fun Logger.warn(message: String) = log(Logger.Level.Warn, message)

/**
 * Level Warn, logger mcp and message hi give `[WARN] mcp: hi`.
 */
fun Logger.Log.displayString(): String = "[${level.name.uppercase()}] $loggerName: $message"
