/*
 * Checks that ReloadOverlay can be read through Java reflection at run time and that
 * animationsEnabled, left unset, reads false.
 */
package org.jetbrains.compose.reload.test.gradle

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReloadOverlayTest {
    @ReloadOverlay(overlayEnabled = true)
    private class Annotated

    @Test
    fun `annotation is read at run time with unset flags false`() {
        val overlay = Annotated::class.java.getAnnotation(ReloadOverlay::class.java)
        assertTrue(overlay.overlayEnabled)
        assertFalse(overlay.animationsEnabled)
    }
}
