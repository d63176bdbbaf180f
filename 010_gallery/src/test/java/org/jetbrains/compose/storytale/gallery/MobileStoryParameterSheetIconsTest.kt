/*
 * Calls two composable lambdas held by `ComposableSingletons$MobileStoryParameterSheetKt` directly
 * inside a Compose test rule. The first is placed in a Row, which must then measure 24 by 24 dp.
 * The second is shown in AnimatedContent, and the colour of the root's centre pixel is checked
 * before and after its state flips.
 */
package org.jetbrains.compose.storytale.gallery

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class MobileStoryParameterSheetIconsTest {
    @get:Rule
    val rule = createComposeRule()

    private val sheet = `ComposableSingletons$MobileStoryParameterSheetKt`

    @Test
    fun `the settings lambda lays out its icon in a row`() {
        rule.setContent {
            // The lambda receives the RowScope, the current composer and 0 for its changed bits.
            Row(Modifier.testTag("row")) { sheet.`lambda$_958552755`(this, currentComposer, 0) }
        }
        rule.onNodeWithTag("row").assertWidthIsEqualTo(24.dp).assertHeightIsEqualTo(24.dp)
    }

    @Test
    fun `the expand lambda shows the icon of its state`() {
        var extended by mutableStateOf(false)
        rule.setContent {
            AnimatedContent(extended) { sheet.`lambda$_1959740507`(this, it, currentComposer, 0) }
        }
        // The mask drops the alpha byte: an ARGB pixel of 0xFF1E88E5 gives 0x1E88E5.
        fun centre() = rule.onRoot().captureToImage().toAwtImage().let { it.getRGB(it.width / 2, it.height / 2) and 0xFFFFFF }
        assertEquals(0x1E88E5, centre())
        extended = true
        // This lets recomposition and the AnimatedContent transition settle before the capture.
        rule.waitForIdle()
        assertEquals(0xF4511E, centre())
    }
}
