/*
 * Filters addressbook rows by account: it combines two AccountSelection filters, one on
 * _account_name and one on _account_type, with AllOf, and passes the result to DelegatingFilter.
 */
package org.dmfs.android.addressbook;

import android.accounts.Account;

import org.dmfs.android.cursors.Row;
import org.dmfs.android.provider.addressbooks.AddressbookUris.AddressbooksUri;

/**
 * Filter addressbooks by their associated account name and type.
 * 
 */
public final class AccountAddressbookFilter extends org.dmfs.k.i.b.DelegatingFilter<Row>
{

    public AccountAddressbookFilter(Account account)
    {
        // account must not be null; its name and type are read once here and fixed for the
        // filter's lifetime.
        super(new org.dmfs.k.i.a.AllOf<>(new AccountSelection<>("_account_name", account.name), new AccountSelection<>("_account_type", account.type)));
    }
}
