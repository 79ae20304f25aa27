package org.dmfs.bugNotifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import org.dmfs.carddav.lib.R;

import java.util.Date;

/**
 * Simple Activity to inform the user about a bug that caused the application to crash. It can be shown as an Activity, or as a
 * Notification.
 * 
 */
public class BugNotification extends Activity
{
	private final static String TAG = "org.dmfs.bugNotifications.BugNotification";

	private TextView messageView;
	private Button sendButton;
	private TextView titleView;
	private CheckBox dontShowAgainBox;

	private String signature;

	/**
	 * Incremented for each notification shown without an explicit id. It is static, so it starts
	 * over with each process.
	 */
	private static int notificationCounter = 836321826;


	public static class Builder
	{

		private final Context context;
		private final Intent intent;
		private int notificationId = 0;
		private String signature;
		private String title;
		private CharSequence message;
		private boolean force = false;
		private String contentInfo = null;
		private boolean autoCancel = true;


		/**
		 * Creates a new {@link Builder} that uses the given context.
		 * 
		 * @param context
		 */
		public Builder(Context context)
		{
			this.context = context;
			intent = new Intent(context, BugNotification.class);
			// The date is taken when the Builder is created, not when the report is shown.
			intent.putExtra("org.dmfs.bugNotifications.DATE_OF_REPORT", new Date().toString());

			PackageManager pm = context.getPackageManager();
			// The status bar title defaults to the app label; setNotificationTitleResource
			// replaces it.
			title = this.context.getApplicationInfo().loadLabel(pm).toString();

			message = this.context.getText(R.string.oops_that_should_not_happen);
		}


		/**
		 * Creates a new {@link Builder} and sets the throwable to report.
		 * 
		 * @param context
		 * @param thrown
		 */
		public Builder(Context context, Throwable thrown)
		{
			this(context);
			setThrowable(thrown);
		}


		private String describeThrowable(Throwable tr)
		{
			Throwable cause = tr.getCause();
			// Causes are appended recursively, each with its own stack trace, one frame per line.
			return tr.getClass().getName() + ": " + tr.getMessage() + "\n" + TextUtils.join("\n", tr.getStackTrace()) + (cause != null ? "\ncaused by:\n" + describeThrowable(cause) : "");
		}


		/**
		 * Sets the title for the notification (not the message!) as resource id. The title is used if the notification is shown in the status bar.
		 * 
		 * @param resId
		 * @return The {@link Builder} instance.
		 */
		public Builder setNotificationTitleResource(int resId)
		{
			title = context.getString(resId);
			return this;
		}


		/**
		 * Sets the content info of the notification as resource id. The content info is used if the notification is shown in the status bar.
		 * 
		 * @param resId
		 * @return The {@link Builder} instance.
		 */
		public Builder setNotificationContentInfoResource(int resId)
		{
			contentInfo = context.getString(resId);
			return this;
		}


		/**
		 * Set the title for the bug report as resource id to be displayed in the {@link BugNotification} {@link Activity}.
		 * 
		 * 
		 * @param resId
		 * @return The {@link Builder} instance.
		 */
		public Builder setTitleResource(int resId)
		{
			// Shares the TITLE key with setTitle, so whichever is called last replaces the other.
			// onCreate tries the resource id before the string.
			intent.putExtra("org.dmfs.bugNotifications.TITLE", resId);
			return this;
		}


		/**
		 * Sets a short title to be displayed in the {@link BugNotification} {@link Activity}.
		 * 
		 * @return The {@link Builder} instance.
		 */
		public Builder setTitle(String title)
		{
			intent.putExtra("org.dmfs.bugNotifications.TITLE", title);
			return this;
		}


		/**
		 * Set the message for the bug report as resource id to be displayed in the notification bar.
		 * 
		 * @param resId
		 * @return The {@link Builder} instance.
		 */
		public Builder setMessageResource(int resId)
		{
			// This only changes the status bar text; the Activity's message comes from the MESSAGE
			// extra.
			message = context.getString(resId);
			return this;
		}


		/**
		 * Set the message for the bug report. This is used as message in the bug notification email, so
		 * don't put any sensitive information here.
		 * 
		 * @param text
		 * @return The {@link Builder} instance.
		 */
		public Builder setMessage(String text)
		{
			// Shares the MESSAGE key with setThrowable, so the last call wins.
			intent.putExtra("org.dmfs.bugNotifications.MESSAGE", text);
			return this;
		}


		/**
		 * @param throwable
		 * @return The {@link Builder} instance.
		 */
		public Builder setThrowable(Throwable throwable)
		{
			String message = describeThrowable(throwable);
			intent.putExtra("org.dmfs.bugNotifications.MESSAGE", message);
			// The signature is the hash of the full description. "Don't show again" therefore only
			// silences a throwable with identical class, message and trace, including its causes.
			setSignature(Integer.toString(message.hashCode()));
			return this;
		}


		/**
		 * Sets the id of the notification. If this is 0 a new id is used.
		 * 
		 * @param id
		 * @return The {@link Builder} instance.
		 */
		public Builder setNotificationId(int id)
		{
			notificationId = id;
			return this;
		}


		/**
		 * Show the bug notification now.
		 * 
		 * @param asNotification
		 *            <code>true</code> to show it as notification, <code>false</code> to start the {@link BugNotification} {@link Activity}.
		 * @return <code>true</code> if the notification was displayed, <code>false</code> if it was disabled.
		 */
		public boolean showNotification(boolean asNotification)
		{
			Resources resources = context.getResources();
			// This is the file PreferenceManager uses by default, so settings written through
			// default preferences control the flags read here.
			SharedPreferences settings = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
			// force only overrides the global switch. A signature the user disabled stays silent
			// even when forced.
			if ((!settings.getBoolean("bug_notification_enable", resources.getBoolean(R.bool.bug_notification_enable_default_value)) && !force)
				|| (signature != null && settings.getBoolean("bug_notification_signature_disable:" + signature, false)))
			{
				return false;
			}

			if (!asNotification)
			{
				context.startActivity(intent);
			}
			else
			{

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
				notificationBuilder.setAutoCancel(autoCancel);
				notificationBuilder.setContentText(message);
				notificationBuilder.setWhen(System.currentTimeMillis());
				notificationBuilder.setSmallIcon(android.R.drawable.stat_notify_sync);
				int id = notificationId != 0 ? notificationId : ++notificationCounter;
				// The notification id is the request code, so each bug notification keeps its own
				// PendingIntent and opens its own report.
				notificationBuilder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				notificationBuilder.setContentTitle(title);
				if (contentInfo != null)
				{
					notificationBuilder.setContentInfo(contentInfo);
				}

				// 0 means no id was set. Each such notification gets a fresh id so it doesn't
				// replace an earlier one.
				notificationManager.notify(id, notificationBuilder.build());
			}
			return true;
		}


		/**
		 * Show the bug notification now as notification.
		 */
		public boolean show()
		{
			return showNotification(true);
		}


		/**
		 * Make the user recipient recognize this report by a signature. In the bug report the user can now optionally disable all further notifications with
		 * the same signature.
		 * 
		 * @param signature
		 *            A string identifying this bug. Please make sure it doesn't contain private information.
		 * @return The {@link Builder} instance.
		 */
		public Builder setSignature(String signature)
		{
			this.signature = signature;
			intent.putExtra("org.dmfs.bugNotifications.SIGNATURE", signature);
			return this;
		}


		/**
		 * Shows or hides the "Send report" button.
		 * 
		 * @param showSendButton
		 *            <code>true</code> to show "Send report" button, <code>false</code> to hide it.
		 * @return The {@link Builder} instance.
		 */
		public Builder setShowSendButton(boolean showSendButton)
		{
			intent.putExtra("org.dmfs.bugNotifications.SHOW_SEND_BUTTON", showSendButton);
			return this;
		}


		/**
		 * Enables the usage of HTML in the message of the bug report. If enabled the message will be parsed for HTML tags but it won't be send as html.
		 * 
		 * @param enable
		 *            <code>true</code> to enable HTML parsing, <code>false</code> otherwise.
		 * @return The {@link Builder} instance.
		 */
		public Builder setEnableHtml(boolean enable)
		{
			intent.putExtra("org.dmfs.bugNotifications.ENABLE_HTML", enable);
			return this;
		}


		/**
		 * Hide information about the current device, app version and android version in the bug report.
		 * 
		 * @param hide
		 *            <code>true</code> to hide device info message, <code>false</code> to show.
		 * @return The {@link Builder} instance.
		 */
		public Builder setHideDeviceInfo(boolean hide)
		{
			intent.putExtra("org.dmfs.bugNotification.HIDE_DEVICE_INFO", hide);
			return this;
		}


		/**
		 * Sets whether the notification is removed when the user touches it. The default is <code>true</code>.
		 * 
		 * @param autoCancel
		 *            <code>true</code> to remove the notification on touch, <code>false</code> to keep it.
		 * @return The {@link Builder} instance.
		 */
		public Builder setAutoCancel(boolean autoCancel)
		{
			this.autoCancel = autoCancel;
			return this;
		}


		/**
		 * Lets "Send report" offer every app that takes plain text, not only e-mail apps.
		 * 
		 * @param shareable
		 *            <code>true</code> to share the report with any app, <code>false</code> to send it by e-mail.
		 * @return The {@link Builder} instance.
		 */
		public Builder setShareable(boolean shareable)
		{
			intent.putExtra("org.dmfs.bugNotifications.SHAREABLE", shareable);
			return this;
		}


		/**
		 * Forces a notification, even if the bug reporting is disabled in the default preferences.
		 * 
		 * @param force
		 *            <code>true</code> to force showing the notification, even if notifications are disabled.
		 * @return The {@link Builder} instance.
		 */
		public Builder setForce(boolean force)
		{
			this.force = force;
			return this;
		}
	}


	/**
	 * Creates a string with some information about the current device, app version and android version.
	 * 
	 * @param html
	 *            <code>true</code> to create a HTML style string, <code>false</code> for plain text.
	 * @param dateOfReport
	 *            A string describing the date of the report. The format doesn't matter as long as it's readable.
	 * @return A string describing the current device, app version and android version.
	 */
	private String buildDeviceInfo(boolean html, String dateOfReport)
	{
		PackageManager pm = getPackageManager();
		PackageInfo info;
		try
		{
			info = pm.getPackageInfo(getPackageName(), 0);
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
			// Falls back to a fixed text so the report can still be shown without package info.
			return "could not get package info";
		}

		String linefeed = html ? "<br />\n" : "\n";

		return linefeed + linefeed // seperate device info from the possible error message
			+ "App: " + info.packageName + linefeed
			+ "App version: " + info.versionName + linefeed
			+ "OS version: " + VERSION.SDK_INT + linefeed
			+ "OS Info: " + Build.FINGERPRINT + linefeed
			+ "Manufacturer: " + Build.MANUFACTURER + linefeed
			+ "Date: " + dateOfReport;

	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// 0 keeps the manifest theme. setTheme has to run before setContentView to affect the
		// inflated views.
		if (intent.getIntExtra("org.dmfs.bugNotifications.THEME", 0) != 0)
		{
			setTheme(intent.getIntExtra("org.dmfs.bugNotifications.THEME", 0));
		}

		setContentView(R.layout.bug_notifications);
		messageView = (TextView) findViewById(R.id.tv_message);
		titleView = (TextView) findViewById(R.id.tv_title);
		sendButton = (Button) findViewById(R.id.btn_send_report);
		dontShowAgainBox = (CheckBox) findViewById(R.id.cb_dont_show_again);

		String message = "";
		// A resource id in MESSAGE takes precedence over a string.
		if (intent.getIntExtra("org.dmfs.bugNotifications.MESSAGE", 0) != 0)
		{
			message = getString(intent.getIntExtra("org.dmfs.bugNotifications.MESSAGE", 0));
		}
		else if (!TextUtils.isEmpty(intent.getStringExtra("org.dmfs.bugNotifications.MESSAGE")))
		{
			message = intent.getStringExtra("org.dmfs.bugNotifications.MESSAGE");
		}

		// With no message, the device info is not shown either.
		if (message != null && message.length() > 0)
		{
			if (intent.getBooleanExtra("org.dmfs.bugNotifications.ENABLE_HTML", false))
			{
				// Makes links in the HTML message clickable.
				messageView.setMovementMethod(LinkMovementMethod.getInstance());
				messageView.setText(Html.fromHtml(message
					+ (intent.getBooleanExtra("org.dmfs.bugNotification.HIDE_DEVICE_INFO", false) ? "" : buildDeviceInfo(true,
						intent.getStringExtra("org.dmfs.bugNotifications.DATE_OF_REPORT")))));
			}
			else
			{
				messageView.setText(message
					+ (intent.getBooleanExtra("org.dmfs.bugNotification.HIDE_DEVICE_INFO", false) ? "" : buildDeviceInfo(false,
						intent.getStringExtra("org.dmfs.bugNotifications.DATE_OF_REPORT"))));
			}
		}

		if (intent.getIntExtra("org.dmfs.bugNotifications.TITLE", 0) != 0)
		{
			titleView.setText(intent.getIntExtra("org.dmfs.bugNotifications.TITLE", 0));
		}
		else if (!TextUtils.isEmpty(intent.getStringExtra("org.dmfs.bugNotifications.TITLE")))
		{
			titleView.setText(intent.getStringExtra("org.dmfs.bugNotifications.TITLE"));
		}

		// The button is shown unless the extra is explicitly false.
		if (!intent.getBooleanExtra("org.dmfs.bugNotifications.SHOW_SEND_BUTTON", true))
		{
			sendButton.setVisibility(View.GONE);
		}

		signature = intent.getStringExtra("org.dmfs.bugNotifications.SIGNATURE");
		// Without a signature there is no preference key to store the choice under, so the box is
		// hidden.
		if (TextUtils.isEmpty(signature))
		{
			dontShowAgainBox.setVisibility(View.GONE);
		}
	}


	/**
	 * Disable this notification (if checked), if a signature was provided.
	 * 
	 * @param v
	 */
	public void dismiss(View v)
	{
		// Dismiss, back and send all save the checkbox state before finishing, so the choice is
		// kept however the screen is left.
		disableSignatureIfChecked();
		finish();
	}


	/**
	 * Sets the the flag that saves the decision not to be notified again for this message (if checked).
	 */
	private void disableSignatureIfChecked()
	{
		if (!TextUtils.isEmpty(signature) && dontShowAgainBox.isChecked())
		{
			SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("bug_notification_signature_disable:" + signature, true);
			// commit writes synchronously, so the flag is stored before the Activity finishes.
			editor.commit();
		}
	}


	@Override
	public void onBackPressed()
	{
		disableSignatureIfChecked();
		finish();
	}


	/**
	 * Send the bug report as email.
	 * 
	 * @param v
	 */
	public void sendReport(View v)
	{
		disableSignatureIfChecked();

		Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
		mailIntent.setType(getIntent().getBooleanExtra("org.dmfs.bugNotifications.SHAREABLE", false) ? "text/plain" : "message/rfc822");
		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.bug_report_recipient) });
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Error Report");
		// The mail text is what the view shows, including the device info unless it was hidden.
		mailIntent.putExtra(Intent.EXTRA_TEXT, messageView.getText());
		try
		{
			// Failing to start the chooser only shows a toast; the Activity finishes either way.
			startActivity(Intent.createChooser(mailIntent, getString(R.string.chooser_send_bug_report)));
		}
		catch (Exception e)
		{
			Log.v(TAG, e.getMessage());
			e.printStackTrace();
			Toast.makeText(this, R.string.could_not_send_bug_report, Toast.LENGTH_LONG).show();
		}
		finish();
	}

}
