package com.taltevel.smoothsetup.services.delegating;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.taltevel.api.PingService;
import com.taltevel.api.model.PingResult;
import com.taltevel.api.model.Provider;
import com.taltevel.api.requests.PingRequest;

import java.io.IOException;

import org.dmfs.http.exceptions.ProtocolException;


/**
 * A {@link Service} that hands its clients a local binder which is the {@link PingService} a factory makes for it. Bound with action
 * <code>com.taltevel.action.BIND_API</code>.
 */
public abstract class DelegatingTalteVelApiService extends Service
{
	/**
	 * Makes the API client for a context.
	 */
	public interface TalteVelApiFactory
	{
		public PingService talteVelApi(Context context);
	}


	private final TalteVelApiFactory mFactory;


	public DelegatingTalteVelApiService(TalteVelApiFactory factory)
	{
		mFactory = factory;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return new ApiBinder(mFactory.talteVelApi(this));
	}


	private final static class ApiBinder extends Binder implements PingService
	{
		private final PingService mDelegate;


		private ApiBinder(PingService delegate)
		{
			mDelegate = delegate;
		}


		@Override
		public PingResult execute(PingRequest request) throws IOException, ProtocolException
		{
			return mDelegate.execute(request);
		}


		@Override
		public Provider provider(String id) throws IOException, ProtocolException
		{
			return mDelegate.provider(id);
		}
	}
}
