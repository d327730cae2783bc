/*
 * Two small helpers: a prefix test that tells JSON text from other replies, and applying the
 * bundled Open Sans asset font to a TextView.
 */
package com.norretra.monetbil.android.utils;

import android.content.Context;
import android.widget.TextView;

public class Tools {

    /**
     * True when the text, less its leading white space, starts with the prefix, such as "{" for a
     * JSON object. Null is rejected.
     */
    public static boolean checkJSON(String text, String prefix) {
        return text != null && text.trim().startsWith(prefix);
    }

    public static void setTypeface(Context context, TextView textView) {
        // The font is loaded again from assets on every call.
        TypefaceUtill.setFont(context, textView, "fonts/OpenSansRegular.ttf");
    }
}
