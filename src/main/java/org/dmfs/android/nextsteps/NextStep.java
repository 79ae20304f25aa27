package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

/**
 * A step the {@link NextStepsActivity} offers the user after an account has been set up. Subclasses are named in the string-array
 * org_dmfs_android_nextsteps and need a public constructor that takes a {@link Context} and an {@link Account}.
 */
public abstract class NextStep
{
    /**
     * The {@link Context} of this step.
     */
    protected final Context context;

    /**
     * The {@link Account} this step is for, may be <code>null</code>.
     */
    protected final Account account;


    public NextStep(Context context, Account account)
    {
        this.context = context;
        this.account = account;
    }


    /**
     * Returns whether this step applies now. Steps that don't are not shown.
     */
    public abstract boolean isAvailable();


    /**
     * Returns the title of this step.
     */
    public abstract String getTitle();


    /**
     * Returns the description of this step, may contain HTML.
     */
    public abstract String getDescription();


    /**
     * Returns the label of the action button, or <code>null</code> if there is no action.
     */
    public abstract String getActionLabel();


    /**
     * Returns the {@link Intent} that performs the action of this step, or <code>null</code> if there is no action.
     */
    public abstract Intent getIntent();
}
