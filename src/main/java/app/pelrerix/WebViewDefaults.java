package app.pelrerix;

import material.ColorScheme;
import material.ColorSchemeKt;
import material.ScaffoldColors;
import material.ThemeKt;

import font.FontFamilies;
import font.FontFamily;
import font.FontWeight;

import runtime.Composer;
import runtime.RecomposeScope;

import lambda.ComposableLambda;

import graphics.BaseColors;
import graphics.Color;

import app.vpn.ui.ActionComposableCall;

import dimension.NetworkInfoProvider;

import text.TextStyle;

/**
 * Static colors and text styles that ThemedContent provides to its content.
 */
public abstract class WebViewDefaults {
    public static final ColorScheme colors;
    public static final long primaryColor;
    public static final long secondaryColor;
    public static final long surfaceColor;
    public static final long errorColor;
    public static final long backgroundColor;
    public static final long onPrimaryColor;
    public static final long onSurfaceColor;
    public static final long outlineColor;
    public static final ScaffoldColors typography;

    static {
        long colorOf = Color.fromArgb(4293263378L);
        primaryColor = colorOf;
        long colorOf2 = Color.fromArgb(4294961643L);
        secondaryColor = colorOf2;
        long colorOf3 = Color.fromArgb(4280669772L);
        surfaceColor = colorOf3;
        long colorOf4 = Color.fromArgb(4279310375L);
        errorColor = colorOf4;
        long colorOf5 = Color.fromArgb(4283127139L);
        backgroundColor = colorOf5;
        long colorOf6 = Color.fromArgb(4286284948L);
        onPrimaryColor = colorOf6;
        long colorOf7 = Color.fromArgb(4293323504L);
        onSurfaceColor = colorOf7;
        // colorOf8 has no field of its own and is used only as an argument to colorScheme.
        long colorOf8 = Color.fromArgb(4294967295L);
        long colorOf9 = Color.fromArgb(4294507260L);
        outlineColor = colorOf9;
        // colorOf4 is passed in two positions.
        colors = ColorSchemeKt.colorScheme(colorOf, BaseColors.White, colorOf3, colorOf9, colorOf4, colorOf8, colorOf4, Color.fromArgb(4294047225L), colorOf5, colorOf7, -67624996);
        FontFamily fontFamily = FontFamilies.Default;
        // The seven styles use sizes 36, 28, 22, 16, 16, 14 and 14 sp, with line heights 40, 32,
        // 28, 22, 24, 20 and 18 sp. All have zero letter spacing and share the default family.
        typography = new ScaffoldColors(new TextStyle(0L, NetworkInfoProvider.sp(36), FontWeight.Normal, fontFamily, NetworkInfoProvider.sp(0), 0, NetworkInfoProvider.sp(40), 16645977), new TextStyle(0L, NetworkInfoProvider.sp(28), FontWeight.Normal, fontFamily, NetworkInfoProvider.sp(0), 0, NetworkInfoProvider.sp(32), 16645977), new TextStyle(0L, NetworkInfoProvider.sp(22), FontWeight.Medium, fontFamily, NetworkInfoProvider.sp(0), 0, NetworkInfoProvider.sp(28), 16645977), new TextStyle(0L, NetworkInfoProvider.sp(16), FontWeight.Medium, fontFamily, NetworkInfoProvider.sp(0), 0, NetworkInfoProvider.sp(22), 16645977), new TextStyle(0L, NetworkInfoProvider.sp(16), FontWeight.Bold, fontFamily, NetworkInfoProvider.sp(0), 0, NetworkInfoProvider.sp(24), 16645977), new TextStyle(0L, NetworkInfoProvider.sp(14), FontWeight.Bold, fontFamily, NetworkInfoProvider.sp(0), 0, NetworkInfoProvider.sp(20), 16645977), new TextStyle(0L, NetworkInfoProvider.sp(14), FontWeight.Medium, fontFamily, NetworkInfoProvider.sp(0), 0, NetworkInfoProvider.sp(18), 16645977), 26923);
    }

    public static final void ThemedContent(ComposableLambda content, Composer $composer, int $changed) {
        int $dirty;
        $composer.startRestartGroup(585770518);
        // When the caller left content's change bits (mask 6) unset, they are compared here: 4
        // means changed, 2 means unchanged.
        if (($changed & 6) == 0) {
            $dirty = $changed | ($composer.changed(content) ? 4 : 2);
        } else {
            $dirty = $changed;
        }
        // Skipping happens only when content is known unchanged with no force bit, that is (dirty
        // & 3) == 2, and the composer allows skipping.
        if (($dirty & 3) != 2 || !$composer.getSkipping()) {
            // Shifting by 9 moves content's change bits into the slot that 7168 (bits 10-12)
            // selects for ProvideTheme's fourth argument.
            int $dirty2 = $dirty << 9;
            ThemeKt.ProvideTheme(colors, null, typography, content, $composer, ($dirty2 & 7168) | 390);
        } else {
            $composer.skipToGroupEnd();
        }
        RecomposeScope endRestartGroup = $composer.endRestartGroup();
        if (endRestartGroup != null) {
            // Recomposition restarts this function with the original $changed, not $dirty.
            endRestartGroup.block = new ActionComposableCall(content, $changed, 3);
        }
    }
}
