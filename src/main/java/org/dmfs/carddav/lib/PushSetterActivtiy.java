package org.dmfs.carddav.lib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Shows or hides the push setting in the account's settings, depending on the path of the given URL. The settings screen is used to actually
 * toggle the push status.
 */
public class PushSetterActivtiy extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// a path of "/enable" makes the setting visible, any other path hides it
		boolean enable = false;
		Uri url = getIntent().getData();
		// Without a URL or a path, nothing is stored and the earlier flag is kept.
		if (url != null && url.getPath() != null)
		{
			enable = "/enable".equals(url.getPath());

			SharedPreferences prefs = getSharedPreferences("push_prefs", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("enable_push", enable);
			// commit writes synchronously, so the flag is stored before finish.
			// AccountPreferenceEditor reads it in its onCreate.
			editor.commit();

			Toast.makeText(this, getString(R.string.app_name) + (enable ? " push setting visible " : " push setting hidden"), Toast.LENGTH_LONG).show();
		}

		finish();
	}
}
