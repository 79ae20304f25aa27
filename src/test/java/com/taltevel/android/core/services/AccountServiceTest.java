/*
 * Checks how the account service refreshes an account's stored provider from the API. setUp routes
 * binds of the BIND_API action to the in-process API service. It also adds an account whose stored
 * provider JSON differs from what the server serves, and binds the account service through its
 * Stub. Each test calls getAccount off the main thread through call, then checks what comes back
 * and what was written to the account's user data.
 */
package com.taltevel.android.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.taltevel.api.model.ProviderService;
import com.taltevel.smoothsetup.model.BasicAccount;
import com.taltevel.smoothsetup.services.AccountService.Stub;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TalteVelApiServer;


/**
 * The account service of accounts with a provider from the API: it pings the API stand-in through the BIND_API service and keeps the
 * account usable for the grace period when pings fail or its provider is not sponsored.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest
{
	/**
	 * Its caldav uri differs from the one the server serves, so a test can tell whether the stored
	 * or the refreshed provider came back.
	 */
	private final static String OLD_PROVIDER = "{\"id\":\"ec39b4e560ce4e7288ef26d045310bef\",\"name\":\"iCloud\",\"domains\":[\"icloud.com\"],"
		+ "\"last-modified\":\"2026-01-01T00:00:00Z\",\"services\":[{\"service-type\":\"caldav\",\"name\":\"Calendars\",\"uri\":\"http://old.example/\"}]}";

	private TalteVelApiServer mApi;
	private Account mAccount;
	private AccountManager mAccountManager;
	private com.taltevel.smoothsetup.services.AccountService mService;


	@Before
	public void setUp() throws Exception
	{
		mApi = new TalteVelApiServer();
		Application app = RuntimeEnvironment.getApplication();
		// Maps an intent with this action and this package to the API service's binder, so a bind
		// the account service makes with it reaches that service in-process.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.taltevel.action.BIND_API").setPackage(app.getPackageName()),
			new ComponentName(app, TalteVelApiService.class),
			Robolectric.setupService(TalteVelApiService.class).onBind(new Intent("com.taltevel.action.BIND_API")));
		mAccountManager = AccountManager.get(app);
		mAccount = new Account("user@icloud.com", "org.dmfs.account.carddav");
		mAccountManager.addAccountExplicitly(mAccount, null, null);
		mAccountManager.setUserData(mAccount, "provider", OLD_PROVIDER);
		mService = Stub.asInterface(Robolectric.setupService(AccountService.class).onBind(new Intent("com.taltevel.action.ACCOUNT_SERVICE")));
	}


	@After
	public void tearDown()
	{
		// Stops the server after each test, so each test starts with a new one.
		mApi.stop();
	}


	@Test
	public void testPingUpdatesProvider() throws Exception
	{
		mApi.sponsor("ec39b4e560ce4e7288ef26d045310bef", "2027-12-31T00:00:00Z");
		// getAccount pings the API; with the provider sponsored, the served provider replaces the
		// stored one.
		BasicAccount account = call(() -> mService.getAccount(mAccount));
		ProviderService caldav = account.getProvider().getServices().next();
		assertEquals("http://127.0.0.1:5232/", caldav.getUri().toString());
		// The stored JSON is now the served one, as its last-modified value shows, and no longer
		// the one set in setUp.
		assertEquals("2026-12-01T00:00:00Z", new JSONObject(mAccountManager.getUserData(mAccount, "provider")).getString("last-modified"));
		assertEquals("ec39b4e560ce4e7288ef26d045310bef", mAccountManager.getUserData(mAccount, "provider_id"));
		assertNotNull(mAccountManager.getUserData(mAccount, "last-api-ping"));
	}


	@Test
	public void testGracePeriod() throws Exception
	{
		// The trailing 1000L makes the product a long. One week is 604800000 ms, and five weeks,
		// 3024000000, would already overflow an int.
		long week = 7 * 24 * 3600 * 1000L;
		// the API answers that the provider is not sponsored; five weeks after the last successful ping the stored provider still serves
		mAccountManager.setUserData(mAccount, "last-api-ping", new org.dmfs.p.a_2(System.currentTimeMillis() - 5 * week).toString());
		assertEquals("http://old.example/", call(() -> mService.getAccount(mAccount)).getProvider().getServices().next().getUri().toString());
		// nine weeks after, the account is refused
		mAccountManager.setUserData(mAccount, "last-api-ping", new org.dmfs.p.a_2(System.currentTimeMillis() - 9 * week).toString());
		// Future.get inside call wraps the service's failure, so the RemoteException is the cause.
		ExecutionException e = assertThrows(ExecutionException.class, () -> call(() -> mService.getAccount(mAccount)));
		assertEquals(RemoteException.class, e.getCause().getClass());
	}


	/**
	 * Calls the service off the main thread, which delivers the API service's binding meanwhile.
	 */
	private static <T> T call(Callable<T> callable) throws Exception
	{
		Future<T> result = Executors.newSingleThreadExecutor().submit(callable);
		// Idles the main looper until the call finishes, so the binding the service waits for gets
		// delivered; the loop has no time limit.
		while (!result.isDone())
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Rethrows any exception of the call wrapped in an ExecutionException.
		return result.get();
	}
}
