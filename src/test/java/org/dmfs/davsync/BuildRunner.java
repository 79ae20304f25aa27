package org.dmfs.davsync;

import java.util.Properties;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;


/**
 * Runs a test class in one of the two programs of these sources (README.md): the app, whose resource package is target/app.ap_ (from
 * src/main/AndroidManifest.xml), or the iCloud build, target/icloud.ap_ (from src/icloud/AndroidManifest.xml), which Robolectric reads the manifest
 * and the resources out of. The system property app names the one to run (AppStart, e.g. -Dapp=icloud), {@link ICloud} runs the iCloud build.
 * As Android does, a bindService call connects to the service of the manifest that answers the intent, unless the test hands in a binder.
 */
public class BuildRunner extends RobolectricTestRunner
{
	private final String mApp;


	public BuildRunner(Class<?> testClass) throws InitializationError
	{
		this(testClass, System.getProperty("app", "app"));
	}


	BuildRunner(Class<?> testClass, String app) throws InitializationError
	{
		super(testClass);
		mApp = app;
	}


	@Override
	protected Properties getBuildSystemApiProperties()
	{
		Properties properties = new Properties();
		properties.putAll(super.getBuildSystemApiProperties());
		properties.setProperty("android_resource_apk", "target/" + mApp + ".ap_");
		return properties;
	}


	@Override
	public void run(RunNotifier notifier)
	{
		System.setProperty("robolectric.bindRealServices", "true");
		try
		{
			super.run(notifier);
		}
		finally
		{
			System.clearProperty("robolectric.bindRealServices");
		}
	}


	/**
	 * Runs a test class in the iCloud build.
	 */
	public static class ICloud extends BuildRunner
	{
		public ICloud(Class<?> testClass) throws InitializationError
		{
			super(testClass, "icloud");
		}
	}
}
