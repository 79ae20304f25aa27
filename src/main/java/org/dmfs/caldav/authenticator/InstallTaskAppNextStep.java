/*
 * A next-steps entry shown only when no tasks provider is found. Its description fills in the app
 * name. Acting on it fires a VIEW intent on a URI read from string resources.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.dmfs.android.nextsteps.NextStep;
import org.dmfs.caldav.lib.AppResources;

/**
 * A {@link NextStep} for an entry that offers to install a task app.
 * 
 */
public class InstallTaskAppNextStep extends NextStep
{

    public InstallTaskAppNextStep(Context context, Account account)
    {
        super(context, account);
    }


    @Override
    public boolean isAvailable()
    {
        // True exactly when AuthenticatorActivity reports zero task authorities: an empty list
        // gives true, and one known provider gives false, which hides the entry.
        return AuthenticatorActivity.getTasksAuthorities(context).size() == 0;
    }


    @Override
    public String getTitle()
    {
        return context.getString(AppResources.StringResources.next_step_title_install_task_app);
    }


    @Override
    public String getDescription()
    {
        return context.getString(AppResources.StringResources.task_app_info_message, context.getString(AppResources.StringResources.app_name));
    }


    @Override
    public String getActionLabel()
    {
        return context.getString(AppResources.StringResources.next_step_action_install_task_app);
    }


    @Override
    public Intent getIntent()
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(AppResources.StringResources.task_app_uri)));
    }

}
