/*
 * Edits the sync settings of one account, stored as string user data on that account. onCreate
 * inflates the preference XML, looks up each preference by key, reads the account from the
 * "account" intent extra, and calls loadSettings to copy stored values into the widgets. Any
 * preference may be absent from the XML, so most accesses are null-guarded. The shared change
 * listener keeps summaries and the conflict-policy enabled state current while the screen is open.
 * onDestroy calls saveSettings, which writes the widgets back and calls triggerSync only when the
 * stored sync interval changed.
 */
package org.dmfs.carddav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import org.dmfs.sync2.PeriodicSyncHelper;

public class AccountPreferenceEditor extends PreferenceActivity
{

	@SuppressWarnings("unused")
	private final static String TAG = "org.dmfs.carddav.sync.AccountPreferenceEditor";

	private AccountManager accountManager;
	private Account account;

	private CheckBoxPreference readOnly;
	private CheckBoxPreference strictReadOnly;
	private EditTextPreference socketTimeout;
	private EditTextPreference httpProxyHost;
	private ListPreference proxyType;

	private CheckBoxPreference preemptiveAuth;
	private ListPreference conflictPolicy;
	private ListPreference groupType;
	private CheckBoxPreference periodicSync;
	private ListPreference syncInterval;
	private ListPreference backgroundData;
	private CheckBoxPreference syncOver4G;
	private CheckBoxPreference syncOver3G;
	private CheckBoxPreference syncOverCdma;
	private CheckBoxPreference syncOverGprs;
	private CheckBoxPreference syncOverWlan;
	private CheckBoxPreference syncOverEdge;
	private CheckBoxPreference syncOverBt;
	private CheckBoxPreference syncOverLan;
	private CheckBoxPreference syncOverWimax;
	private CheckBoxPreference syncOverOther;
	private CheckBoxPreference enablePush;
	private CheckBoxPreference syncIm;
	private CheckBoxPreference syncPhoneticNames;
	private CheckBoxPreference syncRelations;

	private CheckBoxPreference paranoidTls;


	/**
	 * Only updates what is shown and always returns true, so the preference framework accepts and
	 * stores every change.
	 */
	private final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener()
	{

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if (ListPreference.class.isInstance(preference))
			{
				ListPreference listPref = (ListPreference) preference;
				// The summary shows the label at the same position as the new value; e.g. a value
				// at index 2 of the entry values shows getEntries()[2].
				listPref.setSummary(listPref.getEntries()[listPref.findIndexOfValue((String) newValue)]);
			}
			else if (EditTextPreference.class.isInstance(preference))
			{
				EditTextPreference editPref = (EditTextPreference) preference;
				editPref.setSummary((String) newValue);
			}
			else if (CheckBoxPreference.class.isInstance(preference))
			{
				CheckBoxPreference checkBoxPref = (CheckBoxPreference) preference;

				if (checkBoxPref == readOnly)
				{
					// Checking read-only disables the conflict policy and unchecking re-enables
					// it, the same rule onCreate applies to the initial state.
					conflictPolicy.setEnabled(!(Boolean) newValue);
				}
			}

			return true;
		}
	};


	/**
	 * Boolean flags go through Boolean.parseBoolean, so a missing key (null) or any text other
	 * than "true" (ignoring case) shows unchecked. Without an account no widget is touched.
	 */
	private void loadSettings()
	{
		if (account == null)
		{
			return;
		}

		if (readOnly != null)
		{
			readOnly.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "RO")));
		}
		if (socketTimeout != null)
		{
			String timeout = accountManager.getUserData(account, "socket_timeout");
			if (TextUtils.isEmpty(timeout))
			{
				// A missing or empty stored timeout falls back to the resource default, so the
				// field is never blank.
				timeout = getString(R.string.default_socket_timeout);
			}
			socketTimeout.setText(timeout);
		}
		if (httpProxyHost != null)
		{
			httpProxyHost.setText(accountManager.getUserData(account, "http_proxy_host"));
			// proxyType is loaded only inside this branch and loadListPreference dereferences it,
			// so proxyType must exist whenever httpProxyHost does.
			loadListPreference(proxyType, "proxy_type", R.string.default_proxy_type);
		}
		if (strictReadOnly != null)
		{
			strictReadOnly.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "SRO")));
		}
		if (preemptiveAuth != null)
		{
			preemptiveAuth.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH")));
		}
		if (syncIm != null)
		{
			syncIm.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_im")));
		}
		if (syncPhoneticNames != null)
		{
			syncPhoneticNames.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_phonetic_names")));
		}
		if (syncRelations != null)
		{
			syncRelations.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_relations")));
		}
		if (paranoidTls != null)
		{
			paranoidTls.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
		}

		String vConflictPolicy = accountManager.getUserData(account, "CONFLICTPOLICY");
		if (conflictPolicy != null)
		{
			// A stored value that is not among the list's entry values, including null when never
			// stored, is replaced by the default policy.
			if (conflictPolicy.findIndexOfValue(vConflictPolicy) >= 0)
			{
				conflictPolicy.setValue(vConflictPolicy);
			}
			else
			{
				// set the default policy
				conflictPolicy.setValue(getString(R.string.default_conflict_policy));
			}
		}

		// The variable is reused here to hold the stored group type.
		vConflictPolicy = accountManager.getUserData(account, "group_type");
		if (groupType != null)
		{
			// A never-stored group type disables the list; saveSettings skips disabled lists, so
			// the key stays unset for such accounts.
			if (vConflictPolicy != null)
			{
				// the grouptype has been set before
				if (groupType.findIndexOfValue(vConflictPolicy) >= 0)
				{
					groupType.setValue(vConflictPolicy);
				}
				else
				{
					// set the default policy
					groupType.setValue(getString(R.string.group_type_default_value));
				}
			}
			else
			{
				// disable the preference if it's not set
				groupType.setEnabled(false);
			}
		}

		if (enablePush != null)
		{
			enablePush.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "enable_push")));
		}
		if (periodicSync != null)
		{
			periodicSync.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "PERIODICSYNC")));
		}

		if (backgroundData != null)
		{
			loadListPreference(backgroundData, "HONOURBACKGROUNDDATA", R.string.honour_background_data_default);
		}

		// Only syncOver4G is checked for null; the other network checkboxes are assumed to exist
		// together with it, here and in saveSettings.
		if (syncOver4G != null)
		{
			// convert stored bit field to int
			int dataServices = 511;
			// 511 sets bits 1 through 256, so every network except "other" is checked by default.
			// Integer.parseInt throws NumberFormatException for a null or non-numeric value, so a
			// missing key also keeps this default.
			try
			{
				dataServices = Integer.parseInt(accountManager.getUserData(account, "DATASERVICES"));
			}
			catch (NumberFormatException e)
			{
				// keep the default
			}
			// set corresponding settings
			syncOver4G.setChecked((dataServices & 32) == 32);
			// Bits: 3G=1, CDMA=2, GPRS=4, WLAN=8, EDGE=16, 4G=32, BT=64, LAN=128, WiMAX=256,
			// other=sign bit. E.g. a stored "41" is 32+8+1, checking 4G, WLAN and 3G only.
			syncOver3G.setChecked((dataServices & 1) == 1);
			syncOverCdma.setChecked((dataServices & 2) == 2);
			syncOverGprs.setChecked((dataServices & 4) == 4);
			syncOverEdge.setChecked((dataServices & 16) == 16);
			syncOverWlan.setChecked((dataServices & 8) == 8);
			syncOverBt.setChecked((dataServices & 64) == 64);
			syncOverLan.setChecked((dataServices & 128) == 128);
			syncOverWimax.setChecked((dataServices & 256) == 256);
			// "Other" uses the sign bit, so the stored number turns negative when it is set; e.g.
			// all ten flags give 511|Integer.MIN_VALUE = -2147483137.
			syncOverOther.setChecked((dataServices & Integer.MIN_VALUE) == Integer.MIN_VALUE);
		}

		// The interval is only loaded when SDK_INT is above 7; on lower levels the list keeps the
		// value it already has.
		if (syncInterval != null && Build.VERSION.SDK_INT > 7)
		{
			syncInterval.setValue(accountManager.getUserData(account, "SYNCINTERVAL"));
		}
	}


	/**
	 * Uses the stored value when it is one of the list's entry values, otherwise the resource
	 * default; e.g. a never-stored key gives null, findIndexOfValue returns -1 and the default is
	 * set.
	 */
	private void loadListPreference(ListPreference listPreference, String key, int defaultValue)
	{
		String value = accountManager.getUserData(account, key);

		listPreference.setValue(listPreference.findIndexOfValue(value) < 0 ? getString(defaultValue) : value);
	}


	/**
	 * Writes each present widget back as a string; booleans become "true" or "false", the form
	 * loadSettings parses.
	 */
	@SuppressWarnings("deprecation")
	private void saveSettings()
	{
		if (account == null)
		{
			return;
		}

		if (readOnly != null)
		{
			accountManager.setUserData(account, "RO", String.valueOf(readOnly.isChecked()));
		}
		if (socketTimeout != null)
		{
			accountManager.setUserData(account, "socket_timeout", socketTimeout.getText());
		}
		if (httpProxyHost != null)
		{
			accountManager.setUserData(account, "http_proxy_host", httpProxyHost.getText());
		}
		if (proxyType != null)
		{
			accountManager.setUserData(account, "proxy_type", proxyType.getValue());
		}
		if (strictReadOnly != null)
		{
			accountManager.setUserData(account, "SRO", String.valueOf(strictReadOnly.isChecked()));
		}
		if (preemptiveAuth != null)
		{
			accountManager.setUserData(account, "PREEMPTIVEAUTH", String.valueOf(preemptiveAuth.isChecked()));
		}
		if (conflictPolicy != null)
		{
			accountManager.setUserData(account, "CONFLICTPOLICY", conflictPolicy.getValue());
		}
		// Saving only while enabled keeps an account without a stored group type from getting one.
		if (groupType != null && groupType.isEnabled())
		{
			accountManager.setUserData(account, "group_type", groupType.getValue());
		}
		if (periodicSync != null)
		{
			accountManager.setUserData(account, "PERIODICSYNC", String.valueOf(periodicSync.isChecked()));
		}
		if (syncIm != null)
		{
			accountManager.setUserData(account, "sync_im", String.valueOf(syncIm.isChecked()));
		}
		if (syncPhoneticNames != null)
		{
			accountManager.setUserData(account, "sync_phonetic_names", String.valueOf(syncPhoneticNames.isChecked()));
		}
		if (syncRelations != null)
		{
			accountManager.setUserData(account, "sync_relations", String.valueOf(syncRelations.isChecked()));
		}
		// Packs the checkboxes into the same bit layout loadSettings reads; e.g. only WLAN and
		// other checked gives 8|Integer.MIN_VALUE = -2147483640.
		if (syncOver4G != null)
		{
			// convert settings to an int bit field
			int dataServices = (syncOver4G.isChecked() ? 32 : 0)
				| (syncOver3G.isChecked() ? 1 : 0)
				| (syncOverCdma.isChecked() ? 2 : 0)
				| (syncOverGprs.isChecked() ? 4 : 0)
				| (syncOverEdge.isChecked() ? 16 : 0)
				| (syncOverBt.isChecked() ? 64 : 0)
				| (syncOverWimax.isChecked() ? 256 : 0)
				| (syncOverLan.isChecked() ? 128 : 0)
				| (syncOverOther.isChecked() ? Integer.MIN_VALUE : 0)
				| (syncOverWlan.isChecked() ? 8 : 0);
			// store it as string
			accountManager.setUserData(account, "DATASERVICES", String.valueOf(dataServices));
		}

		if (enablePush != null)
		{
			accountManager.setUserData(account, "enable_push", Boolean.toString(enablePush.isChecked()));
		}

		if (backgroundData != null)
		{
			accountManager.setUserData(account, "HONOURBACKGROUNDDATA", backgroundData.getValue());
		}

		if (syncInterval != null)
		{
			// Comparing against the stored value first makes triggerSync run only on a real
			// change; TextUtils.equals counts two nulls as equal.
			if (!TextUtils.equals(syncInterval.getValue(), accountManager.getUserData(account, "SYNCINTERVAL")))
			{
				accountManager.setUserData(account, "SYNCINTERVAL", syncInterval.getValue());
				// sync interval was changed, sync now with new time table
				triggerSync();
			}
		}

		if (paranoidTls != null)
		{
			accountManager.setUserData(account, "paranoid_tls", String.valueOf(paranoidTls.isChecked()));
		}
	}


	/**
	 * Requests an immediate sync, then, when periodic sync is checked, registers a periodic sync
	 * with the list value parsed by Long.valueOf, which throws NumberFormatException for
	 * non-numeric text. Requires periodicSync and syncInterval to be non-null.
	 */
	private void triggerSync()
	{
		PeriodicSyncHelper.requestSync(account, Bundle.EMPTY);
		if (periodicSync.isChecked())
		{
			PeriodicSyncHelper.addPeriodicSync(account, Long.valueOf(syncInterval.getValue()), Bundle.EMPTY);
		}
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before any findPreference lookup below, or every lookup
		// returns null.
		addPreferencesFromResource(R.xml.account_preferences_settings);

		accountManager = AccountManager.get(this);
		readOnly = (CheckBoxPreference) findPreference("read_only");
		strictReadOnly = (CheckBoxPreference) findPreference("strict_read_only");
		conflictPolicy = (ListPreference) findPreference("conflict_policy");

		periodicSync = (CheckBoxPreference) findPreference("sync_auto");

		preemptiveAuth = (CheckBoxPreference) findPreference("use_preemptive_authentication");
		syncInterval = (ListPreference) findPreference("syncinterval");
		syncOver4G = (CheckBoxPreference) findPreference("sync_over_4G");
		syncOver3G = (CheckBoxPreference) findPreference("sync_over_3G");
		syncOverCdma = (CheckBoxPreference) findPreference("sync_over_CDMA");
		syncOverGprs = (CheckBoxPreference) findPreference("sync_over_GPRS");
		syncOverEdge = (CheckBoxPreference) findPreference("sync_over_EDGE");
		syncOverWlan = (CheckBoxPreference) findPreference("sync_over_WLAN");
		syncOverBt = (CheckBoxPreference) findPreference("sync_over_BT");
		syncOverLan = (CheckBoxPreference) findPreference("sync_over_LAN");
		syncOverWimax = (CheckBoxPreference) findPreference("sync_over_WIMAX");
		syncOverOther = (CheckBoxPreference) findPreference("sync_over_other");
		backgroundData = (ListPreference) findPreference("backgrounddata");

		groupType = (ListPreference) findPreference("new_group_group_type");

		socketTimeout = (EditTextPreference) findPreference("socket_timeout");
		proxyType = (ListPreference) findPreference("proxy_type");
		httpProxyHost = (EditTextPreference) findPreference("http_proxy_host");

		enablePush = (CheckBoxPreference) findPreference("enable_push");
		syncIm = (CheckBoxPreference) findPreference("sync_im");
		syncPhoneticNames = (CheckBoxPreference) findPreference("sync_phonetic_names");
		syncRelations = (CheckBoxPreference) findPreference("sync_relations");
		paranoidTls = (CheckBoxPreference) findPreference("paranoid_tls");

		// Without this extra the title stays unchanged and both loadSettings and saveSettings
		// return at once.
		account = getIntent().getParcelableExtra("account");

		if (account != null)
		{
			setTitle(getString(R.string.sync_settings_for) + " " + account.name);
		}

		// Loading must come before the summaries below are set, so getEntry and getText already
		// reflect the stored values.
		loadSettings();

		// The push option stays only when the enable_push resource string parses as true or the
		// push_prefs flag is set; the stored value was already loaded into it above.
		if (enablePush != null)
		{
			// remove the push option unless it's enabled in the resources or by a url
			if (!Boolean.parseBoolean(getString(R.string.enable_push)) && !getSharedPreferences("push_prefs", PreferenceActivity.MODE_PRIVATE).getBoolean("enable_push", false))
			{
				PreferenceScreen advancedOptions = (PreferenceScreen) findPreference("advanced_options");
				if (advancedOptions != null)
				{
					advancedOptions.removePreference(enablePush);
					// With the field null, saveSettings leaves the stored enable_push value
					// untouched.
					enablePush = null;
				}
			}
		}

		// register the listner and make sure all summaries are set properly
		if (readOnly != null)
		{
			readOnly.setOnPreferenceChangeListener(preferenceChangeListener);
		}
		if (httpProxyHost != null)
		{
			httpProxyHost.setOnPreferenceChangeListener(preferenceChangeListener);
			httpProxyHost.setSummary(httpProxyHost.getText());
		}
		if (proxyType != null)
		{
			proxyType.setOnPreferenceChangeListener(preferenceChangeListener);
			proxyType.setSummary(proxyType.getEntry());
		}

		if (socketTimeout != null)
		{
			socketTimeout.setOnPreferenceChangeListener(preferenceChangeListener);
			socketTimeout.setSummary(socketTimeout.getText());
		}
		// readOnly is dereferenced here without a check, so it must exist whenever conflictPolicy
		// does.
		if (conflictPolicy != null)
		{
			conflictPolicy.setOnPreferenceChangeListener(preferenceChangeListener);
			conflictPolicy.setSummary(conflictPolicy.getEntry());
			// disable the policy if the account is read-only
			conflictPolicy.setEnabled(!readOnly.isChecked());
		}
		if (syncInterval != null)
		{
			syncInterval.setOnPreferenceChangeListener(preferenceChangeListener);
			syncInterval.setSummary(syncInterval.getEntry());
		}
		if (groupType != null)
		{
			groupType.setOnPreferenceChangeListener(preferenceChangeListener);
			groupType.setSummary(groupType.getEntry());
		}
		if (backgroundData != null)
		{
			backgroundData.setOnPreferenceChangeListener(preferenceChangeListener);
			backgroundData.setSummary(backgroundData.getEntry());
		}

	}


	@Override
	public void onDestroy()
	{
		// Settings are written only here, when the screen is destroyed, and before the superclass
		// teardown.
		saveSettings();
		super.onDestroy();
	}
}
