/*
 * Backs a dialog list of accounts. The constructor filters the given list in place, keeping only
 * accounts whose model, looked up by account type through the fragment's sources, can insert
 * lists. getView shows each account's name above its model's account label.
 */
package org.dmfs.tasks;

import android.accounts.Account;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

class AccountListAdapter extends BaseAdapter
{
	private List accounts;
	final AccountChooserFragment fragment;


	public AccountListAdapter(AccountChooserFragment fragment, List accounts)
	{
		super();
		this.fragment = fragment;
		this.accounts = accounts;
		// Removing through the iterator lets the list shrink while it is being walked without a
		// concurrent modification error.
		Iterator it = accounts.iterator();
		while (it.hasNext())
		{
			Account account = (Account) it.next();
			org.dmfs.tasks.model.Model accountHandler = fragment.sources.getModel(account.type);
			if (!accountHandler.canInsertLists())
				it.remove();
		}
	}


	public Account getAccount(int location)
	{
		return (Account) this.accounts.get(location);
	}


	@Override
	public int getCount()
	{
		return this.accounts.size();
	}


	@Override
	public Object getItem(int location)
	{
		return getAccount(location);
	}


	@Override
	public long getItemId(int location)
	{
		// Positions double as ids, so an id changes if the list changes.
		return location;
	}


	@Override
	public View getView(int location, View view, ViewGroup parent)
	{
		// A recycled row is reused as it is; only a missing row is inflated.
		if (view == null)
		{
			LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
			view = inflater.inflate(R.layout.account_list_item_dialog, parent, false);
		}
		Account account = getAccount(location);
		org.dmfs.tasks.model.Model accountHandler = fragment.sources.getModel(account.type);
		((TextView) view.findViewById(android.R.id.text1)).setText(account.name);
		((TextView) view.findViewById(android.R.id.text2)).setText(accountHandler.getAccountLabel());
		return view;
	}
}
