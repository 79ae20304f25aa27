package org.dmfs.android.contactutils.utils;

import android.content.Context;

import java.io.IOException;

import org.dmfs.log.Log2;

/**
 * Starts the log file of the contact copy tool; the tool logs through {@link Log2}.
 */
public final class Logger
{
	private Logger()
	{
	}


	/**
	 * Starts logging the copy to the log file "contactcopy" (continued if it exists).
	 */
	public static void init(Context context)
	{
		try
		{
			Log2.open(context, "contactcopy", true);
		}
		catch (IOException e)
		{
			Log2.w("Logger", "can not open log file", e);
		}
	}
}
