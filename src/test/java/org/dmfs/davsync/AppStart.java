package org.dmfs.davsync;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.dmfs.android.discovery.DiscoveryService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.CalendarProvider;
import stubs.ContactsProvider;
import stubs.DirectoryServer;
import stubs.TasksProvider;


/**
 * The start: runs the app in its host, Robolectric, the way a user starts it, and saves what it shows to target/.
 * <p>
 * {@code mvn -B -ntp -q test -Dtest=AppStart [-Dactivity=<activity class>]}
 * <p>
 * It starts the stand-in server of stubs/ (Radicale on 127.0.0.1:5232) unless one runs, registers the stand-ins of Android's own providers, starts the
 * stand-in provider directory and connects the discovery service, then
 * opens the launcher activity of the manifest, or with
 * {@code -Dactivity} any other activity of the manifest, and prints the path of the PNG it saved. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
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
			// the provider directory (stubs/java/stubs) and the service the setup screen binds
			DirectoryServer.start();
			connect(DiscoveryService.class);
			String activityName = System.getProperty("activity");
			Intent intent = activityName == null ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()) : new Intent()
				.setClassName(context, activityName);
			Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(activityClass, intent).setup().visible().get();
			ShadowLooper.idleMainLooper();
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
