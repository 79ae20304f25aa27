/*
 * Stand-in for Google Play services' GoogleCloudMessaging (not served on Maven Central), with only the members the app calls. register() issues a
 * registration id computed from the app's package name and the sender ids (the same request gives the same id); getMessageType reads the type a GCM
 * broadcast carries.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;


public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context mContext;


	private GoogleCloudMessaging(Context context)
	{
		mContext = context;
	}


	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context.getApplicationContext());
	}


	public String register(String... senderIds) throws IOException
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(mContext.getPackageName().getBytes(StandardCharsets.UTF_8));
			for (String senderId : senderIds)
			{
				digest.update((":" + senderId).getBytes(StandardCharsets.UTF_8));
			}
			return Base64.encodeToString(digest.digest(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}


	public String getMessageType(Intent intent)
	{
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
		{
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
