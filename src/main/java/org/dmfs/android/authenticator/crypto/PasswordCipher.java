package org.dmfs.android.authenticator.crypto;

import android.content.Context;


/**
 * Encrypts and decrypts passwords. Implementations need a public no-arg constructor, {@link PasswordCipherProvider} creates them by reflection.
 */
public abstract class PasswordCipher
{
	/**
	 * Encrypts a password.
	 *
	 * @param context
	 * 		A {@link Context}.
	 * @param identifier
	 * 		The (non-secret) identifier of the password, the same must be passed to {@link #decrypt(Context, String, String)}.
	 * @param password
	 * 		The password in plain text.
	 *
	 * @return The encrypted password.
	 */
	public abstract String encrypt(Context context, String identifier, String password);


	/**
	 * Decrypts a password.
	 *
	 * @param context
	 * 		A {@link Context}.
	 * @param identifier
	 * 		The identifier given when the password was encrypted.
	 * @param password
	 * 		The encrypted password.
	 *
	 * @return The password in plain text.
	 */
	public abstract String decrypt(Context context, String identifier, String password);
}
