/*
 * Sets up CalDAV accounts through OAuth2, using a local OAuth2Server that answers for user test on
 * the CalDAV server. setUp registers the calendar provider, starts the server on the port of the
 * app's OAuth2 endpoint base, and creates a fresh "Work" calendar; its path resolved against that
 * base becomes the intent's "url" extra. Each test loads the consent URL from the WebView, answers
 * it through OAuth2ClientTest.consent and hands the redirect to the WebView client. pickAndName
 * then drives the picker and naming screens and checks the stored refresh token and the provider's
 * calendars. A denied consent must finish the screen with no account.
 */
package org.dmfs.caldav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.caldav.lib.R;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.oauth2.OAuth2ClientTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import stubs.OAuth2Server;


/**
 * Setting up CalDAV accounts through the OAuth2 provider stand-in, which serves the calendars of the Radicale user test to its
 * token holders: the WebView screen and the one with the authorization fragment, whose grant returns by the local broadcast "grant-state".
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthSetupTest
{
	private final static String RADICALE = System.getProperty("radicale.url", "http://127.0.0.1:5232/");
	/**
	 * The resource URI is passed as intent data, with the scope in its fragment. The WebView test
	 * expects it back exactly as the account's authtoken_type.
	 */
	private final static String RESOURCE = "https://auth-test.service.example/caldav/#scope=calendar%20contacts";

	/**
	 * A new server per test, stopped in tearDown so the next test can bind the same port.
	 */
	private OAuth2Server mServer;
	/**
	 * The new calendar's URL under the OAuth2 endpoint base, sent to the screens as the "url"
	 * extra.
	 */
	private String mUrl;


	@Before
	public void setUp() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AuthenticatorActivityTest.installCalendarProvider(context);
		URI base = URI.create(context.getString(R.string.org_dmfs_oauth2_endpoint_base));
		// Listens on the port taken from the endpoint base resource, so the app's OAuth2 and
		// CalDAV requests reach this server, which is given the CalDAV server and the test/test
		// login.
		mServer = new OAuth2Server(base.getPort(), 3600).forwardTo(RADICALE, "test", "test");
		// A random path gives each test a calendar no earlier run has created.
		String path = "/test/oauth-" + UUID.randomUUID() + "/";
		HttpResponse<String> created = HttpClient.newHttpClient().send(
			HttpRequest.newBuilder(URI.create(RADICALE).resolve(path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("test:test".getBytes(StandardCharsets.UTF_8)))
				.method("MKCALENDAR", HttpRequest.BodyPublishers.ofString("<C:mkcalendar xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><D:set><D:prop>"
					+ "<D:displayname>Work</D:displayname><C:supported-calendar-component-set><C:comp name=\"VEVENT\"/></C:supported-calendar-component-set>"
					+ "</D:prop></D:set></C:mkcalendar>")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(201, created.statusCode());
		// The calendar path is resolved against the endpoint base, so the screens reach it through
		// the local server with the token, not directly.
		mUrl = base.resolve(path).toString();
	}


	@After
	public void tearDown()
	{
		mServer.stop();
	}


	private Intent intent(String resource)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(resource)).putExtra("url", mUrl).putExtra("username", "test");
	}


	/**
	 * Runs the main looper until the screen starts another activity; the screens discover on their own threads.
	 */
	private static ShadowActivity.IntentForResult next(ShadowActivity activity) throws InterruptedException
	{
		// Up to 300 rounds, each advancing the looper clock by 100 ms and then sleeping 100 ms, so
		// the wait is about 30 s or more. Starts of NextStepsActivity are consumed and skipped,
		// because callers only want the picker and naming screens.
		for (int i = 0; i < 300; ++i)
		{
			// the screens post to the main thread with delays: let its clock run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
			if (started != null && !started.intent.getComponent().getClassName().endsWith("NextStepsActivity"))
			{
				return started;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing started");
	}


	/**
	 * Picks the one calendar found and names the account; returns the account.
	 */
	private Account pickAndName(ShadowActivity activity, String name) throws InterruptedException
	{
		ShadowActivity.IntentForResult pick = next(activity);
		assertEquals(MultiselectActivity.class.getName(), pick.intent.getComponent().getClassName());
		// the user's calendars, the new one among them
		int index = pick.intent.getStringArrayListExtra("summaries").indexOf(URI.create(mUrl).getPath());
		assertEquals("Work", pick.intent.getStringArrayListExtra("names").get(index));
		// The chosen index is the only key; names and colors are returned as the picker sent them.
		activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("names", pick.intent.getStringArrayListExtra("names"))
			.putIntegerArrayListExtra("keys", new ArrayList<>(Arrays.asList(index))).putIntegerArrayListExtra("colors", pick.intent.getIntegerArrayListExtra("colors")));
		ShadowActivity.IntentForResult naming = next(activity);
		assertEquals(GetAccountNameActivity.class.getName(), naming.intent.getComponent().getClassName());
		activity.receiveResult(naming.intent, Activity.RESULT_OK, new Intent().putExtra("aname", name).putExtra("rw", false));
		// Runs the main-thread work queued after the naming result.
		shadowOf(Looper.getMainLooper()).idle();
		// the fragment screen saves the calendars in an AsyncTask: wait until the serial executor gets past it
		CountDownLatch saved = new CountDownLatch(1);
		// A task on the serial executor runs only after all tasks queued before it, so its
		// countdown marks the saving task as done; the wait is capped at 10 s.
		AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
		assertTrue(saved.await(10, TimeUnit.SECONDS));

		Context context = RuntimeEnvironment.getApplication();
		Account account = new Account(name, context.getString(R.string.account_type));
		AccountManager accountManager = AccountManager.get(context);
		// The account's password holds the serialized OAuth2 secret, which is initialized with the
		// context before the token is read.
		OAuth2Secret secret = new OAuth2Secret(accountManager.getPassword(account));
		secret.initialize(context);
		// A token longer than 8 characters shows that a real refresh token was stored.
		assertTrue(secret.getRefreshToken().length() > 8);
		try (Cursor calendars = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] { CalendarContract.Calendars.NAME },
			CalendarContract.Calendars.ACCOUNT_NAME + "=?", new String[] { name }, null))
		{
			// The chosen calendar must have reached the provider under the account's name.
			assertTrue(calendars.getCount() > 0);
		}
		return account;
	}


	@Test
	public void testWebViewSetupCreatesAccount() throws Exception
	{
		Activity activity = Robolectric.buildActivity(OAuthAuthenticatorActivity.class, intent(RESOURCE)).setup().get();
		WebView webView = (WebView) shadowOf(activity).getContentView();
		ShadowWebView shadowWebView = shadowOf(webView);
		// Answering "allow" at the server's consent page yields the redirect URL that carries the
		// grant.
		String redirect = OAuth2ClientTest.consent(shadowWebView.getLastLoadedUrl(), "allow");
		// true means the client took over the redirect itself rather than loading it.
		assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		Account account = pickAndName(shadowOf(activity), "oauth web");
		// Only the WebView screen is checked for storing the resource URI as authtoken_type.
		assertEquals(RESOURCE, AccountManager.get(activity).getUserData(account, "authtoken_type"));
	}


	@Test
	public void testFragmentSetupCreatesAccount() throws Exception
	{
		FragmentActivity activity = Robolectric.buildActivity(NewOAuthAuthenticatorActivity.class, intent(RESOURCE)).setup().get();
		// The WebView is the view of the fragment with id oauth2fragment, not the activity's
		// content view.
		WebView webView = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.oauth2fragment).getView();
		ShadowWebView shadowWebView = shadowOf(webView);
		String redirect = OAuth2ClientTest.consent(shadowWebView.getLastLoadedUrl(), "allow");
		assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		pickAndName(shadowOf(activity), "oauth fragment");
	}


	@Test
	public void testRefusedConsentEndsWithoutAccount() throws Exception
	{
		Activity activity = Robolectric.buildActivity(OAuthAuthenticatorActivity.class, intent(RESOURCE)).setup().get();
		WebView webView = (WebView) shadowOf(activity).getContentView();
		ShadowWebView shadowWebView = shadowOf(webView);
		// A "deny" answer sends an error redirect instead of a grant.
		shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, OAuth2ClientTest.consent(shadowWebView.getLastLoadedUrl(), "deny"));
		assertTrue(activity.isFinishing());
		// Not just the account type but the whole account manager must be empty after the refusal.
		assertEquals(0, AccountManager.get(activity).getAccounts().length);
	}
}
