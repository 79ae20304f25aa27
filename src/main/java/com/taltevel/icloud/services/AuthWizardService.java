/*
 * Runs the wizard that creates a new account as a chain of steps, each constructed around the step
 * that follows it. The constructor gives DelegatingWizardService a factory. That factory returns
 * buildFragment as the WizardService, and buildFragment starts the outermost step with a fixed
 * login request. The steps run in this order: LoadProvider, UsernameLogin, EnterPassword,
 * VerifyLogin, a calendar and contacts permission request, CreateAccount and Congratulations.
 */
package com.taltevel.icloud.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import com.taltevel.icloud.wizard.VerifyLogin;
import com.taltevel.smoothsetup.services.delegating.DelegatingWizardService;
import com.taltevel.smoothsetup.services.WizardService;
import com.taltevel.smoothsetup.utils.SimpleLoginRequest;
import com.taltevel.smoothsetup.wizard.Congratulations;
import com.taltevel.smoothsetup.wizard.CreateAccount;
import com.taltevel.smoothsetup.wizard.EnterPassword;
import com.taltevel.smoothsetup.wizard.LoadProvider;
import com.taltevel.smoothsetup.wizard.RequestPermissions;
import com.taltevel.smoothsetup.wizard.UsernameLogin;

import org.dmfs.android.microfragments.MicroFragment;

/**
 * ServiceBinder for the wizard to create a new account.
 */
public final class AuthWizardService extends DelegatingWizardService
{
    public AuthWizardService()
    {
        super(AuthWizardService::createService);
    }

    private static WizardService createService()
    {
        return AuthWizardService::buildFragment;
    }

    /**
     * The Intent i is ignored, so every call builds the same chain and starts it with the same
     * request.
     */
    private static MicroFragment buildFragment(Context context, Intent i)
    {
        // The login request carries the fixed identifier string and an absent value into the
        // first step.
        return new LoadProvider(
                new UsernameLogin(
                        new EnterPassword(
                                new VerifyLogin(
                                        new RequestPermissions<>(java.util.Arrays.asList(new String[] { Manifest.permission.READ_CALENDAR,
                                                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS,
                                                Manifest.permission.WRITE_CONTACTS }),
                                                new CreateAccount(new Congratulations()))))))
                .createFragment(context, new SimpleLoginRequest("ec39b4e560ce4e7288ef26d045310bef", new org.dmfs.nullable.NullableValue<>(null)));
    }
}
