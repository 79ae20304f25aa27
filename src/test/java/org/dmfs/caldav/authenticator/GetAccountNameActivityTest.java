/*
 * Checks GetAccountNameActivity. The "atype" extra names the account type used for clash checks,
 * and the "rw" extra forces the flag the activity returns. A valid name finishes with RESULT_OK
 * and the "aname" and "rw" extras. An empty name, an existing name of the same type, or a name
 * with an apostrophe each shows its own error dialog and leaves the activity open.
 */
package org.dmfs.caldav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.dmfs.caldav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The account name step returns a free name with the read-only flag, and refuses empty, taken and apostrophe names with an error.
 */
@RunWith(RobolectricTestRunner.class)
public class GetAccountNameActivityTest
{
	/**
	 * The same type is passed as "atype" and used for the existing account, so "taken" counts as a
	 * clash.
	 */
	private static final String TYPE = "org.dmfs.account.test";


	private GetAccountNameActivity start(boolean forceReadOnly)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetAccountNameActivity.class).putExtra("atype", TYPE).putExtra("rw", forceReadOnly);
		return Robolectric.buildActivity(GetAccountNameActivity.class, intent).setup().get();
	}


	@Test
	public void testReturnsNameAndReadOnlyFlag()
	{
		GetAccountNameActivity activity = start(true);
		// With rw forced, the read_only box is disabled so the user cannot change it, and the
		// result still carries rw true.
		assertFalse(activity.findViewById(R.id.read_only).isEnabled());
		((EditText) activity.findViewById(R.id.account_name)).setText("Work calendar");
		activity.onOkClick(null);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Work calendar", shadowOf(activity).getResultIntent().getStringExtra("aname"));
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("rw", false));
	}


	@Test
	public void testRefusesBadNames()
	{
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("taken", TYPE));
		GetAccountNameActivity activity = start(false);
		EditText name = (EditText) activity.findViewById(R.id.account_name);
		// Each case pairs an input with the id of the expected message. The id is held as a string
		// because the array holds strings, and it is parsed back below.
		String[][] cases = { { "", R.string.dlg_account_name_empty + "" }, { "taken", R.string.dlg_account_exists + "" },
			{ "Bob's", R.string.dlg_account_name_apostrophe + "" } };
		for (String[] c : cases)
		{
			name.setText(c[0]);
			activity.onOkClick(null);
			// The latest dialog is the one this click opened; it is dismissed before the next
			// case.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(Integer.parseInt(c[1])), shadowOf(dialog).getMessage().toString());
			dialog.dismiss();
			// A refused name must leave the activity open so the user can try again.
			assertFalse(activity.isFinishing());
		}
	}
}
