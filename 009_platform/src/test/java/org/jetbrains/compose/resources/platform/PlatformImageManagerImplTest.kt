/*
 * Checks that PlatformImageManagerImpl reports platform images as unused and that loadImageBitmap,
 * run under runBlocking, throws UnsupportedOperationException.
 */
package org.jetbrains.compose.resources.platform

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class PlatformImageManagerImplTest {
    @Test
    fun `platform images are not used and loading one throws`() {
        assertFalse(PlatformImageManagerImpl.isUsePlatformImage())
        assertThrows(UnsupportedOperationException::class.java) {
            runBlocking { PlatformImageManagerImpl.loadImageBitmap("image.png") }
        }
    }
}
