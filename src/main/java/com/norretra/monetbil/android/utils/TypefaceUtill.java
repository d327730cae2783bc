/*
 * Font helpers that read font files from the app's assets. setFont applies one to a single
 * TextView; overrideFont replaces a static Typeface field by reflection, so later users of that
 * default font get the asset font instead.
 */
package com.norretra.monetbil.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class TypefaceUtill {

    /**
     * Replaces one of Typeface's static fonts, such as "SERIF", with the asset font. Where the
     * runtime refuses to change the field, the error is only logged and the font stays.
     */
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);
            // The name must be a static field of Typeface; an unknown name throws
            // NoSuchFieldException, which the catch only logs.
            java.lang.reflect.Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            // The null target works only because the field is static.
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Debugger.printStackTrace(e);
        }
    }

    public static void setFont(Context context, TextView textView, String customFontFileNameInAssets) {
        // A missing asset makes createFromAsset throw, and unlike overrideFont nothing here
        // catches it.
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets));
    }
}
