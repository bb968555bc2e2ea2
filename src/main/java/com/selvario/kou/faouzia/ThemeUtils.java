/*
 * Static helpers over Resources.Theme. obtainTheme builds a theme with a style laid over it, and
 * the colour readers then take text colours from that theme. Each colour reader goes through
 * readColor, which reads a single attribute and returns the fallback when the theme lacks it.
 */
package com.selvario.kou.faouzia;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes: the screens colour their music controls from the toolbar's
 * theme overlay (R.attr.toolbar_theme).
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at, or 0 when it is unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of references is followed to the final resource. An
        // attribute that holds a literal value rather than a resource also gives resourceId 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the style applied on top, as a view themed with that style sees it. */
    public static Resources.Theme obtainTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the context's theme into the new one, so applying the style below leaves
        // the context's own theme unchanged.
        theme.setTo(context.getTheme());
        // force is true, so the style's values replace attributes that the base theme already
        // sets.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's primary text colour (black when the theme has none). */
    public static int getTextColor(Resources.Theme theme) {
        return readColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or the fallback when the theme has none. */
    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return readColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour an attribute of the context's theme holds, or 0 when it is unset. */
    public static int resolveColor(Context context, int attr) {
        return readColor(context.getTheme(), attr, 0);
    }

    private static int readColor(Resources.Theme theme, int attr, int fallback) {
        // Reads a one-attribute array, so the value sits at index 0. A colour state list, which
        // text colours often are, yields its default colour.
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled even when getColor throws, which returns it to the pool
            // for reuse.
            a.recycle();
        }
    }
}
