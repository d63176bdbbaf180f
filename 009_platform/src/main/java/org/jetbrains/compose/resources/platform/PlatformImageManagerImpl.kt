/*
 * Keeps both interface defaults, so platform images stay off and loadImageBitmap throws.
 */
package org.jetbrains.compose.resources.platform

internal object PlatformImageManagerImpl : PlatformImageManager
