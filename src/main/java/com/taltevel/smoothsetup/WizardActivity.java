package com.taltevel.smoothsetup;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.taltevel.smoothsetup.services.WizardService;

import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microfragments.MicroFragmentHost;
import org.dmfs.android.microfragments.transitions.ForwardTransition;


/**
 * Shows a wizard. It binds the wizard service of this package that answers the action it was started with (e.g.
 * <code>com.taltevel.action.AUTH_WIZARD</code>, which the launcher's start opens too) and shows the steps the wizard makes for the starting {@link Intent}.
 */
public final class WizardActivity extends FragmentActivity
{
	private final ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			@SuppressWarnings("unchecked")
			MicroFragment<Object> first = ((WizardService) service).a(WizardActivity.this, getIntent());
			new MicroFragmentHost(android.R.id.content).a(WizardActivity.this, new ForwardTransition<>(first));
			unbindService(this);
		}


		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// the launcher opens the wizard that creates a new account
		String action = Intent.ACTION_MAIN.equals(getIntent().getAction()) ? "com.taltevel.action.AUTH_WIZARD" : getIntent().getAction();
		if (savedInstanceState == null && !bindService(new Intent(action).setPackage(getPackageName()), mConnection, BIND_AUTO_CREATE))
		{
			finish();
		}
	}


	@Override
	public void onBackPressed()
	{
		back(this);
	}


	/**
	 * Returns to the previous step of the wizard that is not skipped on the way back, or closes it if there is none.
	 */
	public static void back(FragmentActivity activity)
	{
		FragmentManager manager = activity.getSupportFragmentManager();
		while (manager.popBackStackImmediate())
		{
			Fragment current = manager.findFragmentById(android.R.id.content);
			MicroFragment<?> step = current == null ? null : current.getArguments().<MicroFragment<?>> getParcelable(MicroFragmentHost.ARG_MICRO_FRAGMENT);
			if (step != null)
			{
				activity.setTitle(step.a(activity));
				if (!step.a())
				{
					return;
				}
			}
		}
		activity.finish();
	}
}
