package org.dmfs.android.authenticator;

import android.content.Context;

import java.io.IOException;

import org.dmfs.android.authenticator.settings.ServerSettings;


/**
 * Provides the {@link ServerSettings} that authenticate requests to the server.
 */
public interface SecretProvider
{
	public ServerSettings getServerSettings(Context context) throws SecretException, IOException;
}
