package org.dmfs.android.contactutils.gui;

import android.accounts.Account;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import org.dmfs.android.contactutils.service.CopyWorkerService;
import org.dmfs.android.contactutils.utils.Logger;
import org.dmfs.android.retentionmagic.FragmentActivity;
import org.dmfs.android.retentionmagic.annotations.Retain;
import org.dmfs.carddav.lib.R;

/**
 * This activity asks for a source and a target account and copies all contacts.
 *
 */
public class CopyAllContactsActivity extends FragmentActivity implements AccountSelectionFragment.AccountSelectionInterface
{

    private static final String KEY_DESTINATION_ACCOUNT = "org.dmfs.android.contactutils.DESTINATION_ACCOUNT";
    private static final String KEY_DESTINATION_ACCOUNT_TYPES = "org.dmfs.android.contactutils.DESTINATION_ACCOUNT_TYPES";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_WAIT_FOR_SYNC = "org.dmfs.android.contactutils.WAIT_FOR_SYNC";
    private static final String KEY_SOURCE_ACCOUNTS = "org.dmfs.android.contactutils.SOURCE_ACCOUNTS";

    /**
     * onCreate reads these fields right after super.onCreate(), so the base class must have filled
     * them in by then.
     */
    @Retain(name = KEY_ACCOUNT)
    private Account mAccount;

    @Retain(name = KEY_DESTINATION_ACCOUNT)
    private Account mDestinationAccount;

    @Retain(name = KEY_DESTINATION_ACCOUNT_TYPES)
    private String mDestinationAccountTypesString;

    @Retain(name = KEY_WAIT_FOR_SYNC)
    private boolean mWaitForSync;

    private String[] destinationAccountTypes;

    private Account[] sourceAccounts;

    private FragmentManager fragmentManager;

    private LinearLayout advancedContent;
    private LinearLayout optionsContainer;

    private Checkable overridePhotosOption;

    private Button okButton;


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copy_all);

        // Get a reference for the FragmentManager
        fragmentManager = getSupportFragmentManager();

        advancedContent = (LinearLayout) findViewById(R.id.advanced_content);
        optionsContainer = (LinearLayout) findViewById(R.id.options);
        overridePhotosOption = (Checkable) findViewById(R.id.option_override_photos);

        okButton = (Button) findViewById(R.id.button_ok);
        // OK stays disabled until at least one source account is chosen in mode 2.
        okButton.setEnabled(false);

        // An account given as "account" becomes the destination only when no destination account
        // was supplied.
        if (!(mDestinationAccount == null && mAccount == null))
        {
            // if we have an account from the arguments use this one as destination account.
            if (mDestinationAccount == null)
            {
                mDestinationAccount = mAccount;
            }
        }

        // start first fragment
        AccountSelectionFragment accountFragment = null;
        // With neither account, the user picks the destination first (mode 1); otherwise the flow
        // starts at source selection (mode 2).
        if (mDestinationAccount == null && mAccount == null)
        {
            // no accounts given, ask for destination account type, using default values from the settings unless we have any from extras.
            if (!TextUtils.isEmpty(mDestinationAccountTypesString))
            {
                // we have account types from extras
                destinationAccountTypes = mDestinationAccountTypesString.split(",");
            }

            // Types from the extra win; the manifest meta-data is read only when the extra was
            // missing or empty.
            if (destinationAccountTypes == null || destinationAccountTypes.length == 0)
            {
                // if we don't have account types from extras, check the meta-data in the manifest
                try
                {
                    // If the activity info is not found, destinationAccountTypes stays null and is
                    // passed to the fragment as is.
                    android.content.pm.ActivityInfo currentInfo = getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
                    Bundle metaData = currentInfo.metaData;

                    if (metaData != null && metaData.containsKey("org.dmfs.android.contactutils.DEFAULT_DESTINATION_ACCOUNT_TYPES"))
                    {
                        // The meta-data value is a comma-separated list, so "x,y" yields two
                        // account types.
                        destinationAccountTypes = metaData.getString("org.dmfs.android.contactutils.DEFAULT_DESTINATION_ACCOUNT_TYPES").split(",");
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }
            }

            // mode 1: select the destination account
            accountFragment = AccountSelectionFragment.newInstance(1, null, false, true, true, false,
                    destinationAccountTypes);
        }
        else
        {
            // we have a destination account - proceed with step 2 (mode 2: select the source accounts)
            accountFragment = AccountSelectionFragment.newInstance(2, mDestinationAccount, false, true, false, true,
                    null);
        }

        // Add the fragment to the 'fragment_container' FrameLayout
        if (savedInstanceState == null)
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, accountFragment);
            transaction.commit();
        }
        else
        {
            Parcelable[] accounts = savedInstanceState.getParcelableArray(KEY_SOURCE_ACCOUNTS);
            if (accounts != null)
            {
                sourceAccounts = new Account[accounts.length];
                System.arraycopy(accounts, 0, sourceAccounts, 0, accounts.length);
                okButton.setEnabled(sourceAccounts.length > 0);
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelableArray(KEY_SOURCE_ACCOUNTS, sourceAccounts);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onAccountSelectionReady(int accountSelectionMode)
    {
        // The advanced options apply only to the copy itself, so they are hidden while the
        // destination is chosen.
        if (accountSelectionMode == 1)
        {
            setTitle(R.string.select_destination_account);
            advancedContent.setVisibility(View.GONE);
        }
        else
        {
            // set the title
            setTitle(R.string.select_source_accounts);
            advancedContent.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onAccountsSelected(int accountSelectionMode, Account[] accounts)
    {
        if (accountSelectionMode == 1)
        {
            // the destination account has been selected, now ask for the source accounts
            mDestinationAccount = accounts[0];

            // The source selection replaces the destination selection on the back stack, so Back
            // returns to choosing the destination.
            AccountSelectionFragment fragment = AccountSelectionFragment.newInstance(2, mDestinationAccount, true, false, false,
                    true, null);

            // Replace the content of the 'fragment_container' FrameLayout
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            transaction.addToBackStack("");
            transaction.commit();
        }
        else
        {
            // remember the source accounts, the copy starts when the ok button is clicked
            this.sourceAccounts = accounts;

            // An empty selection disables OK again, so a copy can never start without a source
            // account.
            if (sourceAccounts.length > 0)
            {
                okButton.setEnabled(true);
            }
            else
            {
                okButton.setEnabled(false);
            }
        }
    }


    /**
     * Click handler of buttons.
     *
     * @param view
     *         The View which has been clicked.
     */
    public void onClick(View view)
    {
        if (view.getId() == R.id.button_cancel)
        {
            finish();
        }
        else if (view.getId() == R.id.button_ok)
        {
            startCopy();
        }
    }


    public void onCheck(View view)
    {
        CheckedTextView checkbox = (CheckedTextView) view;
        checkbox.toggle();

        // Visibility is flipped rather than set from the checked state, so it stays in step only
        // while each click toggles both.
        if (checkbox.getId() == R.id.check_advanced_options)
        {
            optionsContainer.setVisibility(optionsContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Finally start the copy. Called when the copy button is clicked.
     */
    private void startCopy()
    {
        Logger.init(this);

        // retrieve the selected options
        boolean forceOverridePhotos = overridePhotosOption.isChecked();

        Intent copyIntent = new Intent(this, CopyWorkerService.class);

        // The keys here must match the extra names the service looks up, character for character.
        copyIntent.setAction("insert_records");
        copyIntent.putExtra("destination_account", mDestinationAccount);
        // The retained wait-for-sync flag is forwarded under the name "initial_sync".
        copyIntent.putExtra("initial_sync", mWaitForSync);
        copyIntent.putExtra("merge_source_raw_contacts", true);
        copyIntent.putExtra("should_merge_destination", true);
        copyIntent.putExtra("shoul_override_photos", forceOverridePhotos);
        copyIntent.putExtra("source_accounts", sourceAccounts);
        // No notification is asked for, because the progress activity shows the progress instead.
        copyIntent.putExtra("extra_show_notification", false);

        // start the progress activity
        Intent activityIntent = new Intent(this, DisplayProgressActivity.class);
        // The service is not started here; its intent travels to the progress activity, and this
        // activity then finishes so Back does not return to the selection.
        activityIntent.putExtra("extra_service_start_intent", copyIntent);
        startActivity(activityIntent);

        // close the activity
        finish();
    }
}
