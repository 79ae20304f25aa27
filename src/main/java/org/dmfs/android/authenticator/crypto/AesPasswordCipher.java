package org.dmfs.android.authenticator.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import org.dmfs.carddav.lib.R;
import org.dmfs.log.Log2;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This {@link PasswordCipher} implements a simple AES based cipher.
 *
 * This implementation derives a 256 bit AES key from a combination of an installation hash and a user specified identifier.
 * When decrypting, fallback keys are tried as well, some of which use the android_id instead of the installation hash.
 *
 * The encrypted value is then stored in the following format:
 *
 * org.dmfs.ENCRYPTED_PASSWORD%(IV)%(salt)%(password)
 *
 * where (IV) and (salt) are the Base64 encoded initialization vector and the salt used to generate the key (iterations
 * are fixed and not stored here!)
 *
 * @see PasswordCipher
 *
 */
public final class AesPasswordCipher extends PasswordCipher
{
	/**
	 * The marker prefix of an encrypted password.
	 */
	private final static String PASSWORD_PREFIX = "org.dmfs.ENCRYPTED_PASSWORD";

	/**
	 * The fixed number of iterations for key derivation.
	 */
	private final static int ITERATIONS = 1137;

	/**
	 * A fixed part of the password used for key derivation.
	 */
	private final static String KEY_FRAGMENT = "KEY_FRAGMENT_PLACEHOLDER";

	private static final String TAG = "org.dmfs.android.authenticator.c.b";


	/**
	 * Returns a Base64 encoded SHA1 hash intended to be unique for an installation. It will change if the application is
	 * deleted. It's also possible but very unlikely (hash collision) that it's identical across multiple installations.
	 *
	 * @param pContext
	 * 		A {@link Context}.
	 *
	 * @return A SHA1 hash.
	 */
	private static String getInstallationHash(Context pContext)
	{
		// The file name is the package name plus "_preferences", the same file used for the
		// default shared preferences.
		String packageName = pContext.getPackageName();
		SharedPreferences sharedPreferences = pContext.getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE);

		String encodedRandomStuff = sharedPreferences.getString("encoded_hash", null);

		// The random value is created and stored only on the first call and reused afterwards, so
		// the hash stays the same for an installation. If "encoded_hash" is removed, a new hash is
		// made and values encrypted with the default key no longer decrypt.
		if (encodedRandomStuff == null)
		{
			encodedRandomStuff = Base64.encodeToString(randomBytes(33), Base64.NO_WRAP);
			// apply() exists only from API 9, so older releases use commit().
			if (android.os.Build.VERSION.SDK_INT > 8)
			{
				sharedPreferences.edit().putString("encoded_hash", encodedRandomStuff).apply();
			}
			else
			{
				sharedPreferences.edit().putString("encoded_hash", encodedRandomStuff).commit();
			}
		}

		// calculate hash

		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA1");

			// The package name is mixed in, so the same stored value gives different hashes in
			// different packages. getBytes() uses the platform default charset.
			digest.update((encodedRandomStuff + packageName).getBytes());

			encodedRandomStuff = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException e)
		{
			// shouldn't happen

		}
		return encodedRandomStuff;
	}


	/**
	 * Derive a key from some properties of the component.
	 *
	 * @param pContext
	 * 		The current context.
	 * @param pSalt
	 * 		The salt used for key derivation.
	 * @param pIdentifier
	 * 		The identifier of the record (not secret).
	 * @param pAlgorithm
	 * 		The name of the key derivation algorithm.
	 * @param pAddAndroidId
	 * 		Whether to use the android_id instead of the installation hash.
	 *
	 * @return A {@link SecretKey} for use with an AES cipher.
	 */
	private static SecretKey deriveKey(Context pContext, byte[] pSalt, String pIdentifier, String pAlgorithm, final boolean pAddAndroidId) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		// The key material is built in a fixed order: resource fragment, device part,
		// KEY_FRAGMENT, identifier. Changing any part or the order changes every key, and existing
		// values stop decrypting. pIdentifier must equal the one used for encryption.
		String keyFragment = pContext.getString(R.string.account_security_key_fragment);
		String deviceStuff;
		if (pAddAndroidId)
		{
			// read the android_id several times and make sure it doesn't change
			deviceStuff = Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			// If the android_id differs between the first and the last read, a fixed string is
			// used, so the key never rests on a changing id.
			if (!TextUtils.equals(deviceStuff, Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID)))
			{
				deviceStuff = "Android ID unstable!";
			}
		}
		else
		{
			deviceStuff = getInstallationHash(pContext);
		}

		String random_stuff = keyFragment + deviceStuff + KEY_FRAGMENT + pIdentifier;

		// Below API 10 the key comes from a seeded SHA1PRNG. pSalt, ITERATIONS and pAlgorithm are
		// not used on this path.
		if (android.os.Build.VERSION.SDK_INT < 10)
		{
			KeyGenerator generator = KeyGenerator.getInstance("AES");

			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.setSeed(random_stuff.getBytes("UTF-8"));

			generator.init(256, random);

			return generator.generateKey();
		}

		// ITERATIONS is not stored with the value, so changing it breaks all stored passwords. 256
		// bits gives a 32 byte key, which is AES-256.
		PBEKeySpec spec = new PBEKeySpec(random_stuff.toCharArray(), pSalt, ITERATIONS, 256);

		SecretKeyFactory factory = SecretKeyFactory.getInstance(pAlgorithm);

		byte[] derived_key = factory.generateSecret(spec).getEncoded();

		return new SecretKeySpec(derived_key, "AES");
	}


	/**
	 * Generate a random block of random bytes with a given size.
	 *
	 * @param size
	 * 		The length of the byte array to generate.
	 *
	 * @return A random byte array of the given length.
	 */
	private static byte[] randomBytes(int size)
	{
		SecureRandom random = new SecureRandom();

		byte[] salt = new byte[size];

		random.nextBytes(salt);

		return salt;
	}


	@Override
	public String encrypt(Context pContext, String pIdentifier, String pPasssword)
	{
		// skip empty passwords

		if (TextUtils.isEmpty(pPasssword))
		{
			// Null and empty passwords are returned unchanged.
			return pPasssword;
		}

		// Encryption always uses the DEFAULT derivation: the installation hash with
		// PBKDF2WithHmacSHA1. A new 8 byte salt and a new IV are drawn each call, so the same
		// password encrypts differently every time.
		try
		{
			// generate salt
			byte[] salt = randomBytes(8);
			// derive a key
			SecretKey key = deriveKey(pContext, salt, pIdentifier, "PBKDF2WithHmacSHA1", false);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// The IV is one cipher block long, which is 16 bytes for AES.
			byte[] ivBytes = randomBytes(cipher.getBlockSize());

			IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);

			cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);

			byte[] encryptedPassword = cipher.doFinal(pPasssword.getBytes("UTF-8"));

			// return encrypted password in the format PREFIX%IV%SALT%ENCRYPTED
			return PASSWORD_PREFIX + "%" + Base64.encodeToString(ivBytes, Base64.NO_WRAP) + "%" + Base64.encodeToString(salt, Base64.NO_WRAP) + "%" + Base64.encodeToString(encryptedPassword, Base64.NO_WRAP);

		}
		catch (InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e)
		{
			Log2.e(TAG, "error", e);
			// On failure the plain password is returned without the prefix, and decrypt passes
			// such values through unchanged.
			return pPasssword;
		}
	}


	@Override
	public String decrypt(Context pContext, String pIdentifier, String pPasssword)
	{
		// skip empty passwords

		if (TextUtils.isEmpty(pPasssword))
		{
			return pPasssword;
		}

		byte[] ivBytes, salt, encryptedPassword;
		try
		{
			// parse the encrypted password
			String[] decodedPassword = pPasssword.split("%");
			// Base64 never produces '%', so a value written by encrypt splits into exactly 4
			// parts. Anything else is taken as plain text.
			if (decodedPassword.length != 4 || !PASSWORD_PREFIX.equals(decodedPassword[0]))
			{
				// this password is likely not encrypted, skip it
				return pPasssword;
			}

			// Invalid Base64 throws IllegalArgumentException, which is caught below, and the value
			// is returned as is.
			ivBytes = Base64.decode(decodedPassword[1], Base64.NO_WRAP);
			salt = Base64.decode(decodedPassword[2], Base64.NO_WRAP);
			encryptedPassword = Base64.decode(decodedPassword[3], Base64.NO_WRAP);
		}
		catch (IllegalArgumentException e)
		{
			// this is probably not an encrypted password
			return pPasssword;
		}

		// try the default key first, then each fallback key in turn until one of them decrypts the password
		for (KeyDerivationFallback keyFallback = KeyDerivationFallback.DEFAULT; keyFallback != null; keyFallback = keyFallback.nextFallback())
		{
			try
			{
				// isFallback() picks the android_id instead of the installation hash.
				// getAlgorithm() picks the PBKDF2 variant.
				SecretKey key = deriveKey(pContext, salt, pIdentifier, keyFallback.getAlgorithm(), keyFallback.isFallback());

				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

				IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
				cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

				return new String(cipher.doFinal(encryptedPassword), "UTF-8");
			}
			catch (InvalidKeyException e)
			{
				Log2.e(TAG, "error", e);
			}
			catch (NoSuchAlgorithmException e)
			{
				Log2.e(TAG, "error", e);
			}
			catch (InvalidKeySpecException e)
			{
				Log2.e(TAG, "error", e);
			}
			catch (NoSuchPaddingException e)
			{
				Log2.e(TAG, "error", e);
			}
			catch (InvalidAlgorithmParameterException e)
			{
				Log2.e(TAG, "error", e);
			}
			catch (IllegalBlockSizeException e)
			{
				Log2.e(TAG, "error", e);
			}
			catch (BadPaddingException e)
			{
				// A wrong key normally shows up as bad padding. Every caught exception lets the
				// loop go on to the next derivation.
				if (keyFallback.nextFallback() != null)
				{
					Log2.d(TAG, "trying " + keyFallback.nextFallback());
				}
				else
				{
					Log2.e(TAG, "giving up!");
				}
			}
			catch (UnsupportedEncodingException e)
			{
				Log2.e(TAG, "error", e);
			}
		}

		// none of the keys worked, return the value unchanged
		return pPasssword;
	}

	/**
	 * Decryption tries DEFAULT, FALLBACK_KEY, FALLBACK_CHIFFRE, then FALLBACK_CHIFFE_FALLBACK_KEY.
	 * A null from nextFallback() ends the chain.
	 */
	private enum KeyDerivationFallback
	{
		DEFAULT
		{
			@Override
			public KeyDerivationFallback nextFallback()
			{
				return FALLBACK_KEY;
			}
		},
		FALLBACK_KEY
		{
			@Override
			public boolean isFallback()
			{
				return true;
			}


			@Override
			public KeyDerivationFallback nextFallback()
			{
				// The two And8bit entries are tried only when SDK_INT is above 18.
				if (android.os.Build.VERSION.SDK_INT > 18)
				{
					return FALLBACK_CHIFFRE;
				}
				else
				{
					return null;
				}
			}
		},
		// this fallback will only be used on KitKat or higher devices.

		FALLBACK_CHIFFRE
		{
			@Override
			public String getAlgorithm()
			{
				// This variant uses only the lower 8 bits of each password char.
				return "PBKDF2WithHmacSHA1And8bit";
			}


			@Override
			public KeyDerivationFallback nextFallback()
			{
				return FALLBACK_CHIFFE_FALLBACK_KEY;
			}
		},
		FALLBACK_CHIFFE_FALLBACK_KEY
		{
			@Override
			public String getAlgorithm()
			{
				return "PBKDF2WithHmacSHA1And8bit";
			}


			@Override
			public boolean isFallback()
			{
				return true;
			}


			@Override
			public KeyDerivationFallback nextFallback()
			{
				return null;
			}
		};


		public boolean isFallback()
		{
			return false;
		}


		public String getAlgorithm()
		{
			return "PBKDF2WithHmacSHA1";
		}


		public abstract KeyDerivationFallback nextFallback();
	}

}
