/*
 * Holds two cached composable lambdas that draw icons: one draws a fixed settings icon inside a
 * row, the other picks an expand or collapse icon from a Boolean. Each merges the caller's changed
 * flags with the composer's own checks into a dirty value. It skips to the group end when that
 * value and the composer allow it. Otherwise it draws the icon between trace events, which are
 * emitted only while tracing is on.
 */
package org.jetbrains.compose.storytale.gallery

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Composable lambdas used by the mobile story parameter sheet, created once and cached.
internal object `ComposableSingletons$MobileStoryParameterSheetKt` {
  internal val `lambda$_958552755`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-958552755, false) { tabLabelScope: RowScope, composer: Composer,
      changed: Int ->
    val dirty: Int =
        if ((changed and 6) == 0) {
      // When the caller left the scope's bits unset, the composer decides: 4 if the scope changed,
      // 2 if not.
      changed or (if (composer.changed(tabLabelScope)) 4 else 2)
    } else {
      changed
    }
    // With changed = 0 and an unchanged scope, dirty is 2, and 2 and 19 gives 2, not 18, so the
    // icon is still drawn.
    if ((dirty and 19) != 18 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-958552755, dirty, -1,
            "org.jetbrains.compose.storytale.gallery.ComposableSingletonsMobileStoryParameterSheetKt.lambda-958552755.<anonymous> (MobileStoryParameterSheet.kt:65)")
      }
      IconsKt.icon("settings.svg", null, composer, 6, 2)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  // Class.cast, not `as`: Kotlin's arity check takes the lambda, a Function2 first, for arity 2.
  }.let { @Suppress("UNCHECKED_CAST") (Function3::class.java as Class<Function3<RowScope, Composer, Int, Unit>>).cast(it) }

  internal val `lambda$_1959740507`: Function4<AnimatedContentScope, Boolean, Composer, Int, Unit> =
      composableLambdaInstance(-1959740507, false) { animatedContentScope: AnimatedContentScope,
      extended: Boolean, composer: Composer, changed: Int ->
    var dirty = changed
    if ((changed and 6) == 0) {
      dirty = dirty or (if (composer.changed(animatedContentScope)) 4 else 2)
    }
    if ((changed and 48) == 0) {
      // Same scheme for the Boolean, one bit group higher: 32 if changed, 16 if not.
      dirty = dirty or (if (composer.changed(extended)) 32 else 16)
    }
    // With changed = 0 and both arguments unchanged, dirty is 18, and 18 and 147 gives 18, not
    // 146, so the body runs.
    if ((dirty and 147) != 146 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-1959740507, dirty, -1,
            "org.jetbrains.compose.storytale.gallery.ComposableSingletonsMobileStoryParameterSheetKt.lambda-1959740507.<anonymous> (MobileStoryParameterSheet.kt:69)")
      }
      // The icon follows extended on every composition.
      IconsKt.icon(if (extended) "expand_less.svg" else "expand_more.svg", null, composer, 6, 2)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }.let { @Suppress("UNCHECKED_CAST") (Function4::class.java as Class<Function4<AnimatedContentScope, Boolean, Composer, Int, Unit>>).cast(it) }
}
