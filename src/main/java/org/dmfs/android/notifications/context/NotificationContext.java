package org.dmfs.android.notifications.context;

import android.content.Context;

import org.dmfs.android.notifications.NotificationInflater;

/**
 * The values the texts of a notification XML can refer to when {@link NotificationInflater} inflates it. A text resource gets the app label as its
 * first argument, so <code>%1$s</code> in it shows the label.
 */
public class NotificationContext
{
	private final Context mContext;
	private final CharSequence mAppLabel;


	/**
	 * Creates a {@link NotificationContext} for the app of the given {@link Context}.
	 * 
	 * @param context
	 *            A {@link Context}.
	 */
	public NotificationContext(Context context)
	{
		mContext = context;
		mAppLabel = context.getApplicationInfo().loadLabel(context.getPackageManager());
	}


	/**
	 * Returns the string resource with the given id, formatted with the app label.
	 * 
	 * @param resId
	 *            The id of a string resource.
	 * @return The text.
	 */
	public String getString(int resId)
	{
		return mContext.getString(resId, mAppLabel);
	}
}
