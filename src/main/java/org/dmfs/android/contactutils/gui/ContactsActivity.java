package org.dmfs.android.contactutils.gui;

import android.accounts.Account;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.dmfs.carddav.lib.R;

public class ContactsActivity extends FragmentActivity implements AccountSelectionFragment.AccountSelectionInterface,
	ContactSelectionFragment.ContactSelectionInterface
{

	private Account destinationAccount = null;

	private FragmentManager fragmentManager;

	private Account[] accounts;


	@Override
	public void onAccountSelectionReady(int mode)
	{
		// nothing todo
	}


	@Override
	public void onAccountsSelected(int mode, Account[] accounts)
	{
		// remember the selected accounts
		this.accounts = accounts;

		// Create the fragment for the contact selection
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The contact selection replaces the account selection in main_frame and goes on the back
		// stack, so Back returns to the account list.
		ContactSelectionFragment fragment = new ContactSelectionFragment();

		// Replace the content of the 'main_frame' container
		transaction.replace(R.id.main_frame, fragment).addToBackStack(null);
		transaction.commit();
	}


	@Override
	public void onContactsSelected(long[] contactIds)
	{
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);

		// retrieve extras
		Bundle extras = getIntent().getExtras();
		// getExtras() is null when the intent carries no extras, so the destination account stays
		// null.
		if (extras != null)
		{
			destinationAccount = extras.getParcelable("org.dmfs.android.contactutils.DESTINATION_COPY_ACCOUNT");
		}

		// Get a reference for the FragmentManager
		fragmentManager = getSupportFragmentManager();

		// Create the fragment for the account selection
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The account selection is always the first screen of this activity.
		AccountSelectionFragment fragment = new AccountSelectionFragment();

		// Add the fragment to the 'main_frame' container
		transaction.add(R.id.main_frame, fragment);
		transaction.commit();
	}
}
