package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.caldav.authenticator.GetAccountNameActivity;
import org.dmfs.carddav.lib.R;
import org.dmfs.oauth2.OAuth2ClientTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import stubs.OAuth2Server;


/**
 * Setting up a CardDAV account through the OAuth2 provider stand-in, which serves the address books of the Radicale user test to its token holders.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthAuthenticatorActivityTest
{
	private final static String RADICALE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");
	private final static String RESOURCE = "https://auth-test.service.example/carddav/#scope=calendar%20contacts";

	private OAuth2Server mServer;


	@After
	public void tearDown()
	{
		mServer.stop();
	}


	private ShadowActivity start(String answer) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		URI base = URI.create(context.getString(R.string.org_dmfs_oauth2_endpoint_base));
		mServer = new OAuth2Server(base.getPort(), 3600).forwardTo(RADICALE, "test", "test");
		String path = "/test/oauth-" + UUID.randomUUID() + "/";
		HttpResponse<String> created = HttpClient.newHttpClient().send(
			HttpRequest.newBuilder(URI.create(RADICALE).resolve(path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("test:test".getBytes(StandardCharsets.UTF_8)))
				.method("MKCOL", HttpRequest.BodyPublishers.ofString("<D:mkcol xmlns:D=\"DAV:\" xmlns:CR=\"urn:ietf:params:xml:ns:carddav\"><D:set><D:prop>"
					+ "<D:resourcetype><D:collection/><CR:addressbook/></D:resourcetype><D:displayname>Friends</D:displayname></D:prop></D:set></D:mkcol>"))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(201, created.statusCode());

		Bundle defaults = new Bundle();
		defaults.putString("auth", RESOURCE);
		Intent intent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse(RESOURCE)).putExtra("url", base.resolve(path).toString())
			.putExtra("defaults", defaults);
		Activity activity = Robolectric.buildActivity(OAuthAuthenticatorActivity.class, intent).setup().get();
		WebView webView = (WebView) shadowOf(activity).getContentView();
		ShadowWebView shadowWebView = shadowOf(webView);
		String redirect = OAuth2ClientTest.consent(shadowWebView.getLastLoadedUrl(), answer);
		assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		return shadowOf(activity);
	}


	/**
	 * Runs the main looper until the screen starts another activity or finishes; the screen's discovery runs on its own thread.
	 */
	private static ShadowActivity.IntentForResult next(ShadowActivity activity)
	{
		for (int i = 0; i < 300; ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
			if (started != null)
			{
				return started;
			}
			SystemClock.sleep(100);
		}
		throw new AssertionError("nothing started");
	}


	@Test
	public void testConsentCreatesAccount() throws Exception
	{
		ShadowActivity activity = start("allow");
		ShadowActivity.IntentForResult naming = next(activity);
		assertEquals(GetAccountNameActivity.class.getName(), naming.intent.getComponent().getClassName());
		assertEquals("Friends", naming.intent.getStringExtra("aname"));
		activity.receiveResult(naming.intent, Activity.RESULT_OK, new Intent().putExtra("aname", "Friends via OAuth").putExtra("rw", false));

		Context context = RuntimeEnvironment.getApplication();
		Account account = new Account("Friends via OAuth", context.getString(R.string.account_type));
		AccountManager accountManager = AccountManager.get(context);
		assertEquals(RESOURCE, accountManager.getUserData(account, "authtoken_type"));
		OAuth2Secret secret = new OAuth2Secret(accountManager.getPassword(account));
		secret.initialize(context);
		assertTrue(secret.getRefreshToken().length() > 8);
		assertEquals(Activity.RESULT_OK, activity.getResultCode());
	}
}
