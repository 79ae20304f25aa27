/*
 * Hosts the setup flow: it shows DiscoveryFragment, binds DiscoveryService and implements the
 * callbacks the fragment and the service call. onError swaps in PasswordAuthFragment.
 * onDiscoveryRequested waits for credentials in the background, shows a progress dialog and runs
 * discovery. onDiscovered and onUriReceived turn the outcome into an intent for this package's
 * account setup, and a RESULT_OK from it finishes the activity.
 */
package org.dmfs.android.discovery;

import android.accounts.AuthenticatorException;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.dmfs.android.authenticator.SecretException;
import org.dmfs.android.discovery.handlers.DiscoveryHandler;
import org.dmfs.carddav.lib.R;

public class SetupActivity extends AppCompatActivity implements DiscoveryHandler.DiscoveryListener, DiscoveryListener, ServiceCallback
{
    /**
     * Set and cleared by the connection below; discovery reads it from a background thread.
     */
    private ServiceLookup discoveryService;
    private ServiceConnection discoveryConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            discoveryService = ((DiscoveryBinder) service).getService();
            // Gates unbindService in onDestroy; it stays true while the binding exists.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // serviceBound is not cleared here, so onDestroy still unbinds the connection.
            discoveryService = null;
        }
    };

    private boolean serviceBound = false;
    private AuthResult authResult;

    @Override
    public void onError(final String userId)
    {
        // Pushed on the back stack under auth, so Back returns to DiscoveryFragment with the
        // reverse slide animations.
        getSupportFragmentManager() //
            .beginTransaction() //
            .setCustomAnimations(
                R.anim.slide_in_rtl,
                R.anim.slide_out_rtl,
                R.anim.slide_in_ltr,
                R.anim.slide_out_ltr) //
            .replace(R.id.container, new PasswordAuthFragment().setAccount(userId)) //
            .addToBackStack("auth") //
            .commit();
    }

    @SuppressLint("NewApi")
    @Override
    public void onDiscoveryRequested(DiscoveryFuture request)
    {
        // Id 1 is the only id onCreateDialog builds, a non-cancelable progress dialog.
        showDialog(1);

        new AsyncTask<Void, Void, Void>()
        {
            // Tells onPostExecute whether discover returned normally; only then is dismissing left
            // to onDiscovered.
            private boolean discoveryStarted = false;

            @Override
            protected Void doInBackground(Void... params)
            {
                try {
                    // Blocks this worker thread without a timeout until the future is completed,
                    // so discover's own 30 s wait then returns at once.
                    authResult = request.awaitResult();
                    // Copied once so a disconnect between the null check and the call cannot swap
                    // the reference.
                    ServiceLookup service = discoveryService;
                    if (service != null) {
                        // This activity is the listener, so onDiscovered runs when no handler
                        // takes the request.
                        service.discover(request, SetupActivity.this);
                        discoveryStarted = true;
                    }

                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SecretException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // On an exception or an unbound service, nothing else will dismiss the dialog, so
                // it is dismissed here; the catch covers a dialog that is already gone.
                if (!discoveryStarted) {
                    try {
                        dismissDialog(1);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onUriReceived(DiscoveryFuture request, Uri uri)
    {
        Intent setupIntent = null;
        if (uri != null) {
            // A discovered URI becomes the data of the set-up-account action.
            setupIntent = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", uri);
        } else {
            // just create an account
            setupIntent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("password:"));
        }
        // isDone guards the read, so awaitResult returns without blocking.
        if (request != null && request.isDone()) {
            try {
                // Only the secret travels in the intent; the type and token in the result are not
                // passed on.
                setupIntent.putExtra("auth_secret", request.awaitResult().secret);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Restricts the intent to activities in this app's own package.
        setupIntent.setPackage(getPackageName());
        startActivityForResult(setupIntent, 0);
    }

    @Override
    public void onDiscovered(DiscoveryFuture request)
    {
        try {
            // The dialog may not be showing, for example on the manual path; the exception is
            // ignored.
            dismissDialog(1);
        } catch (Exception e) {
            // ignore
        }

        try {
            // return the service URL the handlers found
            AuthResult result = request.awaitResult();
            // Asks the handlers again for the user's URL; an empty or null answer falls back to
            // plain account creation.
            String resolvedUrl = discoveryService.resolveUrl(result.userId);
            if (!TextUtils.isEmpty(resolvedUrl)) {
                onUriReceived(request, Uri.parse(resolvedUrl));
            } else {
                // No service found.
                onUriReceived(request, null);
            }
        } catch (InterruptedException no_service) {
            // An interrupted wait is treated like finding no service.
            onUriReceived(request, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other result code keeps the activity open so the user can try again.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        if (savedInstanceState == null) {
            // Added only on a fresh start; after recreation the fragment manager restores the
            // existing fragment.
            getSupportFragmentManager().beginTransaction().add(R.id.container, new DiscoveryFragment()).commit();
        }

        Intent intent = new Intent(this, DiscoveryService.class);
        // bindService's return value seeds serviceBound, so even a binding that never connects is
        // unbound in onDestroy.
        serviceBound = bindService(intent, discoveryConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 1:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("Please wait");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                return dialog;
        }
        return null;
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Unbinds only if bindService succeeded.
        if (serviceBound) {
            unbindService(discoveryConnection);
        }
    }

}
