package org.dmfs.android.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.caldav.authenticator.AuthenticatorActivityTest;
import org.dmfs.caldav.authenticator.GetAccountNameActivity;
import org.dmfs.carddav.lib.R;
import org.dmfs.davsync.AppStart;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DirectoryServer;


/**
 * Setup by e-mail address: the address screen, the password screen, discovery through the handlers of the service's configuration (the
 * provider directory stand-in, the well-known URL of Radicale on 127.0.0.1:5232) and the setup screen it starts, which makes the account.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest
{
	private SetupActivity mActivity;


	@Before
	public void launch() throws Exception
	{
		// the host of the CalDAV setup: calendar provider, sync adapter types
		new AuthenticatorActivityTest().setUp();
		DirectoryServer.start();
		AppStart.connect(DiscoveryService.class);
		mActivity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}


	@Test
	public void testDiscovery() throws Exception
	{
		// a domain the directory knows and one with a well-known URL: the setup screen that discovery opens goes on to the server's
		// calendars and the account, without typing again (the login is the address; Radicale's user "test@127.0.0.1" has the password
		// "5232:test", as the address's colon splits in Basic auth)
		for (String address : new String[] { "test@mail.example", "test@127.0.0.1:5232" })
		{
			String calendar = "club-" + UUID.randomUUID();
			AuthenticatorActivityTest.mkcalendar(address, address.replace(":5232", "") + "/" + calendar + "/", "Club " + calendar);
			Intent setup = discover(address, "test");
			assertEquals("org.dmfs.authenticator.action.SETUP_ACCOUNT", setup.getAction());
			assertEquals("caldav://127.0.0.1:5232/", setup.getDataString());
			AuthenticatorActivity activity = setUpAccount(setup);
			Intent select = AuthenticatorActivityTest.next(activity);
			assertEquals(MultiselectActivity.class.getName(), select.getComponent().getClassName());
			ArrayList<String> names = select.getStringArrayListExtra("names");
			shadowOf(activity).receiveResult(select, Activity.RESULT_OK, new Intent().putStringArrayListExtra("names", names)
				.putIntegerArrayListExtra("keys", new ArrayList<Integer>(Arrays.asList(names.indexOf("Club " + calendar))))
				.putIntegerArrayListExtra("colors", select.getIntegerArrayListExtra("colors")));
			Intent name = AuthenticatorActivityTest.next(activity);
			assertEquals(GetAccountNameActivity.class.getName(), name.getComponent().getClassName());
			shadowOf(activity).receiveResult(name, Activity.RESULT_OK, new Intent().putExtra("aname", calendar).putExtra("rw", false));
			Cursor calendars = activity.getContentResolver().query(Calendars.CONTENT_URI, null, Calendars.ACCOUNT_NAME + "=?", new String[] { calendar },
				null);
			assertEquals(1, calendars.getCount());
			calendars.close();
			launch();
		}

		// a wrong password ends in the login error, and no account
		setUpAccount(discover("test@mail.example", "wrong"));
		for (int i = 0; i < 3000 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(mActivity.getString(R.string.dlg_login_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(2, AccountManager.get(mActivity).getAccounts().length);

		// nothing found: manual setup
		launch();
		Intent setup = discover("test@unknown.invalid", "test");
		assertEquals("org.dmfs.authenticator.action.CREATE_ACCOUNT", setup.getAction());
		assertEquals("password:", setup.getDataString());
	}


	@Test
	public void testEmptyAddress()
	{
		EditText address = mActivity.findViewById(R.id.editText1);
		View next = mActivity.findViewById(R.id.button_next);
		address.setText("test@mail.example");
		assertTrue(next.isEnabled());
		address.setText("");
		assertFalse(next.isEnabled());
	}


	/**
	 * Opens the setup screen that Android resolves for the given intent and confirms what it shows.
	 */
	private AuthenticatorActivity setUpAccount(Intent setup)
	{
		assertEquals(AuthenticatorActivity.class.getName(), mActivity.getPackageManager().resolveActivity(setup, 0).activityInfo.name);
		AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, setup.setClass(mActivity, AuthenticatorActivity.class))
			.setup().get();
		shadowOf(activity).clearNextStartedActivities();
		activity.onOkClick(null);
		return activity;
	}


	/**
	 * Enters the address and the password and returns the intent of the setup screen started.
	 */
	private Intent discover(String address, String password) throws InterruptedException
	{
		shadowOf(mActivity).clearNextStartedActivities();
		((EditText) mActivity.findViewById(R.id.editText1)).setText(address);
		mActivity.findViewById(R.id.button_next).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View passwordScreen = mActivity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		((EditText) passwordScreen.findViewById(R.id.editText1)).setText(password);
		passwordScreen.findViewById(R.id.button2).performClick();
		ShadowActivity shadow = shadowOf(mActivity);
		for (int i = 0; i < 100; ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
			if (started != null)
			{
				return started.intent;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no setup screen started");
	}
}
