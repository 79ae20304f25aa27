package org.dmfs.carddav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the accounts of this app. A tap on one passes the intent this activity was started with on to this package, with the chosen account in the
 * extra "account", and finishes.
 */
public class AccountChooserActivity extends ListActivity
{
	private final List<Account> mAccounts = new ArrayList<Account>();


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AccountManager am = AccountManager.get(this);
		Set<String> accountTypes = new HashSet<String>(8);
		for (AuthenticatorDescription authenticator : am.getAuthenticatorTypes())
		{
			if (getPackageName().equals(authenticator.packageName))
			{
				accountTypes.add(authenticator.type);
			}
		}

		List<String> names = new ArrayList<String>();
		for (Account account : am.getAccounts())
		{
			if (accountTypes.contains(account.type))
			{
				mAccounts.add(account);
				names.add(account.name);
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		startActivity(new Intent(getIntent()).setComponent(null).setPackage(getPackageName()).putExtra("account", mAccounts.get(position)));
		finish();
	}
}
