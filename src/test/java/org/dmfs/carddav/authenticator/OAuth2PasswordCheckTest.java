package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.taltevel.smoothsetup.SmoothUpdateAuthDispatchActivity;

import java.net.URI;

import org.dmfs.android.authenticator.SecretStore;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.carddav.lib.R;
import org.dmfs.oauth2.OAuth2ClientTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import stubs.OAuth2Server;


/**
 * Re-authorizing an OAuth2 account against the stand-in provider, from the sync's authentication error notification.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuth2PasswordCheckTest
{
	private final static String RESOURCE = "https://auth-test.service.example/carddav/#scope=calendar%20contacts";

	private OAuth2Server mServer;


	@After
	public void tearDown()
	{
		mServer.stop();
	}


	@Test
	public void testReauthorizingStoresNewRefreshToken() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		mServer = new OAuth2Server(URI.create(context.getString(R.string.org_dmfs_oauth2_endpoint_base)).getPort(), 3600);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Account account = new Account("oauth", context.getString(R.string.account_type));
		AccountManager accountManager = AccountManager.get(context);
		accountManager.addAccountExplicitly(account, new OAuth2Secret(context, "revoked", "auth-test.service.example", null).toString(), null);
		accountManager.setUserData(account, "authtoken_type", RESOURCE);

		// the intent of the sync's authentication error notification opens the account's OAuth2 re-authorization
		Intent notification = new Intent().setComponent(new ComponentName(context, "com.taltevel.smoothsetup.SmoothUpdateAuthDispatchActivity"))
			.putExtra("account", account);
		Intent intent = shadowOf(Robolectric.buildActivity(SmoothUpdateAuthDispatchActivity.class, notification).setup().get()).getNextStartedActivity();
		assertEquals(OAuth2PasswordCheck.class.getName(), intent.getComponent().getClassName());
		assertEquals(RESOURCE, intent.getDataString());
		Activity activity = Robolectric.buildActivity(OAuth2PasswordCheck.class, intent).setup().get();
		WebView webView = (WebView) shadowOf(activity).getContentView();
		ShadowWebView shadowWebView = shadowOf(webView);
		String redirect = OAuth2ClientTest.consent(shadowWebView.getLastLoadedUrl(), "allow");
		assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		OAuth2Secret secret = new OAuth2Secret(accountManager.getPassword(account));
		secret.initialize(context);
		assertNotEquals("revoked", secret.getRefreshToken());
		OAuth2AuthToken token = new OAuth2AuthToken(accountManager.peekAuthToken(account, RESOURCE));
		token.initialize(context);
		assertTrue(mServer.isIssued(token.getAccessToken()));
		// the stored refresh token gets the account a new access token
		OAuth2AuthToken refreshed = (OAuth2AuthToken) SecretStore.forType(context, RESOURCE).getLoader(context, account).getToken();
		assertTrue(mServer.isIssued(refreshed.getAccessToken()));
	}
}
