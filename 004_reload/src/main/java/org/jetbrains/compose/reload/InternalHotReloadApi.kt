package org.jetbrains.compose.reload

/**
 * Marks API that is public for the other parts of hot reload only.
 */
@Retention(AnnotationRetention.BINARY)
annotation class InternalHotReloadApi
