package org.dmfs.android.provider.addressbooks;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.Locale;

import org.dmfs.android.addressbook.AccountAddressbookFilter;
import org.dmfs.android.addressbook.AddressbookCursorSource;
import org.dmfs.android.addressbook.FilteredIterable;
import org.dmfs.android.cursors.CursorIterator;
import org.dmfs.android.cursors.Row;
import org.dmfs.android.cursors.projections.MultiProjection;

/**
 * An authenticator for addressbook providers.
 * 
 * If this class returns Intents to the {@link AccountManager}, the manager will launch activities that return the results of the operation.
 */
public class AddressBookAuthenticator extends AbstractAccountAuthenticator
{
    /**
     * Address book accounts are created only through the provider's insert activity. Editing,
     * confirming and updating credentials return ERROR_CODE_UNSUPPORTED_OPERATION.
     */
    private final Context context;


    public AddressBookAuthenticator(Context context)
    {
        super(context);
        this.context = context;
    }


    /**
     * Returns an unsupported operation error, addressbooks cannot be edited, they've got to be added
     * 
     * @see AbstractAccountAuthenticator#editProperties(AccountAuthenticatorResponse, String)
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
    {
        Bundle result = new Bundle();
        result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
        return result;
    }


    /**
     * Returns an insert Intent for the addressbooks of the address book provider. The intent holds the given response of the account manager, so the activity
     * can pass its result back to the manager.
     * 
     * @see AbstractAccountAuthenticator#addAccount(AccountAuthenticatorResponse, String, String, String[], Bundle)
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
    {
        // this intent provides an URI for addressbook creation
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // Limiting the intent to this package keeps the insert action from resolving to another
        // app's activity.
        intent.setPackage(context.getPackageName());
        intent.setData(AddressbookUris.AddressbooksUri.addressbooksUri(AddressbookProvider.getAuthority(context)));
        // The activity gets the response so that it can report its result back to the
        // AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }


    /**
     * Returns an unsupported operation error, confirming credentials isn't supported.
     * 
     * @see AbstractAccountAuthenticator#confirmCredentials(AccountAuthenticatorResponse, Account, Bundle)
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
    {
        // return an unsupported operation error code
        Bundle result = new Bundle();
        result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
        return result;
    }


    /**
     * Returns the auth token of the book account of the address book that belongs to the given account.
     * 
     * @see AbstractAccountAuthenticator#getAuthToken(AccountAuthenticatorResponse, Account, String, Bundle)
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
    {
        // This is closed in the finally block below on every path, including the early return and
        // exceptions.
        CursorIterator<Row> addressbookConsumers = new FilteredIterable<>(new AccountAddressbookFilter(account),
            new AddressbookCursorSource(context, new MultiProjection("account_name", "account_type"))).open();

        Bundle result = new Bundle();
        try
        {
            // When no address book exists for the account, the method answers with bad arguments
            // instead of throwing.
            if (!addressbookConsumers.hasNext())
            {
                // none found - fail
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
                return result;
            }

            try
            {
                // always access the first result
                Row consumableHolder = addressbookConsumers.next();
                // A second match is thrown as an IllegalStateException, not returned as an error
                // code.
                if (addressbookConsumers.hasNext())
                {
                    throw new IllegalStateException(String.format(Locale.ENGLISH, "Multiple address books share the same account %s", account.toString()));
                }

                // The token is fetched for the book account of the address book, not for the
                // requested account, and the result names that book account.
                Account bookAccount = new Account(consumableHolder.values().data("account_name", AddressBookAuthenticator::identityCopy).value(),
                    consumableHolder.values().data("account_type", AddressBookAuthenticator::identity).value());

                result.putString(AccountManager.KEY_ACCOUNT_NAME, bookAccount.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, bookAccount.type);

                AccountManager accountManager = AccountManager.get(context);
                // This blocks until the book account's authenticator answers. notifyAuthFailure
                // false means no notification is shown on failure.
                String token = accountManager.blockingGetAuthToken(bookAccount, authTokenType, false);
                result.putString(AccountManager.KEY_AUTHTOKEN, token);
            }
            catch (OperationCanceledException e)
            {
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "Operation cancelled");
            }
            catch (IOException e)
            {
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "IOException");
            }
            catch (AuthenticatorException e)
            {
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_INVALID_RESPONSE);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "AuthenticatorException");
            }
            return result;
        }
        finally
        {
            try
            {
                addressbookConsumers.close();
            }
            catch (IOException e)
            {
                // A close failure is thrown from finally and replaces any result or exception from
                // the try block.
                throw new IllegalStateException("Can't close cursor.");
            }
        }

    }


    /**
     * Returns <code>null</code>, authtoken labels currently aren't supported.
     * 
     * @see AbstractAccountAuthenticator#getAuthTokenLabel(String)
     */
    @Override
    public String getAuthTokenLabel(String authTokenType)
    {
        return null;
    }


    /**
     * Returns an unsupported operation error, credentials can't be updated.
     * 
     * @see AbstractAccountAuthenticator#updateCredentials(AccountAuthenticatorResponse, Account, String, Bundle)
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
    {
        Bundle result = new Bundle();
        result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
        return result;
    }


    /**
     * Returns <code>false</code> immediately.
     * 
     * @see AbstractAccountAuthenticator#hasFeatures(AccountAuthenticatorResponse, Account, String[])
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
    {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }


    /**
     * Both return their argument unchanged.
     */
    private static String identity(String s)
    {
        return s;
    }


    private static String identityCopy(String s)
    {
        return s;
    }

}
