/*
 * Works in two steps: getThemeResId and getThemedContext produce a Context styled by the theme an
 * attribute points at. The colour getters read from whichever Context they are given, so passing
 * the wrapped one yields that theme's colours.
 */
package com.fenvetor.maryland;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the toolbar theme (R.attr.toolbar_theme) for the controls drawn over it. */
public class ThemeUtils {

    /** The resource a theme attribute points at; 0 when the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true follows references, so resourceId is the final resource rather
        // than an intermediate attribute.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // A missing colour yields 0, which is fully transparent.
        int color = a.getColor(0, 0);
        // recycle returns the TypedArray to a shared pool; it must not be read after this.
        a.recycle();
        return color;
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    public static int getAccentColor(Context themed, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
