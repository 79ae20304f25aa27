/*
 * Bound Android service that creates one LegacyAuthenticator in onCreate and returns its binder to
 * every bind request.
 */
package org.dmfs.android.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LegacyAuthenticationService extends Service
{
	private LegacyAuthenticator authenticator;


	@Override
	public IBinder onBind(Intent intent)
	{
		return this.authenticator.getIBinder();
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		this.authenticator = new LegacyAuthenticator(this);
	}

}
