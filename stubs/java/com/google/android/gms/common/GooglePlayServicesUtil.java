/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (not served on Maven Central): the stand-in GoogleCloudMessaging is part of the app, so the
 * services count as available (0) wherever the app runs.
 */
package com.google.android.gms.common;

import android.content.Context;


public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return 0;
	}
}
