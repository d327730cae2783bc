/*
 * Base activity for the library's screens, supplying helpers for theme colors, clipboard copy,
 * centered long toasts, a reusable progress dialog, keyboard hiding, theming and view animations.
 * The only state it holds is the public dialog field, and each call to getProgessDialog dismisses
 * and replaces the previous dialog.
 */
package com.norretra.monetbil.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.norretra.monetbil.android.utils.AppUtill;
import com.norretra.monetbil.android.utils.Debugger;

public class BaseActivity extends AppCompatActivity {

    public static final String PACKAGE = "com.norretra.monetbil.android.activities.BaseActivity";

    /**
     * Launches through ActivityCompat so the bundle is passed as launch options; an
     * IllegalArgumentException is logged and not rethrown, so the caller gets no sign that nothing
     * started.
     */
    public static void startActivity(AppCompatActivity activity, Intent intentActivity, Bundle bundle)
    {
        try {
            ActivityCompat.startActivity(activity, intentActivity, bundle);
        }
        catch(IllegalArgumentException e)
        {
            Debugger.printStackTrace(e);
        }
    }

    public ProgressDialog dialog;

    public int getResourceColor(int id)
    {
        // API 23 added the theme-aware getColor overload; older devices fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 23) {
            return getResources().getColor(id, getTheme());
        }
        else
            return getResources().getColor(id);
    }

    public void setClipboard(Context context, String text) {

        // ClipData arrived in API 11; below that the older text clipboard takes the string
        // directly.
        if(android.os.Build.VERSION.SDK_INT >= 11){
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData
                    .newPlainText("Monetbil", text);
            clipboard.setPrimaryClip(clip);
        }else{
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
    }

    public void showToast(String message)
    {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showToast(int message)
    {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public ProgressDialog getProgessDialog(Context context)
    {
        // Any dialog still showing is dismissed before the field is overwritten, so only one is
        // tracked; the caller configures and shows the returned dialog.
        hideProgessDialog();
        dialog = new ProgressDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void hideProgessDialog()
    {
        try
        {
            // instanceof is false for null, so this does nothing before the first getProgessDialog
            // call.
            if(dialog instanceof ProgressDialog && dialog.isShowing())
                dialog.dismiss();
        }
        catch(Exception e)
        {
        }

    }

    public void hideKeyboard()
    {
        View view = this.getCurrentFocus();
        // Without a focused view there is no window token to close the keyboard against.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    public void setAppTheme(int theme)
    {
        AppUtill.onActivityCreateSetTheme(this, theme);
    }

    public void startAnimation(View view, int id)
    {
        startAnimation(view, id, null);
    }

    public void startAnimation(View view, int id, Animation.AnimationListener listener)
    {
        Animation animation = AnimationUtils.loadAnimation(this, id);
        // A null listener leaves the animation without callbacks, which the two-argument overload
        // relies on.
        if(listener != null)
            animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
