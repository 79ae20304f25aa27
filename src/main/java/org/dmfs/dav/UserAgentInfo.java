package org.dmfs.dav;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.dmfs.text.tokens.TokenResolver;


/**
 * Resolves the tokens of a user agent template ({@link DavClient#setUserAgent(String, TokenResolver)}) to facts about the app and the device:
 * <code>{app_name}</code>, <code>{app_version}</code>, <code>{package}</code>, <code>{android_version}</code>, <code>{manufacturer}</code> and
 * <code>{model}</code>.
 */
public class UserAgentInfo implements TokenResolver
{
	private final Context mContext;


	public UserAgentInfo(Context context)
	{
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}


	@Override
	public String resolve(String token)
	{
		switch (token)
		{
			case "app_name":
				return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
			case "app_version":
				try
				{
					return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					return null;
				}
			case "package":
				return mContext.getPackageName();
			case "android_version":
				return Build.VERSION.RELEASE;
			case "manufacturer":
				return Build.MANUFACTURER;
			case "model":
				return Build.MODEL;
			default:
				return null;
		}
	}
}
