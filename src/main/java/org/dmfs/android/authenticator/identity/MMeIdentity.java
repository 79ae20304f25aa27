package org.dmfs.android.authenticator.identity;

/**
 * The identity an MMe login returns: the account id and its token.
 */
public final class MMeIdentity
{
	public final String id;
	public final String token;


	public MMeIdentity(String id, String token)
	{
		this.id = id;
		this.token = token;
	}
}
