/*
 * Runs OAuth2AuthenticatorActivity against a local OAuth2Server started on the port of the
 * configured endpoint base. authorize() starts the activity for RESOURCE and lets
 * OAuth2ClientTest.consent answer the page the WebView last loaded. It then feeds the returned
 * redirect to the activity's WebViewClient and idles the main looper until the activity finishes.
 * Consent must yield a result with a token the server issued and a secret holding a refresh token;
 * refusal must cancel with no result intent.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.net.URI;

import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.oauth2.OAuth2ClientTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import com.taltevel.android.core.R;

import stubs.OAuth2Server;


/**
 * The OAuth2 authorization screen against the stand-in provider: the test gives the consent the WebView's page asks for and hands the redirect to
 * the screen's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuth2AuthenticatorActivityTest
{
	/**
	 * The fragment carries the requested scope; the activity gets this URI as its intent data.
	 */
	private final static String RESOURCE = "https://auth-test.service.example/caldav/#scope=calendar%20contacts";

	private OAuth2Server mServer;


	@Before
	public void setUp() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// The port comes from the endpoint base resource so the activity's requests reach this
		// server; 3600 is the token lifetime that the expiry assertion below expects as one hour.
		mServer = new OAuth2Server(URI.create(context.getString(R.string.org_dmfs_oauth2_endpoint_base)).getPort(), 3600);
		// Async-task work runs on the calling thread, so once the main looper is idled the token
		// exchange has finished.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}


	@After
	public void tearDown()
	{
		mServer.stop();
	}


	private ShadowActivity authorize(String answer) throws Exception
	{
		Activity activity = Robolectric.buildActivity(OAuth2AuthenticatorActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(RESOURCE))).setup().get();
		WebView webView = (WebView) shadowOf(activity).getContentView();
		ShadowWebView shadowWebView = shadowOf(webView);
		String redirect = OAuth2ClientTest.consent(shadowWebView.getLastLoadedUrl(), answer);
		// True means the client consumed the redirect itself instead of letting the WebView load
		// it.
		assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		return shadowOf(activity);
	}


	@Test
	public void testConsentYieldsSecretAndToken() throws Exception
	{
		ShadowActivity activity = authorize("allow");
		assertEquals(Activity.RESULT_OK, activity.getResultCode());
		Context context = RuntimeEnvironment.getApplication();
		OAuth2AuthToken token = activity.getResultIntent().getParcelableExtra(AbstractAuthenticatorActivity.EXTRA_AUTH_TOKEN);
		// initialize(context) is called before any getter, here and for the secret below.
		token.initialize(context);
		assertTrue(mServer.isIssued(token.getAccessToken()));
		// the token expires in an hour, not at 3600000 ms after 1970
		assertEquals(System.currentTimeMillis() + 3600000, token.getExpiresAt(), 5000);
		OAuth2Secret secret = activity.getResultIntent().getParcelableExtra(AbstractAuthenticatorActivity.EXTRA_SECRET);
		secret.initialize(context);
		// Only a length above eight characters is checked, not the value.
		assertTrue(secret.getRefreshToken().length() > 8);
	}


	@Test
	public void testRefusedConsentEndsWithoutResult() throws Exception
	{
		ShadowActivity activity = authorize("deny");
		assertEquals(Activity.RESULT_CANCELED, activity.getResultCode());
		assertNull(activity.getResultIntent());
	}
}
