/*
 * Checks that AccountResourceStore keeps seen URIs per account. A URI added under one account and
 * prefix is found by a fresh store for that account, is not found by a store for another account,
 * and disappears at once when the same instance removes it.
 */
package org.dmfs.android.syncutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The resources a sync has seen for an account are kept per account and survive a new store.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountResourceStoreTest
{
	@Test
	public void testResourcesAreKeptPerAccount()
	{
		Context context = RuntimeEnvironment.getApplication();
		Account one = new Account("one", "org.dmfs.account.test");
		Account two = new Account("two", "org.dmfs.account.test");

		// This store is closed before the next stores are built, so the checks below read back
		// what this instance wrote, not its own in-memory state.
		AccountResourceStore store = new AccountResourceStore(context, "test_", "com.android.calendar", one);
		store.addUri("/calendars/one/a.ics");
		store.close();

		assertTrue(new AccountResourceStore(context, "test_", "com.android.calendar", one).hasUri("/calendars/one/a.ics"));
		// Same prefix, authority and URI, but a different account, so a false result shows entries
		// are keyed by account.
		assertFalse(new AccountResourceStore(context, "test_", "com.android.calendar", two).hasUri("/calendars/one/a.ics"));

		AccountResourceStore again = new AccountResourceStore(context, "test_", "com.android.calendar", one);
		again.removeUri("/calendars/one/a.ics");
		assertFalse(again.hasUri("/calendars/one/a.ics"));
	}
}
