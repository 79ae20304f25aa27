package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.app.Activity;
import android.os.IBinder;

/**
 * <p>
 * A binder to listen to entities provided by an authority provider.
 * </p>
 * 
 * <p>
 * Use {@link AuthorityService} to provide your own.
 * </p>
 */
public interface AuthorityManager extends IBinder
{
	/**
	 * Returns the sync interval for the account.
	 * 
	 * @param account
	 *            The {@link Account} to search.
	 * 
	 * @return The sync interval.
	 */
	public long getSyncInterval(final Account account);

	/**
	 * <p>
	 * Listens to new content loading for the given {@link Account}.
	 * </p>
	 * 
	 * <p>
	 * This method is used to load a list of available entities for an account.
	 * </p>
	 * 
	 * <p>
	 * For each loaded authority, {@link AuthoritiesListener#onAuthorityLoaded(String, SelectableListAdapter)} is called, so we can create a list with
	 * sub groups.
	 * </p>
	 * 
	 * @param context
	 *            The {@link Activity} to use.
	 * @param account
	 *            The {@link Account} to use.
	 * @param listener
	 *            The listener.
	 */
	public void loadAuthorities(Activity context, Account account, AuthoritiesListener listener);

	/**
	 * An Interface used to listen to the result of {@link AuthorityManager#loadAuthorities(Activity, Account, AuthoritiesListener)}
	 */
	public static interface AuthoritiesListener
	{
		/**
		 * Called when the list is loaded.
		 * 
		 * @param authority
		 *            The loaded authority e.g. "com.android.calendar".
		 * @param adapter
		 *            The adapter to use.
		 */
		public void onAuthorityLoaded(String authority, SelectableListAdapter adapter);
	}
}
