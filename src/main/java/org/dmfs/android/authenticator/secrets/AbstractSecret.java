package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.dmfs.android.authenticator.crypto.PasswordCipherProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * The common part of {@link StoredSecret} and {@link AuthToken}: the fields of a secret are stored as a JSON object holding the type name and the encrypted
 * JSON array of the fields. {@link #toString()} returns that form, the one kept in the AccountManager.
 */
abstract class AbstractSecret implements Parcelable
{
	private String mSerialized;


	AbstractSecret()
	{
		/* used by the creators, initFromParcel sets the state */
	}


	AbstractSecret(Context context, Object... fields)
	{
		JSONArray array = new JSONArray();
		for (Object field : fields)
		{
			array.put(field == null ? JSONObject.NULL : field.toString());
		}
		try
		{
			mSerialized = new JSONObject().put("type", getTypeName())
				.put("secret", PasswordCipherProvider.INSTANCE.encrypt(context, getTypeName(), array.toString())).toString();
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("can't serialize secret", e);
		}
	}


	/**
	 * Takes the stored form of a secret. Call {@link #initialize(Context)} to read its fields.
	 *
	 * @throws IllegalArgumentException
	 * 		if the string is not a secret of this type.
	 */
	AbstractSecret(String serialized)
	{
		try
		{
			if (!getTypeName().equals(new JSONObject(serialized).getString("type")))
			{
				throw new IllegalArgumentException("not a " + getTypeName());
			}
		}
		catch (JSONException | NullPointerException e)
		{
			throw new IllegalArgumentException("not a secret", e);
		}
		mSerialized = serialized;
	}


	/**
	 * Decrypts the stored fields and hands them to {@link #parseFields(String)}.
	 */
	public void initialize(Context context)
	{
		try
		{
			parseFields(PasswordCipherProvider.INSTANCE.decrypt(context, getTypeName(), new JSONObject(mSerialized).getString("secret")));
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("not a secret", e);
		}
	}


	/**
	 * Splits the decrypted fields into exactly <code>count</code> values.
	 *
	 * @throws IllegalArgumentException
	 * 		if the number of fields differs.
	 */
	protected String[] splitFields(String fields, int count)
	{
		try
		{
			JSONArray array = new JSONArray(fields);
			if (array.length() != count)
			{
				throw new IllegalArgumentException("expected " + count + " fields, found " + array.length());
			}
			String[] result = new String[count];
			for (int i = 0; i < count; ++i)
			{
				result[i] = array.isNull(i) ? null : array.getString(i);
			}
			return result;
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("invalid fields", e);
		}
	}


	protected abstract void parseFields(String fields);


	public abstract String getTypeName();


	protected void initFromParcel(Parcel parcel)
	{
		mSerialized = parcel.readString();
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mSerialized);
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public String toString()
	{
		return mSerialized;
	}
}
