/*
 * Loads the calendars of one account from the calendar provider and hands them to a listener as a
 * selectable adapter. loadAuthorities stores the activity, account and listener, then either
 * reports a permission request or starts a CursorLoader. onLoadComplete receives each result and
 * wraps the cursor in one CalendarListAdapter, which is reused across loads. getSyncInterval
 * relies on the context stored by loadAuthorities.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.lang.ref.WeakReference;

import org.dmfs.android.authorityservices.AuthorityManager;
import org.dmfs.android.authorityservices.PermissionRequestAdapter;
import org.dmfs.android.authorityservices.utils.AuthorityPermissions;
import org.dmfs.android.authorityservices.utils.PendingPermissions;

import data.provider.contract.AttachmentsContract;

/**
 * {@link AuthorityManager} that reads the calendars of the current account from the calendar content provider.
 * 
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class CalendarSyncBinder extends Binder implements Loader.OnLoadCompleteListener<Cursor>, AuthorityManager
{

	/**
	 * The placeholders take the account name and then the type, matching the argument order in
	 * loadAuthorities.
	 */
	private final static String accountSelection = AttachmentsContract.CalendarColumns.ACCOUNT_NAME + " = ? and "
		+ AttachmentsContract.CalendarColumns.ACCOUNT_TYPE + " = ?";

	/**
	 * Held weakly so the binder does not keep the listener alive; once the listener has been
	 * collected, onLoadComplete drops the results.
	 */
	private WeakReference<AuthoritiesListener> callbackRef;
	private Context context;
	private Account account;
	private CalendarListAdapter adapter;


	@Override
	public long getSyncInterval(Account account)
	{
		AccountManager accountManager = AccountManager.get(context);
		try
		{
			// Long.parseLong throws NumberFormatException for a missing (null) value as well as
			// for non-numeric text, so both give 0.
			return Long.parseLong(accountManager.getUserData(account, "last_successfull_sync"));
		}
		catch (NumberFormatException e)
		{
			// no data or insane data, so return 0
			return 0;
		}
	}


	@Override
	public void loadAuthorities(Activity activity, Account account, AuthoritiesListener listener)
	{
		context = activity;
		this.account = account;
		callbackRef = new WeakReference<AuthorityManager.AuthoritiesListener>(listener);

		PendingPermissions permissionRequests = new PendingPermissions(activity, new AuthorityPermissions(activity, "com.android.calendar"));

		// if permissions are missing, hand a permission request to the listener instead of loading the calendars
		if (permissionRequests.iterator().hasNext())
		{
			if (listener != null)
			{
				// The adapter gets its own PendingPermissions instance, and this call starts no
				// loader, so no calendars are delivered from it.
				listener.onAuthorityLoaded("com.android.calendar",
					new PermissionRequestAdapter(activity, "com.android.calendar", activity.getPackageManager().resolveContentProvider(
						"com.android.calendar", PackageManager.GET_META_DATA), new PendingPermissions(activity, new AuthorityPermissions(
						activity, "com.android.calendar"))));
			}
			return;
		}

		CursorLoader cursorLoader = new CursorLoader(context, AttachmentsContract.CalendarColumns.CONTENT_URI,
			null, accountSelection, new String[] { account.name, account.type }, null);
		// The loader is only a local variable; it is registered under id 1 and delivers its
		// results to onLoadComplete.
		cursorLoader.registerListener(1, this);
		cursorLoader.startLoading();
	}


	@Override
	public synchronized void onLoadComplete(Loader<Cursor> loader, Cursor cursor)
	{
		AuthoritiesListener callback = callbackRef.get();

		if (callback == null)
		{
			return;
		}

		if (adapter == null)
		{
			// The first cursor fixes the adapter's column indexes. Later cursors go through
			// changeCursor, which closes the old cursor but keeps the adapter, so pending toggles
			// survive a reload.
			adapter = new CalendarListAdapter(context, cursor, account);
		}
		else
		{
			adapter.changeCursor(cursor);
		}

		// The same adapter instance is reported after every load.
		callback.onAuthorityLoaded("com.android.calendar", adapter);
	}
}
