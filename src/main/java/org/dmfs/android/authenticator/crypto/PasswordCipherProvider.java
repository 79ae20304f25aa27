package org.dmfs.android.authenticator.crypto;

import android.content.Context;
import android.content.res.Resources;

/**
 * This provider provides a {@link PasswordCipher} implementation to be used for encryption/decryption of passwords.
 *
 * The cipher instance can be configured with a resource named <code>org_dmfs_android_authenticator_obfuscater_provider</code>. This resource contains the class
 * name of a {@link CipherClassProvider} implementation which is used to provide an instance of {@link PasswordCipher}.
 *
 * Add something like the following to your <code>strings.xml</code> to configure your own cipher class:
 *
 * <pre>
 * 	&lt;string name=&quot;org_dmfs_android_authenticator_obfuscater_provider&quot;&gt;com.example.MyCipherClassProvider&lt;/string&gt;
 * </pre>
 *
 */
public enum PasswordCipherProvider
{
	/**
	 * A single enum constant makes this a process-wide singleton.
	 */
	INSTANCE;

	/**
	 * The cipher is created on first use and reused afterwards. A later context never selects
	 * another class.
	 */
	private PasswordCipher cipher = null;


	public interface CipherClassProvider
	{
		/**
		 * Return the {@link PasswordCipher} implementation class to use.
		 *
		 * @return The {@link PasswordCipher} class that should be used to instantiate a {@link PasswordCipher}.
		 */
		public Class<? extends PasswordCipher> getCipherClass();
	}


	/**
	 * Return the cipher instance. A new instance will be created if required.
	 *
	 * @param pContext
	 * 		The application's {@link Context}.
	 *
	 * @return A singleton instance of the {@link PasswordCipher} used to encrypt passwords.
	 */
	private PasswordCipher getCipher(Context pContext)
	{
		if (cipher == null)
		{
			try
			{
				Resources r = pContext.getResources();
				// The resource is looked up by name in the calling context's package. A result of
				// 0 means it is missing.
				int resId = r.getIdentifier("org_dmfs_android_authenticator_obfuscater_provider", "string", pContext.getPackageName());
				if (resId == 0)
				{
					throw new RuntimeException(
						"could not instantiate obfuscater, forgot to add 'org_dmfs_android_authenticator_obfuscater_provider' string resource?");
				}
				// The named class must implement CipherClassProvider and have an accessible no-arg
				// constructor. A class of any other type throws ClassCastException, which is not
				// wrapped.
				Class<?> providerClass = Class.forName(r.getString(resId));
				CipherClassProvider obfuscaterClassProvider = (CipherClassProvider) providerClass.newInstance();
				// The returned cipher class also needs an accessible no-arg constructor.
				cipher = obfuscaterClassProvider.getCipherClass().newInstance();

			}
			catch (InstantiationException e)
			{
				// Checked reflection failures are rethrown unchecked, so callers never have to
				// handle them.
				throw new RuntimeException("could not instantiate obfuscater", e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException("could not instantiate obfuscater", e);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException("could not instantiate obfuscater", e);
			}
		}
		return cipher;
	}


	/**
	 * Encrypt/Obfuscate a password.
	 *
	 * @param pContext
	 * 		The {@link Context} doing the encryption request.
	 * @param pIdentifier
	 * 		The (non-secret) identifier of the accound/secret/credential. When calling {@link #decrypt(Context, String, String)} method the value must be the same
	 * 		as here.
	 * @param pPasssword
	 * 		The password to encrypt.
	 *
	 * @return The encrypted password.
	 */
	public String encrypt(Context pContext, String pIdentifier, String pPasssword)
	{
		// pIdentifier must be the same value later passed to decrypt, since the key depends on it.
		return getCipher(pContext).encrypt(pContext, pIdentifier, pPasssword);
	}


	/**
	 * Decrypt/Deobfuscate an encrypted password.
	 *
	 * @param pContext
	 * 		The {@link Context} doing the decryption request.
	 * @param pIdentifier
	 * 		The (non-secret) identifier of the accound/secret/credential.
	 * @param pPasssword
	 * 		The encrypted password.
	 *
	 * @return The password in plain text.
	 */
	public String decrypt(Context pContext, String pIdentifier, String pPasssword)
	{
		return getCipher(pContext).decrypt(pContext, pIdentifier, pPasssword);
	}

}
