package org.dmfs.davsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dmfs.android.discovery.DiscoveryService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import stubs.CalendarProvider;
import stubs.ContactsProvider;
import stubs.DirectoryServer;
import stubs.ICloudSignInServer;
import stubs.TalteVelApiServer;
import stubs.TasksProvider;


/**
 * The start: runs the app in its host, Robolectric, the way a user starts it, and saves what it shows to target/.
 * <p>
 * {@code mvn -B -ntp -q test -Dtest=AppStart [-Dapp=icloud] [-Dactivity=<activity class>]}
 * <p>
 * It starts the stand-in server of stubs/ (Radicale on 127.0.0.1:5232) unless one runs, registers the stand-ins of Android's own providers, starts the
 * stand-in provider directory and connects the discovery service (with {@code -Dapp=icloud}, it runs the iCloud build, {@link BuildRunner}, and
 * starts its sign-in and API stand-ins instead), then
 * opens the launcher activity of the manifest, or with
 * {@code -Dactivity} any other activity of the manifest, and prints the path of the PNG it saved. With
 * {@code -Dsync=<authority> -Daccount=<name> [-Dtype=<account type>] [-Dpassword=<password>]} it instead requests a sync of that account for
 * that authority from the sync adapter of the manifest that serves it (and the account type) (the account is added to the device with the adapter's account type if it isn't there) and prints the result
 * and the rows written. Not a test: surefire runs it only when named.
 */
@RunWith(BuildRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Process radicale = startRadicale();
		try
		{
			Context context = RuntimeEnvironment.getApplication();
			// the host's own providers, which Robolectric lacks (stubs/java/stubs)
			Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
			Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
			Robolectric.setupContentProvider(TasksProvider.class, "org.dmfs.tasks");
			if ("icloud".equals(System.getProperty("app")))
			{
				// the iCloud build's sign-in service, with the user of stubs/radicale/users, and the API its wizard loads the provider from
				new ICloudSignInServer(29741).user("plain@icloud.com", "test", false);
				new TalteVelApiServer();
			}
			else
			{
				// the provider directory (stubs/java/stubs) and the service the setup screen binds
				DirectoryServer.start();
				connect(DiscoveryService.class);
			}
			if (System.getProperty("sync") != null)
			{
				sync(context, System.getProperty("sync"), System.getProperty("account"), System.getProperty("password"));
				return;
			}
			String activityName = System.getProperty("activity");
			Intent intent = activityName == null ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()) : new Intent()
				.setClassName(context, activityName);
			Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(activityClass, intent).setup().visible().get();
			// a second for what the screen loads in the background (the wizard's provider)
			for (int i = 0; i < 50; ++i)
			{
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
			System.out.println("screen: " + screenshot(activity));
		}
		finally
		{
			if (radicale != null)
			{
				radicale.destroy();
			}
		}
	}


	/**
	 * Makes bindService calls for the given service of the app connect to it, as Android would (Robolectric hands out no binder of its own).
	 */
	public static void connect(Class<? extends Service> serviceClass)
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, serviceClass);
		IBinder binder = Robolectric.buildService(serviceClass, intent).create().get().onBind(intent);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}


	/**
	 * Does the part of Android's sync manager: finds the sync adapter service of the manifest for the authority, hands it a sync request for the account
	 * through its binder and waits until it reports the end.
	 */
	private static void sync(Context context, String authority, String accountName, String password) throws Exception
	{
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> services = packageManager.queryIntentServices(new Intent("android.content.SyncAdapter").setPackage(context.getPackageName()),
			PackageManager.GET_META_DATA);
		// the sync adapter types the system knows from the manifest
		SyncAdapterType[] types = new SyncAdapterType[services.size()];
		for (int i = 0; i < types.length; ++i)
		{
			XmlResourceParser parser = services.get(i).serviceInfo.loadXmlMetaData(packageManager, "android.content.SyncAdapter");
			while (parser.next() != XmlPullParser.START_TAG)
			{
				// skip to the sync-adapter element
			}
			types[i] = new SyncAdapterType(attribute(context, parser, "contentAuthority"), attribute(context, parser, "accountType"), true, true);
		}
		ShadowContentResolver.setSyncAdapterTypes(types);
		for (int i = 0; i < types.length; ++i)
		{
			ResolveInfo info = services.get(i);
			String accountType = types[i].accountType;
			if (!authority.equals(types[i].authority) || !accountType.equals(System.getProperty("type", accountType)))
			{
				continue;
			}
			Account account = new Account(accountName, accountType);
			AccountManager.get(context).addAccountExplicitly(account, password, null);
			Intent intent = new Intent("android.content.SyncAdapter").setClassName(context, info.serviceInfo.name);
			Class<? extends Service> serviceClass = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
			IBinder binder = Robolectric.buildService(serviceClass, intent).create().get().onBind(intent);
			// the adapter takes requests from the system alone
			ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
			final BlockingQueue<SyncResult> finished = new ArrayBlockingQueue<SyncResult>(1);
			ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub()
			{
				@Override
				public void sendHeartbeat()
				{
				}


				@Override
				public void onFinished(SyncResult result)
				{
					finished.add(result);
				}
			}, authority, account, new Bundle());
			SyncResult result;
			while ((result = finished.poll(100, TimeUnit.MILLISECONDS)) == null)
			{
				ShadowLooper.idleMainLooper();
			}
			System.out.println("sync of " + account + " for " + authority + " by " + info.serviceInfo.name + ": " + result);
			System.out.println("rows written: " + (result.stats.numInserts + result.stats.numUpdates + result.stats.numDeletes));
			return;
		}
		System.out.println("no sync adapter of the manifest serves " + authority);
	}


	private static String attribute(Context context, XmlResourceParser parser, String name)
	{
		int resource = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", name, 0);
		return resource != 0 ? context.getString(resource) : parser.getAttributeValue("http://schemas.android.com/apk/res/android", name);
	}


	private static File screenshot(Activity activity) throws IOException
	{
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", "start-" + activity.getClass().getSimpleName() + ".png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally
		{
			out.close();
		}
		return file;
	}


	private static Process startRadicale() throws IOException
	{
		try
		{
			new Socket("127.0.0.1", 5232).close();
			return null;
		}
		catch (IOException e)
		{
			// none runs yet
		}
		File storage = new File("target/radicale");
		storage.mkdirs();
		Process process = new ProcessBuilder("radicale", "-C", "stubs/radicale/config", "--storage-filesystem-folder=" + storage.getAbsolutePath()).inheritIO()
			.start();
		for (int i = 0; i < 50; ++i)
		{
			try
			{
				new Socket("127.0.0.1", 5232).close();
				break;
			}
			catch (IOException e)
			{
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException interrupted)
				{
					break;
				}
			}
		}
		return process;
	}
}
