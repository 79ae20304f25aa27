/*
 * Android service that answers each bind with a binder that is itself a VerificationService and
 * forwards verify to one the factory makes. Clients in the same process get this binder object
 * back and can cast it to VerificationService.
 */
package com.taltevel.smoothsetup.services.delegating;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.taltevel.api.model.Provider;
import com.taltevel.smoothsetup.services.VerificationService;

import java.io.IOException;

import org.dmfs.g.f.a.Authenticator;
import org.dmfs.http.exceptions.ProtocolException;


/**
 * A {@link Service} that hands its clients a local binder which is the {@link VerificationService} a factory makes for it.
 */
public abstract class DelegatingVerificationService extends Service
{
	/**
	 * Makes the {@link VerificationService} for a context.
	 */
	public interface VerificationServiceFactory
	{
		public VerificationService verificationService(Context context);
	}


	private final VerificationServiceFactory mFactory;


	public DelegatingVerificationService(VerificationServiceFactory factory)
	{
		mFactory = factory;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		// The factory is asked on every bind, with this service as context, so each bind gets
		// whatever delegate the factory returns at that moment.
		return new VerificationBinder(mFactory.verificationService(this));
	}


	private final static class VerificationBinder extends Binder implements VerificationService
	{
		private final VerificationService mDelegate;


		private VerificationBinder(VerificationService delegate)
		{
			mDelegate = delegate;
		}


		@Override
		public boolean verify(Provider provider, Authenticator credentials) throws IOException, ProtocolException, org.dmfs.oauth2.a.a.a_2
		{
			// Passes the arguments, the result and any exception through unchanged.
			return mDelegate.verify(provider, credentials);
		}
	}
}
