package org.dmfs.android.authenticator.secrets;

import android.content.Context;


/**
 * A long-term secret of an account (like a password), stored encrypted as the account's password.
 */
public abstract class StoredSecret extends AbstractSecret
{
	protected StoredSecret()
	{
		super();
	}


	protected StoredSecret(Context context, Object... fields)
	{
		super(context, fields);
	}


	protected StoredSecret(String serialized)
	{
		super(serialized);
	}
}
