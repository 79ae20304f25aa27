/*
 * Lets the user pick setup options on a preference screen and hands the choices back to the caller
 * as a Bundle of strings. Values arrive and leave under the same extra key, the class name plus
 * ".VALUES". restorePreferences walks the preference tree on first creation to apply them, and
 * savePreferences walks it again when back is pressed to collect them. List preferences carry
 * their value string and checkboxes "true" or "false", and nested groups are handled by recursion.
 */
package org.dmfs.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.TextUtils;

import org.dmfs.caldav.lib.AppResources;

public class SetupOptionsActivity extends PreferenceActivity
{

	/**
	 * Shows the label of the newly chosen list entry as the summary; returning true lets the
	 * change be stored.
	 */
	private final Preference.OnPreferenceChangeListener mSummaryUpdater = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if (preference instanceof ListPreference)
			{
				ListPreference listPref = (ListPreference) preference;
				// findIndexOfValue maps the value string to its position, which indexes the
				// parallel entries array: a value at index 1 shows the second entry's label.
				listPref.setSummary(listPref.getEntries()[listPref.findIndexOfValue((String) newValue)]);
			}
			return true;
		}
	};


	/**
	 * Restore previously selected values.
	 */
	private void restorePreferences(PreferenceGroup group, Bundle values)
	{

		for (int c = 0, count = group.getPreferenceCount(); c < count; ++c)
		{
			Preference p = group.getPreference(c);

			if (p instanceof PreferenceGroup)
			{
				restorePreferences((PreferenceGroup) p, values);
			}
			else if (p instanceof ListPreference)
			{
				// restore preference
				ListPreference listPref = (ListPreference) p;

				String key = listPref.getKey();
				// restore value
				if (values != null && values.containsKey(key))
				{
					listPref.setValue(values.getString(key));
				}

				// set summary
				if (TextUtils.isEmpty(listPref.getSummary()))
				{
					listPref.setOnPreferenceChangeListener(mSummaryUpdater);
					listPref.setSummary(listPref.getEntry());
				}
			}
			else if (p instanceof CheckBoxPreference)
			{
				// restore preference
				CheckBoxPreference checkBoxPref = (CheckBoxPreference) p;
				String key = p.getKey();

				// restore value
				if (values != null && values.containsKey(key))
				{
					// parseBoolean yields true only for "true", ignoring case; any other string
					// unchecks the box.
					checkBoxPref.setChecked(Boolean.parseBoolean(values.getString(key)));
				}
			}
		}
	}


	private void savePreferences(PreferenceGroup group, Bundle bundle)
	{
		for (int c = 0, count = group.getPreferenceCount(); c < count; ++c)
		{
			Preference p = group.getPreference(c);

			if (p instanceof PreferenceGroup)
			{
				savePreferences((PreferenceGroup) p, bundle);
			}
			else
			{
				String key;
				String value;

				if (p instanceof ListPreference)
				{
					ListPreference listPref = (ListPreference) p;
					key = listPref.getKey();
					value = listPref.getValue();
				}
				else if (p instanceof CheckBoxPreference)
				{
					CheckBoxPreference checkBoxPref = (CheckBoxPreference) p;
					key = checkBoxPref.getKey();
					value = Boolean.toString(checkBoxPref.isChecked());
				}
				else
				{
					// Other preference types carry no value to save and are left out of the
					// bundle.
					continue;
				}
				bundle.putString(key, value);
			}
		}
	}


	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent();
		Bundle selection = new Bundle();
		// Back does not call the superclass; it returns RESULT_OK with the current selection and
		// finishes, so leaving the screen always counts as confirming.
		savePreferences(getPreferenceScreen(), selection);
		intent.putExtra(SetupOptionsActivity.class.getName() + ".VALUES", selection);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(AppResources.xml.authenticator_setup_preferences);
		// Caller values are applied only when there is no saved instance state, that is on first
		// creation, not after the activity is recreated.
		if (savedInstanceState == null)
		{
			Intent intent = getIntent();
			restorePreferences(getPreferenceScreen(), intent.getBundleExtra(SetupOptionsActivity.class.getName() + ".VALUES"));
		}
	}
}
