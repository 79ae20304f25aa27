/*
 * Holds the credentials of a client certificate account as an AuthToken. Built from values, it
 * serializes and encrypts them at once. Built from a stored string or a parcel, it holds only that
 * form until initialize fills the fields.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link AuthToken} of a client certificate account: the KeyChain alias of the certificate, plus optional username, password and realm.
 *
 */
public class ClientCertAuthToken extends AuthToken
{
	private String username;
	private String password;
	private String alias;
	private String realm;


	private ClientCertAuthToken()
	{
		/* only used by creator */
	}


	public ClientCertAuthToken(Context pContext, String pAlias, String pUsername, String pPassword, String pRealm)
	{
		// The alias comes first among the parameters but third in the stored array, and
		// parseFields reads that same order. For example, alias a, user u, password p and realm r
		// are stored as [u, p, a, r].
		super(pContext, pUsername, pPassword, pAlias, pRealm);
		this.username = pUsername;
		this.password = pPassword;
		this.alias = pAlias;
		this.realm = pRealm;
	}


	public ClientCertAuthToken(String pEncryptedSecret)
	{
		super(pEncryptedSecret);
	}


	@Override
	protected void parseFields(String pFields)
	{
		String[] fields = splitFields(pFields, 4);
		this.username = fields[0];
		this.password = fields[1];
		this.alias = fields[2];
		this.realm = fields[3];
	}


	@Override
	public String getTypeName()
	{
		// Written as the type tag and used as the cipher identifier, so tokens already stored no
		// longer load if it changes.
		return "client_cert_auth_token";
	}


	public String getUsername()
	{
		return username;
	}


	public String getPassword()
	{
		return password;
	}


	public String getAlias()
	{
		return alias;
	}


	public String getRealm()
	{
		return realm;
	}

	public static final Parcelable.Creator<ClientCertAuthToken> CREATOR = new Parcelable.Creator<ClientCertAuthToken>()
	{
		@Override
		public ClientCertAuthToken createFromParcel(Parcel pParcel)
		{
			ClientCertAuthToken result = new ClientCertAuthToken();
			result.initFromParcel(pParcel);
			return result;
		}


		@Override
		public ClientCertAuthToken[] newArray(int pArgument)
		{
			return new ClientCertAuthToken[pArgument];
		}
	};
}
