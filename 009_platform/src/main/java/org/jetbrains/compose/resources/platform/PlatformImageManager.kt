/*
 * Declares a platform image-loading hook that stays switched off unless an implementation
 * overrides it.
 */
package org.jetbrains.compose.resources.platform

import androidx.compose.ui.graphics.ImageBitmap

internal interface PlatformImageManager {
    fun isUsePlatformImage(): Boolean = false

    /**
     * Throws unless overridden, matching the false default of isUsePlatformImage.
     */
    suspend fun loadImageBitmap(path: String): ImageBitmap? {
        throw UnsupportedOperationException()
    }
}
