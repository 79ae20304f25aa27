/*
 * Shows a password field and a button. On click it completes a DiscoveryFuture for the account set
 * via setAccount with the type "password:" and a secret and token built from the typed password.
 * It passes that future to the parent fragment if it is a DiscoveryListener, otherwise to the
 * activity.
 */
package org.dmfs.android.discovery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.carddav.lib.R;

public class PasswordAuthFragment extends org.dmfs.android.retentionmagic.SupportFragment implements View.OnClickListener
{
	private EditText passwordField;

	private @org.dmfs.android.retentionmagic.annotations.RetainPersistable
	String mAccount;
	/**
	 * Limits each fragment to one discovery request; like mAccount, it carries the retention
	 * annotation.
	 */
	private @org.dmfs.android.retentionmagic.annotations.RetainPersistable
	boolean mSetupLaunched = false;


	/**
	 * Returns this so it can be chained, e.g. new PasswordAuthFragment().setAccount(name).
	 */
	public PasswordAuthFragment setAccount(String account)
	{
		mAccount = account;

		return this;
	}


	@Override
	public void onClick(View v)
	{
		if (isAdded() && !mSetupLaunched)
		{
			mSetupLaunched = true;

			final String password = passwordField.getText().toString();

			DiscoveryListener parent = null;

			final Fragment parentFragment = getParentFragment();
			final FragmentActivity activity = getActivity();

			// If neither the parent fragment nor the activity implements the listener, the flag is
			// still set, so this and later clicks send nothing.
			if (parentFragment != null && parentFragment instanceof DiscoveryListener)
			{
				parent = (DiscoveryListener) parentFragment;
			}
			else if (activity != null && activity instanceof DiscoveryListener)
			{
				parent = (DiscoveryListener) activity;
			}

			if (parent != null)
			{
				parent.onDiscoveryRequested(new DiscoveryFuture(mAccount).complete("password:", new UserCredentialsSecret(getActivity(), mAccount,
					password, null), new UserCredentialsAuthToken(getActivity(), mAccount, password, null)));
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_password_auth, container, false);

		passwordField = (EditText) view.findViewById(R.id.editText1);

		view.findViewById(R.id.button2).setOnClickListener(this);

		return view;
	}

}
