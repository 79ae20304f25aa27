package org.dmfs.android.contactutils.utils;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.graphics.drawable.Drawable;

/**
 * An account to pick in the account selection, with its label, icon and number of contacts.
 */
public class AccountInfo
{
	public Account account;

	/**
	 * The authenticator of the account, <code>null</code> for the local account.
	 */
	public AuthenticatorDescription authenticator;

	public String displayName;

	public Drawable icon;

	public int contactCount;
}
