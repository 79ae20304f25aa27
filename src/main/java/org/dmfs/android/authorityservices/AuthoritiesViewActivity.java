/*
 * Hosts the list of authorities for one account. onCreate inflates the layout and, on first
 * creation only, puts an AccountAuthoritiesFragment for mAccount into the list container. It then
 * installs the toolbar as the action bar, with an up arrow and the account name as the title. The
 * home item finishes with RESULT_OK, and every permission result swaps in a fresh fragment so the
 * list is rebuilt.
 */
package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.dmfs.android.authorityservices.utils.ActionBarActivity;
import org.dmfs.android.retentionmagic.annotations.Retain;
import org.dmfs.carddav.lib.R;

/**
 * An activity to edit sync settings for calendars.
 */
public class AuthoritiesViewActivity extends ActionBarActivity
{
	@TargetApi(11)
	private void enableHomeUp()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Retain(name = "account")
	private Account mAccount;

	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_calendars_activity);

		fragmentManager = getSupportFragmentManager();
		// After recreation the fragment manager restores the existing fragment, so replacing it
		// again would throw that state away.
		if (savedInstanceState == null)
		{
			AccountAuthoritiesFragment fragment = AccountAuthoritiesFragment.newInstance(mAccount);
			fragmentManager.beginTransaction().replace(R.id.entity_list_fragment, fragment).commit();
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		enableHomeUp();
		// mAccount is dereferenced here, so it must already be filled under the retained name
		// "account".
		getSupportActionBar().setTitle((CharSequence) mAccount.name);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			setResult(RESULT_OK);
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The fragment is replaced whether the permissions were granted or not, so the list
		// reloads under the current grants.
		AccountAuthoritiesFragment fragment = AccountAuthoritiesFragment.newInstance(mAccount);
		fragmentManager.beginTransaction().replace(R.id.entity_list_fragment, fragment).commit();

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
