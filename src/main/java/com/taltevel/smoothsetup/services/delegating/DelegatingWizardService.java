/*
 * Android service that answers each bind with a binder that is itself a WizardService and forwards
 * a to the wizard the given Single yields.
 */
package com.taltevel.smoothsetup.services.delegating;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.taltevel.smoothsetup.WizardActivity;
import com.taltevel.smoothsetup.services.WizardService;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.common.single.Single;


/**
 * A {@link Service} that hands its clients (the {@link WizardActivity}) a local binder which is the wizard a factory makes.
 */
public abstract class DelegatingWizardService extends Service
{
	private final Single<WizardService> mFactory;


	public DelegatingWizardService(Single<WizardService> factory)
	{
		mFactory = factory;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		// The Single's value is taken on each bind, not when the service is constructed.
		return new WizardBinder(mFactory.value());
	}


	private final static class WizardBinder extends Binder implements WizardService
	{
		private final WizardService mDelegate;


		private WizardBinder(WizardService delegate)
		{
			mDelegate = delegate;
		}


		@Override
		public MicroFragment a(Context context, Intent intent)
		{
			// Forwards the context and intent unchanged and returns the delegate's fragment.
			return mDelegate.a(context, intent);
		}
	}
}
