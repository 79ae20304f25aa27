package com.taltevel.icloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.taltevel.icloud.R;
import com.taltevel.smoothsetup.SmoothUpdateAuthDispatchActivity;
import com.taltevel.smoothsetup.WizardActivity;
import com.taltevel.smoothsetup.microfragments.ErrorRetryMicroFragment;
import com.taltevel.smoothsetup.services.AccountService;
import com.taltevel.smoothsetup.wizard.Congratulations;
import com.taltevel.smoothsetup.wizard.EnterPassword;
import com.taltevel.smoothsetup.wizard.UsernameLogin;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.android.services.binding.connections.ServiceBinder;
import org.dmfs.caldav.authenticator.AuthenticatorActivityTest;
import org.dmfs.caldav.syncadapter.CalendarSyncAdapter;
import org.dmfs.carddav.authenticator.AuthenticatorActivityRadicaleTest;
import org.dmfs.davsync.BuildRunner;
import org.dmfs.p.a_2;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.CalendarProvider;
import stubs.ICloudSignInServer;
import stubs.TalteVelApiServer;


/**
 * The iCloud build's wizards, from its launcher or the re-entry of a password through the sign-in and API stand-ins to its account service, as the
 * iCloud build's manifest joins them; and the calendar sync of an account they made.
 */
@RunWith(BuildRunner.ICloud.class)
public class WizardTest
{
	private final static String BASE = "http://127.0.0.1:5232/";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private Application mApp;
	private ICloudSignInServer mSignIn;
	private TalteVelApiServer mApi;
	private WizardActivity mActivity;


	@Before
	public void setUp() throws Exception
	{
		mApp = RuntimeEnvironment.getApplication();
		ShadowContentResolver.setSyncAdapterTypes(
			new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", mApp.getString(R.string.account_type), true, true) });
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		mSignIn = new ICloudSignInServer(29741).user("twofactor@icloud.com", "pw1", true).user("plain@icloud.com", "test", false);
		mApi = new TalteVelApiServer();
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS);
	}


	@After
	public void tearDown()
	{
		mSignIn.stop();
		mApi.stop();
	}


	@Test
	public void testNewAccounts() throws Exception
	{
		mApi.sponsor("ec39b4e560ce4e7288ef26d045310bef", "2027-12-31T00:00:00Z");
		AccountManager accountManager = AccountManager.get(mApp);
		// a two-factor user's credentials are stored as an MMe token login, the other's as a password
		for (String[] user : new String[][] { { "twofactor@icloud.com", "pw1", "mmeauthtoken:" }, { "plain@icloud.com", "test", "password:" } })
		{
			// the launcher opens the wizard: the provider is loaded from the API, then it asks for the user name and the password
			mActivity = Robolectric.buildActivity(WizardActivity.class, mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()))
				.setup().get();
			waitFor(UsernameLogin.UsernameLoginFragment.class);
			enter(user[0]);
			waitFor(EnterPassword.EnterPasswordFragment.class);
			enter(user[1]);
			waitFor(Congratulations.CongratulationsFragment.class);

			Account account = new Account(user[0], mApp.getString(R.string.account_type));
			assertEquals(user[2], accountManager.getUserData(account, "authtoken_type"));
			assertEquals(user[0], accountManager.getUserData(account, "USER"));
			// the account service tells the account's provider
			assertEquals("iCloud", inBackground(() -> new ServiceBinder<AccountService>(mApp, new Intent("com.taltevel.action.ACCOUNT_SERVICE")
				.setPackage(mApp.getPackageName()), AccountService.Stub::asInterface).service(10000).getAccount(account)).getProvider().getName());
		}
		// an MMe login signs in with the account id and token
		ServerSettings settings = SecretStore.forType(mApp, "mmeauthtoken:").getLoader(mApp, new Account("twofactor@icloud.com", mApp.getString(
			R.string.account_type))).getServerSettings(mApp);
		assertEquals(String.valueOf("twofactor@icloud.com".hashCode() & 0x7fffffff), settings.getUsername());

		// the first calendar sync of the account finds its calendar on the provider's CalDAV service and brings its events
		String calendar = "plain@icloud.com/cal-" + UUID.randomUUID() + "/";
		AuthenticatorActivityTest.mkcalendar("plain@icloud.com", calendar, "Choir");
		HttpPut put = new HttpPut(BASE + calendar + "rehearsal.ics");
		put.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("plain@icloud.com:test".getBytes("UTF-8")));
		String start = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis() + 86400000L));
		put.setEntity(new StringEntity("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:rehearsal\r\n"
			+ "DTSTAMP:20261216T120000Z\r\nDTSTART:" + start + "T180000Z\r\nDTEND:" + start + "T200000Z\r\nSUMMARY:Rehearsal\r\nEND:VEVENT\r\n"
			+ "END:VCALENDAR\r\n", "UTF-8"));
		assertEquals(201, new DefaultHttpClient().execute(put).getStatusLine().getStatusCode());
		Account account = new Account("plain@icloud.com", mApp.getString(R.string.account_type));
		ServerSettings password = SecretStore.forType(mApp, "password:").getLoader(mApp, account).getServerSettings(mApp);
		assertTrue(inBackground(() -> new CalendarSyncAdapter(mApp, false).doSync(account, new Bundle(), CalendarContract.AUTHORITY, null, new SyncResult(),
			password)));
		Cursor events = mApp.getContentResolver().query(Events.CONTENT_URI, new String[] { Events.TITLE }, null, null, null);
		assertTrue(events.moveToFirst());
		assertEquals("Rehearsal", events.getString(0));
		events.close();
	}


	@Test
	public void testWrongPassword() throws Exception
	{
		// the provider's authenticate service (stubs/taltevel-api.json): a Radicale over TLS as setup.icloud.com, whose certificate the provider names
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X509Certificate certificate = AuthenticatorActivityRadicaleTest.certificate(keys, "setup.icloud.com");
		mApi.trust("com.taltevel.authenticate", AuthenticatorActivityRadicaleTest.pem("CERTIFICATE", certificate.getEncoded()));
		Process radicale = AuthenticatorActivityRadicaleTest.radicaleOverTls(mFolder.getRoot(), 5240, keys, certificate);
		try
		{
			// the sign-in service refuses the password, so does the authenticate service: the wizard shows its error step and makes no account
			mActivity = Robolectric.buildActivity(WizardActivity.class, new Intent("com.taltevel.action.AUTH_WIZARD")).setup().get();
			waitFor(UsernameLogin.UsernameLoginFragment.class);
			enter("plain@icloud.com");
			waitFor(EnterPassword.EnterPasswordFragment.class);
			enter("wrong");
			waitFor(ErrorRetryMicroFragment.ErrorRetryFragment.class);
			assertEquals(mApp.getString(R.string.smoothsetup_error_authentication),
				((TextView) current().getView().findViewById(android.R.id.message)).getText().toString());
			assertEquals(0, AccountManager.get(mApp).getAccounts().length);
		}
		finally
		{
			radicale.destroy();
		}
	}


	@Test
	public void testPasswordWithRetry() throws Exception
	{
		// the provider's authenticate service, which turns wrong credentials down
		HttpServer dav = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		dav.createContext("/", exchange -> {
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		dav.start();
		try
		{
			Account account = new Account("plain@icloud.com", mApp.getString(R.string.account_type));
			AccountManager accountManager = AccountManager.get(mApp);
			accountManager.addAccountExplicitly(account, null, null);
			accountManager.setUserData(account, "provider", "{\"id\":\"ec39b4e560ce4e7288ef26d045310bef\",\"name\":\"iCloud\",\"domains\":[\"icloud.com\"],"
				+ "\"last-modified\":\"2026-12-01T00:00:00Z\",\"services\":[{\"service-type\":\"com.taltevel.authenticate\",\"name\":\"Authentication\","
				+ "\"uri\":\"http://127.0.0.1:" + dav.getAddress().getPort() + "/\"}]}");
			accountManager.setUserData(account, "last-api-ping", a_2.a().toString());
			// the re-entry of the password, as the sync's authentication error notification opens it, is the password wizard
			SmoothUpdateAuthDispatchActivity dispatch = Robolectric.buildActivity(SmoothUpdateAuthDispatchActivity.class, new Intent().putExtra("account",
				account)).setup().get();
			mActivity = Robolectric.buildActivity(WizardActivity.class, shadowOf(dispatch).getNextStartedActivity()).setup().get();

			// the wizard tells the password was refused, then asks for the new one
			waitFor(com.taltevel.smoothsetup.wizard.AuthError.AuthErrorFragment.class);
			current().getView().findViewById(android.R.id.button1).performClick();
			waitFor(EnterPassword.EnterPasswordFragment.class);
			enter("wrong");

			// a wrong password shows the retry step, which returns to the password step
			waitFor(ErrorRetryMicroFragment.ErrorRetryFragment.class);
			current().getView().findViewById(android.R.id.button1).performClick();
			waitFor(EnterPassword.EnterPasswordFragment.class);
			enter("test");
			waitFor(Congratulations.CongratulationsFragment.class);
			assertEquals("password:", accountManager.getUserData(account, "authtoken_type"));
			assertEquals("test", SecretStore.forType(mApp, "password:").getLoader(mApp, account).getServerSettings(mApp).getCredentials().getPassword());
		}
		finally
		{
			dav.stop(0);
		}
	}


	/**
	 * Runs the call on another thread, as Android runs syncs and service calls, while the main looper delivers the service connections.
	 */
	private static <T> T inBackground(Callable<T> call) throws Exception
	{
		Future<T> result = Executors.newSingleThreadExecutor().submit(call);
		waitFor(result::isDone);
		return result.get();
	}


	private Fragment current()
	{
		return mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}


	private void enter(String text)
	{
		((EditText) current().getView().findViewById(android.R.id.edit)).setText(text);
		current().getView().findViewById(android.R.id.button1).performClick();
	}


	private void waitFor(Class<? extends Fragment> step) throws InterruptedException
	{
		try
		{
			waitFor(() -> step.isInstance(current()) && current().isResumed());
		}
		catch (AssertionError e)
		{
			throw new AssertionError("waiting for " + step.getSimpleName() + " at " + current(), e);
		}
	}


	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
