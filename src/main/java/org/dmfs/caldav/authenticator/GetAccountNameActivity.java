package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.dmfs.caldav.lib.AppResources;

/**
 * An activity to get the name of a new account. It basically wraps a text field for the account name and a checkbox for the readonly flag. It handles
 * the back-button and the validation itself.
 * 
 */
public class GetAccountNameActivity extends Activity
{

    private static final String TAG = "org.dmfs.carddav.autheticator.GetAccountNameActivity";

    /**
     * The {@link EditText} in which the user can enter the account name.
     */
    private EditText accountNameEdit;

    /**
     * The {@link CheckBox} in which the user select if the account should be in read-only mode
     */
    private CheckBox readOnlyCheckBox;

    /**
     * The {@link AccountManager} that manages the accounts.
     */
    private AccountManager accountManager;

    /**
     * Indicates if the account was read-only before the user was asked. It is used to detect if the read-only was changed by the user.
     */
    private boolean wasReadOnly;

    /**
     * The account type this account belongs to.
     */
    private String accountType;


    /**
     * Returns the error message for the given error-id from string resources.
     * 
     * @param errorId
     *            The id of the error message to return.
     * @return The error message from the string resources.
     */
    private String getErrorMessage(int errorId)
    {
        // Ids are the same ones used by onOkClick and onCreateDialog: 1 means the account exists,
        // 2 means the name is empty, 3 that it holds an apostrophe. Any other id yields an empty string.
        int errorMessage;
        switch (errorId)
        {
            case 1:
                errorMessage = AppResources.StringResources.dlg_account_exists;
                break;
            case 2:
                errorMessage = AppResources.StringResources.dlg_account_name_empty;
                break;
            case 3:
                errorMessage = AppResources.StringResources.dlg_account_name_apostrophe;
                break;
            default:
                return "";
        }
        return getString(errorMessage);
    }


    /**
     * Checks if an account with the given name exists.
     * 
     * @param name
     *            The name of the account to check.
     * @param accountType
     *            The account type this account belongs to.
     * @return <code>true</code> if an account with the given name exists, <code>false</code> otherwise.
     */
    private boolean accountExists(String name, String accountType)
    {
        // Exact, case-sensitive match, and only within the given account type.
        Account[] accounts = accountManager.getAccountsByType(accountType);
        for (Account account : accounts)
        {
            if (account.name.equals(name))
            {
                return true;
            }
        }
        return false;
    }


    public void onBackClick(@SuppressWarnings("unused") View view)
    {
        // Cancelling returns an empty intent rather than none.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        accountManager = AccountManager.get(this);
        setContentView(AppResources.LayoutResources.get_account_name);

        Intent intent = getIntent();
        // Incoming extras: 'aname' prefills the name, 'rw' forces the checkbox on, 'atype' scopes
        // the duplicate check.
        String accountName = intent.getStringExtra("aname");
        intent.getStringExtra("mail");
        boolean readOnlyMode = intent.getBooleanExtra("rw", false);
        accountType = intent.getStringExtra("atype");
        accountNameEdit = (EditText) findViewById(AppResources.IdResources.account_name);
        readOnlyCheckBox = (CheckBox) findViewById(AppResources.IdResources.read_only);

        if (!TextUtils.isEmpty(accountName))
        {
            accountNameEdit.setText(accountName);
        }

        // Captures the checkbox state from the layout before the extra is applied. The box ends up
        // checked when either value is true.
        wasReadOnly = readOnlyCheckBox.isChecked();
        readOnlyCheckBox.setChecked(readOnlyMode || wasReadOnly ? true : false);
        // While read-only is forced by the caller, the user cannot change it.
        readOnlyCheckBox.setEnabled(!readOnlyMode);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        Dialog.OnClickListener emptyButtonListener = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
            {
                // do nothing
            }
        };

        AlertDialog.Builder builder;
        // Ids 1 to 3 show an error with a do-nothing OK button. Id 4 asks the user to confirm
        // leaving read-only mode.
        switch (id)
        {
            case 1:
            case 2:
            case 3:
                builder = new AlertDialog.Builder(this)
                        .setTitle(getString(AppResources.StringResources.dlg_error))
                        .setIcon(android.R.drawable.ic_dialog_alert).setMessage(getErrorMessage(id));
                builder.setPositiveButton(android.R.string.ok, emptyButtonListener);

                dialog = builder.create();
                break;
            case 4:
                builder = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(AppResources.StringResources.dlg_warning))
                        .setMessage(getString(AppResources.StringResources.dlg_account_rw_warn));

                Dialog.OnClickListener listener = new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
                    {
                        // Reads the field again at confirmation time, so the current text is
                        // returned with the same extras as onOkClick.
                        String name = accountNameEdit.getText().toString();
                        Intent result = new Intent();
                        result.putExtra("aname", name);
                        result.putExtra("rw", readOnlyCheckBox.isChecked());
                        setResult(RESULT_OK, result);
                        finish();
                    }
                };
                builder.setPositiveButton(android.R.string.ok, listener);

                dialog = builder.create();
                break;
            default:
                return null;
        }

        return dialog;

    }


    public void onOkClick(@SuppressWarnings("unused") View view)
    {
        String name = accountNameEdit.getText().toString();
        int dialogId = 0;

        // Checks run in this order: empty name, duplicate, apostrophe, then the read-only change.
        // The first match picks the dialog.
        if (TextUtils.isEmpty(name))
        {
            dialogId = 2;
        }
        else if (accountExists(name, accountType))
        {
            dialogId = 1;
        }
        else if (name.contains("'"))
        {
            dialogId = 3;
        }
        else if (readOnlyCheckBox.isChecked() || !wasReadOnly)
        {
            Intent result = new Intent();
            result.putExtra("aname", name);
            result.putExtra("rw", readOnlyCheckBox.isChecked());
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        else
        {
            dialogId = 4;
        }

        // Only reached when a check failed; dialogId is never 0 here.
        showDialog(dialogId);
    }

}
