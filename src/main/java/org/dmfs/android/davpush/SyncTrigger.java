package org.dmfs.android.davpush;

/**
 * An implementation of this interface will be passed to the transport handlers when a push message is handled.
 *
 *
 */
public interface SyncTrigger
{
	/**
	 * Add a sync request with the push trigger extra for the account of the given subscription and the given content authority.
	 *
	 * @param pAccount
	 *            The subscription of the account to sync for.
	 * @param pAuthority
	 *            The content authority.
	 */
	void requestSync(org.dmfs.android.davpush.config.SubscriptionConfig.AccountSubscription pAccount, String pAuthority);
}
