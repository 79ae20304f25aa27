package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import org.dmfs.carddav.lib.R;


/**
 * Adds an address book to one of the CardDAV accounts. The address book authenticator starts it with {@link android.content.Intent#ACTION_INSERT} on the
 * address books URI of the address book provider. The new address book is inserted into that URI, its sync account is returned to the account manager.
 */
public class AddAddressbookActivity extends AccountAuthenticatorActivity
{
	private Account[] mAccounts;

	private EditText mName;

	private Spinner mAccount;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mAccounts = AccountManager.get(this).getAccountsByType(getString(R.string.account_type));
		if (mAccounts.length == 0)
		{
			// there is no account to add an address book to
			finish();
			return;
		}

		setContentView(R.layout.add_addressbook);
		mName = (EditText) findViewById(R.id.addressbook_name);
		mAccount = (Spinner) findViewById(R.id.addressbook_account);

		String[] names = new String[mAccounts.length];
		for (int i = 0; i < names.length; ++i)
		{
			names[i] = mAccounts[i].name;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAccount.setAdapter(adapter);
	}


	/**
	 * Inserts an address book with the given name for the selected account, synced and visible, and returns its sync account.
	 */
	public void onOkClick(View view)
	{
		String name = mName.getText().toString().trim();
		if (name.length() == 0)
		{
			return;
		}

		Account account = mAccounts[mAccount.getSelectedItemPosition()];
		Uri addressbooks = getIntent().getData().buildUpon().appendQueryParameter("account_name", account.name)
			.appendQueryParameter("account_type", account.type).build();

		ContentValues values = new ContentValues(3);
		values.put("name", name);
		values.put("synced", 1);
		values.put("visible", 1);
		Uri addressbook = getContentResolver().insert(addressbooks, values);

		Cursor cursor = getContentResolver().query(addressbook, new String[] { "_account_name", "_account_type" }, null, null, null);
		try
		{
			if (cursor.moveToFirst())
			{
				Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, cursor.getString(0));
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, cursor.getString(1));
				setAccountAuthenticatorResult(result);
				setResult(RESULT_OK);
			}
		}
		finally
		{
			cursor.close();
		}
		finish();
	}
}
