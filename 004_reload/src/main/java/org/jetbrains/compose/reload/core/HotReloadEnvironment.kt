package org.jetbrains.compose.reload.core

import java.nio.file.Path

/**
 * Settings of hot reload, read from system properties each time they are asked for.
 */
object HotReloadEnvironment {
    val pidFile: Path? get() = System.getProperty("compose.reload.pidFile")?.let(Path::of)
    val orchestrationPort: Int? get() = System.getProperty("compose.reload.orchestration.port")?.toIntOrNull()
    val headlessJavaBinary: Path? get() = System.getProperty("compose.reload.headless.javaBinary")?.let(Path::of)
    val headlessArgFile: Path? get() = System.getProperty("compose.reload.headless.argFile")?.let(Path::of)
}

/** The application's log file, beside its pid file. */
val Path.chrLogFile: Path get() = resolveSibling("$fileName.chr.log")

/** Destroys the process's descendants, then the process itself. */
fun Process.destroyWithDescendants() {
    descendants().forEach { it.destroy() }
    destroy()
}
