package com.taltevel.smoothsetup.services.delegating;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.taltevel.smoothsetup.WizardActivity;
import com.taltevel.smoothsetup.services.e;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.common.single.Single;


/**
 * A {@link Service} that hands its clients (the {@link WizardActivity}) a local binder which is the wizard a factory makes.
 */
public abstract class DelegatingWizardService extends Service
{
	private final Single<e> mFactory;


	public DelegatingWizardService(Single<e> factory)
	{
		mFactory = factory;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return new WizardBinder(mFactory.value());
	}


	private final static class WizardBinder extends Binder implements e
	{
		private final e mDelegate;


		private WizardBinder(e delegate)
		{
			mDelegate = delegate;
		}


		@Override
		public MicroFragment a(Context context, Intent intent)
		{
			return mDelegate.a(context, intent);
		}
	}
}
