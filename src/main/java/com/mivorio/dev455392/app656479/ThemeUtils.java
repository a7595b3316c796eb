/*
 * Resolves theme attributes into colours and resource ids, with fixed fallbacks for attributes the
 * theme does not define.
 */
package com.mivorio.dev455392.app656479;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at, 0 if none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed through to the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given style laid over its theme. */
    public static Context getThemedContext(Context context, int themeId) {
        // A new wrapper is created on every call. The theme is not cached.
        return new ContextThemeWrapper(context, themeId);
    }

    /** The primary text colour of the themed context. */
    public static int getTextColor(Context themed) {
        // White is the fallback when the theme defines no primary text colour.
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The secondary text colour of the themed context, or accent when it has none. */
    public static int getSecondaryColor(Context themed, int accent) {
        return getColor(themed, android.R.attr.textColorSecondary, accent);
    }

    /** The colour an attribute of the context's theme gives, 0 if none. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // A one-attribute array, so the colour is read at index 0. getColor returns the fallback
        // when the attribute is absent.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // Runs even if getColor throws, so the TypedArray is always recycled.
            array.recycle();
        }
    }
}
