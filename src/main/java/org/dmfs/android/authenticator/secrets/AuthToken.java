package org.dmfs.android.authenticator.secrets;

import android.content.Context;


/**
 * A token derived from a {@link StoredSecret} that authenticates requests.
 */
public abstract class AuthToken extends AbstractSecret
{
	protected AuthToken()
	{
		super();
	}


	protected AuthToken(Context context, Object... fields)
	{
		super(context, fields);
	}


	protected AuthToken(String serialized)
	{
		super(serialized);
	}
}
