/*
 * Builds a fixed palette and a seven-style type scale once, at class load, and wraps composable
 * content in a MaterialTheme that uses them. The static block turns ARGB longs into Color values,
 * keeps most of them as fields, and passes them to ComposeBridges to build the ColorScheme and
 * Typography. ThemedContent skips the theme call when the content is unchanged and the composer
 * allows skipping.
 */
package app.pelrerix;

import androidx.compose.material3.ColorScheme;
import app.compose.ComposeBridges;
import androidx.compose.material3.Typography;
import androidx.compose.material3.MaterialThemeKt;

import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontWeight;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ScopeUpdateScope;

import androidx.compose.runtime.internal.ComposableLambda;
import kotlin.jvm.functions.Function2;

import androidx.compose.ui.graphics.ColorKt;

import app.vpn.ui.ActionComposableCall;

import androidx.compose.ui.unit.TextUnitKt;


public abstract class WebViewDefaults {
    public static final ColorScheme colors;
    public static final long primaryColor;
    public static final long secondaryColor;
    public static final long accentColor;
    public static final long primaryTextColor;
    public static final long secondaryTextColor;
    public static final long onPrimaryColor;
    public static final long borderColor;
    public static final long backgroundColor;
    public static final Typography typography;

    static {
        long colorOf = ColorKt.Color(4293263378L);
        primaryColor = colorOf;
        long colorOf2 = ColorKt.Color(4294961643L);
        secondaryColor = colorOf2;
        long colorOf3 = ColorKt.Color(4280669772L);
        accentColor = colorOf3;
        long colorOf4 = ColorKt.Color(4279310375L);
        primaryTextColor = colorOf4;
        long colorOf5 = ColorKt.Color(4283127139L);
        secondaryTextColor = colorOf5;
        long colorOf6 = ColorKt.Color(4286284948L);
        onPrimaryColor = colorOf6;
        long colorOf7 = ColorKt.Color(4293323504L);
        borderColor = colorOf7;
        // This color has no field and reaches only the scheme, where the same literal is also
        // built again inline as the second color.
        long colorOf8 = ColorKt.Color(4294967295L);
        long colorOf9 = ColorKt.Color(4294507260L);
        backgroundColor = colorOf9;
        colors = ComposeBridges.colorScheme(colorOf, ColorKt.Color(4294967295L), colorOf3, colorOf9, colorOf4, colorOf8, colorOf4, ColorKt.Color(4294047225L), colorOf5, colorOf7);
        FontFamily fontFamily = FontFamily.Companion.getDefault();
        // Sizes step down from 36 to 14 sp; each style also gets the default family, 0 sp, and a
        // second sp value 4 to 8 sp above its size, e.g. 36 with 40.
        typography = ComposeBridges.typography(ComposeBridges.textStyle(TextUnitKt.getSp(36), FontWeight.Companion.getNormal(), fontFamily, TextUnitKt.getSp(0), TextUnitKt.getSp(40)), ComposeBridges.textStyle(TextUnitKt.getSp(28), FontWeight.Companion.getNormal(), fontFamily, TextUnitKt.getSp(0), TextUnitKt.getSp(32)), ComposeBridges.textStyle(TextUnitKt.getSp(22), FontWeight.Companion.getMedium(), fontFamily, TextUnitKt.getSp(0), TextUnitKt.getSp(28)), ComposeBridges.textStyle(TextUnitKt.getSp(16), FontWeight.Companion.getMedium(), fontFamily, TextUnitKt.getSp(0), TextUnitKt.getSp(22)), ComposeBridges.textStyle(TextUnitKt.getSp(16), FontWeight.Companion.getBold(), fontFamily, TextUnitKt.getSp(0), TextUnitKt.getSp(24)), ComposeBridges.textStyle(TextUnitKt.getSp(14), FontWeight.Companion.getBold(), fontFamily, TextUnitKt.getSp(0), TextUnitKt.getSp(20)), ComposeBridges.textStyle(TextUnitKt.getSp(14), FontWeight.Companion.getMedium(), fontFamily, TextUnitKt.getSp(0), TextUnitKt.getSp(18)));
    }

    public static final void ThemedContent(ComposableLambda content, Composer $composer, int $changed) {
        int $dirty;
        $composer.startRestartGroup(585770518);
        // When the caller leaves content's change state open (bits 1 and 2 clear), the composer is
        // asked, and 4 (changed) or 2 (unchanged) is recorded.
        if (($changed & 6) == 0) {
            $dirty = $changed | ($composer.changed(content) ? 4 : 2);
        } else {
            $dirty = $changed;
        }
        // Example: $changed 0 with unchanged content gives $dirty 2, so the body is skipped if the
        // composer is skipping; $changed 1 gives 3, which always runs.
        if (($dirty & 3) != 2 || !$composer.getSkipping()) {
            // Shifting by 9 moves content's bits 1 to 3 into bits 10 to 12, the part that the 7168
            // mask keeps.
            int $dirty2 = $dirty << 9;
            MaterialThemeKt.MaterialTheme(colors, null, typography, (Function2) content, $composer, ($dirty2 & 7168) | 390, 2);
        } else {
            $composer.skipToGroupEnd();
        }
        ScopeUpdateScope endRestartGroup = $composer.endRestartGroup();
        // A returned scope gets a rerun action built from the same content and the original
        // $changed.
        if (endRestartGroup != null) {
            endRestartGroup.updateScope(new ActionComposableCall(content, $changed, 3));
        }
    }
}
