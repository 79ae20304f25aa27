/*
 * A next-steps entry, always available, that points the user to the settings screen of the given
 * account. Its description fills in the app name, and its intent names an ACCOUNT_SETTINGS action
 * inside this same package and carries the account along.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import org.dmfs.android.nextsteps.NextStep;
import org.dmfs.caldav.lib.AppResources;

/**
 * A {@link NextStep} for an entry that leads the user to the account specific settings.
 * 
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
        return context.getString(AppResources.StringResources.next_step_title_edit_account_settings);
    }


    @Override
    public String getDescription()
    {
        // The description resource is a format string that takes the app name as its argument.
        return context.getString(AppResources.StringResources.next_step_description_edit_account_settings,
                context.getString(AppResources.StringResources.app_name));
    }


    @Override
    public String getActionLabel()
    {
        return context.getString(AppResources.StringResources.next_step_action_edit_account_settings);
    }


    @Override
    public Intent getIntent()
    {
        Intent intent = new Intent("org.dmfs.caldav.sync.ACCOUNT_SETTINGS");
        intent.setPackage(context.getPackageName()); // make sure we get the right activity
        // The Account is attached under the key "account"; Account is Parcelable, so it can travel
        // inside the intent.
        intent.putExtra("account", account);
        return intent;
    }

}
