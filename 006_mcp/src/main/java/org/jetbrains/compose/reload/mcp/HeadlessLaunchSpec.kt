package org.jetbrains.compose.reload.mcp

import java.nio.file.Path

import org.jetbrains.compose.reload.InternalHotReloadApi
import org.jetbrains.compose.reload.core.HotReloadEnvironment

/**
 * Describes how to launch the application process headlessly.
 *
 * @param javaBinary the Java binary used to launch the process
 * @param argFile the argfile (`@argfile`) to pass to [javaBinary]
 */
@InternalHotReloadApi
public data class HeadlessLaunchSpec(
    val javaBinary: Path,
    val argFile: Path,
) {
    public companion object {
        /**
         * Both properties are required: if either is unset, the result is null rather than a
         * partly filled spec.
         */
        public fun fromSystemProperties(): HeadlessLaunchSpec? {
            val javaBinary = HotReloadEnvironment.headlessJavaBinary ?: return null
            val argFile = HotReloadEnvironment.headlessArgFile ?: return null

            return HeadlessLaunchSpec(
                javaBinary = javaBinary,
                argFile = argFile,
            )
        }
    }
}
