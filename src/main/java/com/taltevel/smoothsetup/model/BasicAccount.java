package com.taltevel.smoothsetup.model;

import com.taltevel.api.model.Provider;


/**
 * An account and the {@link Provider} of its services.
 */
public final class BasicAccount
{
	private final String mName;
	private final Provider mProvider;


	public BasicAccount(String name, Provider provider)
	{
		mName = name;
		mProvider = provider;
	}


	public String getName()
	{
		return mName;
	}


	public Provider getProvider()
	{
		return mProvider;
	}
}
