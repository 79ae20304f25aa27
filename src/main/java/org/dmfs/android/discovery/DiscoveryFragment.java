/*
 * Takes a user id in an EditText and, once bound to DiscoveryService, uses its ServiceLookup to
 * adjust the setup buttons. On each text change it either enables the next button, shows the
 * automatic button for a known URL, starts a ResolveHostTask whose answer returns through
 * onHostResolved, or restores the button's initial state. Clicks go to a ServiceCallback found on
 * the parent fragment or the activity. The service is bound in onAttach and unbound in onDetach.
 */
package org.dmfs.android.discovery;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;

import org.dmfs.carddav.lib.R;

public class DiscoveryFragment extends Fragment implements TextWatcher, View.OnClickListener, ResolveHostTask.HostResolvedListener
{
    private EditText accountInput;
    private TextView automaticButton;
    /**
     * Visibility and enabled state of the automatic button as inflated, captured in onCreateView
     * so later code can undo its changes.
     */
    private int initialVisibility;
    private boolean initialEnabled = false;
    private TextView manualButton;
    /**
     * Null when the layout has no button_next; that choice switches the fragment between
     * next-button mode and automatic-button mode.
     */
    private TextView nextButton;

    private ServiceLookup discoveryService;
    /**
     * True only between onServiceConnected and disconnect or detach; text changes before then do
     * nothing.
     */
    private boolean serviceBound = false;
    /**
     * Holds bindService's result so onDetach unbinds only a binding that was actually made.
     */
    private boolean bindRequested = false;

    private ServiceConnection discoveryConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            discoveryService = ((DiscoveryBinder) service).getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            discoveryService = null;
            serviceBound = false;
        }
    };

    @Override
    public void onHostResolved(String hostName, InetAddress address)
    {
        // Acts only in automatic-button mode, with a live service and while the fragment is
        // attached, since the views and getString need it.
        if (nextButton == null && serviceBound && isAdded())
        {
            String accountName = discoveryService.resolveName(accountInput.getText().toString().trim());
            // Drops stale answers: if the user kept typing, the current input's domain no longer
            // equals the resolved hostName and nothing changes.
            if (TextUtils.equals(hostName, accountName))
            {
                // A null address means ResolveHostTask caught UnknownHostException.
                if (address != null)
                {
                    automaticButton.setVisibility(View.VISIBLE);
                    automaticButton.setEnabled(true);
                    // hostName is formatted into set_up_account_on_xxx, so the button names the
                    // resolved domain.
                    automaticButton.setText(getString(R.string.set_up_account_on_xxx, hostName));
                }
                else
                {
                    automaticButton.setVisibility(initialVisibility);
                    automaticButton.setEnabled(initialEnabled);
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Lookups need the bound ServiceLookup; input typed before binding is ignored until the
        // next change.
        if (serviceBound)
        {
            String accountName = s.toString();
            // Resolved for every change, even in next-button mode where only the length check
            // below is used.
            String knownUrl = discoveryService.resolveUrl(accountName);
            String host = discoveryService.resolveName(accountName);
            if (nextButton != null)
            {
                // An empty input disables next; any character enables it.
                nextButton.setEnabled(accountName.length() > 0);
            }
            else if (knownUrl != null)
            {
                automaticButton.setVisibility(View.VISIBLE);
                automaticButton.setEnabled(true);
                automaticButton.setText(getString(R.string.set_up_xxx_account, knownUrl));
            }
            else if (host != null)
            {
                // A new task starts for each change that yields a domain; onHostResolved filters
                // out all but the one matching the current text.
                new ResolveHostTask(DiscoveryFragment.this).execute(host);
            }
            else
            {
                // Neither a known URL nor a domain: undo any earlier changes from the values
                // captured in onCreateView.
                automaticButton.setVisibility(initialVisibility);
                automaticButton.setEnabled(initialEnabled);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Intent intent = new Intent(activity, DiscoveryService.class);
        // BIND_AUTO_CREATE starts the service if needed; discoveryService stays null until
        // onServiceConnected runs.
        bindRequested = activity.bindService(intent, discoveryConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View view)
    {
        // Ignores clicks arriving after detach, when getActivity and the views are no longer
        // valid.
        if (isAdded())
        {
            Fragment fragment = getParentFragment();
            Activity activity = getActivity();

            ServiceCallback callback = null;

            // The parent fragment takes priority over the activity; with neither implementing
            // ServiceCallback the click does nothing.
            if (fragment != null && fragment instanceof ServiceCallback)
            {
                callback = (ServiceCallback) fragment;
            }
            else if (activity != null && activity instanceof ServiceCallback)
            {
                callback = (ServiceCallback) activity;
            }

            if (callback != null)
            {
                // Trimmed here, as in onHostResolved, so leading or trailing spaces do not reach
                // the callback.
                String userId = accountInput.getText().toString().trim();

                if (view.getId() == R.id.button_launch_automatic_configuration)
                {
                    // In SetupActivity, onError opens PasswordAuthFragment for this user id.
                    callback.onError(userId);
                }
                else if (view.getId() == R.id.button_launch_manual_configuration)
                {
                    // The future is completed at once with type password: and a
                    // UserCredentialsSecret for userId, so awaitResult on it never blocks.
                    DiscoveryFuture result = new DiscoveryFuture(userId);
                    org.dmfs.android.authenticator.secrets.UserCredentialsSecret secret = new org.dmfs.android.authenticator.secrets.UserCredentialsSecret(getActivity(), userId, "", null);
                    result.complete("password:", secret, null);
                    // A null URI makes SetupActivity fire its create-account intent instead of
                    // set-up-account.
                    callback.onUriReceived(result, null);
                }
                else if (view.getId() == R.id.button_next)
                {
                    String urlString = discoveryService.resolveUrl(userId);
                    String host = null;
                    host = discoveryService.resolveName(userId);

                    // A known URL or a resolvable domain sends the user to the same path as the
                    // automatic button; TextUtils.isEmpty treats null and empty as unresolved.
                    if (!TextUtils.isEmpty(urlString) || !TextUtils.isEmpty(host))
                    {
                        // resolve it in callback
                        callback.onError(userId);
                        return;
                    }

                    // nothing resolved, launch manual setup
                    DiscoveryFuture result = new DiscoveryFuture(userId);
                    org.dmfs.android.authenticator.secrets.UserCredentialsSecret secret = new org.dmfs.android.authenticator.secrets.UserCredentialsSecret(getActivity(), userId, "", null);
                    result.complete("password:", secret, null);
                    callback.onUriReceived(result, null);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching; the container parents the view when the fragment is added.
        View root = inflater.inflate(R.layout.fragment_setup, container, false);
        accountInput = (EditText) root.findViewById(R.id.editText1);
        automaticButton = (TextView) root.findViewById(R.id.button_launch_automatic_configuration);
        automaticButton.setOnClickListener(this);
        // Captured before any listener can run, so it reflects the layout's own state.
        initialVisibility = automaticButton.getVisibility();
        initialEnabled = automaticButton.isEnabled();
        manualButton = (TextView) root.findViewById(R.id.button_launch_manual_configuration);
        manualButton.setOnClickListener(this);
        nextButton = (TextView) root.findViewById(R.id.button_next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        // Registered last, after every view field is set, because afterTextChanged reads them.
        accountInput.addTextChangedListener(this);
        return root;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // After unbinding, onServiceDisconnected is not called, so the state is cleared by hand
        // below.
        if (bindRequested)
        {
            getActivity().unbindService(discoveryConnection);
            bindRequested = false;
        }
        serviceBound = false;
        discoveryService = null;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
