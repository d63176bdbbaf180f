/*
 * Resolves a static composable by class and function name at runtime, then calls it from within
 * the current composition on Android.
 */
package org.jetbrains.compose.reload

import android.annotation.TargetApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/**
 * Method handles need Android API 26 or higher; an unknown class or function makes Class.forName
 * or findStatic throw.
 */
@TargetApi(26)
@Composable
actual fun linkUI(className: String, funName: String) {
    // Compiled composables take the composer and the changed flags as trailing parameters
    val ui = MethodHandles.lookup()
        .findStatic(Class.forName(className), funName, MethodType.methodType(Void.TYPE, Composer::class.java, Int::class.java))
    invokeUI(ui)
}

@TargetApi(26)
@Composable
private fun invokeUI(ui: MethodHandle) {
    // The current composer and 0 as changed flags are passed, so the target runs in the caller's
    // composition.
    ui.invokeWithArguments(currentComposer, 0)
}
