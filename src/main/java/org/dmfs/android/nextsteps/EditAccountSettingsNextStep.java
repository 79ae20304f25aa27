/*
 * Describes a next step that is always offered: it opens the account settings screen for the given
 * account. Its title, description and button label come from string resources, with the app name
 * filled into the description.
 */
package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import org.dmfs.carddav.lib.R;

/**
 * The next step to edit account settings.
 */
public class EditAccountSettingsNextStep extends NextStep
{

    public EditAccountSettingsNextStep(Context context, Account account)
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
        return context.getString(R.string.next_step_title_edit_account_settings);
    }


    @Override
    public String getDescription()
    {
        return context.getString(R.string.next_step_description_edit_account_settings, context.getString(R.string.app_name));
    }


    @Override
    public String getActionLabel()
    {
        return context.getString(R.string.next_step_action_edit_account_settings);
    }


    @Override
    public Intent getIntent()
    {
        // The target is matched by action string rather than by class, and setPackage limits
        // resolution to the calling app's own package; the account travels under the extra key
        // "account", which the receiving screen must read under that exact name.
        Intent intent = new Intent("org.dmfs.android.ACCOUNT_SETTINGS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("account", account);
        return intent;
    }
}
