package org.dmfs.android.provider.addressbooks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Our authentication service. This service holds an instance of {@link AddressBookAuthenticator} and returns it's {@link android.os.Binder IBinder} when asked
 * for.
 */
public class AddressbookAuthenticationService extends Service
{
    private AddressBookAuthenticator authenticator;


    @Override
    public IBinder onBind(final Intent intent)
    {
        // onCreate runs before onBind, so authenticator is set here.
        return authenticator.getIBinder();
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        authenticator = new AddressBookAuthenticator(this);
    }
}
