/*
 * Composes linkUI into a composition whose applier ignores every node, so only the side effect of
 * the linked function can be observed. LinkedScreen records its name in a file-level variable, and
 * the test then reads it.
 */
package org.jetbrains.compose.reload

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private var composedWith = ""

@Composable
fun LinkedScreen() {
    composedWith = "LinkedScreen"
}

@RunWith(RobolectricTestRunner::class)
class LinkUiTest {
    private object UnitApplier : AbstractApplier<Unit>(Unit) {
        override fun insertTopDown(index: Int, instance: Unit) = Unit
        override fun insertBottomUp(index: Int, instance: Unit) = Unit
        override fun remove(index: Int, count: Int) = Unit
        override fun move(from: Int, to: Int, count: Int) = Unit
        override fun onClear() = Unit
    }

    @Test
    fun `linkUI runs the composable it names`() {
        val composition = Composition(UnitApplier, Recomposer(Dispatchers.Unconfined))
        // LinkUiTestKt is the JVM class that holds the top-level functions of this file, so the
        // name reaches LinkedScreen; setContent composes at once, before the assertion.
        composition.setContent { linkUI("org.jetbrains.compose.reload.LinkUiTestKt", "LinkedScreen") }
        assertEquals("LinkedScreen", composedWith)
        composition.dispose()
    }
}
