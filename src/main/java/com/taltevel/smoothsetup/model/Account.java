package com.taltevel.smoothsetup.model;

import android.os.Parcelable;

import com.taltevel.api.model.Provider;


/**
 * An account the setup wizard creates: its id (the account name) and the {@link Provider} of its services.
 */
public interface Account extends Parcelable
{
	public String getAccountId();


	public Provider getProvider();
}
