/*
 * Declares an annotation carrying overlay and animation flags, both off unless set explicitly.
 */
package org.jetbrains.compose.reload.test.gradle

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Runtime retention keeps both flags readable through reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class ReloadOverlay(val overlayEnabled: Boolean = false, val animationsEnabled: Boolean = false)
