/*
 * Writes one line through Log2 to a file opened as "1-setup", then builds the debug preference
 * screen. It checks that the log file category holds exactly one entry titled with a ".log"
 * suffix. It then fires the log-to-file checkbox's change listener with true and reads the value
 * stored under "file_log_level".
 */
package org.dmfs.carddav.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;

import org.dmfs.log.Log2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The debug screen lists the log files the setup wrote, and its switch stores the file log level the sync adapters read.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPreferenceEditorTest
{
	@SuppressWarnings("deprecation")
	@Test
	public void testListsLogFilesAndStoresLevel() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Log2.open(context, "1-setup", false);
		Log2.info("test", "discovery started");
		// Log2 is closed before the screen is built, so the file exists when the screen collects
		// its entries.
		Log2.close();

		DebugPreferenceEditor editor = Robolectric.buildActivity(DebugPreferenceEditor.class).setup().get();

		PreferenceCategory files = (PreferenceCategory) editor.findPreference("debug_options_log_files");
		assertEquals(1, files.getPreferenceCount());
		assertEquals("1-setup.log", files.getPreference(0).getTitle().toString());

		CheckBoxPreference logToFile = (CheckBoxPreference) editor.findPreference("debug_options_log_to_file");
		// Calling the listener directly tests what it stores, whatever it returns about accepting
		// the change.
		logToFile.getOnPreferenceChangeListener().onPreferenceChange(logToFile, true);
		// The package name plus "_preferences" is the file Android's default shared preferences
		// use, so this reads what the listener wrote there.
		assertEquals("2", context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("file_log_level", null));
	}
}
