/*
 * A next-steps entry that is always offered and shows a localized title and message about
 * selecting calendars, but supplies neither an action label nor an intent to launch.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import org.dmfs.android.nextsteps.NextStep;
import org.dmfs.caldav.lib.AppResources;

/**
 * A next steps step to select calendars. The current implementation does nothing special.
 * 
 */
public class CalendarSelectionNextStep extends NextStep
{

    public CalendarSelectionNextStep(Context context, Account account)
    {
        super(context, account);
    }


    @Override
    public boolean isAvailable()
    {
        // Offered unconditionally, whatever the account or the installed apps.
        return true;
    }


    @Override
    public String getTitle()
    {
        return context.getString(AppResources.StringResources.next_step_title_calendar_selection);
    }


    @Override
    public String getDescription()
    {
        return context.getString(AppResources.StringResources.next_step_message_calendar_selection);
    }


    @Override
    public String getActionLabel()
    {
        // No label is given here, and getIntent below returns null as well.
        return null;
    }


    @Override
    public Intent getIntent()
    {
        return null;
    }

}
