package org.dmfs.carddav.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Turns a setup link into a CREATE_ACCOUNT intent for this package and passes that activity's
 * result back to the caller.
 */
public class SetupLinkReceiver extends Activity
{
	private static final String TAG = "org.dmfs.carddav.lib.SetupLinkReceiver";


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		setResult(resultCode, data);
		finish();

	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Runs only on first creation, so recreating the activity does not start account creation
		// a second time.
		if (savedInstanceState == null)
		{
			Intent i = getIntent();
			Uri dataUrl = i.getData();
			Bundle origExtras = i.getExtras();

			Intent intent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT");
			intent.setPackage(getPackageName());

			// put the original extras
			if (origExtras != null)
			{
				intent.putExtras(origExtras);
			}

			// build the url from scheme, host, optional port and path
			StringBuilder sb = new StringBuilder();
			// dataUrl is assumed to be non-null.
			String host = dataUrl.getHost();
			if (host != null)
			{
				String path = dataUrl.getEncodedPath();
				int port = dataUrl.getPort();
				sb.append(dataUrl.getScheme().endsWith("s") ? "https://" : "http://").append(host).append(port >= 0 ? ":" + port : "")
					.append(path == null ? "" : path);
				intent.putExtra("url", sb.toString());
			}

			String userInfo = dataUrl.getUserInfo();
			if (userInfo != null)
			{
				// The user info is split at the first colon, so "u:a:b" gives username "u" and
				// password "a:b".
				int cpos = userInfo.indexOf(":");
				if (cpos >= 0)
				{
					// user-info is in the form username:password. Overwrites the original extras, if given
					intent.putExtra("username", userInfo.substring(0, cpos));
					intent.putExtra("password", userInfo.substring(cpos + 1));
				}
				else
				{
					// just a username in the user-info
					intent.putExtra("username", userInfo);
				}
			}

			// A password passed as an extra overrides one taken from the user info.
			if (origExtras != null && origExtras.containsKey("org.dmfs.authenticator.setup.PASSWORD"))
			{
				intent.putExtra("password", origExtras.getString("org.dmfs.authenticator.setup.PASSWORD"));
			}

			Bundle queryData = new Bundle();
			// parse the fragment and add everything to the queryData bundle
			String fragment = dataUrl.getEncodedFragment();
			// The fragment is split on "&" and each key and value is URL-decoded. A part without
			// "=" is stored as "true", so "auth=x&ro" gives auth="x" and ro="true". A repeated key
			// keeps its last value.
			if (fragment != null)
			{
				// get all parameter pairs
				String[] queryList = fragment.split("&");
				// parse all parameters
				for (String query : queryList)
				{
					try
					{
						int pos = query.indexOf("=");
						if (pos >= 0)
						{
							String key = URLDecoder.decode(query.substring(0, pos), "UTF-8");
							String value = URLDecoder.decode(query.substring(pos + 1), "UTF-8");
							queryData.putString(key, value);
						}
						else
						{
							queryData.putString(URLDecoder.decode(query, "UTF-8"), "true");
						}
					}
					catch (UnsupportedEncodingException e)
					{
						// this actually can't happen because UTF-8 should always be supported
						e.printStackTrace();
					}
				}

				intent.putExtra("defaults", queryData);
			}

			// The "auth" fragment parameter becomes the intent data. When it is absent,
			// "password:" is used.
			String authtype = queryData.getString("auth");
			intent.setData(Uri.parse(authtype == null ? "password:" : authtype));

			startActivityForResult(intent, 0);
		}
	}
}
