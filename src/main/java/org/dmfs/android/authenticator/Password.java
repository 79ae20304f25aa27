package org.dmfs.android.authenticator;

import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.settings.ServerSettings;


/**
 * The {@link ServerSettings} of an account that signs in with a user name and a password.
 */
public final class Password extends ServerSettings
{
	public Password(UserCredentialsAuthToken token)
	{
		super(token);
	}
}
