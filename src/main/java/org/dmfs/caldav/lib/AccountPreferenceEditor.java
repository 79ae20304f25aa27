/*
 * Lets the user edit the sync options of one account, passed as the "account" intent extra, and
 * stores them as AccountManager user data. onCreate inflates the preference XML and looks up each
 * preference by key. loadSettings then copies stored user data into the widgets, falling back to
 * defaults when a value is missing or is not a valid list entry. While the screen is open, a
 * shared change listener only refreshes summaries, warns about short sync intervals and enables
 * long term sync together with auto sync. onDestroy calls saveSettings, which writes each present
 * widget back, merges the network checkboxes into the DATASERVICES bit mask and reschedules the
 * periodic syncs in applySyncWindows; sync_auto and syncinterval must be in the XML because they
 * are dereferenced without null checks.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import org.dmfs.caldav.lib.R.string;
import org.dmfs.caldav.lib.R.xml;


/**
 * Edits the sync settings that are stored in the AccountManager user data of an account.
 */
public class AccountPreferenceEditor extends PreferenceActivity
{
	private final static String TAG = "org.dmfs.caldav.sync.AccountPreferenceEditor";
	/**
	 * Obtained in onCreate; every read and write of the settings goes through it.
	 */
	private AccountManager accountManager;
	/**
	 * The account whose user data is edited, taken from the "account" intent extra; when it is
	 * null both loadSettings and saveSettings return without touching anything.
	 */
	private Account account;
	/**
	 * A preference field stays null when its key is not in the inflated XML (or, for enablePush,
	 * when the option is removed), and most load and save steps skip null fields.
	 */
	private CheckBoxPreference syncAuto;
	/**
	 * Edittext preference to specify the socket timeout.
	 */
	private EditTextPreference socketTimeout;
	private CheckBoxPreference readOnly;
	private CheckBoxPreference preemptiveAuth;
	private CheckBoxPreference fakeIosUserAgent;
	private ListPreference syncInterval;
	private ListPreference syncRangePast;
	private ListPreference syncRangeFuture;
	// long term sync
	private CheckBoxPreference longTermSync;
	private ListPreference longTermSyncInterval;
	private ListPreference longTermSyncRangePast;
	private ListPreference longTermSyncRangeFuture;
	private CheckBoxPreference enforceDtend;
	private CheckBoxPreference syncOnDisplayOn;
	private CheckBoxPreference reportBrokenEvents;
	private CheckBoxPreference syncEverythingRegular;
	private CheckBoxPreference syncEverythingLongTerm;
	private CheckBoxPreference useCompatSyncMethod;
	private ListPreference backgroundData;
	private CheckBoxPreference syncOver4G;
	private CheckBoxPreference syncOver3G;
	private CheckBoxPreference syncOverCdma;
	private CheckBoxPreference syncOverGprs;
	private CheckBoxPreference syncOverEdge;
	private CheckBoxPreference syncOverCell;
	private CheckBoxPreference syncOverWlan;
	private CheckBoxPreference syncOverBluetooth;
	private CheckBoxPreference syncOverLan;
	private CheckBoxPreference syncOverWimax;
	private CheckBoxPreference syncOverOther;
	private CheckBoxPreference addAppleDefaultAlarms;
	private CheckBoxPreference syncAttendees;
	private CheckBoxPreference syncColorAndName;
	private CheckBoxPreference enablePush;
	private CheckBoxPreference paranoidTls;

	/**
	 * Shared by the preferences that register it in onCreate. It runs before the new value is
	 * stored and always returns true, so every change is accepted; it only refreshes the summary,
	 * warns about short intervals and couples long term sync to auto sync. Nothing is written to
	 * AccountManager here.
	 */
	private final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener()
	{

		@Override
		public boolean onPreferenceChange(Preference pPreference, Object pNewValue)
		{
			if (ListPreference.class.isInstance(pPreference))
			{
				// the assert is already done with the isInstanceOf.
				ListPreference listPreference = (ListPreference) pPreference;
				// The summary shows the human-readable entry at the index of the new value rather
				// than the raw stored value.
				listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue((String) pNewValue)]);
				if (listPreference == syncInterval)
				{
					/*
					 * Show a warning for sync intervals < 10 Minutes.
					 */
					try
					{
						// Interval values are milliseconds: 10 * 60 * 1000 = 600000, so a value of
						// 300000 (five minutes) shows the dialog while 3600000 does not. A value
						// that does not parse as a long is caught below and shows nothing.
						if (Long.parseLong((String) pNewValue) < 10 * 60 * 1000)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(AccountPreferenceEditor.this);
							builder.setTitle(string.dlg_warning);
							builder.setMessage(string.high_frequency_sync_warning);
							builder.setCancelable(true);
							builder.setNeutralButton(string.thanks_for_the_warning, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
							builder.setIcon(android.R.drawable.ic_dialog_alert);
							builder.show();
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (EditTextPreference.class.isInstance(pPreference))
			{
				((EditTextPreference) pPreference).setSummary((String) pNewValue);
			}
			else if (CheckBoxPreference.class.isInstance(pPreference))
			{
				// Unchecking auto sync disables the long term box, and applySyncWindows checks
				// isEnabled, so long term sync is dropped along with regular sync.
				if ((CheckBoxPreference) pPreference == syncAuto)
				{
					if (longTermSync != null)
					{
						// disable long term sync if auto sync is disabled
						longTermSync.setEnabled(((Boolean) pNewValue).booleanValue());
					}
				}
			}
			return true;
		}
	};

	/**
	 * Booleans are read with Boolean.parseBoolean, so a missing value (null) or any text other
	 * than "true" in any case reads as unchecked; sync_color_and_name reads as checked when
	 * absent, and the network flags default to all on.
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
			// An empty or missing timeout falls back to the default_socket_timeout string
			// resource.
			socketTimeout.setText(TextUtils.isEmpty(timeout) ? getString(string.default_socket_timeout) : timeout);
		}
		// the conflict policy is read but not used
		accountManager.getUserData(account, "CONFLICTPOLICY");
		syncAuto.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "PERIODICSYNC")));
		if (preemptiveAuth != null)
		{
			preemptiveAuth.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH")));
		}
		if (fakeIosUserAgent != null)
		{
			// Checked only when the stored agent equals this exact string; saveSettings writes the
			// same string or an empty one, so both places must change together.
			fakeIosUserAgent.setChecked(TextUtils.equals(accountManager.getUserData(account, "fake_user_agent"),
				"iOS/5.0.1 (9A405) dataaccessd/1.0"));
		}
		if (enforceDtend != null)
		{
			enforceDtend.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "enforce_dtend")));
		}
		if (useCompatSyncMethod != null)
		{
			useCompatSyncMethod.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method")));
		}
		if (reportBrokenEvents != null)
		{
			reportBrokenEvents.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "report_broken_events")));
		}
		if (addAppleDefaultAlarms != null)
		{
			addAppleDefaultAlarms.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "add_apple_default_alarm")));
		}
		if (syncEverythingRegular != null)
		{
			syncEverythingRegular.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_everything_regular")));
		}
		if (syncEverythingLongTerm != null)
		{
			syncEverythingLongTerm.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_everything_long_term")));
		}
		if ((syncColorAndName != null))
		{
			String syncColorAndNameString = accountManager.getUserData(account, "sync_color_and_name");
			// Null means the key was never saved and reads as checked; a stored "false" still
			// reads as unchecked.
			syncColorAndName.setChecked(syncColorAndNameString == null ? true : Boolean.parseBoolean(syncColorAndNameString));
		}
		if (enablePush != null)
		{
			enablePush.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "enable_push")));
		}
		if (syncAttendees != null)
		{
			String syncAttendeesSetting = accountManager.getUserData(account, "sync_attendees");
			syncAttendees.setChecked(Boolean.parseBoolean(syncAttendeesSetting));
		}
		// Each list falls back to its string resource default when the stored value is not one of
		// the list's values.
		loadListPreference(syncInterval, "SYNCINTERVAL", string.default_sync_interval);
		loadListPreference(syncRangePast, "SYNCRANGEPAST", string.sync_range_past_default);
		loadListPreference(syncRangeFuture, "SYNCRANGEFUTURE", string.sync_range_future_default);
		// long term sync
		if (longTermSync != null)
		{
			longTermSync.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "long_term_sync")));
		}
		loadListPreference(longTermSyncRangeFuture, "long_term_sync_range_future", string.long_term_sync_range_future_default);
		loadListPreference(longTermSyncRangePast, "long_term_sync_range_past", string.long_term_sync_range_past_default);
		loadListPreference(longTermSyncInterval, "long_term_sync_interval", string.long_term_default_sync_interval);
		if (backgroundData != null)
		{
			loadListPreference(backgroundData, "HONOURBACKGROUNDDATA", string.honour_background_data_default);
		}

		/*
		 * DATASERVICES bit flags: 0x01 3G, 0x02 CDMA, 0x04 GPRS, 0x08 WLAN, 0x10 EDGE, 0x20 4G, 0x40 BT, 0x80 LAN, 0x100 WIMAX, 0x80000000 other.
		 * By default all of them are allowed.
		 */
		int ds = 0x800001FF;
		// Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric value,
		// so an account without the key keeps every flag on. The mask is stored as signed decimal
		// because bit 31 is set, e.g. the default is -2147483137.
		try
		{
			ds = Integer.parseInt(accountManager.getUserData(account, "DATASERVICES"));
		}
		catch (NumberFormatException e)
		{
			ds = 0x800001FF;
		}

		// The single cellular box is checked when any of the five cellular bits in 0x37 (3G, CDMA,
		// GPRS, EDGE, 4G) is set; e.g. ds = 0x08 (WLAN only) leaves it unchecked.
		if (syncOverCell != null)
		{
			// only take care of old mode for now
			syncOverCell.setChecked(((ds & 0x37) != 0));
		}
		// The four other cellular boxes are read under this same check, so they belong in the XML
		// together with the 4G box.
		if (syncOver4G != null)
		{
			syncOver4G.setChecked(((ds & 0x20) == 0x20));
			syncOver3G.setChecked(((ds & 0x01) == 0x01));
			syncOverCdma.setChecked(((ds & 0x02) == 0x02));
			syncOverGprs.setChecked(((ds & 0x04) == 0x04));
			syncOverEdge.setChecked(((ds & 0x10) == 0x10));
		}
		if (syncOverWlan != null)
		{
			syncOverWlan.setChecked(((ds & 0x08) == 0x08));
		}
		if (syncOverBluetooth != null)
		{
			syncOverBluetooth.setChecked(((ds & 0x40) == 0x40));
		}
		if (syncOverLan != null)
		{
			syncOverLan.setChecked(((ds & 0x80) == 0x80));
		}
		if (syncOverWimax != null)
		{
			syncOverWimax.setChecked(((ds & 0x100) == 0x100));
		}
		if (syncOverOther != null)
		{
			syncOverOther.setChecked(((ds & 0x80000000) == 0x80000000));
		}

		if (syncOnDisplayOn != null)
		{
			syncOnDisplayOn.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "sync_on_display_on")));
		}

		if (paranoidTls != null)
		{
			paranoidTls.setChecked(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
		}
	}

	/**
	 * Selects the stored value for the key passed as namePrefix, which is used as the full key,
	 * when the list contains it, otherwise the default resource string; findIndexOfValue returns
	 * -1 for a null or unknown value, e.g. a stored interval that is not among the list values.
	 */
	private void loadListPreference(ListPreference listPreference, String namePrefix, int defaultStringId)
	{
		if (listPreference == null)
		{
			return;
		}
		String value = accountManager.getUserData(account, namePrefix);
		listPreference.setValue(listPreference.findIndexOfValue(value) < 0 ? getString(defaultStringId) : value);
	}

	/**
	 * Save all settings to accountManager
	 */
	private void saveSettings()
	{
		// Only preferences that exist are written, so keys for absent ones keep whatever was
		// stored before.
		if (account == null)
		{
			return;
		}
		if (readOnly != null)
		{
			accountManager.setUserData(account, "RO", String.valueOf(readOnly.isChecked()));
		}
		accountManager.setUserData(account, "PERIODICSYNC", String.valueOf(syncAuto.isChecked()));
		if (syncOnDisplayOn != null)
		{
			accountManager.setUserData(account, "sync_on_display_on", String.valueOf(syncOnDisplayOn.isChecked()));
		}
		if (preemptiveAuth != null)
		{
			accountManager.setUserData(account, "PREEMPTIVEAUTH", String.valueOf(preemptiveAuth.isChecked()));
		}
		if (fakeIosUserAgent != null)
		{
			// Unchecking stores an empty string, which loadSettings reads as unchecked because it
			// does not equal the agent string.
			accountManager.setUserData(account, "fake_user_agent", fakeIosUserAgent.isChecked() ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
		}
		if (enforceDtend != null)
		{
			accountManager.setUserData(account, "enforce_dtend", Boolean.toString(enforceDtend.isChecked()));
		}
		if (useCompatSyncMethod != null)
		{
			accountManager.setUserData(account, "use_compat_sync_method", Boolean.toString(useCompatSyncMethod.isChecked()));
		}
		if (syncEverythingRegular != null)
		{
			accountManager.setUserData(account, "sync_everything_regular", Boolean.toString(syncEverythingRegular.isChecked()));
		}
		if (syncEverythingLongTerm != null)
		{
			accountManager.setUserData(account, "sync_everything_long_term", Boolean.toString(syncEverythingLongTerm.isChecked()));
		}
		if (reportBrokenEvents != null)
		{
			accountManager.setUserData(account, "report_broken_events", Boolean.toString(reportBrokenEvents.isChecked()));
		}
		if (addAppleDefaultAlarms != null)
		{
			accountManager.setUserData(account, "add_apple_default_alarm", Boolean.toString(addAppleDefaultAlarms.isChecked()));
		}
		if (syncColorAndName != null)
		{
			accountManager.setUserData(account, "sync_color_and_name", Boolean.toString(syncColorAndName.isChecked()));
		}
		if (syncAttendees != null)
		{
			accountManager.setUserData(account, "sync_attendees", Boolean.toString(syncAttendees.isChecked()));
		}
		if (socketTimeout != null)
		{
			// The text is stored as entered; an empty value makes loadSettings show the default
			// again.
			accountManager.setUserData(account, "socket_timeout", socketTimeout.getText());
		}
		if (enablePush != null)
		{
			accountManager.setUserData(account, "enable_push", Boolean.toString(enablePush.isChecked()));
		}

		// Starts from the stored mask so bits with no checkbox on this screen keep their saved
		// state; each block below clears only its own bits before setting them from its checkbox.
		int ds = 0x800001FF;
		try
		{
			ds = Integer.parseInt(accountManager.getUserData(account, "DATASERVICES"));
		}
		catch (NumberFormatException e)
		{
			ds = 0x800001FF;
		}

		// Example: with the default 0x800001FF and the box unchecked, clearing 0x37 gives
		// 0x800001C8, which drops all five cellular bits.
		if (syncOverCell != null)
		{
			// enable or disable all cellular connection types at once
			ds &= ~0x37;
			ds |= syncOverCell.isChecked() ? 0x37 : 0;
		}
		// Runs after the cell block and clears the same 0x37 bits, so when both kinds of box exist
		// the five detailed boxes decide the cellular bits.
		if (syncOver4G != null)
		{
			ds &= ~0x37;
			// Multiplying a flag by 1 or 0 either sets its bit or leaves it cleared.
			ds |= 0x20 * (syncOver4G.isChecked() ? 1 : 0);
			ds |= 0x01 * (syncOver3G.isChecked() ? 1 : 0);
			ds |= 0x02 * (syncOverCdma.isChecked() ? 1 : 0);
			ds |= 0x04 * (syncOverGprs.isChecked() ? 1 : 0);
			ds |= 0x10 * (syncOverEdge.isChecked() ? 1 : 0);
		}
		if (syncOverBluetooth != null)
		{
			ds &= ~0x40;
			ds |= 0x40 * (syncOverBluetooth.isChecked() ? 1 : 0);
		}
		if (syncOverWimax != null)
		{
			ds &= ~0x100;
			ds |= 0x100 * (syncOverWimax.isChecked() ? 1 : 0);
		}
		if (syncOverLan != null)
		{
			ds &= ~0x80;
			ds |= 0x80 * (syncOverLan.isChecked() ? 1 : 0);
		}
		if (syncOverOther != null)
		{
			ds &= ~0x80000000;
			// For bit 31, 0x80000000 * 1 is still 0x80000000 (Integer.MIN_VALUE), so the
			// multiplication does not overflow into another bit.
			ds |= 0x80000000 * (syncOverOther.isChecked() ? 1 : 0);
		}
		if (syncOverWlan != null)
		{
			ds &= ~0x08;
			ds |= 0x08 * (syncOverWlan.isChecked() ? 1 : 0);
		}

		// String.valueOf writes the int as signed decimal, which is the form Integer.parseInt
		// reads back in loadSettings.
		accountManager.setUserData(account, "DATASERVICES", String.valueOf(ds));

		if (syncRangePast != null)
		{
			accountManager.setUserData(account, "SYNCRANGEPAST", syncRangePast.getValue());
		}
		if (syncRangeFuture != null)
		{
			accountManager.setUserData(account, "SYNCRANGEFUTURE", syncRangeFuture.getValue());
		}
		accountManager.setUserData(account, "SYNCINTERVAL", syncInterval.getValue());
		// long term sync settings
		if (longTermSync != null)
		{
			accountManager.setUserData(account, "long_term_sync", String.valueOf(longTermSync.isChecked()));
		}
		if (longTermSyncRangePast != null)
		{
			accountManager.setUserData(account, "long_term_sync_range_past", longTermSyncRangePast.getValue());
		}
		if (longTermSyncRangeFuture != null)
		{
			accountManager.setUserData(account, "long_term_sync_range_future", longTermSyncRangeFuture.getValue());
		}
		if (longTermSyncInterval != null)
		{
			accountManager.setUserData(account, "long_term_sync_interval", longTermSyncInterval.getValue());
		}
		if (backgroundData != null)
		{
			accountManager.setUserData(account, "HONOURBACKGROUNDDATA", backgroundData.getValue());
		}

		if (paranoidTls != null)
		{
			accountManager.setUserData(account, "paranoid_tls", String.valueOf(paranoidTls.isChecked()));
		}

		// Runs last so the sync schedule uses the checkbox and interval values just written.
		applySyncWindows();
	}

	/**
	 * Apply the sync windows as defined in the settings.
	 */
	private void applySyncWindows()
	{
		// The sync_window extra tells the periodic entries of the two windows apart; the same
		// Bundle is reused for both.
		Bundle windowExtras = new Bundle();
		windowExtras.putString("sync_window", "regular");

		// With auto sync on, the entry with the regular window extras is removed and one with
		// empty extras is added at the syncInterval value parsed by Long.valueOf; with it off,
		// both the empty-extras entry and the regular-window entry are removed.
		if (syncAuto.isChecked())
		{
			// enable regular sync with the specified interval
			org.dmfs.sync2.PeriodicSyncHelper.removePeriodicSync(account, windowExtras);
			org.dmfs.sync2.PeriodicSyncHelper.addPeriodicSync(account, Long.valueOf(syncInterval.getValue()), new Bundle());
		}
		else
		{
			// disable automatic sync, reset periodic request
			org.dmfs.sync2.PeriodicSyncHelper.removePeriodicSync(account, new Bundle());
			org.dmfs.sync2.PeriodicSyncHelper.removePeriodicSync(account, windowExtras);
		}

		// Cleared so the long term request carries only the long_term window value.
		windowExtras.clear();
		windowExtras.putString("sync_window", "long_term");

		// Long term sync is scheduled only when auto sync is on and the long term box exists, is
		// checked and is enabled; otherwise its entry is removed, so turning auto sync off also
		// cancels it.
		if (syncAuto.isChecked() && longTermSync != null && longTermSync.isChecked() && longTermSync.isEnabled())
		{
			// long term sync is enabled
			org.dmfs.sync2.PeriodicSyncHelper.addPeriodicSync(account, Long.valueOf(longTermSyncInterval.getValue()), windowExtras, "com.android.calendar");
		}
		else
		{
			// long term sync is disabled
			org.dmfs.sync2.PeriodicSyncHelper.removePeriodicSync(account, windowExtras, "com.android.calendar");
		}
	}

	/**
	 * Order matters: preferences must be inflated before findPreference, the push option must be
	 * removed before loadSettings, and summaries are set after loadSettings so they show the
	 * loaded entries instead of the XML defaults.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(xml.account_preferences_settings);
		accountManager = AccountManager.get(this);
		readOnly = (CheckBoxPreference) findPreference("read_only");
		syncAuto = (CheckBoxPreference) findPreference("sync_auto");
		if (syncAuto != null)
		{
			syncAuto.setOnPreferenceChangeListener(preferenceChangeListener);
		}
		preemptiveAuth = (CheckBoxPreference) findPreference("use_preemptive_authentication");
		fakeIosUserAgent = (CheckBoxPreference) findPreference("fake_ios_user_agent");
		syncInterval = (ListPreference) findPreference("syncinterval");
		syncRangePast = (ListPreference) findPreference("sync_range_past");
		syncRangeFuture = (ListPreference) findPreference("sync_range_future");
		// long term sync preferences
		longTermSync = (CheckBoxPreference) findPreference("long_term_sync");
		longTermSyncInterval = (ListPreference) findPreference("long_term_sync_interval");
		longTermSyncRangePast = (ListPreference) findPreference("long_term_sync_range_past");
		longTermSyncRangeFuture = (ListPreference) findPreference("long_term_sync_range_future");

		backgroundData = (ListPreference) findPreference("backgrounddata");
		syncOverCell = (CheckBoxPreference) findPreference("sync_over_cell");
		syncOver4G = (CheckBoxPreference) findPreference("sync_over_4G");
		syncOver3G = (CheckBoxPreference) findPreference("sync_over_3G");
		syncOverCdma = (CheckBoxPreference) findPreference("sync_over_CDMA");
		syncOverGprs = (CheckBoxPreference) findPreference("sync_over_GPRS");
		syncOverEdge = (CheckBoxPreference) findPreference("sync_over_EDGE");
		syncOverWlan = (CheckBoxPreference) findPreference("sync_over_WLAN");
		syncOverBluetooth = (CheckBoxPreference) findPreference("sync_over_BT");
		syncOverLan = (CheckBoxPreference) findPreference("sync_over_LAN");
		syncOverWimax = (CheckBoxPreference) findPreference("sync_over_WIMAX");
		syncOverOther = (CheckBoxPreference) findPreference("sync_over_other");

		syncEverythingRegular = (CheckBoxPreference) findPreference("sync_everything_regular");
		syncEverythingLongTerm = (CheckBoxPreference) findPreference("sync_everything_long_term");

		addAppleDefaultAlarms = (CheckBoxPreference) findPreference("add_apple_default_alarms");
		syncAttendees = (CheckBoxPreference) findPreference("sync_attendees");
		enforceDtend = (CheckBoxPreference) findPreference("enforce_dtend");
		reportBrokenEvents = (CheckBoxPreference) findPreference("report_broken_events");
		syncOnDisplayOn = (CheckBoxPreference) findPreference("sync_on_display_on");
		socketTimeout = (EditTextPreference) findPreference("socket_timeout");
		useCompatSyncMethod = (CheckBoxPreference) findPreference("use_compat_sync_method");
		syncColorAndName = (CheckBoxPreference) findPreference("sync_color_and_name");
		enablePush = (CheckBoxPreference) findPreference("enable_push");
		paranoidTls = (CheckBoxPreference) findPreference("paranoid_tls");
		// Read as a Parcelable extra named "account"; when it is absent the screen still shows,
		// but loadSettings and saveSettings do nothing.
		account = getIntent().getParcelableExtra("account");
		if (account != null)
		{
			setTitle(getString(string.sync_settings_for) + " " + account.name);
		}
		// remove the push option unless push is enabled
		if (enablePush != null && !Boolean.parseBoolean(getString(string.enable_push))
			&& !getSharedPreferences("push_prefs", Context.MODE_PRIVATE).getBoolean("enable_push", false))
		{
			// Push stays only when the enable_push string resource parses as true or the
			// push_prefs shared preference flag is set. Removing it and nulling the field makes
			// load and save skip enable_push, so its stored value is left as is; if
			// advanced_options is missing, the option stays.
			PreferenceScreen pref = (PreferenceScreen) findPreference("advanced_options");
			if (pref != null)
			{
				pref.removePreference(enablePush);
				enablePush = null;
			}
		}
		loadSettings();
		if (socketTimeout != null)
		{
			socketTimeout.setOnPreferenceChangeListener(preferenceChangeListener);
			// The summary shows the raw timeout text, the same form the listener sets on each
			// edit.
			socketTimeout.setSummary(socketTimeout.getText());
		}
		if (readOnly != null)
		{
			readOnly.setOnPreferenceChangeListener(preferenceChangeListener);
		}
		syncInterval.setOnPreferenceChangeListener(preferenceChangeListener);
		syncInterval.setSummary(syncInterval.getEntry());
		if (syncRangePast != null)
		{
			syncRangePast.setOnPreferenceChangeListener(preferenceChangeListener);
			syncRangePast.setSummary(syncRangePast.getEntry());
		}
		if (syncRangeFuture != null)
		{
			syncRangeFuture.setOnPreferenceChangeListener(preferenceChangeListener);
			syncRangeFuture.setSummary(syncRangeFuture.getEntry());
		}
		if (longTermSyncInterval != null)
		{
			longTermSyncInterval.setOnPreferenceChangeListener(preferenceChangeListener);
			longTermSyncInterval.setSummary(longTermSyncInterval.getEntry());
		}
		if (longTermSyncRangePast != null)
		{
			longTermSyncRangePast.setOnPreferenceChangeListener(preferenceChangeListener);
			longTermSyncRangePast.setSummary(longTermSyncRangePast.getEntry());
		}
		if (longTermSyncRangeFuture != null)
		{
			longTermSyncRangeFuture.setOnPreferenceChangeListener(preferenceChangeListener);
			longTermSyncRangeFuture.setSummary(longTermSyncRangeFuture.getEntry());
		}
		if (backgroundData != null)
		{
			backgroundData.setOnPreferenceChangeListener(preferenceChangeListener);
			backgroundData.setSummary(backgroundData.getEntry());
		}
	}

	/**
	 * Settings reach AccountManager only here: changes made while the screen is open live in the
	 * preference widgets until the activity is destroyed, then saveSettings writes them and
	 * reschedules syncs.
	 */
	@Override
	public void onDestroy()
	{
		// Save all values on destroy
		saveSettings();
		super.onDestroy();
	}
}
