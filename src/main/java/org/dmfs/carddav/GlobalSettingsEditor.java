/*
 * Preference screen that lists the accounts of the app's account type. Clicking an entry opens the
 * authorities view for that account, and its settings widget opens the account settings activity.
 * onCreate loads and renders the list and registers for AccountManager updates, which onDestroy
 * unregisters. Each update filters, sorts and re-renders the list. When there are no accounts, the
 * account-related preferences are removed, so the first account added forces the whole activity to
 * be rebuilt.
 */
package org.dmfs.carddav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.dmfs.android.authorityservices.AuthoritiesViewActivity;
import org.dmfs.android.preferences.SettingsPreference;
import org.dmfs.carddav.lib.R;
import org.dmfs.log.Log2;

public class GlobalSettingsEditor extends PreferenceActivity implements OnAccountsUpdateListener
{
	private final static String TAG = "org.dmfs.carddav.GlobalSettingsEditor";
	/**
	 * Accounts currently shown; onAccountsUpdated compares against it before replacing it.
	 */
	private Account[] accounts;
	/**
	 * Set in onCreate before any lookup, filter or click handler uses it.
	 */
	private String accountType;
	private PreferenceCategory accountListCategory;
	private ListPreference dateFormatPreference;
	/**
	 * Whether the running device supports a sync settings activity or not.
	 */
	private boolean syncSettingsAvailable = false;

	private Preference.OnPreferenceClickListener accountClickListener = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			// Rebuilds the Account from the entry title, which refreshAccountList sets to
			// account.name, so title and name must stay identical.
			Account account = new Account(preference.getTitle().toString(), accountType);
			openAuthorities(account);
			return true;
		}
	};
	private org.dmfs.android.preferences.SettingsPreference.OnSettingsClickListener settingsClickListener = new SettingsPreference.OnSettingsClickListener()
	{
		@Override
		public void onClick(SettingsPreference preference)
		{
			Account account = new Account(preference.getTitle().toString(), accountType);
			Intent intent = new Intent("org.dmfs.android.ACCOUNT_SETTINGS");
			// Limits the implicit action to this package; launch failures are logged and shown as
			// a toast instead of propagating.
			intent.setPackage(GlobalSettingsEditor.this.getPackageName());
			intent.putExtra("account", account);
			try
			{
				startActivity(intent);
			}
			catch (Exception e)
			{
				Log2.e(TAG, "could not launch activity " + intent);
				Toast.makeText(GlobalSettingsEditor.this, R.string.could_not_launch_activity, Toast.LENGTH_LONG).show();
			}
		}
	};

	private final static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if (preference instanceof ListPreference)
			{
				ListPreference listPref = (ListPreference) preference;
				// newValue must be one of the list's values, because findIndexOfValue's result
				// indexes the entries directly. Returning true lets the preference store the
				// value.
				listPref.setSummary(listPref.getEntries()[listPref.findIndexOfValue((String) newValue)]);
			}
			return true;
		}
	};

	/**
	 * Sorts by name ignoring case, for example "alice" before "Bob"; a null account compares equal
	 * to anything.
	 */
	private final static Comparator<Account> accountComparator = new Comparator<Account>()
	{
		public int compareAccounts(Account object1, Account object2)
		{
			if (object1 != null && object2 != null)
			{
				return object1.name.compareToIgnoreCase(object2.name);
			}
			return 0;
		}


		@Override
		public int compare(Account object1, Account object2)
		{
			return compareAccounts(object1, object2);
		}
	};


	@SuppressWarnings("deprecation")
	private void addNewAccount()
	{
		AccountManager accountManager = AccountManager.get(GlobalSettingsEditor.this);
		// Passing this activity lets the authenticator's add-account screen start from here; no
		// options, callback or handler are given.
		accountManager.addAccount(this.accountType, null, null, null, this, null, null);
	}


	private void openAuthorities(Account account)
	{
		Intent intent = new Intent(this, AuthoritiesViewActivity.class);
		intent.putExtra("account", account);
		startActivity(intent);
	}


	/**
	 * Updates the account list.
	 */
	private void refreshAccountList(Account[] accounts)
	{
		// determine whether the running device has a touch screen
		boolean hasTouchScreen = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

		// Sorts the caller's array in place.
		Arrays.sort(accounts, accountComparator);

		// Both keys come from the globalsettings XML loaded in onCreate.
		PreferenceGroup rootPrefs = (PreferenceGroup) findPreference("root");
		accountListCategory = (PreferenceCategory) findPreference("account_list");

		if (accountListCategory != null)
		{
			// Cleared first so that repeated refreshes replace entries rather than append
			// duplicates.
			accountListCategory.removeAll();
		}

		for (Account account : accounts)
		{
			getResources();
			SettingsPreference accountPreference = new SettingsPreference(GlobalSettingsEditor.this);
			accountPreference.setTitle(account.name);
			// Keyed by name, so entries match one to one with account names.
			accountPreference.setKey(account.name);
			accountPreference.setOnPreferenceClickListener(accountClickListener);
			accountPreference.setClickListener(settingsClickListener);

			if (hasTouchScreen)
			{
				accountPreference.setWidgetLayoutResource(R.layout.settings_preference_widget);
			}
			if (Build.VERSION.SDK_INT >= 11)
			{
				accountPreference.setIcon(R.drawable.ic_24_sync_white);
			}

			accountListCategory.addPreference(accountPreference);
		}

		// Preferences removed here are never re-added by this method, which is why
		// onAccountsUpdated recreates the activity when the first account appears.
		if (accounts.length == 0)
		{
			// no accounts found -> remove the account related preferences
			Preference preference = rootPrefs.findPreference("account_settings");
			if (preference != null)
			{
				rootPrefs.removePreference(preference);
			}

			preference = rootPrefs.findPreference("account_delete");
			if (preference != null)
			{
				rootPrefs.removePreference(preference);
			}

			preference = rootPrefs.findPreference("account_import_contacts");
			if (preference != null)
			{
				rootPrefs.removePreference(preference);
			}

			preference = rootPrefs.findPreference("account_list");
			if (preference != null)
			{
				rootPrefs.removePreference(preference);
			}

			if (null != rootPrefs && accountListCategory != null)
			{
				rootPrefs.removePreference(accountListCategory);
			}

		}
		else if (hasTouchScreen)
		{
			// Remove the sync settings category
			Preference preference = rootPrefs.findPreference("account_settings");
			if (preference != null)
			{
				rootPrefs.removePreference(preference);
			}
		}
	}


	/**
	 * True when some activity handles the system's account sync settings action; onCreate stores
	 * the result in syncSettingsAvailable.
	 */
	private boolean hasSyncSettingsActivity()
	{
		Intent intent = new Intent("android.settings.ACCOUNT_SYNC_SETTINGS");
		return getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
	}


	@Override
	@SuppressLint("NewApi")
	public void onAccountsUpdated(Account[] accounts)
	{
		// Filter for our account type
		List<Account> newAccounts = new ArrayList<Account>(accounts.length);
		// The callback delivers every account on the device, so only those of our type are kept.
		for (Account account : accounts)
		{
			if (TextUtils.equals(accountType, account.type))
			{
				newAccounts.add(account);
			}
		}

		// This reassigns the parameter, not the field, so this.accounts still holds the previous
		// list for the check below.
		accounts = newAccounts.toArray(new Account[newAccounts.size()]);

		// Going from zero to some accounts needs a full rebuild, since the account preferences
		// were taken out while the list was empty.
		if (accounts.length > 0 && this.accounts.length == 0)
		{
			if (Build.VERSION.SDK_INT >= 11)
			{
				// recreate exists only from API 11.
				recreate();
			}
			else
			{
				// for Android < 3 we have to it the hard way
				finish();
				startActivity(getIntent());
			}
		}
		else
		{
			this.accounts = accounts;
			refreshAccountList(this.accounts);
		}
	}


	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.globalsettings);

		syncSettingsAvailable = hasSyncSettingsActivity();

		this.accountType = getString(R.string.account_type);
		AccountManager accountManager = AccountManager.get(this);
		// Initial list; later changes arrive through onAccountsUpdated.
		this.accounts = accountManager.getAccountsByType(this.accountType);

		dateFormatPreference = (ListPreference) findPreference("date_format");

		if (dateFormatPreference != null)
		{
			dateFormatPreference.setOnPreferenceChangeListener(summaryUpdater);

			// On Samsung devices, and on HTC devices above API 16, the date format is locked and
			// the preference is hidden.
			if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) || ("htc".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT > 16))
			{

				dateFormatPreference.setEnabled(false);

				// Lock the date format to yyyy-MM-dd
				dateFormatPreference.setValue("yyyy-MM-dd");

				PreferenceGroup prefCat = (PreferenceGroup) findPreference("global_options");
				if (prefCat != null)
				{
					prefCat.removePreference(dateFormatPreference);
				}
			}

			// The summary shows the label of the stored value, and summaryUpdater keeps it current
			// after changes.
			dateFormatPreference.setSummary(dateFormatPreference.getEntry());
		}

		refreshAccountList(accounts);

		Preference createPreference = findPreference("create_account");

		if (createPreference != null)
		{
			createPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					addNewAccount();
					return true;
				}
			});
		}

		// With updateImmediately false there is no callback on registration, because the list was
		// just loaded. A null handler delivers updates on the main thread.
		accountManager.addOnAccountsUpdatedListener(this, null, false);

		// Only on a fresh start, not when restoring saved state, does the add-account flow open
		// automatically when no account exists.
		if(savedInstanceState == null && AccountManager.get(this).getAccountsByType(accountType).length == 0)
		{
			addNewAccount();
		}

	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AccountManager accountManager = AccountManager.get(this);
		try
		{
			// Any exception from removing the listener is swallowed, so teardown always completes.
			accountManager.removeOnAccountsUpdatedListener(this);
		}
		catch (Exception e)
		{
		}
	}
}
