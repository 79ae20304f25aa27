package com.taltevel.api.model.basic;

import com.taltevel.api.model.Provider;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * What a ping tells the API: the provider an account has stored (its id and when it was last modified), the app and the account.
 */
public final class ApiPingRequest
{
	private final Provider mProvider;
	private final String mPackageName;
	private final String mAccountName;


	public ApiPingRequest(Provider provider, String packageName, String accountName)
	{
		mProvider = provider;
		mPackageName = packageName;
		mAccountName = accountName;
	}


	/**
	 * Returns the JSON body of the ping.
	 */
	public JSONObject toJson() throws JSONException
	{
		return new JSONObject().put("provider", mProvider.getId()).put("last-modified", JsonProvider.format(mProvider.getLastModified()))
			.put("package", mPackageName).put("account", mAccountName);
	}
}
