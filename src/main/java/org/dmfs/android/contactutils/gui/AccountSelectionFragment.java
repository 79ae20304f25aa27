/*
 * Lets the user pick one or more accounts from a list and reports the checked accounts to the
 * hosting activity through AccountSelectionInterface. newInstance packs the options into arguments
 * whose keys match the @Retain names of the option fields. onActivityCreated looks up the list and
 * loading views and calls loadAccounts. In the writable case that fills the list at once;
 * otherwise it starts AccountLoadTask, which fills the shared accounts field in the background and
 * then binds it through showAccountList. Each click gathers every checked position into an Account
 * array for the callback, and each resume announces readiness with the same callback id.
 */
package org.dmfs.android.contactutils.gui;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.contactutils.utils.AccountInfo;
import org.dmfs.android.contactutils.utils.AccountUtils;
import org.dmfs.android.retentionmagic.SupportFragment;
import org.dmfs.android.retentionmagic.annotations.Retain;
import org.dmfs.carddav.lib.R;

public class AccountSelectionFragment extends SupportFragment implements AdapterView.OnItemClickListener
{

    /**
     * Contract the host activity must implement; onAttach throws for any activity that does not.
     */
    public interface AccountSelectionInterface
    {
        /**
         * Called after each list click with the accounts at all currently checked positions,
         * tagged with the fragment's callback id.
         */
        public void onAccountsSelected(int callbackId, Account[] account);


        /**
         * Called from every onResume once a callback is attached.
         */
        public void onAccountSelectionReady(int callbackId);
    }

    /**
     * Renders AccountInfo entries into AccountItemView rows inflated from the given layout
     * resource.
     */
    private class AccountAdapter extends ArrayAdapter<AccountInfo>
    {
        int layoutResource;
        LayoutInflater inflater;


        public AccountAdapter(Context context, int resource, List<AccountInfo> objects)
        {
            super(context, resource, objects);
            layoutResource = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        /**
         * An entry with a null account is drawn with the local name and local type labels.
         * Otherwise the name is the local label when the account equals AccountUtils.localAccount,
         * else the display name. The info line shows the authenticator's label, or its type string
         * if its package is missing, or the local type label when there is no authenticator.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)

        {
            AccountInfo info = getItem(position);

            AccountItemView view;
            if (convertView == null)
            {
                // The layout's root view must be an AccountItemView or this cast fails.
                view = (AccountItemView) inflater.inflate(layoutResource, parent, false);
            }
            else
            {
                view = (AccountItemView) convertView;
            }

            TextView primaryText = ((TextView) view.findViewById(R.id.text1));
            TextView infoText = ((TextView) view.findViewById(R.id.text2));
            TextView countText = ((TextView) view.findViewById(R.id.text3));

            countText.setVisibility(mShowCount ? View.VISIBLE : View.GONE);
            infoText.setVisibility(info.account == null ? View.GONE : View.VISIBLE);

            if (info.account != null)
            {

                if ((AccountUtils.localAccount.equals(info.account)))
                {
                    primaryText.setText(R.string.account_name_local);
                }
                else
                {
                    primaryText.setText(info.displayName);
                }

                // The separator stays empty unless counts are shown; then the info line reads, for
                // example, "· " followed by the type label, next to the count text.
                String separator = "";
                // This starting value is always replaced in one of the branches below.
                CharSequence accountTypeLabel = separator;

                if (mShowCount)
                {
                    separator = "\u00b7 ";
                }

                if (info.authenticator != null)
                {
                    PackageManager pm = getActivity().getPackageManager();
                    try
                    {
                        // The ApplicationInfo is needed so getText can resolve labelId against the
                        // authenticator's own package resources.
                        ApplicationInfo appInfo = pm.getApplicationInfo(info.authenticator.packageName,
                                PackageManager.GET_META_DATA);

                        accountTypeLabel = pm.getText(info.authenticator.packageName, info.authenticator.labelId, appInfo);
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        Log.e(TAG, "no package for authenticator " + info.authenticator.packageName + " found", e);
                        // Falls back to the raw account type string when the package cannot be
                        // found.
                        accountTypeLabel = info.authenticator.type;
                    }
                }
                else
                {
                    accountTypeLabel = getText(R.string.account_type_local);
                }

                infoText.setText(separator + accountTypeLabel);

            }
            else
            {
                primaryText.setText(R.string.account_name_local);
                infoText.setText(R.string.account_type_local);
            }

            ImageView imageView = ((ImageView) view.findViewById(android.R.id.icon1));
            imageView.setVisibility(View.VISIBLE);

            if (info.icon != null)
            {
                imageView.setImageDrawable(info.icon);
            }
            else
            {
                imageView.setImageResource(R.drawable.social_person);
            }

            ((CheckBox) view.findViewById(android.R.id.checkbox)).setVisibility(mSelectSingle ? View.GONE : View.VISIBLE);

            if (mShowCount)
            {
                // The plural form is chosen by contactCount and the same number fills the
                // placeholder, e.g. 3 picks the plural text with "3" in it.
                countText.setText(getResources().getQuantityString(R.plurals.contact_count, info.contactCount, info.contactCount));
            }

            return view;
        }


        @Override
        public boolean hasStableIds()
        {
            return true;
        }

    }

    /**
     * Loads the filtered account list off the UI thread; its result string is always null.
     */
    class AccountLoadTask extends AsyncTask<String, Integer, String>
    {
        /**
         * Captured when the task is constructed on the UI thread, so doInBackground does not call
         * getActivity.
         */
        private final Context mContext = getActivity();


        /**
         * load the current accounts in background
         */
        @Override
        protected String doInBackground(String... params)
        {
            // Writes the shared accounts field from the background thread; onPostExecute then runs
            // on the UI thread, where showAccountList reads it.
            accounts = AccountUtils.getAccounts(mContext, mIgnoredAccount, mAccountTypes, mHideEmpty);
            return null;
        }


        @Override
        protected void onPostExecute(String result)
        {
            finishLoading(result);
        }


        protected void finishLoading(String result)
        {
            showAccountList();
            super.onPostExecute(result);
        }

    }

    public static final String TAG = "AccountSelectionFragment";

    /**
     * List positions map one to one to indexes here, which onItemClick relies on to turn checked
     * positions into accounts.
     */
    private ArrayList<AccountInfo> accounts;

    private ListView listView;
    private View loadingView;
    private AccountSelectionInterface callback;
    /**
     * Kept so onDestroyView can cancel a load that is still running.
     */
    private AccountLoadTask mLoadTask;

    /**
     * Echoed in every callback so a host with several selections can tell them apart.
     */
    @Retain(name = "callback_id")
    private int mCallbackId;

    @Retain(name = "ignored_account_type")
    private Account mIgnoredAccount;

    @Retain(name = "hide_empty_accounts")
    private boolean mHideEmpty = false;

    @Retain(name = "select single")
    private boolean mSelectSingle = false;
    /**
     * When true, loadAccounts takes the synchronous path, which passes only the account types to
     * AccountUtils.
     */
    @Retain(name = "show_writeable_accounts")
    private boolean mShowWritable = false;

    @Retain(name = "account_types")
    private String[] mAccountTypes;


    @Retain(name = "show_contact_count")
    private boolean mShowCount = false;


    /**
     * @param ignoredAccount
     *            an account that should not be part of the selection
     * @param callbackId
     *            the callback id to use when sending the selection result to the container activity
     * @param hideEmpty
     *            ignore accounts without any contacts
     * @param showWriteableOnly
     *            only show writable accounts
     * @param accountTypes
     *            account types to be loaded.
     * @return A fully configured fragment
     */
    public static AccountSelectionFragment newInstance(int callbackId, Account ignoredAccount, boolean hideEmpty,
            boolean showWriteableOnly, boolean selectSingle, boolean showCount, String... accountTypes)

    {
        // Each Bundle key equals the @Retain name of the matching field, including "select single"
        // with its space.
        AccountSelectionFragment retFragment = new AccountSelectionFragment();

        Bundle args = new Bundle();
        args.putInt("callback_id", callbackId);
        args.putBoolean("hide_empty_accounts", hideEmpty);
        args.putBoolean("show_writeable_accounts", showWriteableOnly);
        args.putBoolean("select single", selectSingle);
        args.putParcelable("ignored_account_type", ignoredAccount);
        args.putStringArray("account_types", accountTypes);
        args.putBoolean("show_contact_count", showCount);
        retFragment.setArguments(args);

        return retFragment;
    }


    /**
     * Show the account list. Usually called after a asynch laod
     */
    private void showAccountList()
    {
        loadingView.setVisibility(View.GONE);
        // A new adapter is built over the current accounts list each time.
        listView.setAdapter(new AccountAdapter(getActivity(), R.layout.account_list_item, accounts));
    }


    /**
     * Load the account list. Show an indeterminate spinner if a slow asynch load is necessary
     */
    private void loadAccounts()
    {
        // Loads on the calling thread and binds at once; the loading view is left as the layout
        // defines it.
        if (mShowWritable)
        {
            accounts = AccountUtils.getAccounts(getActivity(), mAccountTypes);
            listView.setAdapter(new AccountAdapter(getActivity(), R.layout.account_list_item, accounts));
        }
        else
        {
            // The spinner stays visible until the task's completion hides it in showAccountList.
            loadingView.setVisibility(View.VISIBLE);
            mLoadTask = new AccountLoadTask();
            mLoadTask.execute();

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        // Views are looked up in the activity, not in this fragment's own root, so these ids must
        // be in the activity's view tree by now.
        listView = (ListView) activity.findViewById(R.id.account_selection_list);
        loadingView = activity.findViewById(R.id.loading);
        loadAccounts();
        listView.setChoiceMode(mSelectSingle ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);
    }


    @Override
    public void onAttach(Activity activity)
    {
        if (!(activity instanceof AccountSelectionInterface))
        {
            throw new IllegalArgumentException("The activity should implement the AccountSelectionInterface");
        }
        callback = (AccountSelectionInterface) activity;
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_account_selection, container, false);
    }


    @Override
    public void onDestroyView()
    {
        // With cancel(false) a running doInBackground may finish, but AsyncTask then calls
        // onCancelled instead of onPostExecute, so showAccountList is not run after the views are
        // gone.
        if (mLoadTask != null)
        {
            mLoadTask.cancel(false);
            mLoadTask = null;
        }
        super.onDestroyView();
    }


    /**
     * Get the number of checked items in a ListView. This handles different Android versions.
     * 
     * @param listView
     *            the listView
     * @return the number of checked items
     */
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    private int getCheckedCount(ListView listView)
    {
        // API 11 and later counts directly; older versions count the true entries over every
        // adapter position.
        if (android.os.Build.VERSION.SDK_INT >= 11)

        {
            return listView.getCheckedItemCount();
        }
        else
        {
            int checkedCount = 0;
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < listView.getAdapter().getCount(); i++)
            {
                if (checked.get(i))
                    checkedCount++;
            }

            return checkedCount;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View item, int position, long id)
    {
        // The array is sized by the checked count so the loop fills every slot, e.g. positions 0
        // and 2 checked out of 3 give a two-element array holding accounts 0 and 2.
        Account[] chosenAccounts = new Account[getCheckedCount(listView)];

        int listLength = parent.getCount();

        SparseBooleanArray checked = listView.getCheckedItemPositions();

        int i = 0;
        int p = 0;
        while (i < listLength)
        {
            if (checked.get(i))
            {
                chosenAccounts[p++] = accounts.get(i).account;
            }
            i++;
        }
        // Entries are AccountInfo.account values, which can be null for a row drawn with the local
        // labels.
        callback.onAccountsSelected(mCallbackId, chosenAccounts);
    }


    @Override
    public void onResume()
    {
        // callback is set in onAttach, so this fires on every resume after attachment.
        if (callback != null)
        {
            callback.onAccountSelectionReady(mCallbackId);
        }
        super.onResume();
    }

}
