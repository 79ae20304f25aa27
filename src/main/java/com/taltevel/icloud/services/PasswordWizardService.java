/*
 * Runs the wizard that re-enters the password of an existing account. LoadAccount starts from the
 * Android Account passed in the intent extra "account", then AuthError, EnterPassword and
 * VerifyLogin follow, and CreateAccount and Congratulations finish. Unlike the new-account wizard,
 * this one uses the intent and has no provider-loading, username or permission steps. When the
 * extra is absent, createFragment gets null.
 */
package com.taltevel.icloud.services;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.taltevel.icloud.wizard.VerifyLogin;
import com.taltevel.smoothsetup.services.delegating.DelegatingWizardService;
import com.taltevel.smoothsetup.services.WizardService;
import com.taltevel.smoothsetup.wizard.AuthError;
import com.taltevel.smoothsetup.wizard.Congratulations;
import com.taltevel.smoothsetup.wizard.CreateAccount;
import com.taltevel.smoothsetup.wizard.EnterPassword;
import com.taltevel.smoothsetup.wizard.LoadAccount;

import org.dmfs.android.microfragments.MicroFragment;

/**
 * ServiceBinder for the wizard to re-enter the password of an existing account.
 */
public final class PasswordWizardService extends DelegatingWizardService
{
    public PasswordWizardService()
    {
        super(PasswordWizardService::createService);
    }

    private static WizardService createService()
    {
        return PasswordWizardService::buildFragment;
    }

    private static MicroFragment buildFragment(Context context, Intent i)
    {
        return new LoadAccount(
                new AuthError(
                        new EnterPassword(
                                new VerifyLogin(
                                        new CreateAccount(new Congratulations())))))
                .createFragment(context, (Account) i.getParcelableExtra("account"));
    }
}
