package org.dmfs.dav;

import android.content.Context;


/**
 * The {@link org.dmfs.text.tokens.TokenResolver} the sync adapters hand to {@link DavClient#setUserAgent(String, org.dmfs.text.tokens.TokenResolver)}:
 * the user agent tokens of the app and the device, as {@link UserAgentInfo} resolves them.
 */
public class AppHeaderProvider extends UserAgentInfo
{
	public AppHeaderProvider(Context context)
	{
		super(context);
	}
}
