package org.jetbrains.compose.storytale.gallery;

import androidx.compose.foundation.ImageKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.res.PainterResources_desktopKt;
import kotlin.Unit;

/**
 * The compiled form of {@code @Composable fun icon(name: String, modifier: Modifier = Modifier)}:
 * shows the image {@code name} of the gallery's resources.
 */
public final class IconsKt {
    private IconsKt() {}

    public static void icon(String name, Modifier modifier, Composer composer, int changed, int defaults) {
        composer = composer.startRestartGroup(-1300522532);
        Modifier actualModifier = (defaults & 2) != 0 ? Modifier.Companion : modifier;
        // name's change bits (mask 14) sit where painterResource reads them; 48 marks the null
        // description static, 120 defaults alignment, contentScale, alpha and colorFilter.
        ImageKt.Image(PainterResources_desktopKt.painterResource(name, composer, changed & 14), null, actualModifier,
            null, null, 0f, null, composer, 48, 120);
        ScopeUpdateScope scope = composer.endRestartGroup();
        if (scope != null) {
            scope.updateScope((nextComposer, force) -> {
                icon(name, modifier, nextComposer, changed | 1, defaults);
                return Unit.INSTANCE;
            });
        }
    }
}
