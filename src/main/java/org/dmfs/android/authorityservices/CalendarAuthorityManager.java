package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Binder;
import android.provider.CalendarContract.Calendars;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.lang.ref.WeakReference;

/**
 * Retrieves the list of calendars to display for a specific account.
 */
@TargetApi(14)
public final class CalendarAuthorityManager extends Binder implements Loader.OnLoadCompleteListener<Cursor>, AuthorityManager
{
	/**
	 * The {@link Context} to use.
	 */
	private Context context;

	/**
	 * The loader that queries the calendars.
	 */
	private CursorLoader loader;

	/**
	 * The listener to notify when a query is finished.
	 */
	private WeakReference<AuthoritiesListener> listenerRef;

	/**
	 * 
	 * Instantiate a new {@link CalendarAuthorityManager} for an activity.
	 * 
	 * @param context
	 *            The {@link Context} to use.
	 */
	public CalendarAuthorityManager(Context context)
	{
		super();
		this.context = context;
	}

	@Override
	public long getSyncInterval(Account account)
	{
		return 0;
	}

	@Override
	public void loadAuthorities(Activity context, Account account, AuthoritiesListener listener)
	{
		// The activity replaces the context given to the constructor, and the adapter is later
		// built with it.
		this.context = context;
		// Held weakly so that a pending load does not keep the listener alive.
		this.listenerRef = new WeakReference<AuthoritiesListener>(listener);
		if (loader != null)
		{
			loader.unregisterListener(this);
			loader.stopLoading();
		}
		// Matches on both name and type, because account names can repeat across account types.
		loader = new CursorLoader(this.context, Calendars.CONTENT_URI, null,
			Calendars.ACCOUNT_NAME + " = ? and " + Calendars.ACCOUNT_TYPE + " = ?", new String[] { account.name, account.type }, null);
		loader.registerListener(1, this);
		// start loading
		loader.startLoading();
	}

	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor data)
	{
		// Nothing is delivered once the listener has been collected.
		AuthoritiesListener listener = listenerRef.get();
		if (listener != null)
		{
			listener.onAuthorityLoaded("com.android.calendar", new CalendarAdapter(context, data));
		}
	}

}
