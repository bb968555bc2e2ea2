/*
 * Static lookups with no state of their own, and a private constructor so no instance is made;
 * each call resolves its value afresh from the given Context.
 */
package com.selvario.kou.faouzia;

import android.content.Context;

/** The application's accent colour and name, as the screens put them in their share text. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The application's label; the colour the screens pass along does not change it. */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
