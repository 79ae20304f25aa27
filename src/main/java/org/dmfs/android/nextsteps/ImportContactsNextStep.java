/*
 * Describes a next step that is always offered: it copies existing contacts into this app's
 * accounts using the copy activity from the contact utilities library. Its title, description and
 * button label come from string resources, with the app name filled into the description.
 */
package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import org.dmfs.android.contactutils.gui.CopyAllContactsActivity;
import org.dmfs.carddav.lib.R;

/**
 * The next step to import contacts to an account.
 */
public class ImportContactsNextStep extends NextStep
{

    public ImportContactsNextStep(Context context, Account account)
    {
        super(context, account);
    }


    @Override
    public boolean isAvailable()
    {
        return true;
    }


    @Override
    public String getTitle()
    {
        return context.getString(R.string.next_step_title_import_contacts);
    }


    @Override
    public String getDescription()
    {
        return context.getString(R.string.next_step_description_import_contacts, context.getString(R.string.app_name));
    }


    @Override
    public String getActionLabel()
    {
        return context.getString(R.string.next_step_action_import_contacts);
    }


    @Override
    public Intent getIntent()
    {
        Intent intent = new Intent(context, CopyAllContactsActivity.class);
        intent.setPackage(context.getPackageName());
        // Both destination types are joined into one comma-separated value, main account type
        // first; for example, resource values "a" and "b" give "a,b".
        intent.putExtra("org.dmfs.android.contactutils.DESTINATION_ACCOUNT_TYPES", context.getString(R.string.account_type) + "," + context.getString(R.string.addressbook_account_type));
        intent.putExtra("org.dmfs.android.contactutils.WAIT_FOR_SYNC", true);
        return intent;
    }
}
