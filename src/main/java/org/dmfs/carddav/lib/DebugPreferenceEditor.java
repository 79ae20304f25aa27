/*
 * Shows a debug screen that switches file logging on or off and lists saved log files. onCreate
 * binds a checkbox to the "file_log_level" string in the app's default shared preferences file,
 * where level 8 means off and any other level means on. Each file name returned by Log2 becomes a
 * preference; clicking one reads the whole file and shows its text in a forced bug notification
 * with a send button.
 */
package org.dmfs.carddav.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.log.Log2;

public class DebugPreferenceEditor extends PreferenceActivity
{

	@SuppressWarnings("unused")
	private final static String TAG = "org.dmfs.carddav.sync.DebugPreferenceEditor";

	private SharedPreferences preferences;


	/**
	 * The clicked preference's title is the log file name. The file is read in 64 KiB chunks until
	 * read returns 0 or -1, and the bytes are turned into text with the platform default charset.
	 * Read errors are only printed, and the click is still reported handled.
	 */
	Preference.OnPreferenceClickListener logFileClickListener = new Preference.OnPreferenceClickListener()
	{

		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			try
			{
				// open log file
				String fileName = preference.getTitle().toString();
				InputStream logStream = Log2.openLogFile(DebugPreferenceEditor.this, fileName);

				// read file content
				ByteArrayOutputStream logContentBuffer = new ByteArrayOutputStream();
				byte[] buffer = new byte[65536];
				int len = logStream.read(buffer, 0, buffer.length);
				while (len > 0)
				{
					logContentBuffer.write(buffer, 0, len);
					len = logStream.read(buffer, 0, buffer.length);
				}
				logStream.close();

				// compose notification
				org.dmfs.bugNotifications.BugNotification.Builder bnBuilder = new org.dmfs.bugNotifications.BugNotification.Builder(
					DebugPreferenceEditor.this);
				bnBuilder.setTitle("Log " + fileName);
				bnBuilder.setMessage(logContentBuffer.toString());
				bnBuilder.setForce(true);
				bnBuilder.setShowSendButton(true);

				// show notification
				bnBuilder.showNotification(false);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return true;
		}
	};


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Package name plus "_preferences" is the file name Android uses for the default shared
		// preferences.
		preferences = getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", MODE_PRIVATE);
		addPreferencesFromResource(R.xml.debug_preferences);

		// init file logging switch
		CheckBoxPreference debugPref = (CheckBoxPreference) findPreference("debug_options_log_to_file");

		// A missing key defaults to "8" and so shows unchecked; a stored value that is not a
		// number makes Integer.parseInt throw here.
		debugPref.setChecked(Integer.parseInt(preferences.getString("file_log_level", String.valueOf(8))) != 8);
		debugPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				SharedPreferences.Editor editor = preferences.edit();
				// Checked stores level 2, unchecked stores 8, matching the test above; commit
				// writes synchronously before the checkbox updates.
				editor.putString("file_log_level", String.valueOf(((Boolean) newValue) ? 2 : 8));
				editor.commit();
				return true;
			}
		});

		// Init saved log files
		String[] logFiles = Log2.getLogFiles(this);
		// With no log files the category is left untouched; otherwise it must exist in the XML.
		if (logFiles != null && logFiles.length > 0)
		{
			PreferenceCategory logFilePrefCategory = (PreferenceCategory) findPreference("debug_options_log_files");
			for (String logFile : logFiles)
			{
				Preference logFilePreference = new Preference(this);
				logFilePreference.setTitle(logFile);
				logFilePreference.setOnPreferenceClickListener(logFileClickListener);
				logFilePrefCategory.addPreference(logFilePreference);
			}
		}
	}

}
