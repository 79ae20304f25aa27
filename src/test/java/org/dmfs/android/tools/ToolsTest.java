/*
 * Tests two helpers from the tools package. DecoupleActivity must start AccountChooserActivity in
 * a new task. The chooser lists only accounts whose authenticator belongs to this package, and on
 * a click it forwards the original action, restricted to this package and carrying the chosen
 * account. AddressLookupTask must report the resolved address of a host through its listener.
 */
package org.dmfs.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.carddav.lib.AccountChooserActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;


/**
 * The decoupled account chooser gets the intent in a new task, lists this app's accounts and passes the intent on with the chosen account; a host
 * lookup reports its address to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest
{
	@Test
	public void testChosenAccountGoesWithTheIntent()
	{
		Application context = RuntimeEnvironment.getApplication();
		Account mine = new Account("mine", "org.dmfs.account.test");
		AccountManager accountManager = AccountManager.get(context);
		// Two accounts exist, but only mine's type is registered to this package, so the chooser
		// is expected to list one entry.
		shadowOf(accountManager).addAuthenticator(new AuthenticatorDescription(mine.type, context.getPackageName(), 0, 0, 0, 0));
		shadowOf(accountManager).addAccount(mine);
		shadowOf(accountManager).addAccount(new Account("other", "com.example.account"));

		DecoupleActivity decouple = Robolectric.buildActivity(DecoupleActivity.class, new Intent(Intent.ACTION_SYNC)).create().get();
		Intent chooserIntent = shadowOf(decouple).getNextStartedActivity();
		assertEquals(AccountChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());
		// Masking with FLAG_ACTIVITY_NEW_TASK checks that the flag is set, whatever other flags
		// the intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, chooserIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		AccountChooserActivity chooser = Robolectric.buildActivity(AccountChooserActivity.class, chooserIntent).setup().get();
		assertEquals(1, chooser.getListAdapter().getCount());
		// Clicking position 0 picks the only listed account; the view and id arguments are left
		// empty.
		chooser.getListView().performItemClick(null, 0, 0);

		Intent forwarded = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_SYNC, forwarded.getAction());
		// The forwarded intent has no component but has this package set, so it resolves only
		// among this app's components for the same action.
		assertNull(forwarded.getComponent());
		assertEquals(context.getPackageName(), forwarded.getPackage());
		assertEquals(mine, forwarded.getParcelableExtra("account"));
	}


	@Test
	public void testLookupReportsTheAddress()
	{
		final List<InetAddress> found = new ArrayList<InetAddress>();
		// The AsyncTask executor is made to run work inline, so the lookup finishes inside
		// execute(), and idling the main looper then delivers the listener callback.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new AddressLookupTask(new AddressLookupTask.LookupListener()
		{
			@Override
			public void onLookupFinished(String hostname, InetAddress address)
			{
				// The listener gets back the same hostname it was asked for.
				assertEquals("localhost", hostname);
				found.add(address);
			}
		}).execute("localhost");
		shadowOf(Looper.getMainLooper()).idle();

		// There must be exactly one callback, and localhost must resolve to a loopback address.
		assertEquals(1, found.size());
		assertTrue(found.get(0).isLoopbackAddress());
	}
}
