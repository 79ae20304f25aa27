package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import org.dmfs.android.authorityservices.utils.ActionBarActivity;
import org.dmfs.android.retentionmagic.annotations.Retain;

/**
 * Activity to edit settings of a DAV entity (e.g. calendar or addressbook).
 */
public class DavEntitySettingsActivity extends ActionBarActivity implements SyncServiceBinder.SyncListener
{
	private final static String TAG = "debug SyncEntityActivity";

	/**
	 * The key matches the extra that start() puts into the intent.
	 */
	@Retain(name = "org.dmfs.TITLE_HINT")
	private String mInitialTitle;

	@Retain(name = "org.dmfs.COLOR_HINT")
	private Integer mInitialColor;

	/**
	 * The {@link SyncServiceBinder} to update the entity.
	 */
	private SyncServiceBinder settingsBinder;

	/**
	 * the {@link Intent} to bind to the {@link AuthorityService}.
	 */
	private Intent serviceIntent;
	/**
	 * Whether the {@link AuthorityService} is bound.
	 */
	private boolean bound;
	/**
	 * The settings fragment we are editing.
	 */
	private BaseEntityFragment settingsFragment;

	/**
	 * The {@link ServiceConnection} to bind the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// The load begins in connect(); the fragment receives the binder once onSuccess reports
		// loaded data.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			settingsBinder = (SyncServiceBinder) service;
			settingsBinder.connect(DavEntitySettingsActivity.this);
			bound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			bound = false;
			settingsBinder = null;
		}
	};

	/**
	 * Start the settings activity for the given entity.
	 *
	 * @param context
	 *            The {@link Context} from which to start the activity.
	 * @param account
	 *            An {@link Account}.
	 * @param uri
	 *            The entity {@link Uri}.
	 * @param colorHint
	 *            The current color to preselect.
	 * @param titleHint
	 *            The current title to preselect.
	 */
	public static void start(Context context, Account account, Uri uri, String titleHint, Integer colorHint)
	{
		// The category carries the account type, so only an editor registered for that type
		// resolves.
		Intent intent = new Intent(Intent.ACTION_EDIT);

		// filter on the account type
		intent.addCategory("org.dmfs.intent.category." + account.type);

		// This is the same item type AuthorityService uses for calendar uris, which keeps the
		// activity and service intent filters aligned.
		if ("com.android.calendar".equals(uri.getAuthority()))
		{
			intent.setDataAndType(uri, "vnd.android.cursor.item/vnd.org.dmfs.calendar");
		}
		else
		{
			intent.setData(uri);
		}

		intent.putExtra("org.dmfs.COLOR_HINT", colorHint);
		intent.putExtra("org.dmfs.TITLE_HINT", titleHint);
		// Required because the context may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);
		// The fragment may attach before or after the service connects; whichever happens second
		// hands the binder over, here or in onSuccess.
		if (fragment instanceof BaseEntityFragment)
		{
			settingsFragment = (BaseEntityFragment) fragment;
			if (settingsBinder != null)
			{
				settingsFragment.setEntity(settingsBinder);
			}
		}
	}

	@Override
	public void onSuccess()
	{
		if (settingsFragment != null)
		{
			settingsFragment.setEntity(settingsBinder);
		}
	}

	@Override
	public void onFailure()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Uri uri = getIntent().getData();
		// Without a uri no service can be resolved, and findServiceIntent would dereference it.
		if (uri == null)
		{
			// impossible to find the service
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		serviceIntent = AuthorityService.findServiceIntent(this, "org.dmfs.action.SETTINGS_MANAGER", uri);
		if (serviceIntent == null)
		{
			// impossible to find the service
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// setData clears any type that findServiceIntent set, so the bound intent carries the uri
		// only.
		serviceIntent.setData(uri);

		if (savedInstanceState == null)
		{
			settingsFragment = DavEntityFragment.newInstance(mInitialTitle, mInitialColor);

			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment, settingsFragment.getClass().getSimpleName()).commit();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops the binder's loader so it no longer calls back into this activity.
		if (settingsBinder != null)
		{
			settingsBinder.disconnect();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{

		case android.R.id.home:
			setResult(RESULT_OK);
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Bound for each visible period; onStop writes pending edits and unbinds.
		bound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (settingsBinder != null)
		{
			try
			{
				// reset() writes pending edits to the provider, so edits are saved whenever the
				// activity stops. A failure is only logged, so unbinding still happens.
				settingsBinder.reset();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (bound)
		{
			unbindService(serviceConnection);
			bound = false;
		}
	}

}
