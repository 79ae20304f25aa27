/*
 * The long-term secret of a client certificate account. It has the same four fields as
 * ClientCertAuthToken but a different type name, so neither class accepts the other's stored
 * string.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link StoredSecret} of a client certificate account: the KeyChain alias of the certificate, plus optional username, password and realm.
 *
 */
public class ClientCertSecret extends StoredSecret
{
	private String username;
	private String password;
	private String alias;
	private String realm;


	private ClientCertSecret()
	{
		/* only used by creator */
	}


	public ClientCertSecret(Context pContext, String pUsername, String pPassword, String pAlias, String pRealm)
	{
		super(pContext, pUsername, pPassword, pAlias, pRealm);
		this.username = pUsername;
		this.password = pPassword;
		this.alias = pAlias;
		this.realm = pRealm;
	}


	public ClientCertSecret(String pEncryptedSecret)
	{
		// Only checks the type tag; the fields stay null until initialize decrypts them.
		super(pEncryptedSecret);
	}


	@Override
	protected void parseFields(String pFields)
	{
		// Fields are stored as username, password, alias and realm, the constructor's order. A
		// count other than four throws IllegalArgumentException, and JSON nulls become null.
		String[] fields = splitFields(pFields, 4);
		this.username = fields[0];
		this.password = fields[1];
		this.alias = fields[2];
		this.realm = fields[3];
	}


	@Override
	public String getTypeName()
	{
		return "client_cert_secret";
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

	public static final Parcelable.Creator<ClientCertSecret> CREATOR = new Parcelable.Creator<ClientCertSecret>()
	{
		@Override
		public ClientCertSecret createFromParcel(Parcel pParcel)
		{
			ClientCertSecret result = new ClientCertSecret();
			// Only the serialized form crosses the parcel, so call initialize before using the
			// getters.
			result.initFromParcel(pParcel);
			return result;
		}


		@Override
		public ClientCertSecret[] newArray(int pArgument)
		{
			return new ClientCertSecret[pArgument];
		}
	};
}
