package org.dmfs.android.deviceutils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.dmfs.tools.CertificateCodec;

/**
 * This class provides some utility methods to check the brand, manufacturer, model and product of the device against lists of salted hashes from the
 * resources.
 * <p>
 * <strong>Notes:</strong>
 * <ul>
 * <li>The manufacturer, model and brand names are used as reported by the system.</li>
 * <li>If no hash values are defined or no salt is provided, all methods will return <code>true</code>.</li>
 * </ul>
 */
public class DeviceChecks
{

	/**
	 * A little helper to create hashes based on a given salt and a give value.
	 * 
	 * @param method
	 *            The hash algorithm like "SHA1"
	 * @param salt
	 *            The salt, additional to the internal plain one
	 * @param value
	 *            The value to hash, could be the manufacturer or something like that.
	 * @return The encoded hash
	 * @throws NoSuchAlgorithmException
	 *            If the hash algorithm is not available.
	 */
	private static String hash(String method, String salt, String value) throws NoSuchAlgorithmException
	{
		// The stored hashes must be computed over exactly this concatenation: the fixed prefix,
		// then the salt, then the value. Changing the order or the prefix makes every existing
		// hash unusable.
		String hash = "IblkasdGkaho62gIVZljv"+salt+value;
		// getBytes() uses the platform default charset, so the resulting bytes depend on it.
		byte[] bytesOfMessage = hash.getBytes();

		MessageDigest md = MessageDigest.getInstance(method);
		// The encoded digest is compared verbatim against the resource entries, so those entries
		// must use the same encoding.
		return CertificateCodec.toHex("", md.digest(bytesOfMessage));
	}
	
	/**
	 * Checks brand, manufacturer, model and product of the device.
	 * 
	 * @param context
	 *            A {@link Context}
	 * @return <code>true</code> if all checks pass, else <code>false</code>.
	 */
	public static boolean isGenuineDevice( Context context )
	{
		// Checks run in the order brand, manufacturer, model, product and stop at the first
		// failure.
		return hasValidBrand( context ) && hasValidManufacturer( context ) && hasValidModel( context ) && hasValidProduct( context );
	}

	/**
	 * Return <code>true</code> if the given value match at least one hash value of the list
	 * 
	 * @param context 
	 *            {@link Context}
	 * @param stringArrayResource
	 *            A resource id pointing to a string-array
	 * @param value
	 *            The value to check
	 * @return
	 *            <code>true</code> if the value match at least one entry in <code>stringArrayResource</code> or if no salt or no hashes are defined
	 */
	public static boolean matchesHashes(Context context, int stringArrayResource, String value)
	{
		// Every call reads the resources and computes the hash again; nothing is cached.
		Resources res = context.getResources();
		String[] deviceHashes = res.getStringArray( stringArrayResource );
		String salt = res.getString(org.dmfs.carddav.lib.R.string.org_dmfs_android_deviceutils_salt);
		
		// With no salt or no hashes the check passes for every device. Filling only one of the two
		// still disables it.
		if (TextUtils.isEmpty(salt) || deviceHashes == null || deviceHashes.length <= 0)
			return true;
		
		try
		{
			// The same salt is used for all four lists; only the value and the array differ.
			String hash = hash("SHA1", salt, value);
			for (String h: deviceHashes) {
				// TextUtils.equals also treats two nulls as equal.
				if (TextUtils.equals(h, hash))
					return true;
			}
		}
		catch ( NoSuchAlgorithmException e )
		{
			// If SHA1 is unavailable the device is rejected rather than accepted.
			return false;
		}
		
		return false;
	}

	/**
	 * @param context 
	 *            	A {@link Context}
	 * @return 
	 * 			<ul>
	 * 			<li><code>true</code> in case the manufacturer is part of the white-list.</li>
	 * 			<li><code>true</code> if no white-list is defined.</li>
	 * 			</ul>
	 */
	public static boolean hasValidManufacturer( Context context )
	{
		return matchesHashes(context, org.dmfs.carddav.lib.R.array.org_dmfs_android_deviceutils_valid_manufacturer_hashes, Build.MANUFACTURER);
	}

	/**
	 * @param context  A {@link Context}
	 * @return 
	 * 			<ul>
	 * 			<li><code>true</code> in case the brand is part of the white-list.</li>
	 * 			<li><code>true</code> if no white-list is defined.</li>
	 * 			</ul> 
	 */
	public static boolean hasValidBrand( Context context )
	{
		return matchesHashes(context, org.dmfs.carddav.lib.R.array.org_dmfs_android_deviceutils_valid_brand_hashes, Build.BRAND);
	}

	/**
	 * @param context  A {@link Context}
	 * @return 
	 * 			<ul>
	 * 			<li><code>true</code> in case the model string is part of the white-list.</li>
	 * 			<li><code>true</code> if no white-list is defined.</li>
	 * 			</ul> 
	 */
	public static boolean hasValidModel( Context context )
	{
		return matchesHashes(context, org.dmfs.carddav.lib.R.array.org_dmfs_android_deviceutils_valid_model_hashes, Build.MODEL);
	}

    /**
     * @param context  A {@link Context}
     * @return
     * 			<ul>
     * 			<li><code>true</code> in case the product string is part of the white-list.</li>
     * 			<li><code>true</code> if no white-list is defined.</li>
     * 			</ul>
     */
    public static boolean hasValidProduct( Context context )
    {
        return matchesHashes(context, org.dmfs.carddav.lib.R.array.org_dmfs_android_deviceutils_valid_product_hashes, Build.PRODUCT);
    }
}
