package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.dmfs.carddav.lib.R;

/**
 * An Activity that is started whenever a new password is entered, or a password has to be confirmed. The password verification is done by
 * {@link #verifyPassword(Account, String)} of the implementing class.
 * 
 */
public abstract class PasswordQuery extends AccountAuthenticatorActivity
{

	/**
	 * The tag under which log messages are done
	 */
	private static final String TAG = "org.dmfs.PasswordQuery";

	private Account account;
	private EditText passwordEdit;
	private String password;
	private Handler handler;
	private AccountManager accountManager;
	/**
	 * If set, the password is returned as auth token on success.
	 */
	private boolean returnAuthToken;
	/**
	 * In confirmMode we return the result of the check instead of the authtoken.
	 */
	private boolean confirmMode;
	/**
	 * Non-null while a verification is running. It is carried over to the next instance across
	 * configuration changes.
	 */
	private VerificationThread worker;
	/**
	 * -1 means no notification to cancel.
	 */
	private int notificationId;

	/**
	 * Maps error dialog ids to their corresponding error messages.
	 * 
	 * @param resultCode
	 *            The id of the error dialog.
	 * @return The error message or {@code null} for unknown ids.
	 */
	private String getErrorMessage(int resultCode)
	{
		int id;
		switch (resultCode)
		{
		case DLG_NET_FAILED:
			id = R.string.password_query_dlg_network_error;
			break;
		case DLG_INTERNAL_ERROR:
			id = R.string.password_query_dlg_internal_error;
			break;
		case DLG_AUTH_FAILED:
			id = R.string.password_query_dlg_authentication_failed;
			break;
		default:
			return null;
		}

		return getString(id);
	}


	/**
	 * A Thread that checks the credentials.
	 */
	private class VerificationThread extends Thread
	{
		private PasswordQuery owner;
		private boolean cancelled = false;

		/**
		 * Only the first call acts. The interrupt stops verifyPassword only if the implementation
		 * reacts to interruption; run() checks the flag again once it returns.
		 */
		public final void cancel2()
		{
			if (!cancelled)
			{
				cancelled = true;
				interrupt();
				onVerificationCancelled();
			}
		}


		/**
		 * Sets the Activity that receives the result. If the owner is {@code null} when this Thread finishes its work, no handler method is called.
		 */
		public void setOwner(PasswordQuery owner)
		{
			this.owner = owner;
		}

		@Override
		public final void run()
		{
			// Runs on the worker thread, so verifyPassword is called off the UI thread.
			final int result = verifyPassword(account, password);

			// After a cancel, the result is discarded and the owner only gets
			// onVerificationFailed.
			if (cancelled)
			{
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						if (owner != null)
							owner.onVerificationFailed();
					}
				});
				return;
			}

			// handler was created on the UI thread in onCreate, so the result is delivered there.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// the callback-method is called synchronized to allow showing Dialogs safely (that means without
					// IllegalStateExceptions)

					if (owner != null)
					{
						if (cancelled)
							owner.onVerificationFailed();
						else
							owner.finishWithResult(result);
					}
				}
			});
		}

	}


	/**
	 * Called when the verification has been cancelled.
	 */
	protected abstract void onVerificationCancelled();


	/**
	 * Tell the implementation to do its verification check.
	 * 
	 * @return The result code of the check.
	 */
	protected abstract int verifyPassword(Account account, String password);


	/**
	 * Only one verification runs at a time; while worker is set, further requests are ignored.
	 */
	protected void startVerification()
	{
		if (worker == null)
		{
			showDialog(DLG_WAIT);
			// The field is read before the thread starts, because the thread reads password rather
			// than the view.
			password = passwordEdit.getText().toString();
			worker = new VerificationThread();
			worker.setOwner(this);
			worker.start();
		}
	}

	/**
	 * Finish the verification. Wait for the VerificationThread, remove the waiting dialog and either show an error dialog or finish this Activity
	 * returning the given {@code resultCode} in the {@link Intent}. Result codes that are not handled here are passed to
	 * {@link #onVerificationFinished(int)}.
	 * 
	 * @param resultCode
	 *            The final result
	 */
	void finishWithResult(int resultCode)
	{
		// wait for the workerThread if still running
		if (worker != null)
		{
			try {
				// When called from the worker's posted callback, the thread has already finished
				// its work. When called from onCancelClick, this blocks until verifyPassword
				// returns.
				worker.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "thread canceled");
			}
			removeDialog(DLG_WAIT);
			worker = null;
		}

		// result codes: 0 ok, 1 authentication failed, 2 network error, 3 internal error, 4 cancelled
		// possibly show an error dialog
		switch (resultCode)
		{
		case 2:
			showDialog(DLG_NET_FAILED);
			return;

		case 3:
			showDialog(DLG_INTERNAL_ERROR);
			return;

		case 1:
		case 0:
			if (!confirmMode)
			{
				// store the password if we don't need to confirm

				if (resultCode == 1)
				{
					showDialog(DLG_AUTH_FAILED);

					return;
				}
				storePassword(account, password);
			
				if(notificationId != -1)
				{
					((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
				}

				Toast.makeText(getApplicationContext(), R.string.password_query_toast_success, Toast.LENGTH_LONG).show();
			}
			break;
		case 4:
			break;
		default:
			onVerificationFinished(resultCode);
			return;
		}

		final Intent newIntent = new Intent();

		if (!confirmMode)
		{
			newIntent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
			newIntent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			// return also the authToken if necessary
			if (returnAuthToken && resultCode == 0)
			{
				// The plain password is handed back as the auth token, and only after a successful
				// check.
				newIntent.putExtra(AccountManager.KEY_AUTHTOKEN, password);
			}
		}
		else
		{
			newIntent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, resultCode == 0);
		}

		// The bundle goes back to the AccountManager caller when the activity finishes.
		this.setAccountAuthenticatorResult(newIntent.getExtras());
		this.setResult((resultCode == 4) ? RESULT_CANCELED : RESULT_OK, newIntent);
		finish();
	}


	/**
	 * Called for result codes that are not handled by {@link #finishWithResult(int)}.
	 * 
	 * @param resultCode
	 *            the result code.
	 */
	protected abstract void onVerificationFinished(int resultCode);


	/**
	 * Store the newly verified password.
	 * 
	 * @param account
	 *            The account.
	 * @param password
	 *            The password.
	 */
	protected abstract void storePassword(Account account, String password);


	public AccountManager getAccountManager()
	{
		if (accountManager == null)
		{
			accountManager = AccountManager.get(getBaseContext());
		}
		return accountManager;
	}


	/**
	 * Called when a cancelled verification has ended.
	 */
	protected void onVerificationFailed()
	{
	}


	public void onCancelClick(View v)
	{
		if (worker != null)
			worker.cancel2();
		this.finishWithResult(4);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.password_query);

		// Picks up a verification that was still running when the previous instance was torn down.
		worker = (VerificationThread) getLastNonConfigurationInstance();

		Intent intent = getIntent();
		// The icon and label may each be given as a resource name String or an int resource id; a
		// negative int means none. A name that cannot be resolved leaves the layout's icon
		// unchanged.
		if (intent.getStringExtra("icon") != null)
		{
			try
			{
				((ImageView) findViewById(android.R.id.icon)).setImageResource(getResources().getIdentifier(
					getApplicationInfo().packageName + ":" + intent.getStringExtra("icon"), null, null));
			}
			catch (Exception e)
			{

			}
		}
		else
		{
			int i = intent.getIntExtra("icon", -1);
			if (i >= 0)
				((ImageView) findViewById(android.R.id.icon)).setImageResource(i);
		}

		if (intent.getStringExtra("label") != null)
		{
			((TextView) findViewById(R.id.passwordqueryaccountType)).setText(intent.getStringExtra("label"));
		}
		else
		{
			int i = intent.getIntExtra("label", -1);
			if (i >= 0)
				((TextView) findViewById(R.id.passwordqueryaccountType)).setText(i);
		}
		// The account extra is required, because its name is shown right away.
		account = intent.getParcelableExtra("account");
		((TextView) findViewById(R.id.passwordqueryaccountName)).setText(account.name);

		password = savedInstanceState != null ? savedInstanceState.getString("password") : intent.getStringExtra("password");
		confirmMode = intent.getBooleanExtra("confirm", false);
		returnAuthToken = intent.getBooleanExtra("return", false);

		passwordEdit = (EditText) findViewById(R.id.password_edit);

		if (intent.getStringExtra("org.dmfs.PasswordQuery.notificationId") != null)
		{
			try
			{
				notificationId = Integer.parseInt(intent.getStringExtra("org.dmfs.PasswordQuery.notificationId"));
			}
			catch (Exception e)
			{
				notificationId = -1;
			}
		}
		else
		{
			notificationId = intent.getIntExtra("org.dmfs.PasswordQuery.notificationId", -1);
		}


		if (password != null)
		{
			passwordEdit.setText(password);
		}

		handler = new Handler();

		// Reattaches the running worker and shows the wait dialog again, since onSaveInstanceState
		// removed it.
		if (worker != null)
		{
			worker.setOwner(this);
			showDialog(DLG_WAIT);
		}
	}


	// displays the waiting dialog
	private static final int DLG_WAIT = 1;
	/**
	 * Dialog ids are separate from result codes: result 4 means cancelled, but dialog 4 is the
	 * authentication error.
	 */
	private static final int DLG_NET_FAILED = 2;
	private static final int DLG_AUTH_FAILED = 4;
	private static final int DLG_INTERNAL_ERROR = 3;


	@Override
	protected Dialog onCreateDialog(int id)
	{
		int icon;
		switch (id)
		{
		case DLG_WAIT:
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.password_query_dlg_wait));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Does not wait for verifyPassword to return. The thread later posts
					// onVerificationFailed.
					worker.cancel2();
					worker = null;
				}
			});
			return dialog;
		}
		case DLG_AUTH_FAILED:
			icon = android.R.drawable.ic_dialog_alert;
			break;
		case DLG_NET_FAILED:
		case DLG_INTERNAL_ERROR:
			icon = android.R.drawable.ic_dialog_alert;
			break;
		default:
			return null;
		}
		// OK only dismisses the dialog, so the user can correct the password and try again.
		return new AlertDialog.Builder(this).setTitle(getString(R.string.dlg_error)).setIcon(icon).setMessage(getErrorMessage(id))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).create();
	}


	public void onOkClick(View v)
	{
		if (worker == null)
		{
			showDialog(DLG_WAIT);
			password = passwordEdit.getText().toString();
			worker = new VerificationThread();
			worker.setOwner(this);
			worker.start();
		}
	}


	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Detaching keeps the finished thread from calling back into a destroyed instance. The
		// next instance reattaches itself in onCreate.
		if (worker != null)
		{
			// just remove this Activity from the verification thread to allow the results to be processed in a later instance
			worker.setOwner(null);
		}
		return worker;
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (worker != null)
		{
			// Drops the managed wait dialog; the new instance shows it again if the worker is
			// still running.
			removeDialog(DLG_WAIT);
		}

		outState.putString("password", password);
	}

}
