/*
 * Shows a received message as an overlay with the sender, the message body and a value, plus a
 * button that copies the value to the clipboard, confirms with a toast and closes. navigate copies
 * three string extras into the launch intent, onCreate reads them back, and initComponents binds
 * them to the views and scales the container in. Both ways out end in back(): a back press first
 * plays a scale-out and hides the container, while the copy button closes at once.
 */
package com.norretra.monetbil.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.andexert.library.RippleView;
import com.norretra.monetbil.android.R;
import com.norretra.monetbil.android.utils.Tools;
import com.norretra.monetbil.android.utils.TypefaceUtill;

public class MessageReadActivity extends BaseActivity {

    public static final String PACKAGE = "com.norretra.monetbil.android.activities.MessageReadActivity";
    private Context context;
    private LinearLayout container;
    private TextView senderText;
    private TextView messageText;
    private EditText valueText;
    private RippleView btnCopy;
    private String sender;
    private String message;
    private String value;

    /**
     * Only the sender, message and value keys are forwarded as extras, and a missing key yields a
     * null string in onCreate; the same bundle also travels as launch options.
     */
    public static void navigate(AppCompatActivity activity, Bundle bundle) {
        Intent intent = new Intent(activity, MessageReadActivity.class);
        intent.putExtra("sender", bundle.getString("sender"));
        intent.putExtra("message", bundle.getString("message"));
        intent.putExtra("value", bundle.getString("value"));
        BaseActivity.startActivity(activity, intent, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypefaceUtill.overrideFont(getApplicationContext(), "SERIF", "fonts/OpenSansRegular.ttf");
        // The theme is set before setContentView because views inflated earlier would not take it.
        setAppTheme(R.style.Theme_LightBlue_Transparent);
        setContentView(R.layout.monetbil_layout_message_activity);
        // Kept as a field because inside the ripple listener this refers to the listener, not the
        // activity.
        context = this;
        sender = getIntent().getStringExtra("sender");
        message = getIntent().getStringExtra("message");
        value = getIntent().getStringExtra("value");
        initComponents();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any keyboard left open from the previous screen each time this one resumes.
        this.hideKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is intercepted so the scale-out animation plays first; the real navigation happens
        // in back() when it ends.
        closeActivity();
    }

    public void back() {
        // Calls the superclass handler directly, since calling onBackPressed here would loop back
        // into closeActivity.
        super.onBackPressed();
    }

    private void initComponents() {
        container = findViewById(R.id.container);
        senderText = findViewById(R.id.senderText);
        messageText = findViewById(R.id.messageText);
        valueText = findViewById(R.id.valueText);
        TextView btnCopyText = findViewById(R.id.btnCopyText);

        senderText.setTextColor(getResourceColor(android.R.color.white));
        messageText.setTextColor(getResourceColor(android.R.color.white));
        valueText.setTextColor(getResourceColor(android.R.color.white));
        Tools.setTypeface(context, senderText);
        Tools.setTypeface(context, messageText);
        Tools.setTypeface(context, valueText);
        Tools.setTypeface(context, btnCopyText);
        senderText.setText(sender);
        messageText.setText(message);
        valueText.setText(value);
        container.setVisibility(View.VISIBLE);

        btnCopy = findViewById(R.id.btnCopy);
        btnCopy.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // Copies the value received in the intent rather than the field's current text,
                // then leaves without the scale-out animation.
                setClipboard(context, value);
                showToast(R.string.copied);
                back();
            }
        });

        startAnimation(container, R.anim.anim_scale_in);
    }

    public void closeActivity() {
        startAnimation(container, R.anim.anim_scale_out, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            // The container is hidden before the real back navigation runs.
            public void onAnimationEnd(Animation animation) {
                container.setVisibility(View.GONE);
                back();
            }
        });
    }
}
