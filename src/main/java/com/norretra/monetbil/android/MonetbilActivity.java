/*
 * Runs a payment checkout in a translucent activity, driven by local broadcasts. onCreate reads
 * the PaymentRequest, registers the receivers, builds the custom-tab intent and asks for SMS and
 * call permissions. The permission result records what was granted in MonetbilSession, then starts
 * push registration or broadcasts START_PAYMENT_RECEIVE directly. That broadcast runs
 * onStartPayment, which POSTs the request and opens the returned payment page in a custom tab.
 * Push notifications then dial USSD codes, feed payment checks or close the widget, and onDestroy
 * tells the app's PaymentListener that the widget closed.
 */
package com.norretra.monetbil.android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norretra.monetbil.android.activities.BaseActivity;
import com.norretra.monetbil.android.activities.MessageReadActivity;
import com.norretra.monetbil.android.http.Request;
import com.norretra.monetbil.android.http.RequestCallback;
import com.norretra.monetbil.android.receivers.IncomingSmsReceiver;
import com.norretra.monetbil.android.services.CheckPaymentService;
import com.norretra.monetbil.android.services.MonetbilGCMRegistrationIntentService;
import com.norretra.monetbil.android.utils.CustomTabActivityHelper;
import com.norretra.monetbil.android.utils.Debugger;
import com.norretra.monetbil.android.utils.MonetbilSession;
import com.norretra.monetbil.android.utils.TypefaceUtill;
import com.norretra.monetbil.android.utils.WebviewFallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MonetbilActivity extends BaseActivity implements CustomTabActivityHelper.ConnectionCallback {
	public static final String PACKAGE = "com.norretra.monetbil.android.MonetbilActivity";
	/**
	 * Local broadcast actions handled by the receivers registered in initComponents: the first
	 * starts the widget request, the next two carry push data and SMS data into this activity.
	 */
	public static final String START_PAYMENT_RECEIVE = "com.norretra.monetbil.android.START_PAYMENT_RECEIVE";
	public static final String NOTIFICATION_RECEIVE = "com.norretra.monetbil.android.NOTIFICATION_RECEIVE";
	public static final String SMS_RECEIVE = "com.norretra.monetbil.android.SMS_RECEIVE";
	/**
	 * Values compared against a notification's "action" extra in onNotificationReceived;
	 * ACTION_CLOSE is also the action of the close broadcast that mCloseWidgetReceiver listens
	 * for.
	 */
	public static final String ACTION_DIAL = "com.norretra.monetbil.android.action.dial";
	public static final String ACTION_DIAL_AND_READ_SMS = "com.norretra.monetbil.android.action.dial&sms";
	public static final String ACTION_CHECK_PAYMENT = "com.norretra.monetbil.android.action.checkpayment";
	public static final String ACTION_CLOSE = "com.norretra.monetbil.android.action.close";
	public static final String CHECK_PAYMENT_ENDPOINT = "https://api.monetbil.com/payment/v1/checkPayment";
	public static final String PAYMENT_WIDGET_ENDPOINT = "https://api.monetbil.com/widget/v2.1/{service_key}";
	public static final String PAYMENT_PENDING = "payment pending";
	private static final int PERMISSION_REQUEST_CODE = 1;

	/**
	 * The activity itself, kept so the anonymous receivers and request callback can pass it where
	 * a Context is needed.
	 */
	private MonetbilActivity context;
	/**
	 * Results are matched by permission name in onRequestPermissionsResult, so the order here does
	 * not matter.
	 */
	private String[] permissions = {
		Manifest.permission.RECEIVE_SMS,
		Manifest.permission.READ_SMS,
		Manifest.permission.CALL_PHONE,
	};

	private LinearLayout container;
	private LinearLayout layout_no_internet;
	private ProgressBar progressBarView;

	private CustomTabActivityHelper customTabActivityHelper;
	private CustomTabsIntent.Builder intentBuilder;
	private CustomTabsIntent customTabsIntent;
	private Request request;
	private PaymentRequest paymentRequest;

	/**
	 * Filled from the latest push notification; sms_sender and sms_regex are set only by
	 * ACTION_DIAL_AND_READ_SMS, and until then incoming SMS are ignored.
	 */
	String payment_id, payment_status, payment_flow;
	String payment_channel_ussd, payment_channel_name, payment_channel;
	String action;
	String sms_sender, sms_regex;
	private String payment_url;

	/**
	 * paused is true between onPause and the next onResume; opened is set only after the payment
	 * tab is launched, so together they tell onResume that the user came back from the tab.
	 */
	private boolean paused = false;
	private boolean opened = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		paymentRequest = getIntent().getParcelableExtra(PaymentRequest.PACKAGE);

		TypefaceUtill.overrideFont(getApplicationContext(), "SERIF", "fonts/OpenSansRegular.ttf");
		setAppTheme(R.style.Theme_LightBlue_Transparent);
		setContentView(R.layout.monetbil_layout_activity);

		context = this;
		Debugger.setDebugModeEnabled(true);

		// initComponents registers the receivers and finds the views before requestPermissions,
		// because the permission result can lead to START_PAYMENT_RECEIVE, whose handler uses
		// those views.
		initComponents();
		initWidget();
		requestPermissions();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {}

	@Override
	protected void onStart() {
		super.onStart();
		customTabActivityHelper.bindCustomTabsService(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the opened payment tab closes the widget
		if(paused) {
			paused = false;
			if(opened) {
				opened = false;
				closeWidget();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		customTabActivityHelper.unbindCustomTabsService(this);
	}

	/**
	 * Does not call super, so Back plays the slide-out animation and the activity finishes only
	 * when it ends.
	 */
	public void onBackPressed() {
		closeWidget();
	}

	@Override
	protected void onDestroy() {
		// Cancels any widget request still running from onStartPayment.
		if(request != null) {
			request.cancel();
		}

		if(mPaymentListenerReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(mPaymentListenerReceiver);
		}

		if(mStartPaymentReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(mStartPaymentReceiver);
		}

		if(mNotificationReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(mNotificationReceiver);
		}

		if(mIncomingSmsReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(mIncomingSmsReceiver);
		}

		if(mCloseWidgetReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(mCloseWidgetReceiver);
		}

		// Also false when no request was passed. A fresh listener is built from its class name and
		// needs a constructor taking a single Context; any failure to find, build or call it is
		// caught and ignored.
		if(paymentRequest instanceof PaymentRequest) {
			String payment_listener = paymentRequest.getPayment_listener();
			try {
				Class listenerClass = Class.forName(payment_listener);
				PaymentListener listener = (PaymentListener) listenerClass.getDeclaredConstructor(Context.class).newInstance(this);

				listener.onPaymentWidgetClosed();
			} catch(Exception e) {}
		}

		super.onDestroy();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == PERMISSION_REQUEST_CODE) {
			// Both flags are reset first and set again only for granted entries, so a denial
			// clears an earlier grant. The SMS flag follows RECEIVE_SMS alone: with RECEIVE_SMS
			// denied and READ_SMS granted, canReadSMS stays false.
			MonetbilSession.canCallPhone(context, false);
			MonetbilSession.canReadSMS(context, false);
			for(int i = 0; i < grantResults.length; i++) {
				int grantResult = grantResults[i];

				if(permissions[i].equals(Manifest.permission.CALL_PHONE) && grantResult == PackageManager.PERMISSION_GRANTED) {
					MonetbilSession.canCallPhone(context, true);
				}

				if(permissions[i].equals(Manifest.permission.RECEIVE_SMS) && grantResult == PackageManager.PERMISSION_GRANTED) {
					MonetbilSession.canReadSMS(context, true);
				}
			}

			// Runs whatever was granted, so the payment starts even when every permission is
			// denied.
			startGCMRegistration();
		}
	}

	@Override
	public void onCustomTabsConnected() {}

	@Override
	public void onCustomTabsDisconnected() {}

	private void onIncomingSmsReceived(Intent intent) {
		if(!MonetbilSession.canReadSMS(context)) {
			return;
		}

		if(sms_sender == null || sms_sender.isEmpty()) {
			return;
		}

		// Keys are compared with sms_sender ignoring case, and values are searched with sms_regex.
		Map<String, String> messages = IncomingSmsReceiver.RetrieveMessages(intent);
		if(messages == null) {
			return;
		}

		// Forward the first message from the expected sender that matches the regex
		for (Map.Entry<String, String> entry : messages.entrySet()) {
			String key = entry.getKey();
			String message = entry.getValue();
			if(key == null) {
				continue;
			}

			if(!key.equalsIgnoreCase(sms_sender)) {
				continue;
			}

			Pattern pattern = Pattern.compile(sms_regex);
			Matcher matcher = pattern.matcher(message);
			String value = "";
			// group(0) is the whole match: with regex \d{6} and message "Code 123456 valid", value
			// is 123456. Entries with no match are skipped, so the loop goes on to the next
			// message.
			if(matcher.find()) {
				value = matcher.group(0);
			} else {
				continue;
			}

			Bundle bundle = new Bundle();
			bundle.putString("sender", key);
			bundle.putString("message", message);
			bundle.putString("value", value);

			Debugger.debug("SMS-Sender", key);
			Debugger.debug("SMS-Message", message);
			Debugger.debug("SMS-Value", value);

			MessageReadActivity.navigate(context, bundle);
			break;
		}
	}

	/**
	 * Dispatches on the "action" extra; an action matching none of the four constants does
	 * nothing. Both dial actions queue a payment check before dialing, so the check is queued even
	 * when dialUSSDCode returns early for lack of call permission.
	 */
	public void onNotificationReceived(Intent intent) {
		Bundle data = intent.getExtras();
		payment_id = data.getString("paymentId");
		payment_status = data.getString("status");
		payment_flow = data.getString("flow");
		payment_channel_ussd = data.getString("channel_ussd");
		payment_channel_name = data.getString("channel_name");
		payment_channel = data.getString("channel");
		action = data.getString("action");

		Debugger.debug("onNotificationReceived", action);

		if(action.equals(ACTION_DIAL)) {
			CheckPaymentService.queue(context, paymentRequest.getPayment_listener(), payment_id);
			dialUSSDCode(payment_channel_ussd);
		} else if(action.equals(ACTION_DIAL_AND_READ_SMS)) {
			sms_sender = data.getString("sms.sender");
			sms_regex = data.getString("sms.regex");
			CheckPaymentService.queue(context, paymentRequest.getPayment_listener(), payment_id);
			dialUSSDCode(payment_channel_ussd);
		} else if(action.equals(ACTION_CHECK_PAYMENT)) {
			CheckPaymentService.response(context, payment_id, data.getString("response"));
		} else if(action.equals(ACTION_CLOSE)) {
			// Goes through the local broadcast so the close path is the same as for
			// mCloseWidgetReceiver.
			sendLocalBroadcast(this, new Intent(ACTION_CLOSE));
		}
	}

	public void closeWidget() {
		// The container is hidden and finish is called only when the slide-out animation ends.
		startAnimation(container, R.anim.slide_bottom_out, new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				container.setVisibility(View.GONE);
				finish();
			}
			public void onAnimationRepeat(Animation animation) {}
		});
	}

	public void startGCMRegistration() {
		// Without Play Services no registration is attempted and the start broadcast is sent at
		// once, so the payment goes ahead without a push token.
		if(checkPlayServices()) {
			MonetbilGCMRegistrationIntentService.startService(context);
		} else {
			sendLocalBroadcast(this, new Intent(START_PAYMENT_RECEIVE));
		}
	}

	/**
	 * Delivered only to receivers registered through LocalBroadcastManager in this process.
	 */
	public static void sendLocalBroadcast(Context context, Intent intent) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}	

	/**
	 * Returns true only for ConnectionResult.SUCCESS; any other status, such as an update being
	 * required, counts as unavailable.
	 */
	public boolean checkPlayServices() {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int status = googleApiAvailability.isGooglePlayServicesAvailable(context);

		if (status != ConnectionResult.SUCCESS) {
			return false;
		} else {
			return true;
		}
	}

	public void requestPermissions() {
		ActivityCompat.requestPermissions(context, permissions, PERMISSION_REQUEST_CODE);
	}

	/**
	 * Returns silently when the session says calling was not granted.
	 */
	public void dialUSSDCode(String ussd) {
		if(!MonetbilSession.canCallPhone(context)) {
			return;
		}

		// Uri.encode leaves '*' alone but turns '#' into %23, so "*126#" becomes tel:*126%23;
		// unencoded, '#' would start a URI fragment and be cut from the number.
		String ussdCode = Uri.encode(ussd);

		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		callIntent.setData(Uri.parse("tel:" + ussdCode));

		try {
			context.startActivity(callIntent);
		} catch(SecurityException e) {
			Debugger.printStackTrace(e);
		}
	}

	private BroadcastReceiver mPaymentListenerReceiver = new BroadcastReceiver() {
		@Override  
		public void onReceive(Context context, Intent intent) {
			showToast("mPaymentListenerReceiver");
			PaymentResponse paymentResponse = intent.getParcelableExtra("paymentResponse");

			if(paymentResponse.isSuccess()) {

			}

			Debugger.debug("mPaymentListenerReceiver", "onReceive");
		}
	};

	/**
	 * The four receivers registered here stay registered for the activity's lifetime and are
	 * removed in onDestroy.
	 */
	private void initComponents() {
		LocalBroadcastManager.getInstance(context).registerReceiver(mStartPaymentReceiver, new IntentFilter(START_PAYMENT_RECEIVE));
		LocalBroadcastManager.getInstance(context).registerReceiver(mNotificationReceiver, new IntentFilter(NOTIFICATION_RECEIVE));
		LocalBroadcastManager.getInstance(context).registerReceiver(mIncomingSmsReceiver, new IntentFilter(SMS_RECEIVE));
		LocalBroadcastManager.getInstance(context).registerReceiver(mCloseWidgetReceiver, new IntentFilter(ACTION_CLOSE));

		container = this.findViewById(R.id.monetbil_container);
		progressBarView = this.findViewById(R.id.monetbil_progressBarView);
		layout_no_internet = this.findViewById(R.id.monetbil_layout_no_internet);

		TextView textView = this.findViewById(R.id.textView);
		TypefaceUtill.setFont(context, textView, "fonts/OpenSansRegular.ttf");

		progressBarView.setVisibility(View.GONE);
		layout_no_internet.setVisibility(View.GONE);

		startAnimation(container, R.anim.slide_bottom_in);
	}

	/**
	 * Built once in onCreate, before onStart binds the helper's service; the tab intent carries
	 * FLAG_ACTIVITY_CLEAR_TOP in addition to the toolbar settings.
	 */
	private void initWidget() {
		customTabActivityHelper = new CustomTabActivityHelper();
		customTabActivityHelper.setConnectionCallback(this);

		intentBuilder = new CustomTabsIntent.Builder(customTabActivityHelper.getSession());

		intentBuilder.setToolbarColor(getResourceColor(R.color.colorprimary));
		intentBuilder.setSecondaryToolbarColor(getResourceColor(R.color.colorprimary));
		intentBuilder.setShowTitle(false);
		intentBuilder.enableUrlBarHiding();

		customTabsIntent = intentBuilder.build();
		customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/**
	 * Runs only on a START_PAYMENT_RECEIVE broadcast; the spinner is shown and the no-internet
	 * layout hidden each time, so a second run starts from the loading state.
	 */
	private void onStartPayment() {
		progressBarView.setVisibility(View.VISIBLE);
		layout_no_internet.setVisibility(View.GONE);

		request = new Request(this);
		request.setMethod("POST");
		// The service key fills the {service_key} placeholder in the path; the system property
		// monetbil.widget.endpoint, when set, replaces the endpoint.
		request.setUrl(System.getProperty("monetbil.widget.endpoint", PAYMENT_WIDGET_ENDPOINT).replace("{service_key}", paymentRequest.getService_key()));
		request.addParam("amount", paymentRequest.getAmount());
		request.addParam("phone", paymentRequest.getPhonenumber());
		request.addParam("locale", paymentRequest.getLocale());
		request.addParam("country", paymentRequest.getCountry());
		request.addParam("currency", paymentRequest.getCurrency());
		request.addParam("item_ref", paymentRequest.getItem_ref());
		request.addParam("payment_ref", paymentRequest.getPayment_ref());
		request.addParam("user", paymentRequest.getUser());
		request.addParam("first_name", paymentRequest.getFirst_name());
		request.addParam("last_name", paymentRequest.getLast_name());
		request.addParam("email", paymentRequest.getEmail());
		request.addParam("return_url", paymentRequest.getReturn_url());
		request.addParam("notify_url", paymentRequest.getNotify_url());
		request.addParam("logo", paymentRequest.getLogo());
		
		request.setCallback(new RequestCallback() {
			public void run() {
				// An unknown host skips parsing and goes straight to the no-internet layout.
				if(requestBundle.getBoolean("unknownHostException")) {
					progressBarView.setVisibility(View.GONE);
					layout_no_internet.setVisibility(View.VISIBLE);
					return;
				}

				String token = MonetbilSession.getString(context, MonetbilGCMRegistrationIntentService.MONETBIL_GCM_TOKEN);
				try {
					JSONObject jsonObject = new JSONObject(requestResponse);
					boolean success = jsonObject.getBoolean("success");
					// The push token from registration is appended to the returned URL: a
					// payment_url U with token T opens U?platform=android&token=T.
					payment_url = jsonObject.getString("payment_url") + "?platform=android&token=" + token;
					Debugger.debug("payment_url", payment_url);

					// The tab opens, and opened is set, only when the response reports success. A
					// malformed response is caught and logged. Any other outcome (a refused request, a
					// malformed response, a timeout) shows the no-internet layout in place of the spinner.
					if(success) {
						Uri uri = Uri.parse(payment_url);
						// mayLaunchUrl warms up the URL on the helper's session before the tab is
						// opened with the same URI.
						customTabActivityHelper.mayLaunchUrl(uri, null, null);
						CustomTabActivityHelper.openCustomTab(MonetbilActivity.this, customTabsIntent, uri, new WebviewFallback());
						// Lets the next onResume, after the user leaves the tab, close the widget.
						opened = true;
						return;
					}
				} catch(Exception e) {
					Debugger.printStackTrace(e);
				}

				progressBarView.setVisibility(View.GONE);
				layout_no_internet.setVisibility(View.VISIBLE);
			}
		});

		request.execute();
	}

	private BroadcastReceiver mStartPaymentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onStartPayment();
		}
	};

	private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onNotificationReceived(intent);
		}
	};

	private BroadcastReceiver mIncomingSmsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onIncomingSmsReceived(intent);
		}
	};

	/**
	 * Relaunches this activity with CLEAR_TOP and NEW_TASK, which brings it back above the tab.
	 * The resulting onResume, with paused and opened both set, calls closeWidget; if the tab was
	 * never opened, the activity only resumes.
	 */
	private BroadcastReceiver mCloseWidgetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Intent myIntent = new Intent(context, MonetbilActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(myIntent);
		}
	};
}
