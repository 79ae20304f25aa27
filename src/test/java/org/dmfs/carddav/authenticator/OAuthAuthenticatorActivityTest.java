package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.caldav.authenticator.GetAccountNameActivity;
import org.dmfs.carddav.lib.R;
import org.dmfs.carddav.lib.SetupLinkReceiver;
import org.dmfs.oauth2.OAuth2ClientTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

import stubs.OAuth2Server;


/**
 * Setting up a CardDAV account from a setup link through the OAuth2 provider stand-in, which serves the address books of the Radicale user test to
 * its token holders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthenticatorActivityRadicaleTest.NullValueAccountManager.class)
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


	/**
	 * Runs the main looper until the screen starts another activity; the screen's discovery runs on its own thread.
	 */
	private static ShadowActivity.IntentForResult next(ShadowActivity activity) throws InterruptedException
	{
		for (int i = 0; i < 300; ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
			if (started != null)
			{
				return started;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing started");
	}


	@Test
	public void testConsentCreatesAccount() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		URI base = URI.create(context.getString(R.string.org_dmfs_oauth2_endpoint_base));
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType(context.getString(R.string.addressbook_authority),
			context.getString(R.string.account_type), true, true) });
		mServer = new OAuth2Server(base.getPort(), 3600).forwardTo(RADICALE, "test", "test");
		String path = "/test/oauth-" + UUID.randomUUID() + "/";
		// two books, so that the screen always lets the user pick one
		for (String book : new String[] { path, "/test/oauth-" + UUID.randomUUID() + "/" })
		{
			HttpResponse<String> created = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(RADICALE).resolve(book))
					.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("test:test".getBytes(StandardCharsets.UTF_8)))
					.method("MKCOL", HttpRequest.BodyPublishers.ofString("<D:mkcol xmlns:D=\"DAV:\" xmlns:CR=\"urn:ietf:params:xml:ns:carddav\"><D:set><D:prop>"
						+ "<D:resourcetype><D:collection/><CR:addressbook/></D:resourcetype><D:displayname>Friends</D:displayname></D:prop></D:set></D:mkcol>"))
					.build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(201, created.statusCode());
		}

		// a setup link names the OAuth2 service URI as its auth: the app's OAuth2 setups answer the receiver's CREATE_ACCOUNT
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("carddav://" + base.getAuthority() + path + "#auth=" + URLEncoder.encode(RESOURCE, "UTF-8")));
		Intent intent = shadowOf(Robolectric.buildActivity(SetupLinkReceiver.class, link).setup().get()).getNextStartedActivityForResult().intent;
		Set<String> screens = new HashSet<>();
		for (ResolveInfo screen : context.getPackageManager().queryIntentActivities(intent, 0))
		{
			screens.add(screen.activityInfo.name);
		}
		assertEquals(new HashSet<>(Arrays.asList(org.dmfs.caldav.authenticator.OAuthAuthenticatorActivity.class.getName(),
			OAuthAuthenticatorActivity.class.getName())), screens);
		Activity activity = Robolectric.buildActivity(OAuthAuthenticatorActivity.class, intent).setup().get();
		WebView webView = (WebView) shadowOf(activity).getContentView();
		ShadowWebView shadowWebView = shadowOf(webView);
		String redirect = OAuth2ClientTest.consent(shadowWebView.getLastLoadedUrl(), "allow");
		assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

		// the user's address books, the new one among them
		ShadowActivity shadowActivity = shadowOf(activity);
		ShadowActivity.IntentForResult pick = next(shadowActivity);
		int index = pick.intent.getStringArrayListExtra("summaries").indexOf(path);
		shadowActivity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("key", index));
		ShadowActivity.IntentForResult naming = next(shadowActivity);
		assertEquals(GetAccountNameActivity.class.getName(), naming.intent.getComponent().getClassName());
		assertEquals("Friends", naming.intent.getStringExtra("aname"));
		shadowActivity.receiveResult(naming.intent, Activity.RESULT_OK, new Intent().putExtra("aname", "Friends via OAuth").putExtra("rw", false));

		Account account = new Account("Friends via OAuth", context.getString(R.string.account_type));
		AccountManager accountManager = AccountManager.get(context);
		assertEquals(RESOURCE, accountManager.getUserData(account, "authtoken_type"));
		OAuth2Secret secret = new OAuth2Secret(accountManager.getPassword(account));
		secret.initialize(context);
		assertTrue(secret.getRefreshToken().length() > 8);
		assertEquals(Activity.RESULT_OK, shadowActivity.getResultCode());
	}
}
