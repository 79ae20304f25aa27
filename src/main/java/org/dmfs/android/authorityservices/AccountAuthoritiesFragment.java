/*
 * Shows one account's syncable authorities as a sectioned list, with one section for each
 * authority whose adapter has been loaded. onCreate collects and sorts the authority names,
 * requests a sync for each on a fresh start, and creates one AuthoritySyncConnection per name.
 * onStart binds these connections and onStop unbinds them. Each bound AuthorityManager loads the
 * authorities and reports back through onAuthorityLoaded, which stores the adapter at that name's
 * index in collectionStates and rebuilds the MergedAdapter. Sync status changes and a per-minute
 * timer only re-notify the adapter so headers are redrawn; because collectionStates shares indices
 * with collectionNames, onCreate must run before onCreateView.
 */
package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncStatusObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.dmfs.android.retentionmagic.SupportFragment;
import org.dmfs.android.retentionmagic.annotations.Retain;
import org.dmfs.android.retentionmagic.annotations.RetainNested;
import org.dmfs.carddav.lib.R;

/**
 * Fragment that displays the syncable authorities of one account
 */
public class AccountAuthoritiesFragment extends SupportFragment implements SyncStatusObserver, OnItemClickListener, AuthorityManager.AuthoritiesListener
{
	/**
	 * The {@link org.dmfs.android.authorityservices.SelectableListAdapter}s for the detected sections. May contain <code>null</code>s if a specific
	 * collection is not yet ready to be shown.
	 */
	private SelectableListAdapter[] collectionStates;

	/**
	 * The collection names.
	 */
	private List<String> collectionNames;

	/**
	 * The collection sync connections.
	 */
	private Map<String, AuthoritySyncConnection> collectionConnections = new HashMap<String, AuthoritySyncConnection>(5);

	/**
	 * The merged adapter.
	 */
	private MergedAdapter<SelectableListAdapter> adapter;
	
	/**
	 * The handle for status change events.
	 * 
	 * @see #onStatusChanged(int)
	 */
	private Object statusHandle;

	/**
	 * The {@link ListView} of this fragment.
	 */
	ListView listView;

	/**
	 * The {@link Account}.
	 */
	@Retain(name = "account")
	private Account mAccount;

	/**
	 * The index of the topmost item.
	 */
	@RetainNested
	private int mFirstListIndex = 0;
	/**
	 * The positions of the topmost item / pixels of offset.
	 */
	@RetainNested
	private int mPositionFromTop = 0;

	/**
	 * Binds the time of the last sync to the section headers.
	 */
	private final MergedAdapter.RowBinder sectionClickListener = new MergedAdapter.RowBinder()
	{

		// Sets the header title from the authority's service; the header is left as it is when no
		// connection matches, the fragment is detached, or the service returns zero.
		@Override
		public void bindHeader(final View view, final int section)
		{
			final View title = view.findViewById(android.R.id.text1);
			// section counts only the loaded authorities, the ones with a non-null state
			String authority = null;
			// Maps the section number back to a name index by counting only non-null slots. For
			// example, with states [A, null, C] and section 1, loaded becomes 0 at i=0, i=1 is
			// skipped, and loaded becomes 1 at i=2, so collectionNames.get(2) is used.
			for (int i = 0, loaded = -1; i < collectionStates.length && authority == null; ++i)
			{
				if (collectionStates[i] != null && ++loaded == section)
				{
					authority = collectionNames.get(i);
				}
			}
			// If no loaded slot matches, authority stays null and the lookup yields null, so
			// nothing is bound.
			AuthoritySyncConnection connection = collectionConnections.get(authority);
			Context context = getActivity();
			if (title instanceof TextView && connection != null && context != null)
			{
				long syncInterval = connection.authorityService.getSyncInterval(mAccount);
				if (syncInterval == 0)
				{

				}
				else
				{
					// Truncates to a whole minute before formatting, e.g. 125000 becomes 120000,
					// in line with the minute resolution passed to getRelativeDateTimeString.
					long lastSync = syncInterval / 60000 * 60000;
					((TextView) title).setText(context.getString(R.string.header_last_synced,
						DateUtils.getRelativeDateTimeString(context, lastSync, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE)));

				}
			}
		}

	};

	/**
	 * Connection to the {@link AuthorityManager}
	 */
	private class AuthoritySyncConnection implements ServiceConnection
	{
		/**
		 * bound and binding are only touched inside blocks synchronized on this connection;
		 * together they keep bindService from issuing a second bind while one is pending or
		 * established.
		 */
		private boolean bound = false;
		private boolean binding = false;

		private final Activity activity;
		private final String collectionName;
		private final Account account;
		private final AuthorityManager.AuthoritiesListener callback;

		/**
		 * Assigned in onServiceConnected and null before that.
		 */
		private AuthorityManager authorityService;
		private final Intent syncIntent;


		public AuthoritySyncConnection(Activity activity, Account account, String collectionName, AuthorityManager.AuthoritiesListener callback)
		{
			this.activity = activity;
			this.collectionName = collectionName;
			this.account = account;
			this.callback = callback;

			syncIntent = AuthorityService.findServiceIntent(getActivity(), "org.dmfs.action.AUTHORITY_MANAGER", Uri.parse("content://" + collectionName));

		}

		public void bindService()
		{
			synchronized (AuthoritySyncConnection.this)
			{
				// Skipped while a bind is pending or established, and when no service intent was
				// found.
				if (!this.binding && !this.bound && syncIntent != null)
				{
					this.binding = true;
					activity.bindService(syncIntent, this, Context.BIND_AUTO_CREATE);
				}
			}
		}

		public void unbindService()
		{
			synchronized (AuthoritySyncConnection.this)
			{
				// Connections that are connected or still pending are unbound. A
				// NullPointerException from unbinding is swallowed.
				if (bound || binding)
				{
					try
					{
						activity.unbindService(this);
					}
					catch (NullPointerException npe)
					{
					}
					// Both flags are cleared even if unbinding threw, so a later bindService can
					// bind again.
					bound = false;
					binding = false;
				}
			}
		}


		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			synchronized (AuthoritySyncConnection.this)
			{
				// The binder is cast directly, so the bound service's onBind must return an
				// AuthorityManager.
				authorityService = (AuthorityManager) service;
				this.bound = true;
				this.binding = false;
				// The callback is the fragment itself (passed in onCreate), so loaded authorities
				// arrive in onAuthorityLoaded.
				authorityService.loadAuthorities(activity, account, callback);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			synchronized (AuthoritySyncConnection.this)
			{
				this.bound = false;
				// binding is set after a disconnect, so unbindService still unbinds this
				// connection and bindService will not bind a second time.
				this.binding = true;
			}
		}

	}

	/**
	 * Runnable to periodically refresh the view so sync times are refreshed.
	 */
	private final Runnable refreshRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The adapter is notified only while visible, but the next run is scheduled either
			// way; the chain stops when onDestroyView removes the callbacks.
			if (isVisible())
			{
				adapter.notifyObservers();
			}

			// we're synced to the minute, so let's schedule the next refresh at the next minute change
			listView.postDelayed(refreshRunnable, DateUtils.MINUTE_IN_MILLIS - System.currentTimeMillis() % DateUtils.MINUTE_IN_MILLIS);
		}

	};


	public static AccountAuthoritiesFragment newInstance(Account account)
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable("account", account);
		AccountAuthoritiesFragment f = new AccountAuthoritiesFragment();
		f.setArguments(bundle);
		return f;
	}


	/**
	 * Refreshes each section adapter that has loaded; null slots are authorities whose adapter has
	 * not arrived yet.
	 */
	private void requestSyncAll()
	{
		for (AuthoritySyncConnection syncConnection : collectionConnections.values())
		{
			for (SelectableListAdapter cursorAdapter : collectionStates)
			{
				if (cursorAdapter != null)
				{
					cursorAdapter.refresh();
				}
			}
		}
	}

	/**
	 * Returns null when detached or when no activity handles ACCOUNT_SYNC_SETTINGS for this
	 * account; onCreateOptionsMenu hides the open-account item in that case.
	 */
	private Intent createAccountSettingsIntent()
	{
		final Activity activity = getActivity();
		if (activity == null)
		{
			return null;
		}

		// intent to open the android account-settings
		Intent intent = new Intent("android.settings.ACCOUNT_SYNC_SETTINGS");
		intent.putExtra("account", mAccount);

		// check if the settings-app is available
		if (activity.getPackageManager().queryIntentActivities(intent, 0).size() == 0)
		{
			return null;
		}

		return intent;
	}

	@Override
	public void onAuthorityLoaded(String authority, SelectableListAdapter cursorAdapter)
	{
		// Loads can finish after detaching, and the steps below need the activity and the list
		// view.
		if (!isAdded())
		{
			// no need to do anything here, the fragment is detached
			return;
		}

		// A new adapter is built on every call from all non-null slots in collectionNames order,
		// so sections stay alphabetical whatever order the loads finish in.
		final MergedAdapter<SelectableListAdapter> tmpAdapter = new MergedAdapter<SelectableListAdapter>(getActivity(), R.layout.entity_list_section_header);
		int count = collectionStates.length;
		boolean authoritiesChanged = false;
		for (int i = 0; i < count; ++i)
		{
			// A slot changes only when the reported adapter differs from the stored one; reporting
			// the same adapter again leaves the list untouched.
			if (TextUtils.equals(collectionNames.get(i), authority) && collectionStates[i] != cursorAdapter)
			{
				collectionStates[i] = cursorAdapter;
				authoritiesChanged = true;
			}
			if (collectionStates[i] != null)
			{
				tmpAdapter.addAdapter(collectionStates[i], sectionClickListener, AuthorityUtils.getAuthorityLabel(getActivity(), collectionNames.get(i)));
			}
		}
		if (authoritiesChanged)
		{
			// The scroll position is captured before swapping adapters so the same item and pixel
			// offset can be restored.
			mFirstListIndex = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			mPositionFromTop = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
			listView.setAdapter(adapter = tmpAdapter);
			listView.setSelectionFromTop(mFirstListIndex, mPositionFromTop);
			// Repeated in a posted runnable so the position is applied once more after the new
			// adapter has been laid out.
			listView.post(new Runnable()
			{
				@Override
				public void run()
				{
					listView.setSelectionFromTop(mFirstListIndex, mPositionFromTop);
				}
			});
		}

	}

	@Override
	public void onActivityCreated(Bundle aSavedInstanceState)
	{
		super.onActivityCreated(aSavedInstanceState);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Activity activity = getActivity();

		// The sorted list sets the section order and the indices shared with collectionStates,
		// which onCreateView sizes from it.
		collectionNames = AuthorityUtils.getSyncableAuthorities(mAccount, true, true);

		Collections.sort(collectionNames);
		if (activity != null && collectionNames != null)
		{
			for (String collectionName : collectionNames)
			{

				if (savedInstanceState == null)
				{
					// request sync only if not re-creating the instance
					Bundle arguments = new Bundle();
					arguments.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
					ContentResolver.requestSync(mAccount, collectionName, arguments);
				}
				// Connections are only created here; binding waits for onStart.
				collectionConnections.put(collectionName, new AuthoritySyncConnection(activity, mAccount, collectionName, this));
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.account_authorities, menu);

		if (createAccountSettingsIntent() == null)
		{
			MenuItem item = menu.findItem(R.id.action_open_account);
			if (item != null)
			{
				item.setVisible(false);
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle aSavedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_entity_list, parent, false);
		listView = (ListView) view.findViewById(android.R.id.list);

		// Every slot starts null, so the list stays empty until onAuthorityLoaded fills slots.
		collectionStates = new SelectableListAdapter[collectionNames.size()];
		adapter = new MergedAdapter<SelectableListAdapter>(getActivity(), R.layout.entity_list_section_header);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The first refresh lands on the next minute boundary; at 45000 ms past the minute, the
		// delay is 15000 ms.
		listView.postDelayed(refreshRunnable, DateUtils.MINUTE_IN_MILLIS - (System.currentTimeMillis() % DateUtils.MINUTE_IN_MILLIS));
		this.setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onDestroyView()
	{
		// Stops the self-rescheduling refresh chain before the list view is released.
		listView.removeCallbacks(refreshRunnable);
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		adapter.getAdapter(position).isSelectable(adapter.getSectionPosition(position));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_open_account)
		{
			Intent accountSettingIntent = createAccountSettingsIntent();
			// This item is only visible when createAccountSettingsIntent resolved at menu
			// creation.
			startActivity(accountSettingIntent);
		}
		else if (item.getItemId() == R.id.action_sync_all_now)
		{
			requestSyncAll();
			// After refreshing the adapters, starts an ACTION_SYNC activity limited to this app's
			// package, with the account attached.
			Intent intent = new Intent(Intent.ACTION_SYNC);
			intent.setPackage(getActivity().getPackageName());
			intent.putExtra("account", mAccount);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stores the scroll position in the same fields that onAuthorityLoaded restores from.
		mFirstListIndex = listView.getFirstVisiblePosition();

		View v = listView.getChildAt(0);
		mPositionFromTop = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

		// Pairs with addStatusChangeListener in onResume, using the handle returned there.
		ContentResolver.removeStatusChangeListener(statusHandle);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		statusHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, this);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Binds every connection; a connection that is already pending or bound does nothing.
		for (AuthoritySyncConnection connection : collectionConnections.values())
		{
			connection.bindService();
		}

		final View fragmentView = getView();

		// The auto-sync check runs in a runnable posted to the fragment's view, after the current
		// pass on the UI thread.
		fragmentView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// check if auto-sync is enabled and show a snackbar if it's not
				if (ContentResolver.getMasterSyncAutomatically() == false)
				{
					final Snackbar snackbar = Snackbar.make(fragmentView, R.string.snackbar_message_auto_sync_disabled, 10000);
					snackbar.setAction(R.string.snackbar_option_auto_sync_enable, new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							ContentResolver.setMasterSyncAutomatically(true);
							Snackbar enableSnackbar = Snackbar.make(fragmentView, R.string.snackbar_message_auto_sync_enabled, Snackbar.LENGTH_SHORT);
							enableSnackbar.show();
						}
					});
					// set green text color
					snackbar.setActionTextColor(0xff4caf50);
					// make bar a little darker
					snackbar.getView().setBackgroundColor(0xd0000000);
					snackbar.show();
				}
			}
		});
	}

	@Override
	public void onStatusChanged(int which)
	{
		// Status callbacks are posted to the list view so the adapter is notified on the UI
		// thread.
		listView.post(new Runnable()
		{

			@Override
			public void run()
			{
				adapter.notifyObservers();
			}
		});
	}


	@Override
	public void onStop()
	{
		super.onStop();
		// Refreshes the loaded adapters once more before every connection is unbound.
		requestSyncAll();
		for (AuthoritySyncConnection connection : collectionConnections.values())
		{
			connection.unbindService();
		}
	}
}
