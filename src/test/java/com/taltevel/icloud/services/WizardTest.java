package com.taltevel.icloud.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.taltevel.android.core.services.TalteVelApiService;
import com.taltevel.icloud.ICloudVerificationService;
import com.taltevel.icloud.R;
import com.taltevel.smoothsetup.WizardActivity;
import com.taltevel.smoothsetup.microfragments.ErrorRetryMicroFragment;
import com.taltevel.smoothsetup.model.BasicAccount;
import com.taltevel.smoothsetup.services.AccountService;
import com.taltevel.smoothsetup.wizard.Congratulations;
import com.taltevel.smoothsetup.wizard.EnterPassword;
import com.taltevel.smoothsetup.wizard.UsernameLogin;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.settings.ServerSettings;
import org.dmfs.p.a_2;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.ICloudSignInServer;
import stubs.TalteVelApiServer;


/**
 * The setup wizards, from the wizard activity through the sign-in and API stand-ins to the account service. The account service of the
 * iCloud build (ICloudAccountService) answers ACCOUNT_SERVICE here.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest
{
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
		mSignIn = new ICloudSignInServer(29741).user("twofactor@icloud.com", "pw1", true).user("plain@icloud.com", "pw2", false);
		mApi = new TalteVelApiServer();
		bind("com.taltevel.action.AUTH_WIZARD", Robolectric.setupService(AuthWizardService.class).onBind(new Intent()));
		bind("com.taltevel.action.PASSWORD_WIZARD", Robolectric.setupService(PasswordWizardService.class).onBind(new Intent()));
		bind("com.taltevel.action.BIND_API", Robolectric.setupService(TalteVelApiService.class).onBind(new Intent()));
		bind("com.taltevel.action.ICLOUD_AUTH_CHECK", Robolectric.setupService(ICloudAuthCheckService.class).onBind(new Intent()));
		bind("com.taltevel.action.ACCOUNT_SERVICE", Robolectric.setupService(ICloudAccountService.class).onBind(new Intent()));
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, ICloudVerificationService.class),
			Robolectric.setupService(ICloudVerificationService.class).onBind(new Intent()));
	}


	@After
	public void tearDown()
	{
		mSignIn.stop();
		mApi.stop();
	}


	@Test
	public void testNewAccount() throws Exception
	{
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS);
		mActivity = Robolectric.buildActivity(WizardActivity.class, new Intent("com.taltevel.action.AUTH_WIZARD")).setup().get();

		// the provider is loaded from the API, then the wizard asks for the user name and the password
		waitFor(UsernameLogin.UsernameLoginFragment.class);
		enter("twofactor@icloud.com");
		waitFor(EnterPassword.EnterPasswordFragment.class);
		enter("pw1");
		waitFor(Congratulations.CongratulationsFragment.class);

		// a two-factor user's credentials are stored as an MMe token login
		Account account = new Account("twofactor@icloud.com", mApp.getString(R.string.account_type));
		AccountManager accountManager = AccountManager.get(mApp);
		assertEquals("mmeauthtoken:", accountManager.getUserData(account, "authtoken_type"));
		assertEquals("twofactor@icloud.com", accountManager.getUserData(account, "USER"));
		// its requests sign in with the account id and token of an MMe login
		ServerSettings settings = SecretStore.forType(mApp, "mmeauthtoken:").getLoader(mApp, account).getServerSettings(mApp);
		assertEquals(String.valueOf("twofactor@icloud.com".hashCode() & 0x7fffffff), settings.getUsername());

		// the account service tells the account's provider
		AccountService accountService = AccountService.Stub.asInterface(
			Robolectric.setupService(ICloudAccountService.class).onBind(new Intent("com.taltevel.action.ACCOUNT_SERVICE")));
		Future<BasicAccount> result = Executors.newSingleThreadExecutor().submit(() -> accountService.getAccount(account));
		waitFor(result::isDone);
		assertEquals("iCloud", result.get().getProvider().getName());
		assertEquals("http://127.0.0.1:5232/", result.get().getProvider().getServices().next().getUri().toString());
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
			mActivity = Robolectric.buildActivity(WizardActivity.class, new Intent("com.taltevel.action.PASSWORD_WIZARD").putExtra("account", account))
				.setup().get();

			// the wizard tells the password was refused, then asks for the new one
			waitFor(com.taltevel.smoothsetup.wizard.AuthError.AuthErrorFragment.class);
			current().getView().findViewById(android.R.id.button1).performClick();
			waitFor(EnterPassword.EnterPasswordFragment.class);
			enter("wrong");

			// a wrong password shows the retry step, which returns to the password step
			waitFor(ErrorRetryMicroFragment.ErrorRetryFragment.class);
			assertEquals(mApp.getString(R.string.smoothsetup_error_authentication),
				((TextView) current().getView().findViewById(android.R.id.message)).getText().toString());
			current().getView().findViewById(android.R.id.button1).performClick();
			waitFor(EnterPassword.EnterPasswordFragment.class);
			enter("pw2");
			waitFor(Congratulations.CongratulationsFragment.class);
			assertEquals("password:", accountManager.getUserData(account, "authtoken_type"));
		}
		finally
		{
			dav.stop(0);
		}
	}


	private void bind(String action, IBinder binder)
	{
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(mApp.getPackageName()),
			new ComponentName(mApp, action), binder);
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
