package org.dmfs.android.authenticator.crypto;

import android.content.Context;
import android.content.SharedPreferences;


/**
 * A {@link PasswordCipher} that encrypts with {@link AesPasswordCipher} and also keeps named secrets of the app, encrypted in its preferences.
 */
public class Encryptor extends PasswordCipher
{
	private final PasswordCipher mCipher = new AesPasswordCipher();


	@Override
	public String encrypt(Context context, String identifier, String password)
	{
		return mCipher.encrypt(context, identifier, password);
	}


	@Override
	public String decrypt(Context context, String identifier, String password)
	{
		return mCipher.decrypt(context, identifier, password);
	}


	/**
	 * Returns the secret stored under the given key. If there is none, the given default secret is stored and returned.
	 *
	 * @param context
	 * 		A {@link Context}.
	 * @param key
	 * 		The name of the secret.
	 * @param defaultSecret
	 * 		The secret to store if there is none yet.
	 *
	 * @return The secret in plain text.
	 */
	public String getSecret(Context context, String key, String defaultSecret)
	{
		SharedPreferences prefs = context.getSharedPreferences(Encryptor.class.getName(), Context.MODE_PRIVATE);
		String stored = prefs.getString(key, null);
		if (stored == null)
		{
			prefs.edit().putString(key, encrypt(context, key, defaultSecret)).commit();
			return defaultSecret;
		}
		return decrypt(context, key, stored);
	}
}
