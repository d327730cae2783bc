/*
 * Resolves a theme attribute to an opaque color integer, and applies a theme resource to a
 * context.
 */
package com.norretra.monetbil.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.annotation.AttrRes;

public class AppUtill {
    public static int getColor(Context context, @AttrRes int name_attr) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(name_attr, typedValue, true);
        // Only the low 24 bits are kept, so alpha is dropped: data 0x80FF0000 becomes "#FF0000"
        // and parses back as the opaque 0xFFFF0000.
        String hexcolor = String.format("#%06X", (0xFFFFFF & typedValue.data));
        return Color.parseColor(hexcolor);
    }

    public static void onActivityCreateSetTheme(Context context, int theme){
        context.setTheme(theme);
    }
}
