/*
 * Runs AuthenticatorActivity end to end against a live CalDAV server whose root comes from the
 * radicale.url property. A calendar provider and a sync adapter for the app's account type are
 * registered in the test runtime. Helpers start the activity through its manifest intent filter,
 * fill in the login fields, and poll for the next started activity, because discovery answers
 * arrive from other threads. The main test creates two calendars with MKCALENDAR, picks one, names
 * the account, and checks the account, its stored password, per-calendar sync flags and periodic
 * sync. A second test covers an empty server field and a wrong password.
 */
package org.dmfs.caldav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.widget.EditText;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.carddav.lib.R;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.CalendarProvider;


/**
 * The CalDAV setup screen against the Radicale of stubs/radicale (system property radicale.url): discovery, calendar choice, account name, and
 * the account with its calendars in the calendar provider.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest
{
	/**
	 * The server root, from the radicale.url property or a local default. Paths are appended to it
	 * without a leading slash, so it must end in "/".
	 */
	private final static String BASE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");

	private Context mContext;


	@Before
	public void setUp()
	{
		mContext = RuntimeEnvironment.getApplication();
		// Called before each test, so every test runs with the provider and the adapter
		// declaration in place; OAuthSetupTest reuses the same helper.
		installCalendarProvider(mContext);
	}


	/**
	 * Installs the host's calendar provider, as the package manager knows it and the setup steps name it, with the account type's sync adapter.
	 */
	static void installCalendarProvider(Context context)
	{
		// Attaches CalendarProvider to the calendar authority, so queries on Calendars.CONTENT_URI
		// reach it.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		ProviderInfo provider = new ProviderInfo();
		provider.authority = CalendarContract.AUTHORITY;
		provider.name = CalendarProvider.class.getName();
		provider.packageName = "com.android.providers.calendar";
		provider.nonLocalizedLabel = "Calendar";
		// The package manager entry lets code that resolves the calendar authority find a provider
		// with a package name and a label.
		shadowOf(context.getPackageManager()).addOrUpdateProvider(provider);
		// Declares a calendar sync adapter for the app's account type, so setup can mark calendars
		// syncable and add periodic syncs for the new account.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(CalendarContract.AUTHORITY,
			context.getString(R.string.account_type), true, true) });
	}


	@Test
	public void testSetUpAccountWithChosenCalendar() throws Exception
	{
		// Random suffixes give each run new calendar names and paths on the server, so earlier
		// runs cannot collide with this one.
		String work = "work-" + UUID.randomUUID();
		String home = "home-" + UUID.randomUUID();
		mkcalendar("test", "test/" + work + "/", "Work " + work);
		mkcalendar("test", "test/" + home + "/", "Home " + home);

		AuthenticatorActivity activity = start();
		// Discovery starts at user test's collection, the parent of both new calendars.
		enter(activity, BASE + "test/", "test", "test");

		// both calendars are offered, the work calendar is chosen
		Intent select = next(activity);
		assertEquals(MultiselectActivity.class.getName(), select.getComponent().getClassName());
		ArrayList<String> names = select.getStringArrayListExtra("names");
		// The position in names is the key the picker would return for that choice.
		int chosen = names.indexOf("Work " + work);
		assertTrue(chosen >= 0 && names.contains("Home " + home));
		// Android parcels the saved state while the picker is on top, and may restore the screen from it
		Bundle state = new Bundle();
		activity.onSaveInstanceState(state);
		// A round trip through a Parcel makes every saved value be written and then re-read with
		// the activity's class loader, just as a process restore would.
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		activity.onRestoreInstanceState(parcel.readBundle(AuthenticatorActivity.class.getClassLoader()));
		parcel.recycle();
		// The result mirrors the picker's own result: the same names, the chosen position as the
		// only key, and the colors passed through unchanged.
		shadowOf(activity).receiveResult(select, Activity.RESULT_OK, new Intent().putStringArrayListExtra("names", names)
			.putIntegerArrayListExtra("keys", new ArrayList<Integer>(Arrays.asList(chosen)))
			.putIntegerArrayListExtra("colors", select.getIntegerArrayListExtra("colors")));

		Intent name = next(activity);
		assertEquals(GetAccountNameActivity.class.getName(), name.getComponent().getClassName());
		// A unique name keeps the new account from clashing with any other.
		String accountName = "test-" + UUID.randomUUID() + "@example.com";
		// The naming step's result: the account name, with the rw flag false.
		shadowOf(activity).receiveResult(name, Activity.RESULT_OK, new Intent().putExtra("aname", accountName).putExtra("rw", false));

		Account account = new Account(accountName, mContext.getString(R.string.account_type));
		assertTrue(Arrays.asList(AccountManager.get(mContext).getAccountsByType(account.type)).contains(account));
		// The password is read back through SecretStore for the "password:" type, the same scheme
		// as the start intent's data.
		assertEquals("test", SecretStore.forType(mContext, "password:").getLoader(mContext, account).getServerSettings(mContext).getCredentials()
			.getPassword());
		// syncEvents fails on a missing row, so both calendars must exist in the provider, but
		// only the chosen one has SYNC_EVENTS set to 1.
		assertEquals(1, syncEvents(account, work));
		assertEquals(0, syncEvents(account, home));
		// Setup must also register at least one periodic sync for the calendar authority.
		assertFalse(ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY).isEmpty());
		// Once setup is done, the activity starts NextStepsActivity and finishes.
		assertEquals(NextStepsActivity.class.getName(), next(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}


	@Test
	public void testWrongPasswordAndEmptyServer() throws Exception
	{
		AuthenticatorActivity activity = start();
		enter(activity, "", "test", "test");
		// nothing to check without a server
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A real server with a wrong password forces a login attempt on another thread.
		enter(activity, BASE + "test/", "test", "wrong");
		// Polls up to 3000 times at 10 ms (about 30 s) while the latest dialog is still the
		// progress dialog, running main looper tasks so the background result can be posted.
		for (int i = 0; i < 3000 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// If the wait timed out, the latest dialog is still the progress dialog, and this
		// comparison fails.
		assertEquals(mContext.getString(R.string.dlg_login_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, AccountManager.get(mContext).getAccountsByType(mContext.getString(R.string.account_type)).length);
		// A failed login must create no account and start no further screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}


	private AuthenticatorActivity start()
	{
		// The action together with the "password:" data scheme must resolve to this activity
		// through the manifest before the test builds it directly.
		Intent intent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("password:"));
		boolean declared = false;
		for (ResolveInfo info : mContext.getPackageManager().queryIntentActivities(intent, 0))
		{
			// The OR keeps the flag true once any match is found, so the order of matches does not
			// matter.
			declared |= AuthenticatorActivity.class.getName().equals(info.activityInfo.name);
		}
		assertTrue(declared);
		// setClass makes the intent explicit but keeps its action and data for the activity to
		// read.
		return Robolectric.buildActivity(AuthenticatorActivity.class, intent.setClass(mContext, AuthenticatorActivity.class)).setup().get();
	}


	private void enter(AuthenticatorActivity activity, String server, String user, String password)
	{
		((EditText) activity.findViewById(R.id.server)).setText(server);
		((EditText) activity.findViewById(R.id.username_edit)).setText(user);
		((EditText) activity.findViewById(R.id.password_edit)).setText(password);
		// onOkClick is called the way a click handler is, with no view.
		activity.onOkClick(null);
	}


	/**
	 * Returns the next activity that the given one starts, waiting for the server's answers.
	 */
	public static Intent next(Activity activity) throws InterruptedException
	{
		Intent next = null;
		// Polls up to 3000 times at 10 ms, running main looper tasks between checks. It returns
		// null on timeout, so the caller's next call on the intent fails.
		for (int i = 0; i < 3000 && (next = shadowOf(activity).getNextStartedActivity()) == null; ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return next;
	}


	private int syncEvents(Account account, String calendar)
	{
		// Matches rows of the account whose _SYNC_ID ends in "/" + calendar + "/". For example, a
		// work-… calendar matches a sync id that ends with its own path segment.
		Cursor cursor = mContext.getContentResolver().query(Calendars.CONTENT_URI, new String[] { Calendars.SYNC_EVENTS },
			Calendars.ACCOUNT_NAME + "=? and " + Calendars._SYNC_ID + " like ?", new String[] { account.name, "%/" + calendar + "/" }, null);
		// The test fails if no row exists for that calendar.
		assertTrue(cursor.moveToFirst());
		int result = cursor.getInt(0);
		cursor.close();
		return result;
	}


	/**
	 * Makes a calendar of the given name at the given path of the server, as the given user (password "test").
	 */
	public static void mkcalendar(String login, String path, String name) throws Exception
	{
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase()
		{
			@Override
			public String getMethod()
			{
				return "MKCALENDAR";
			}
		};
		request.setURI(URI.create(BASE + path));
		// Basic authentication for the given login, always with the password "test", encoded in
		// UTF-8.
		request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":test").getBytes("UTF-8")));
		// The display name goes into the XML body as given.
		request.setEntity(new StringEntity("<C:mkcalendar xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><D:set><D:prop><D:displayname>" + name
			+ "</D:displayname></D:prop></D:set></C:mkcalendar>", "UTF-8"));
		HttpResponse response = new DefaultHttpClient().execute(request);
		// The entity is consumed so the connection is released. Only 201 Created is accepted, so
		// any other status fails the setup.
		EntityUtils.consume(response.getEntity());
		assertEquals(201, response.getStatusLine().getStatusCode());
	}
}
