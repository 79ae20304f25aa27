package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import org.dmfs.carddav.lib.R;

/**
 * A next step which suggests installing a small workaround app for a JB (4.1 - 4.3) bug.
 */
public class WorkaroundNextStep extends NextStep
{

    public WorkaroundNextStep(Context context, Account account)
    {
        super(context, account);
    }


    /**
     * && binds tighter than ||, so the manufacturer check applies only to SDK 17 and 18, while SDK
     * 16 qualifies on any device. A non-empty workaround package name is required in every case.
     */
    @Override
    public boolean isAvailable()
    {
        // if the current API is 4.1 (16), or 4.2 - 4.3 (17 - 18) on a Samsung device
        // and the workaround app is configured
        // and the workaround app is not installed
        // return true
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2)
                && "samsung".equalsIgnoreCase(Build.MANUFACTURER))
                && !TextUtils.isEmpty(context.getString(R.string.jb_bug_workaround_app)))
        {
            // The only path to true is a NameNotFoundException. If the package is found, execution
            // falls through to false.
            try
            {
                context.getPackageManager().getApplicationInfo(context.getString(R.string.jb_bug_workaround_app), 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // the app is not installed
                return true;
            }
        }
        return false;
    }


    @Override
    public String getTitle()
    {
        return context.getString(R.string.next_step_title_install_workaround_app);
    }


    @Override
    public String getDescription()
    {
        // The format arguments are passed in a fixed order: application name, workaround package
        // name, then the workaround app's display name.
        return context.getString(R.string.jb_bug_message, context.getString(R.string.app_name), context.getString(R.string.jb_bug_workaround_app), context.getString(R.string.jb_bug_workaround_app_name));
    }


    @Override
    public String getActionLabel()
    {
        return context.getString(R.string.next_step_action_install_workaround_app);
    }


    @Override
    public Intent getIntent()
    {
        // The store link uses the same package name that isAvailable checks, so the offered app is
        // the one whose absence triggered this step.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getString(R.string.jb_bug_workaround_app)));
    }
}
