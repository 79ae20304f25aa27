/*
 * Loads the task lists of one account from the provider named at construction and hands them to a
 * listener as a selectable adapter. loadAuthorities first detaches any earlier loader and stores
 * the activity, account and listener. It then either reports a permission request or starts a new
 * CursorLoader. onLoadComplete wraps each result in one ProviderListAdapter, which is reused
 * across loads. getSyncInterval depends on the context stored by loadAuthorities.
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

import tasks.provider.contract.ListsContract;

/**
 * {@link AuthorityManager} that reads the lists of the current account from the content provider of the given authority.
 * 
 * 
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class ProviderSyncBinder extends Binder implements Loader.OnLoadCompleteListener<Cursor>, AuthorityManager
{

	/**
	 * The authority.
	 */
	private final String providerAuthority;

	/**
	 * Weak reference: once the listener has been collected, onLoadComplete drops the result.
	 */
	private WeakReference<AuthoritiesListener> callbackRef;
	private Context context;
	private Account account;
	private ProviderListAdapter adapter;
	/**
	 * Kept so that a later loadAuthorities call can stop it.
	 */
	private CursorLoader cursorLoader;


	public ProviderSyncBinder(String providerAuthority)
	{
		this.providerAuthority = providerAuthority;
	}


	@Override
	public long getSyncInterval(Account account)
	{
		AccountManager accountManager = AccountManager.get(context);
		try
		{
			// A missing value reaches parseLong as null and, like malformed text, yields 0.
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
		// Unregistering before stopping keeps a result of the old query from reaching
		// onLoadComplete after the account or listener has been replaced.
		if (cursorLoader != null)
		{
			cursorLoader.unregisterListener(this);
			cursorLoader.stopLoading();
			cursorLoader = null;
		}
		context = activity;
		this.account = account;
		callbackRef = new WeakReference<AuthorityManager.AuthoritiesListener>(listener);

		PendingPermissions permissionRequests = new PendingPermissions(activity, new AuthorityPermissions(activity, providerAuthority));

		// Any pending permission for the authority means the lists cannot be read. The listener
		// gets a PermissionRequestAdapter instead, and no loader is created, so cursorLoader stays
		// null.
		if (permissionRequests.iterator().hasNext())
		{
			if (listener != null)
			{
				listener.onAuthorityLoaded(providerAuthority,
					new PermissionRequestAdapter(activity, providerAuthority, activity.getPackageManager().resolveContentProvider(providerAuthority,
						PackageManager.GET_META_DATA), new PendingPermissions(activity, new AuthorityPermissions(activity, providerAuthority))));
			}
			return;
		}

		// The selection arguments are the name and then the type, in the order of the
		// placeholders.
		cursorLoader = new CursorLoader(context, ListsContract.ListColumns.getContentUri(providerAuthority), null,
			"account_name = ? and account_type = ?",
			new String[] { account.name, account.type }, null);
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

		// Only the first cursor builds the adapter and fixes its column indexes. Later cursors
		// replace its cursor and close the previous one, while pending toggles are kept.
		if (adapter == null)
		{
			adapter = new ProviderListAdapter(context, providerAuthority, cursor, account);
		}
		else
		{
			adapter.changeCursor(cursor);
		}

		callback.onAuthorityLoaded(providerAuthority, adapter);
	}
}
