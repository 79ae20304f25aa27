package org.dmfs.android.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.lib.R;
import org.dmfs.davsync.AppStart;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.DirectoryServer;


/**
 * Setup by e-mail address: the address screen, the password screen, discovery through the handlers of the service's configuration (the
 * provider directory stand-in, the well-known URL of Radicale on 127.0.0.1:5232) and the setup screen it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest
{
	private SetupActivity mActivity;


	@Before
	public void launch() throws Exception
	{
		DirectoryServer.start();
		AppStart.connect(DiscoveryService.class);
		mActivity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}


	@Test
	public void testDiscovery() throws Exception
	{
		// a domain the directory knows
		Intent setup = discover("test@mail.example", "test");
		assertEquals("org.dmfs.authenticator.action.SETUP_ACCOUNT", setup.getAction());
		assertEquals("caldav://127.0.0.1:5232/", setup.getDataString());
		UserCredentialsSecret secret = setup.getParcelableExtra("auth_secret");
		assertEquals("test", secret.getPassword());

		// a domain with a well-known URL
		launch();
		setup = discover("test@127.0.0.1:5232", "test");
		assertEquals("org.dmfs.authenticator.action.SETUP_ACCOUNT", setup.getAction());
		assertEquals("caldav://127.0.0.1:5232/", setup.getDataString());

		// nothing found: manual setup
		launch();
		setup = discover("test@unknown.invalid", "test");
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
	 * Enters the address and the password and returns the intent of the setup screen started.
	 */
	private Intent discover(String address, String password) throws InterruptedException
	{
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
