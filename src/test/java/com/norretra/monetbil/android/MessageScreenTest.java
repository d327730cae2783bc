/*
 * Robolectric test of MessageReadActivity. open builds a widget, has MessageReadActivity.navigate
 * start the screen with a sender, message and value bundle, and builds the recorded start intent
 * into a live activity. The test checks the three texts, taps Copy through real touch events and
 * then presses Back, moving the main looper forward until each screen finishes.
 */
package com.norretra.monetbil.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norretra.monetbil.android.activities.MessageReadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MessageScreenTest {

    private MessageReadActivity open() throws Exception {
        MonetbilActivity widget = Widget.open(new PaymentRequest("key").setAmount(500)).get();
        Bundle bundle = new Bundle();
        bundle.putString("sender", "MOBILEMONEY");
        bundle.putString("message", "Your code is 123456");
        bundle.putString("value", "123456");
        // navigate needs an activity to start from; the widget is that activity, and Robolectric
        // records its start instead of launching it.
        MessageReadActivity.navigate(widget, bundle);
        Intent started = shadowOf(widget).getNextStartedActivity();
        // setup runs create, start and resume, so the views are laid out and bound when the test
        // reads them.
        return Robolectric.buildActivity(MessageReadActivity.class, started).setup().get();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down at (10,10) and an up 50 ms later form a tap that reaches the click listener
        // through the normal touch path.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The screen shows the three texts; Copy puts the value on the clipboard, toasts and closes; Back closes after the scale-out. */
    @Test
    public void copyAndBackCloseTheScreen() throws Exception {
        MessageReadActivity screen = open();
        assertEquals("MOBILEMONEY", ((TextView) screen.findViewById(R.id.senderText)).getText().toString());
        assertEquals("Your code is 123456", ((TextView) screen.findViewById(R.id.messageText)).getText().toString());
        assertEquals("123456", ((TextView) screen.findViewById(R.id.valueText)).getText().toString());

        tap(screen.findViewById(R.id.btnCopy));
        View decor = screen.getWindow().getDecorView();
        // Drawing the decor into a bitmap canvas on each pass lets animations that advance on draw
        // keep running.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // At most 200 passes of 20 ms, about 4 s of looper time, ending as soon as the screen is
        // finishing.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(screen.isFinishing());
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(screen.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

        MessageReadActivity other = open();
        other.onBackPressed();
        // Back only starts the scale-out; the screen is finishing only after the looper has idled
        // 500 ms.
        assertFalse(other.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(other.isFinishing());
    }
}
