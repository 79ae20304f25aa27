/*
 * Declares the check that takes account details and reports which of three sign-in methods
 * applies. Callers branch on the returned AuthMethod, and failures surface as any of the declared
 * checked exceptions.
 */
package com.taltevel.icloud;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import com.taltevel.icloud.services.AuthCheckException;
import com.taltevel.smoothsetup.utils.AccountDetails;

import org.dmfs.http.exceptions.ProtocolException;

public interface ICloudAuthenticator
{
    AuthMethod authenticate(AccountDetails accountDetails) throws AuthCheckException, IOException, InterruptedException, TimeoutException, org.dmfs.android.services.binding.exceptions.ServiceException, ProtocolException, org.dmfs.oauth2.a.a.a_2;


    public enum AuthMethod
    {
        Basic, MmeAuthtoken, TwoFactor
    }
}
